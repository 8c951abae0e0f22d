package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

import multime.MultiME;

/**
 * Shows a progress alert for the tag search. It busy-polls Tags.getProgress until the search text
 * becomes null, with no sleep between reads.
 */
final class br extends Thread {
	private PlaylistScreen owner;

	static {
		MultiME.classLoaded("br");
	}

	br(final PlaylistScreen owner) {
		super();

		this.owner = owner;
	}

	public final void run() {
		final Alert progressBar = new Alert(Strings.table[112],Strings.table[192],null,AlertType.INFO);
		progressBar.setTimeout(Alert.FOREVER);
		final Gauge progress = new Gauge(null,false,100,0);
		progressBar.setIndicator(progress);
		progressBar.setCommandListener(owner);
		Display.getManager().show(progressBar);
		while(PlaylistScreen.getSearchText(owner) != null) {
			progress.setValue(Tags.getProgress());
		}
		progress.setValue(100);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("br");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
