/*
 * Opens a picked file according to its lower-cased extension: media is played through a one-entry
 * playlist, .m3u files are played as playlists, images become a cover screen, and .tsk archives
 * are installed as skins. The class also holds JSR-75 file helpers that go through FakeConnector,
 * reads and writes playlists as a binary .db or a UTF-16LE .m3u, and deletes lyric and cover files
 * found for a track. The cancelled flag is reset by the two delete methods, set by setCancelled,
 * and checked between directories and between copy chunks. handleEvent serves the menus that
 * openFile registers this object on, and reads the currentPath that openFile stored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.io.FakeConnector;

public final class MediaFileManager implements EventHandler {
  /**
   * Set by setCancelled, possibly from another thread, and checked by copyFile and the delete
   * loops; deleteLyricFiles and deleteCoverFiles clear it when they start.
   */
  private boolean cancelled = false;

  /**
   * Path last passed to openFile; handleEvent saves it as the cover background path when the shape
   * is confirmed.
   */
  private String  currentPath = null;

  /**
   * Returns false after showing an error popup (when popup is not null) for unsupported names or a
   * skin archive that throws IOException; any other handled or ignored type returns true.
   */
  public final boolean openFile(String path2, Popup popup) {
    currentPath = path2;
    String lowerTxt;

    boolean success = true;
    boolean supported = false;

    // end > 0 means a name with no dot, or with a dot only at index 0, falls through as
    // unsupported.
    int end = path2.lastIndexOf('.');
    if (end > 0) {
      supported = true;
      // The trailing '|' makes a whole-extension match: ".mp|" cannot match inside "*.mp3|". A hit
      // in the "*.x|" lists lands at index 1 or later, which is why the tests below use > 0.
      lowerTxt = path2.substring(end).toLowerCase() + '|';
      int nameStart = path2.lastIndexOf('/') + 1;
      if (Config.supportedExtensions.indexOf(lowerTxt) > 0) {
        PlaylistEntry playItem = new PlaylistEntry();
        playItem.fields[1] = path2.substring(nameStart, path2.length());
        playItem.fields[0] = path2;
        Playlist playlist = new Playlist();
        // The one-entry playlist is given the default database path under data/, so savePlaylist
        // would write it there.
        playlist.setFilePath(Config.rootPath + "data/" + "Default.db");
        playlist.addEntry(playItem);
        playlist.setCurrentIndex(-1);

        // play it...
        App.getInstance().stop();
        App.getInstance().setCurrentPlaylist(playlist);
        App.getInstance().playIndex(0);
      } else if ("*.m3u|".indexOf(lowerTxt) > 0) {
        // The Playlist(path) constructor is given the .m3u path; stop runs before the playlist is
        // swapped, as in the branch above.
        Playlist playlist = new Playlist(path2);

        playlist.setCurrentIndex(-1);

        // play it...
        App.getInstance().stop();
        App.getInstance().setCurrentPlaylist(playlist);
        App.getInstance().playIndex(0);
      } else if ("*.jpg|*.bmp|*.png|".indexOf(lowerTxt) > 0) {
        // Images open a CoverScreen over the current screen, using the placement that
        // Config.coverBackground stores.
        App.getInstance().setBusy(false);
        CoverScreen newScreen = new CoverScreen("GRPH",
            App.getInstance().getCurrentScreen());
        // The panel gets the soft-key labels, the back menu RETN and App as its listener.
        newScreen.rebuildContentPanel();
        // Config.coverBackground is 1-based and may be negative, so its absolute value minus one is
        // clamped to 0, e.g. -3 gives 2 and 0 gives 0.
        newScreen.setBackgroundPlacement(Math.max(Math.abs(Config.coverBackground) - 1, 0));

        App.getInstance().setScreen(newScreen);

        ImageLoader.setMode(0);
        Image bgnd = ImageLoader.load(path2, false);
        // m is the longer display side, at least 320; on a 240x320 display the limit is 320*320 =
        // 102400 pixels.
        int m = Math.max(Math.max(Display.getInstance().getWidth(), Display.getInstance().getHeight()), 320);
        newScreen.pushScreen((MenuList) null);
        if (bgnd != null) {
          newScreen.setBackgroundImage(bgnd);

          // Only images within m*m pixels get the GRPH menu and the shape menu; for example,
          // 320x320 passes and 640x480 (307200 pixels) does not.
          if (bgnd.getWidth() * bgnd.getHeight() <= m * m) {
            MenuList menu = Presets.byName("GRPH");
            menu.setListener(this);
            Presets.commands[89].getMenu().setListener(this);
            newScreen.pushScreen(menu);
            MenuList shapeMenu = Presets.commands[89].getMenu();
            int size = shapeMenu.size();
            // Marks as selected only the shape item whose index equals the screen's placement, so
            // exactly one entry appears chosen.
            for (int i = 0; i < size; ++i) {
              MenuItem e = shapeMenu.get(i);
              if (e != null) {
                if (i == newScreen.getBackgroundPlacement()) {
                  e.setSelected(true);
                } else {
                  e.setSelected(false);
                }
              }
            }
          }
          newScreen.resetBackColor(0xFF000000);
        } else {
          // When load returns null, no background image is set here and the path is handed to
          // ImageLoader instead.
          ImageLoader.setPath(path2);
        }

        newScreen.show();
      } else if ("*.gif|".indexOf(lowerTxt) <= 0 && "*.txt|".indexOf(lowerTxt) <= 0) {
        // GIF and text files are accepted without further handling
        if ("*.tsk|".indexOf(lowerTxt) > 0) {
          // A .tsk file is extracted into skin/; the skin is loaded only if extraction reports
          // more than zero and Binder.loadSkin succeeds.
          try {
            SkinArchive zipFile = new SkinArchive(path2);
            if (zipFile.extract(Config.rootPath + "skin/") > 0) {
              MultiME.out.println(Config.rootPath + "skin/" + zipFile.getSkinName() + "/skin.xml");
              if (Binder.loadSkin(Config.rootPath + "skin/" + zipFile.getSkinName() + "/skin.xml")) {
                // The cached skin and the presets are cleared before the screen is reloaded, so
                // the new skin's resources are used. The installed skin is also loaded at start.
                Config.skinPath = Config.rootPath + "skin/" + zipFile.getSkinName() + "/skin.xml";
                App.getInstance().cachedSkin = null;
                Presets.reset();
                App.getInstance().loadScreen(Config.skinPath);
              }
            }
          } catch (IOException e) {
            // Only an IOException shows this popup; a failed extraction or skin load returns true
            // without a message.
            if (popup != null) {
              popup.setLabel(Strings.values[113]);
              popup.setButtons((String[]) null);
              popup.setMessage("无法安装皮肤，皮肤文件已损坏");
              popup.setType(2);
              popup.setCloseable(true);
              popup.show();
            }
            success = false;
          }
        } else {
          // Any extension outside every list ends here and gets the unsupported popup below.
          supported = false;
        }
      }
    }

    if (!supported) {
      if (popup != null) {
        popup.setLabel(Strings.values[113]);
        popup.setButtons((String[]) null);
        popup.setMessage("不支持的文件格式");
        popup.setType(2);
        popup.setCloseable(true);
        popup.show();
      }
      success = false;
    }

    return success;
  }

  /**
   * Handles selections from the menus that openFile registered: commands 87 and 88, the confirm
   * command 90, and items of command 89's menu.
   */
  public final void handleEvent(Event e) {
    if (e.getSource() instanceof MenuItem) {
      MenuItem command = (MenuItem) e.getSource();
      // The commands 87 and 88 are turned into synthetic events -201 and -202 on the
      // current screen and sent back through this method.
      if (command == Presets.commands[87]) {
        handleEvent(new Event(-201, App.getInstance().getCurrentScreen(), new Integer(1)));
        return;
      } else if (command == Presets.commands[88]) {
        handleEvent(new Event(-202, App.getInstance().getCurrentScreen(), new Integer(1)));
        return;
      } else if (command == Presets.commands[90]) {
        // Confirming the shape stores its 1-based position in Config.coverBackground, or 2 when
        // nothing in the menu is marked.
        MenuList shapeMenu = Presets.commands[89].getMenu();
        {
          // Config.coverBackground stays 2 when no item is selected, which openFile reads back as
          // placement 1.
          Config.coverBackground = 2;
          if (shapeMenu != null) {
            for (int i = 0; i < shapeMenu.size(); i++) {
              if (shapeMenu.get(i).isSelected()) {
                // The index is stored 1-based, so selecting item 0 saves 1, which openFile turns
                // back into placement max(1 - 1, 0) = 0.
                Config.coverBackground = i + 1;
                break;
              }
            }
          }
        }

        // The image that was opened last is remembered in Config.coverBackgroundPath.
        Config.coverBackgroundPath = currentPath;

        Presets.commands[105].setSelected(true);
        App.screens[0].updateCoverBackground();

        return;
      } else if (command.getMenu() == Presets.commands[89].getMenu()) {
        // Acts like a radio group: the picked item is selected, every other one is cleared, and
        // the current screen is redrawn with that placement.
        MenuList shapeMenu = Presets.commands[89].getMenu();
        CoverScreen currentScreen = App.getInstance().getCurrentScreen();
        if (shapeMenu != null) {
          for (int i = 0; i < shapeMenu.size(); i++) {
            MenuItem m = shapeMenu.get(i);
            if (m == command) {
              m.setSelected(true);
              if (currentScreen != null) {
                currentScreen.setBackgroundPlacement(i);
                currentScreen.show();
              }
            } else {
              m.setSelected(false);
            }
          }
        }
      }
    }
  }

  // Renames each segment of path that differs from the matching segment of path2
  public final String[] renamePathSegments(String path, String path2) {
    String resolved;
    // With either path null or both equal, nothing is renamed and path is returned unchanged as
    // the second element.
    if (path2 == null || path == null || path.equals(path2)) {
      resolved = path;
    } else {
      int p0 = path.indexOf('/') + 3;
      int p1 = path2.indexOf('/') + 3;
      int p0x = p0;
      int p1x = p1;

      String prefix = path.substring(0, p0), newSegment, oldSegment;
      // Walks both paths one directory segment at a time and stops as soon as either runs out of
      // '/'.
      while (p0 < path.length() && p1 < path2.length() &&
          (p0 = path.indexOf('/', p0)) >= 0 && (p1 = path2.indexOf('/', p1)) >= 0) {
        newSegment = path2.substring(p1x, p1++);
        oldSegment = path.substring(p0x, ++p0);
        p0x = p0;
        p1x = p1;
        // oldSegment keeps its '/' while newSegment does not, hence the added '/'; equal segments
        // are copied without a rename.
        if (oldSegment.equals(newSegment + '/')) {
          prefix += oldSegment;
          continue;
        }

        if (renameFile(prefix + oldSegment, newSegment)) {
          prefix += newSegment + '/';
        } else {
          prefix += oldSegment;
        }
      }

      // The last segment (the file name) is renamed separately, since the loop ends at the last
      // '/'.
      int n0 = path.lastIndexOf('/') + 1, n1 = path2.lastIndexOf('/') + 1;
      if (n0 > 0 && n1 > 0) {
        oldSegment = path.substring(n0);
        newSegment = path2.substring(n1);
        if (renameFile(prefix + oldSegment, newSegment)) {
          prefix += newSegment;
        } else {
          prefix += oldSegment;
        }
      }
      resolved = prefix;
    }

    // Returns the original path and the resulting path, which is built from the segments whose
    // renames succeeded.
    return new String[] { path, resolved };
  }

  /**
   * Renames one file or directory in place; newName is a bare name and not a path. Returns false
   * for null arguments, a missing target or any exception.
   */
  public static boolean renameFile(String path, String newName) {
    MultiME.out.println("Rename: " + path + " to " + newName);
    if (path != null && newName != null) {
      if (path != null) {
        if (path.endsWith("/")) {
          int p = path.lastIndexOf('/', path.length() - 2);
          if (p < 8) {
            return false;
          }
        } else {
          int p = path.lastIndexOf('/');
          if (p < 8 && !path.endsWith("/")) {
            return false;
          }
        }
      }

      FileConnection conn = null;
      try {
        // The connection is closed on every return path; a missing target is closed before
        // returning false.
        conn = (FileConnection) FakeConnector.open(path);
        if (conn.exists()) {
          conn.rename(newName);
        } else {
          conn.close();
          return false;
        }
      } catch (Exception e) {
        Logger.log("Rename file: " + path + " to " + newName, false);
        Logger.log("Rename error: " + e.getMessage(), false);
        try {
          conn.close();
        } catch (Exception ignored) {
        }
        return false;
      }

      try {
        conn.close();
      } catch (Exception ignored) {
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Deletes lyric files named after the track in three places: Config.lyricPath, the root lyric
   * folder, and the track's own folder.
   */
  public final void deleteLyricFiles(PlaylistEntry e) {
    cancelled = false;
    String[] paths = new String[] { Config.lyricPath, Config.rootPath + "lyric/",
        e.fields[0].substring(0,
            e.fields[0].lastIndexOf('/') + 1) };
    for (int j = 0; j < paths.length; ++j) {
      if (cancelled) break;
      String path = paths[j];
      if (e != null) {
        // In this entry, field 2 is the title and field 3 the artist. The file name has its
        // extension removed.
        String trackName = e.fields[2];
        String artistName = e.fields[3];
        String fileName = e.fields[1];
        int n;
        // Drops the extension, for example "song.mp3" becomes "song"; a name whose only dot is at
        // index 0 is kept as it is.
        if (fileName != null && (n = fileName.lastIndexOf('.')) > 0) {
          fileName = fileName.substring(0, n);
        }
        if (trackName != null && (trackName = TextUtils.sanitizeText(trackName).trim()).length() <= 0) {
          trackName = null;
        }
        // If the sanitized title is empty or missing, the file name is used as the title; either
        // way "<fileName>.lrc" is attempted.
        if (trackName == null) {
          trackName = fileName;
        } else {
          deleteFile(path + fileName + ".lrc");
        }

        if (trackName != null) {
          if (artistName != null && (artistName = TextUtils.sanitizeText(artistName).trim()).length() > 0) {
            // Both orders, artist-title and title-artist, are deleted.
            deleteFile(path + artistName + '-' + trackName + ".lrc");
            deleteFile(path + trackName + '-' + artistName + ".lrc");
          }
          deleteFile(path + trackName + ".lrc");
        }
      }
    }
  }

  /**
   * Clears cover art from the two cover folders first, and then from the track's own folder unless
   * cancelled meanwhile.
   */
  public final void deleteCoverFiles(PlaylistEntry e) {
    cancelled = false;
    String[] paths = new String[] { Config.coverPath, Config.rootPath + "cover/" };
    for (int j = 0; j < paths.length; ++j) {
      if (cancelled) break;
      deleteArtFiles(e, paths[j], true);
    }
    // The track's folder is searched without the artist/ and album/ subfolders.
    if (!cancelled) {
      deleteArtFiles(e, e.fields[0].substring(0,
          e.fields[0].lastIndexOf('/') + 1), false);
    }
  }

  /**
   * Deletes "<fileName>.jpg" and "<fileName>.idx", then "<artist>.jpg" and "<album>.jpg" when the
   * sanitized names are not empty.
   */
  private void deleteArtFiles(PlaylistEntry e, String path, boolean withSubfolders) {
    if (e == null) return;
    String artistName = e.fields[3];
    String albumName = e.fields[4];
    String fileName = e.fields[1];
    int n;
    if (fileName != null && (n = fileName.lastIndexOf('.')) > 0) {
      fileName = fileName.substring(0, n);
    }
    deleteFile(path + fileName + ".jpg");
    deleteFile(path + fileName + ".idx");
    if (artistName != null && (artistName = TextUtils.sanitizeText(artistName).trim()).length() > 0) {
      deleteFile(path + artistName + ".jpg");
      // The subfolder entry is named without an extension, unlike the .jpg files.
      if (withSubfolders) deleteFile(path + "artist/" + artistName);
    }

    if (albumName != null && (albumName = TextUtils.sanitizeText(albumName).trim()).length() > 0) {
      deleteFile(path + albumName + ".jpg");
      if (withSubfolders) deleteFile(path + "album/" + albumName);
    }
  }

  /**
   * Sets the flag regardless of b; the next delete call clears it again.
   */
  public final void setCancelled(boolean b) {
    cancelled = true;
  }

  /**
   * Returns true only if delete() did not throw; the connection is closed in both cases.
   */
  public static boolean deleteFile(String fullFilePath) {
    FileConnection conn = null;
    boolean success = false;
    try {
      conn = (FileConnection) FakeConnector.open(fullFilePath);
      conn.delete();
      success = true;
    } catch (Exception ignored) {
    }

    if (conn != null) {
      try {
        conn.close();
      } catch (Exception ignored) {
      }
    }

    return success;
  }

  /**
   * Writes content as UTF-16LE text with a CRLF ensured at the end; any exception, including a
   * null content, returns false.
   */
  public static boolean writeTextFile(String newFilePath, String content, boolean overwrite) {
    MultiME.out.println("Write to " + newFilePath);

    FileConnection filecon = null;
    OutputStream out = null;
    try {
      filecon = (FileConnection) FakeConnector.open(newFilePath, Connector.READ_WRITE);

      byte[] bom = new byte[] { (byte) 0xFF, (byte) 0xFE }; // Little-endian UTF-16

      // With overwrite false an existing file is recreated and gets a BOM; with overwrite true it
      // is kept and no second BOM is written.
      if (filecon.exists()) {
        if (!overwrite) {
          filecon.delete();
          filecon.create();
        } else {
          bom = null;
        }
      } else {
        filecon.create();
      }

      // Opening the stream at fileSize() places the new text after the existing bytes; a new or
      // recreated file starts at 0.
      out = filecon.openOutputStream(filecon.fileSize());
      if (bom != null) {
        out.write(bom);
      }

      // For example, "abc" is written as "abc\r\n", while "abc\n" is left as it is.
      if (!content.endsWith("\r\n") && !content.endsWith("\r") && !content.endsWith("\n")) {
        content += "\r\n";
      }

      out.write(EncodingAwareReader.toBytesLe(content, 0, content.length()));

    } catch (Exception ex) {
      MultiME.out.println("WriteTOFileError!" + ex.getMessage());
      return false;
    } finally {
      if (filecon != null) {
        if (out != null) {
          try {
            out.close();
          } catch (Exception ignored) {
          }
        }
        try {
          filecon.close();
        } catch (Exception ignored) {
        }
      }
    }

    return true;
  }

  /**
   * Returns false both when the file is absent and when opening it throws.
   */
  public static boolean fileExists(String filePath) {
    FileConnection filecon = null;
    boolean success = false;
    try {
      filecon = (FileConnection) FakeConnector.open(filePath, Connector.READ_WRITE);
      success = filecon.exists();
      filecon.close();
    } catch (Exception ignored) {
    }
    return success;
  }

  /**
   * Returns 1 when the whole stream was copied, and 0 when src cannot be opened, on any error, or
   * when cancelled.
   */
  public final int copyFile(String src, String dest, boolean overwrite) {
    boolean success = false;
    FileConnection fcCopyTo = null;
    OutputStream out = null;
    // Binder.open supplies the source stream; a null stream skips the copy and returns 0.
    InputStream in = Binder.open(src);
    if (in != null) {
      try {
        fcCopyTo = (FileConnection) FakeConnector.open(dest, Connector.READ_WRITE);
        // An existing destination is deleted and created again, so the copy never appends to old
        // data.
        if (fcCopyTo.exists()) {
          fcCopyTo.delete();
        }
        fcCopyTo.create();

        out = fcCopyTo.openOutputStream();

        byte[] buffer = new byte[32 * 1024];
        int r;
        while ((r = in.read(buffer)) > 0) {
          // Cancellation is checked once per 32 KB chunk and aborts through the catch with success
          // still false.
          if (cancelled) throw new Exception();
          out.write(buffer, 0, r);
        }

        success = true;
      } catch (Exception e) {
      } finally {
        try {
          out.close();
        } catch (Exception ex) {
        }
        try {
          fcCopyTo.close();
        } catch (Exception ex) {
        }

        try {
          in.close();
        } catch (Exception ex) {
        }
      }
    }

    return success ? 1 : 0;
  }

  /**
   * Fills playlist from its file: path; failures are swallowed and leave whatever entries were
   * read so far.
   */
  public static void loadPlaylist(Playlist playlist) {
    if (playlist == null) return;

    // Locks on the playlist, as savePlaylist does, so a load and a save of the same playlist
    // cannot interleave.
    synchronized (playlist) {
      String path = playlist.getPath();
      if (path != null && path.startsWith("file:")) {
        FileConnection filecon;
        try {
          filecon = (FileConnection) FakeConnector.open(path, Connector.READ);
        } catch (Exception ignored) {
          return;
        }
        try {
          if (filecon.exists()) {
            // The .db branch reads the binary layout that savePlaylist writes; any other existing
            // file is parsed as M3U text.
            if (path.endsWith(".db")) {
              DataInputStream dis;
              try {
                dis = new DataInputStream(filecon.openInputStream());
              } catch (Exception e) {
                dis = null;
              }
              if (dis != null) {
                try {
                  // playlist database signature
                  if (dis.readInt() == 0x08226175) {
                    // The header holds the flags and then a zero short, as savePlaylist writes them.
                    playlist.setFlags(dis.readShort());
                    dis.readShort();
                    // The playlist is cleared only after the signature matches, so a foreign .db
                    // leaves the current entries.
                    playlist.clear();
                    boolean eof = false;
                    // Entries are read until a read throws; the end of the file and a truncated
                    // entry both end the list, and the partial entry is dropped.
                    while (!eof) {
                      try {
                        PlaylistEntry e = new PlaylistEntry();

                        for (int i = 0; i < e.fields.length; i++) {
                          // A null field that savePlaylist wrote as a zero short is read back as
                          // an empty string, not as null.
                          e.fields[i] = dis.readUTF();
                        }
                        e.trackFlag = dis.readShort();
                        e.duration = dis.readInt();
                        playlist.addEntry(e);
                      } catch (Exception e1) {
                        eof = true;
                      }
                    }
                  }
                } catch (Exception ignored) {
                }
                dis.close();
              }
            } else {
              LineReader reader = new LineReader(
                  new EncodingAwareReader(filecon.openInputStream()));
              String dir = path;
              int s;
              if (dir != null &&
                  (s = dir.lastIndexOf('/') + 1) > 0) {
                dir = dir.substring(0, s);
              }
              try {
                String line;
                int delim;

                PlaylistEntry entry = new PlaylistEntry();
                while ((line = reader.readLine()) != null) {

                  line = line.trim();
                  if (line.length() == 0) continue;
                  if (line.startsWith("#")) {
                    // substring(8) skips "#EXTINF:"; "#EXTINF:215,Song" gives duration 215 and
                    // title "Song", and a bad number leaves duration as it was.
                    if (line.toUpperCase().startsWith("#EXTINF:")) {
                      if ((delim = line.indexOf(',')) > 0) {
                        try {
                          entry.duration = Integer.parseInt(line.substring(8, delim).trim());
                        } catch (Exception ne) {
                        }
                        entry.fields[2] = line.substring(delim + 1).trim();
                      } else {
                        try {
                          entry.duration = Integer.parseInt(line.substring(8).trim());
                        } catch (Exception ne) {
                        }
                      }
                    } else if (line.toUpperCase().startsWith("#EXTINF1:")) {
                      // "#EXTINF1:" is nine characters and sets the artist field of the pending
                      // entry.
                      entry.fields[3] = line.substring(9).trim();
                    }
                    continue;
                  }

                  // Backslash separators are normalized, so "Music\a.mp3" becomes "Music/a.mp3".
                  line = line.replace('\\', '/');

                  if ((s = line.lastIndexOf('/') + 1) > 0) {
                    entry.fields[1] = line.substring(s);
                  } else {
                    entry.fields[1] = line;
                  }

                  if (line.startsWith("file:///")) {
                    entry.fields[0] = line;
                  } else {
                    entry.fields[0] = dir + line;
                  }
                  // A path line completes the entry built from the preceding #EXTINF lines, and a
                  // fresh entry collects the next ones; this branch does not clear the playlist.
                  playlist.addEntry(entry);
                  entry = new PlaylistEntry();
                }
              } catch (Exception e) {
                Logger.log(e.getMessage(), false);
              }
              reader.close();
            }
          }

          filecon.close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  public static void savePlaylist(Playlist playlist) {
    if (playlist == null) return;

    synchronized (playlist) {
      if (playlist.isModified() && playlist.getPath() != null &&
          playlist.getPath().startsWith("file://")) {
        PlaylistEntry e;

        String path = playlist.getPath();

        // Parent folders are created first, because create() fails when the folder is missing.
        createDirectories(path);

        FileConnection filecon = null;
        OutputStream out = null;
        try {

          filecon = (FileConnection) FakeConnector.open(path);

          if (!filecon.exists()) {
            filecon.create();
          } else {
            // An existing file is truncated so that a shorter list leaves no old bytes behind.
            filecon.truncate(0);
          }

          if (path.endsWith(".db")) {
            try {
              DataOutputStream dos = filecon.openDataOutputStream();
              out = dos;
              // The same four bytes that loadPlaylist reads back with the big-endian readInt.
              dos.write(new byte[] { 0x08, 0x22, 0x61, 0x75 });
              dos.writeShort(playlist.getFlags());
              dos.writeShort(0);
              for (Enumeration enu = playlist.entries(); enu.hasMoreElements();) {
                e = (PlaylistEntry) enu.nextElement();
                for (int i = 0; i < e.fields.length; i++) {
                  if (e.fields[i] != null) {
                    dos.writeUTF(e.fields[i]);
                  } else {
                    // A zero short is the length prefix of an empty UTF string, keeping the field
                    // count per entry fixed.
                    dos.writeShort(0);
                  }
                }
                dos.writeShort(e.trackFlag);
                dos.writeInt(e.duration);
              }
              dos.close();
            } catch (Exception failed) {
              // A failed write goes on to the outer catch, which leaves the playlist modified.
              throw failed;
            }
          } else if (path.endsWith(".m3u")) {
            out = filecon.openOutputStream();
            byte[] bom = new byte[] { (byte) 0xFF, (byte) 0xFE }; // Little-endian UTF-16
            out.write(bom);
            String line = "#EXTM3U\r\n", line1;
            out.write(EncodingAwareReader.toBytesLe(line, 0, line.length()));
            line = "#EXTINF";
            line1 = "\r\n";

            for (Enumeration enu = playlist.entries(); enu.hasMoreElements();) {
              e = (PlaylistEntry) enu.nextElement();

              // For duration 215, title "Song" and artist "A", this writes
              // "#EXTINF:215,Song\r\n#EXTINF1:A\r\n" before the path.
              line = line + ':' + e.duration;
              if (e.fields[2] != null &&
                  e.fields[2].trim().length() > 0) {
                line = line + ',' + e.fields[2];
              }
              line = line + line1;

              if (e.fields[3] != null &&
                  e.fields[3].trim().length() > 0) {
                line = line + "#EXTINF1:" + e.fields[3] + line1;
              }
              out.write(EncodingAwareReader.toBytesLe(line, 0, line.length()));

              line = e.fields[0] + line1;
              out.write(EncodingAwareReader.toBytesLe(line, 0, line.length()));
              line = "#EXTINF";
            }
            out.close();
          }

          filecon.close();

          // Reached only when no step threw, so a failed save keeps the playlist marked modified.
          playlist.setModified(false);
        } catch (Exception ex) {
          Logger.log(ex.getMessage(), false);
          try {
            out.close();
          } catch (Exception ignored) {
          }
          try {
            filecon.close();
          } catch (Exception ignored) {
          }
        }
      }
    }
  }

  /**
   * Creates each missing folder along path, where the last segment is taken to be a file and is
   * not created.
   */
  public static boolean createDirectories(String path) {
    if (path != null
        && path.startsWith("file:")) {
      boolean success = false;
      FileConnection fc = null;
      int index = path.indexOf('/') + 3;
      while (index < path.length() && (index = path.indexOf('/', index)) >= 0) {
        ++index;
        String subDir = path.substring(0, index);
        try {
          fc = (FileConnection) FakeConnector.open(subDir);
          if (!fc.exists()) {
            fc.mkdir();
          }
          // The result reflects the deepest folder; a path with no '/' after the prefix returns
          // false.
          success = fc.exists();
          fc.close();
        } catch (Exception e) {
          success = false;
          break;
        } finally {
          try {
            if (fc != null) {
              fc.close();
            }
          } catch (Exception ignored) {
          }
        }
      }
      return success;
    }

    return false;
  }

  /**
   * Adds the playable files under path to playlist, going into folders recursively; any entry that
   * throws is skipped.
   */
  public final void loadDirectory(Playlist playlist, String path) {
    String fileName;
    FileConnection fc = null;
    try {
      fc = (FileConnection) FakeConnector.open(path);
      if (fc.isDirectory()) {
        Enumeration en = fc.list();
        fc.close();

        while (en.hasMoreElements()) {
          fileName = (String) en.nextElement();
          // Folder names from list() end with '/', so path + fileName forms a valid child URL; a
          // folder given as the first path must end with '/' as well.
          loadDirectory(playlist, path + fileName);
        }
      } else {
        fileName = fc.getName();
        fc.close();

        int n;
        if ((n = fileName.lastIndexOf('.')) > 0) {
          String ext = (fileName.substring(n) + '|').toLowerCase();
          // The extension must be in supportedExtensions and absent from excludedExtensions, using
          // the same "ext|" matching as openFile.
          if (Config.supportedExtensions.indexOf(ext) > 0 && Config.excludedExtensions.indexOf(ext) < 0) {
            PlaylistEntry p = new PlaylistEntry();
            p.fields[1] = fileName;
            p.fields[0] = path;
            playlist.addEntry(p);
          }
        }
      }
    } catch (Exception ignored) {
      try {
        if (fc != null) {
          fc.close();
        }
      } catch (Exception __) {
      }
    }
  }

  static {
    // Makes the same MultiME.classLoaded call as staticClinitSuperClone.
    MultiME.classLoaded("o");
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("o");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
