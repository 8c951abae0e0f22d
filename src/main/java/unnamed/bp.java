package unnamed;

import multime.MultiME;

/**
 * Deletes the selected files or the current file, then removes each one from the list and, where
 * addFile reports true, rebuilds the playlist.
 */
final class bp extends Thread {

	private PlaylistScreen owner;

	static {
		MultiME.classLoaded("bp");
	}
	
	bp(final PlaylistScreen owner) {
		super();
		this.owner = owner;
	}
	
	public final void run() {
		new MediaFileManager();
		boolean updatePlaylist = false;
		if (((Controller)owner).getSelectionMode() == 2) {
			// deleting multiple items
			int i = 1;
			for (; i < ((Controller)owner).getItemCount(); i++) {
				final bv item = ((Controller)owner).getItem(i);
				if (item == null || !item.isPlayable() || !item.isReady()) continue;
				String path;
				if (PlaylistScreen.getPath(owner).startsWith("file:///")) {
					// Local filesystem path
					path = PlaylistScreen.getPath(owner) + item.getName();
				} else {
					final PlaylistEntry dirEntry;
					if (PlaylistScreen.getPendingPath(owner) == null || (dirEntry = PlaylistScreen.getPendingPath(owner).getEntry(i - 1)) == null) continue;
					PlaylistScreen.getPendingPath(owner).removeEntry(i - 1);
					path = dirEntry.fields[0];
				}
				if (PlaylistScreen.getPopup(owner) != null) {
					// Update and display progress popup
					PlaylistScreen.getPopup(owner).setLines(new String[] {Strings.table[191], item.getName()});
					PlaylistScreen.getPopup(owner).refresh();
				} else {
					// Closing the popup, which leaves it null, cancels the remaining deletions.
					break;
				}
				if (MediaFileManager.deleteFile(path)) {
					((Controller)owner).removeItem(item);
					if (PlaylistScreen.addFile(owner, path, null)) updatePlaylist = true;
					// The list has shifted after the removal, so the same index is checked again.
					i--;
				}
			}
		} else {
			// deleting single item
			final bv item = ((Controller)owner).getCurrentItem();
			if (item != null && item.isPlayable()) {
				String path;
				if (PlaylistScreen.getPath(owner).startsWith("file:///")) {
					// Local filesystem path
					path = PlaylistScreen.getPath(owner) + item.getName();
				} else {
					if (PlaylistScreen.getPendingPath(owner) == null) return;
					final PlaylistEntry dirEntry = PlaylistScreen.getPendingPath(owner).getEntry(((Controller)owner).getSelectedIndex() - 1);
					if (dirEntry == null) return;
					PlaylistScreen.getPendingPath(owner).removeEntry(((Controller)owner).getSelectedIndex() - 1);
					path = dirEntry.fields[0];
				}
				if (!MediaFileManager.deleteFile(path)) {
					// Display error message dialog
					PlaylistScreen.showMessage(owner, null, Strings.table[113], new String[] {Strings.table[195], Strings.table[196]}, 2);
					return;
				}
				((Controller)owner).removeItem(item);
				updatePlaylist = PlaylistScreen.addFile(owner, path, null);
			}
		}
		if (updatePlaylist) {
			// refresh the playlist
			final Playlist playlist = App.getRuntime().getPlaylist();
			if (playlist != null) playlist.setDirty(true);
			App.getRuntime().switchTo(Config.startMode);
		}
		// clean up and hide the popup
		((Controller)owner).setState(0);
		((CoverScreen)PlaylistScreen.getScreen(owner)).hidePopup(PlaylistScreen.getPopup(owner), Config.refreshOnBack);
		PlaylistScreen.setPopup(owner, null);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bp");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
