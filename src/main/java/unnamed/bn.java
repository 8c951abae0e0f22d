package unnamed;

import multime.MultiME;

/**
 * Worker thread: taskType 0 loads the playlist items and 1 saves them. Any other value does
 * neither. The popup is hidden in every case.
 */
final class bn extends Thread {
	private final int taskType;	
	private PlaylistScreen owner;

	static {
		MultiME.classLoaded("bn");
	}
	
	bn(final PlaylistScreen owner, final int taskType) {
		super();
		this.owner = owner;
		this.taskType = taskType;		
	}
	
	public final void run() {
		if (taskType == 0) {
			PlaylistScreen.loadItems(owner);
		} else if (taskType == 1) {
			PlaylistScreen.saveItems(owner);
		}
		// hide the popup when finished
		((CoverScreen)PlaylistScreen.getScreen(owner)).hidePopup(PlaylistScreen.getPopup(owner), Config.refreshOnBack);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bn");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
