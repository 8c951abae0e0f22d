/*
 * A background thread that waits half a second and then writes the tags of the owner's current
 * entry. A ".wma" name (the check is case-sensitive) uses the WMA writer; any other name uses the
 * general writer. If an Alert is on screen afterwards, it drops its indicator and shows the
 * result: confirmation for two seconds on success, or an error until dismissed on failure.
 * finishEditFor runs last, whatever the result.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import multime.MultiME;

final class TagWriteThread extends Thread {
	private final String fileName;
	private PlaylistScreen owner;

	static {
		MultiME.classLoaded("bt");
	}

	TagWriteThread(final PlaylistScreen owner, final String fileName) {
		this.owner = owner;
		this.fileName = fileName;
	}

	public final void run() {
		try {
			Thread.sleep(500);
		} catch (final Exception e) {
			// Do nothing
		}
		
		// write tag with appropriate method
		boolean result;
		if (fileName.endsWith(".wma")) {
			result = Tags.writeWmaTags(PlaylistScreen.currentEntryOf(owner));
		} else {
			result = Tags.writeTags(PlaylistScreen.currentEntryOf(owner));
		}

		// Display the result popup
		final Displayable d = Display.getDisplay().getCurrent();
		// The result is shown only if the current displayable is an Alert; otherwise it is not
		// displayed.
		if (d instanceof Alert) {
			final Alert resultBox = (Alert) d;
			resultBox.setIndicator(null);
			if (result) {
				resultBox.setType(AlertType.CONFIRMATION);
				resultBox.setString(Strings.values[204]);
				resultBox.setTimeout(2000);
			} else {
				resultBox.setString(Strings.values[205]);
				resultBox.setType(AlertType.ERROR);
				resultBox.setTimeout(Alert.FOREVER);
			}
		}

		PlaylistScreen.finishEditFor(owner);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bt");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
