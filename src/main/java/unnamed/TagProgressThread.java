package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

import multime.MultiME;

/**
 * Shows a progress alert while tags are written. It busy-polls Tags.getProgress until the entry being
 * edited becomes null, with no sleep between reads.
 */
final class TagProgressThread extends Thread {
	private PlaylistScreen owner;

	static {
		MultiME.classLoaded("br");
	}

	TagProgressThread(final PlaylistScreen owner) {

		this.owner = owner;
	}

	public final void run() {
		// Needs values to reach index 192; a shorter language file makes this throw.
		final Alert alert = new Alert(Strings.values[112],Strings.values[192],null,AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		final Gauge progress = new Gauge(null,false,100,0);
		// MicroEmulator 2.0.4 refuses every Gauge here (its prefWidth/prefHeight stay 0); the alert
		// is then shown without it.
		try {
			alert.setIndicator(progress);
		} catch (IllegalArgumentException e) {
		}
		// The owner receives the alert's commands.
		alert.setCommandListener(owner);
		Display.getInstance().showDisplayable(alert);
		// Ends once the owner has no current entry; the gauge is then set to 100.
		while(PlaylistScreen.currentEntryOf(owner) != null) {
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
