package unnamed;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * An ordered list of PlaylistEntry with the index of the current track. A playlist made with a
 * path is read from that .m3u or .db file; MediaFileManager.savePlaylist writes it back.
 */
public final class Playlist {
  private String  path;

  private Vector  entries = new Vector();

  /**
   * -1 when no entry is current.
   */
  private int     currentIndex = -1;

  /** 1 to 3 sort by that field (file name, title, artist), 255 shuffles. */
  private int     order = 1;

  private short   flags;

  private boolean modified;

  public Playlist() {
  }

  /** Reads the entries of the file at path when it exists. */
  public Playlist(String path) {
    this.path = path;
    MediaFileManager.loadPlaylist(this);
  }

  public String getPath() {
    return path;
  }

  public void setFilePath(String path) {
    this.path = path;
  }

  public int size() {
    return entries.size();
  }

  public int getCount() {
    return entries.size();
  }

  /** Null when index is out of range. */
  public PlaylistEntry getEntry(int index) {
    if (index < 0 || index >= entries.size()) return null;
    return (PlaylistEntry) entries.elementAt(index);
  }

  public Enumeration entries() {
    return entries.elements();
  }

  public int indexOf(PlaylistEntry entry) {
    return entry == null ? -1 : entries.indexOf(entry);
  }

  /** The entry whose URL (field 0) is path, or null. */
  public PlaylistEntry findEntry(String path) {
    for (int i = 0; i < entries.size(); i++) {
      PlaylistEntry e = (PlaylistEntry) entries.elementAt(i);
      // A null path matches nothing, and the first match wins.
      if (e.fields[0] != null && e.fields[0].equals(path)) return e;
    }
    return null;
  }

  public void addEntry(PlaylistEntry entry) {
    entries.addElement(entry);
  }

  public void removeEntry(int index) {
    if (index < 0 || index >= entries.size()) return;
    entries.removeElementAt(index);
    // Keeps the index on the same entry. Removing the current entry itself leaves the index on the
    // entry that moved into its place.
    if (index < currentIndex) currentIndex--;
  }

  /** False when the entry is not in the list. */
  public boolean remove(PlaylistEntry entry) {
    int index = indexOf(entry);
    // removeEntry ignores an index of -1.
    removeEntry(index);
    return index >= 0;
  }

  /** Points the entry at oldPath to newPath (and its file name), or removes it when newPath is null. */
  public void replaceEntry(String oldPath, String newPath) {
    PlaylistEntry e = findEntry(oldPath);
    if (e == null) return;
    if (newPath == null) {
      removeEntry(entries.indexOf(e));
    } else {
      e.fields[0] = newPath;
      // A path without '/' is its own file name.
      e.fields[1] = newPath.substring(newPath.lastIndexOf('/') + 1);
    }
  }

  public boolean swapEntries(int i, int j) {
    if (i < 0 || j < 0 || i >= entries.size() || j >= entries.size()) return false;
    Object o = entries.elementAt(i);
    entries.setElementAt(entries.elementAt(j), i);
    entries.setElementAt(o, j);
    // Keeps currentIndex on the same entry.
    if (currentIndex == i) {
      currentIndex = j;
    } else if (currentIndex == j) {
      currentIndex = i;
    }
    return true;
  }

  public void clear() {
    entries.removeAllElements();
    currentIndex = -1;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  /** Takes effect with the next rebuildIndex(). */
  public void setOrder(int order) {
    this.order = order;
  }

  /** Reorders the entries by the order set last; the current index follows its entry. */
  public void rebuildIndex() {
    Object current = getEntry(currentIndex);
    int n = entries.size();
    // Shuffle: each entry, from the last one down, swaps with a random entry at or before it.
    if (order == 255) {
      Random random = new Random();
      for (int i = n - 1; i > 0; i--) {
        swapEntries(i, random.nextInt(i + 1));
      }
    } else {
      // Insertion sort, so entries with equal keys keep their order.
      for (int i = 1; i < n; i++) {
        Object e = entries.elementAt(i);
        String key = sortKey((PlaylistEntry) e);
        int j = i - 1;
        while (j >= 0 && sortKey((PlaylistEntry) entries.elementAt(j)).compareTo(key) > 0) {
          entries.setElementAt(entries.elementAt(j), j + 1);
          j--;
        }
        entries.setElementAt(e, j + 1);
      }
    }
    // The current entry is found again by identity after the reorder. With no current entry, the
    // index is left as it was.
    if (current != null) currentIndex = entries.indexOf(current);
  }

  private String sortKey(PlaylistEntry e) {
    // order indexes fields directly, so only 0 to 9 are valid here, and 255 never reaches this. A
    // blank field falls back to the file name, and case is ignored.
    String s = e.fields[order];
    if (s == null || s.trim().length() == 0) s = e.fields[1];
    return s == null ? "" : s.toLowerCase();
  }

  public short getFlags() {
    return flags;
  }

  public void setFlags(short flags) {
    this.flags = flags;
  }

  public boolean isModified() {
    return modified;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }
}
