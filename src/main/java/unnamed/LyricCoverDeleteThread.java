package unnamed;

import multime.MultiME;

/**
 * Worker thread: taskType 0 deletes the lyric files of the selected tracks and 1 their cover
 * files. Any other value does neither. The popup is hidden in every case.
 */
final class LyricCoverDeleteThread extends Thread {
	private final int taskType;	
	private PlaylistScreen owner;

	static {
		MultiME.classLoaded("bn");
	}
	
	LyricCoverDeleteThread(final PlaylistScreen owner, final int taskType) {
		this.owner = owner;
		this.taskType = taskType;		
	}
	
	/**
	 * Runs off the UI thread. When it ends, the owner's current screen must be a CoverScreen, or
	 * the cast throws and the popup is not hidden.
	 */
	public final void run() {
		if (taskType == 0) {
			PlaylistScreen.deleteSelectedLyrics(owner);
		} else if (taskType == 1) {
			PlaylistScreen.deleteSelectedCovers(owner);
		}
		// hide the popup when finished
		((CoverScreen)PlaylistScreen.currentScreenOf(owner)).hidePopup(PlaylistScreen.popupOf(owner), Config.transitionsEnabled);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bn");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
