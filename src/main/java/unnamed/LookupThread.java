package unnamed;

/**
 * Worker thread behind the "GL" popup: makes the selected files the default playlist through
 * PlaylistScreen.exportToDefault, then hides the popup.
 */
final class LookupThread extends Thread {
	private PlaylistScreen owner;

	LookupThread(final PlaylistScreen owner) {
		this.owner = owner;
	}

	public final void run() {
		PlaylistScreen.exportToDefault(owner);
		((CoverScreen)PlaylistScreen.currentScreenOf(owner)).hidePopup(PlaylistScreen.popupOf(owner), Config.transitionsEnabled);
		PlaylistScreen.clearPopup(owner, null);
	}
}
