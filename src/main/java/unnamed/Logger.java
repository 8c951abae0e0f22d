/*
 * Prints log messages to MultiME.out and, while enabled, writes them with a millisecond timestamp
 * to log/LOG.txt under Config.rootPath, opening that file lazily and replacing any earlier one.
 * Also shows info alerts that return to the Display canvas when dismissed.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.MultiME;
import multime.io.FakeConnector;

public final class Logger implements CommandListener {
	private static FileConnection logFile;
	private static OutputStream logStream;
	private static boolean enabled;

	static {
		MultiME.classLoaded("cu");
		logFile = null;
		logStream = null;
		enabled = true;
	}

	private Logger() {
	}

	/**
	 * The alert never times out; a Logger is its listener, so any command returns to the Display
	 * canvas.
	 */
	public static void showAlert(String title, String message) {
		Alert alert = new Alert(title, message, null, AlertType.INFO);
		alert.setCommandListener(new Logger());
		alert.setTimeout(Alert.FOREVER);
		Display.getInstance().showDisplayable(alert);
	}

	public final void commandAction(Command c, Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) {
			return;
		}
		Display.getInstance().makeCurrent();
	}

	public static void log(String message, boolean forceOffLog) {
		MultiME.out.println(message);
		// forceOffLog keeps one message out of the file; reopening deletes and recreates it, so
		// the stream starts at size 0, and every failure is swallowed.
		if (enabled && !forceOffLog) {
			try {
				if (logFile == null || !logFile.isOpen()) {
					MediaFileManager.createDirectories(Config.rootPath + "log/");
					logFile = (FileConnection) FakeConnector.open(Config.rootPath + "log/LOG.txt");
					if (logFile.exists()) {
						logFile.delete();
					}
					logFile.create();
					logStream = logFile.openOutputStream(logFile.fileSize());
				}
				logStream.write(("[" + System.currentTimeMillis() + "]" + message + "\r\n").getBytes());
			} catch (Exception ex) {
			}
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cu");
		logFile = null;
		logStream = null;
		enabled = true;
	}

	public static void staticSuperCleaningRoutine() {
		// Closes the stream, then the file, and disables file logging until staticClinitSuperClone
		// enables it again.
		try {
			logStream.close();
			logFile.close();
		} catch (Exception ex) {
		}
		logFile = null;
		logStream = null;
		enabled = false;
	}

}
