package unnamed;

/**
 * One track of a playlist: its text fields (kept as they are in the .db playlist file) and the
 * audio details Tags reads from the file.
 */
public final class PlaylistEntry {
  /**
   * 0 the file URL, 1 the file name, 2 title, 3 artist, 4 album, 5 genre, 9 "USER" when the tags
   * were edited in memory only; 6 to 8 are unused but kept in the .db file.
   */
  public String[] fields = new String[10];

  /** Length in seconds. */
  public int duration;

  /** In kbit/s. */
  public int bitrate;

  /** In Hz. */
  public int sampleRate;

  /** Index into Tags.channelNames. */
  public int channelMode;

  /** Stored in the .db file with the entry. */
  public int trackFlag;

  /** True while the tag form of this entry is being edited. */
  public boolean editing;

  public PlaylistEntry() {
  }

  /**
   * path must not be null. The file name is the part after the last '/', e.g. "/music/a.mp3" gives
   * "a.mp3".
   */
  public PlaylistEntry(String path) {
    fields[0] = path;
    fields[1] = path.substring(path.lastIndexOf('/') + 1);
  }
}
