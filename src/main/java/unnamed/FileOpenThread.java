/*
 * A background thread that asks MediaFileManager to open the owner's path, reporting through the
 * owner's popup. On success it hides and clears the popup. In every case it then cuts the path
 * back to its last '/', so "/a/b/song.mp3" becomes "/a/b/"; a path with no '/' becomes empty.
 */
package unnamed;

import multime.MultiME;

final class FileOpenThread extends Thread {

	private PlaylistScreen owner;

	static {
		MultiME.classLoaded("bs");
	}
	
	FileOpenThread(final PlaylistScreen owner) {
		this.owner = owner;
	}

	public final void run() {
		final MediaFileManager fileMgr = new MediaFileManager();
		if (fileMgr.openFile(PlaylistScreen.pathOf(owner), PlaylistScreen.popupOf(owner))) {
			// hide the popup on success
			((CoverScreen)PlaylistScreen.currentScreenOf(owner)).hidePopup(PlaylistScreen.popupOf(owner), false);
			PlaylistScreen.clearPopup(owner, null);
		}
		// Chop off trailing-most directory from path
		final int lastSlash = PlaylistScreen.pathOf(owner).lastIndexOf('/');
		PlaylistScreen.setPath(owner, PlaylistScreen.pathOf(owner).substring(0, lastSlash + 1));
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bs");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
