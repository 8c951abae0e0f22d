package unnamed;

/**
 * Worker thread behind the "GL" popup: makes the selected files the default playlist through
 * PlaylistScreen.exportToDefault, then hides the popup.
 */
final class ExportThread extends Thread {
	private PlaylistScreen owner;

	ExportThread(final PlaylistScreen owner) {
		this.owner = owner;
	}

	public final void run() {
		// The export finishes before the popup is hidden and the owner's popup reference is
		// cleared.
		PlaylistScreen.exportToDefault(owner);
		((CoverScreen)PlaylistScreen.currentScreenOf(owner)).hidePopup(PlaylistScreen.popupOf(owner), Config.transitionsEnabled);
		PlaylistScreen.clearPopup(owner, null);
	}
}
