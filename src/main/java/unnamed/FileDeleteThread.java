package unnamed;

import multime.MultiME;

/**
 * Deletes the selected files or the current file, then removes each one from the list and, where
 * renameInLibrary reports true, rebuilds the playlist.
 */
final class FileDeleteThread extends Thread {

	private PlaylistScreen owner;

	static {
		MultiME.classLoaded("bp");
	}
	
	FileDeleteThread(final PlaylistScreen owner) {
		this.owner = owner;
	}
	
	public final void run() {
		new MediaFileManager();
		boolean updatePlaylist = false;
		if (owner.getSelectionMode() == 2) {
			// deleting multiple items
			int i = 1;
			for (; i < owner.getItemCount(); i++) {
				final MediaItem item = owner.getItem(i);
				if (item == null || !item.isSelectable() || !item.isSelected()) continue;
				String path;
				PlaylistEntry dirEntry = null;
				if (PlaylistScreen.pathOf(owner).startsWith("file:///")) {
					// Local filesystem path
					path = PlaylistScreen.pathOf(owner) + item.getLabel();
				} else {
					if (PlaylistScreen.playlistOf(owner) == null || (dirEntry = PlaylistScreen.playlistOf(owner).getEntry(i - 1)) == null) continue;
					path = dirEntry.fields[0];
				}
				if (PlaylistScreen.popupOf(owner) != null) {
					// Update and display progress popup
					PlaylistScreen.popupOf(owner).setButtons(new String[] {Strings.values[191], item.getLabel()});
					PlaylistScreen.popupOf(owner).repaint();
				} else {
					// Closing the popup, which leaves it null, cancels the remaining deletions.
					break;
				}
				if (MediaFileManager.deleteFile(path)) {
					// The entry goes with its row, only once the file is gone.
					if (dirEntry != null) PlaylistScreen.playlistOf(owner).removeEntry(i - 1);
					owner.removeItem(item);
					// Any true result marks the library for saving after the loop.
					if (PlaylistScreen.renameInLibrary(owner, path, null)) updatePlaylist = true;
					// The list has shifted after the removal, so the same index is checked again.
					i--;
				}
			}
		} else {
			// deleting single item
			final MediaItem item = owner.getCurrentItem();
			if (item != null && item.isSelectable()) {
				String path;
				PlaylistEntry dirEntry = null;
				if (PlaylistScreen.pathOf(owner).startsWith("file:///")) {
					// Local filesystem path
					path = PlaylistScreen.pathOf(owner) + item.getLabel();
				} else {
					if (PlaylistScreen.playlistOf(owner) == null) return;
					dirEntry = PlaylistScreen.playlistOf(owner).getEntry(owner.getSelectedIndex() - 1);
					if (dirEntry == null) return;
					path = dirEntry.fields[0];
				}
				// A failed delete shows an error popup and returns before the library update and
				// the selection reset.
				if (!MediaFileManager.deleteFile(path)) {
					// Display error message dialog
					PlaylistScreen.showPopupFor(owner, null, Strings.values[113], new String[] {Strings.values[195], Strings.values[196]}, 2);
					return;
				}
				// The entry and row are removed only after the file is gone, using the same
				// selected index minus 1.
				if (dirEntry != null) PlaylistScreen.playlistOf(owner).removeEntry(owner.getSelectedIndex() - 1);
				owner.removeItem(item);
				updatePlaylist = PlaylistScreen.renameInLibrary(owner, path, null);
			}
		}
		if (updatePlaylist) {
			// the library lost the deleted files: it is saved again
			final Playlist playlist = App.getInstance().getLibrary();
			if (playlist != null) playlist.setModified(true);
			// After deletions the play order is rebuilt with the saved start mode.
			App.getInstance().setPlayOrder(Config.startMode);
		}
		// clean up and hide the popup
		owner.setSelectionMode(0);
		((CoverScreen)PlaylistScreen.currentScreenOf(owner)).hidePopup(PlaylistScreen.popupOf(owner), Config.transitionsEnabled);
		PlaylistScreen.clearPopup(owner, null);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bp");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
