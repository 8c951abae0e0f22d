/*
 * Drives the list screen the way a user would, through MidletHarness key codes and menu Events,
 * waiting on conditions until the screen reaches the expected path or state, then checking
 * playlists, rows and the real files under root. start builds a root folder with ten WAV tracks, a
 * playlist, empty lyric and cover files and a picture, turns off screen transitions and online
 * lyric lookup, starts the app and closes the popup of the first media scan. All tests share the
 * static app and these files, so each one first reaches its place through the helpers toRoot,
 * openFolder or openLibraryTitles. List rows hold labels from row 1 on, which is why assertLabels
 * expects one row more than it checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The list screen's jobs, run from the player's menu with keys: browsing the roots, working on the
 * rows of a list, favourites, the file browser, and deleting the lyric and cover files of tracks.
 */
public class BrowserJobsTest {

    static File root;

    @BeforeClass
    public static void start() throws Exception {
        root = MidletHarness.prepare();
        // Ten tracks in three folders; start waits for the library to count exactly 10, so adding
        // or removing one here means changing that number too.
        String[] tracks = {"music/one.wav", "music/two.wav", "music/sub/three.wav", "files/a.wav", "files/b.wav",
            "files/gone.wav", "files/old.wav", "art/x.wav", "art/y.wav", "art/z.wav"};
        for (int i = 0; i < tracks.length; i++) {
            MidletHarness.wav(tracks[i], 60000);
        }
        // b.wav comes before a.wav, the order the playlist test expects when it first shows the
        // rows.
        write("files/list.m3u", "b.wav\r\na.wav\r\n");
        // Empty lyric files for x, y and z and a cover for x only: the delete test expects the x
        // and y lyrics gone, z's kept, and x.jpg gone.
        write("art/x.lrc", "");
        write("art/y.lrc", "");
        write("art/z.lrc", "");
        write("art/x.jpg", "");
        // A real 40 by 30 PNG, so the picture screen has an image to show as its background.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
            new File(root, "files/pic.png"));
        // keys pressed while a screen slides are dropped; no online lyric search popups
        Config.transitionsEnabled = false;
        Config.onlineLyric = false;
        MidletHarness.start();
        // The first start scans the media folder; its result popup is closed with the left soft key.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                Element popup = App.getInstance().getCurrentScreen().getPopup();
                return App.getInstance().getLibrary().getCount() == 10 && popup != null && MidletHarness.drawn(popup).contains(Strings.values[110]);
            }
        });
        // -6 is the left soft key, the one that closes the scan popup.
        MidletHarness.key(-6);
    }

    @Test
    public void browseSixRootsAndBack() throws Exception {
        // Leaving the list screen first makes toRoot(true) go through the player's menu by keys.
        App.getInstance().showView(0, false);
        toRoot(true);
        // Root i sits on row i; each is opened with fire (-5) and left with the right soft key
        // (-7).
        String[] roots = {"playlist:///", "library:///", "favourite:///", "file:///", "recenet:///", "recomment:///"};
        for (int i = 0; i < roots.length; i++) {
            focus(i);
            MidletHarness.key(-5);
            waitPath(roots[i]);
            if (i == 5) {
                // no recommendation list yet: a popup asks to download it; the right soft key says no
                MidletHarness.waitFor(new MidletHarness.Condition() {
                    public boolean holds() {
                        Element popup = App.screens[1].getPopup();
                        return popup != null && "DL".equals(((Popup) popup).getTag());
                    }
                });
                MidletHarness.key(-7);
            }
            MidletHarness.key(-7);
            waitPath("");
            // Coming back to the top leaves the focus on the row just opened.
            assertEquals(i, list().getSelectedIndex());
        }
        focus(1);
        MidletHarness.key(-5);
        waitPath("library:///");
        // Row 0 plus the five library groups, which sit on rows 1 to 5.
        assertEquals(6, list().getItemCount());
        String[] groups = {"TITLE/", "FOLDER/", "ARTIST/", "ALBUM/", "GENRE/"};
        for (int i = 0; i < groups.length; i++) {
            focus(i + 1);
            MidletHarness.key(-5);
            waitPath("library:///" + groups[i]);
            if (i == 0) {
                // The title list has one row per library track plus row 0.
                assertEquals(App.getInstance().getLibrary().size() + 1, list().getItemCount());
            } else if (i == 1) {
                // a group opens with its tracks
                focus(1);
                MidletHarness.key(-5);
                // A group's path is the group path followed by "|" and the group's number.
                waitPath("library:///" + groups[i] + "|1/");
                assertTrue(list().getItemCount() > 1);
                MidletHarness.key(-7);
                waitPath("library:///" + groups[i]);
            }
            MidletHarness.key(-7);
            waitPath("library:///");
        }
        MidletHarness.key(-7);
        waitPath("");
    }

    @Test
    public void moveRemoveSelectSortAndSearchRowsOfCurrentPlaylist() throws Exception {
        openFolder("files");
        // Opening list.m3u in the file browser makes it the current playlist, which the playlist
        // root then shows.
        open("list.m3u");
        final Playlist current = App.getInstance().getCurrentPlaylist();
        assertTrue(current.getPath().endsWith("files/list.m3u"));
        toRoot();
        focus(0);
        MidletHarness.key(-5);
        waitPath("playlist:///");
        assertLabels(new String[]{"b.wav", "a.wav"});
        focus(1);
        // With row 1 focused, command 60 swaps the two rows; the focus follows to row 2, and entry
        // 1 of the playlist changes too, since row i shows entry i - 1.
        pick(60);
        assertLabels(new String[]{"a.wav", "b.wav"});
        assertEquals("b.wav", current.getEntry(1).fields[1]);
        assertEquals(2, list().getSelectedIndex());
        // Command 59 undoes the swap and 63 makes it again, as the label checks show.
        pick(59);
        assertLabels(new String[]{"b.wav", "a.wav"});
        pick(63);
        assertLabels(new String[]{"a.wav", "b.wav"});
        // search from the last row wraps to the top
        focus(2);
        // Searching for "A.W" from the last row finds a.wav on row 1, so the match ignores case
        // and the search goes on from the top.
        pick(52);
        textBox("A.W");
        assertEquals(1, list().getSelectedIndex());
        // a submenu's pick reaches the list
        MidletHarness.menuByKeys(65);
        assertTrue(list().getItem(1).isSelected() && list().getItem(2).isSelected());
        assertFalse(list().getItem(0).isSelected());
        pick(66);
        assertFalse(list().getItem(1).isSelected() || list().getItem(2).isSelected());
        // Command 64 marks the focused row and turns on selection mode 2; command 99 then removes
        // the marked rows from the list and the playlist and ends that mode.
        pick(64);
        assertEquals(2, list().getSelectionMode());
        assertTrue(list().getItem(1).isSelected());
        pick(99);
        assertLabels(new String[]{"b.wav"});
        assertEquals(1, current.size());
        assertEquals("b.wav", current.getEntry(0).fields[1]);
        assertEquals(0, list().getSelectionMode());
    }

    @Test
    public void saveTracksToFavouritesThenRenameAndDelete() throws Exception {
        // as after the first start: no list played yet
        App.getInstance().setCurrentPlaylist(null);
        openLibraryTitles();
        focus("one.wav");
        // Rows are marked one at a time with 64; 55 then opens the favourite picker for them.
        pick(64);
        focus("two.wav");
        pick(64);
        pick(55);
        // row 0 of the picker makes a new favourite, named in a text box
        list(Strings.values[63]);
        textBox("mine");
        File mine = new File(root, "player/favorite/mine.m3u");
        // favourite reads the saved m3u back, so this checks what was written to disk, not the
        // list in memory.
        assertEquals(2, favourite("mine").size());
        focus("y.wav");
        // Adding to a favourite that exists appends: y.wav ends up as its third entry.
        pick(55);
        list("mine");
        Playlist saved = favourite("mine");
        assertEquals(3, saved.size());
        assertTrue(saved.getEntry(2).fields[0].endsWith("art/y.wav"));

        toRoot();
        focus(2);
        MidletHarness.key(-5);
        waitPath("favourite:///");
        open("mine");
        waitPath("favourite:///|mine/");
        // Row 0 plus the three tracks saved in mine.
        assertEquals(4, list().getItemCount());
        MidletHarness.key(-7);
        waitPath("favourite:///");
        focus("mine");
        // Command 49 renames the favourite's file; 101 then deletes it, and the focus moves to
        // another row.
        pick(49);
        textBox("yours");
        assertFalse(mine.exists());
        assertTrue(new File(root, "player/favorite/yours.m3u").exists());
        assertEquals("yours", list().getCurrentItem().getLabel());
        pick(101);
        assertFalse(new File(root, "player/favorite/yours.m3u").exists());
        assertFalse("yours".equals(list().getCurrentItem().getLabel()));
    }

    @Test
    public void findPlaylistGivesNoListForAPathItCannotResolve() throws Exception {
        Playlist recent = App.getInstance().getRecentPlaylist();
        // A path the list already knows gives back the same Playlist object.
        assertSame(recent, list().findPlaylist(recent.getPath()));
        // a favourite, an unknown library group and a group number that is no number
        assertNull(list().findPlaylist("favourite:///|mine/"));
        assertNull(list().findPlaylist("library:///YEAR/|1/"));
        assertNull(list().findPlaylist("library:///ARTIST/|x/"));
        // A library folder group is built as a new Playlist carrying its own path.
        Playlist folder = list().findPlaylist("library:///FOLDER/|1/");
        assertNotSame(recent, folder);
        assertEquals("library:///FOLDER/|1/", folder.getPath());
        assertTrue(folder.size() > 0);
    }

    @Test
    public void fileBrowserOpensAudioPlaylistAndPicture() throws Exception {
        openFolder("files");
        // Opening an audio file plays it while the list stays in the folder.
        open("a.wav");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                PlaylistEntry playing = App.getInstance().getPlayingEntry();
                return playing != null && playing.fields[0].endsWith("files/a.wav") && "file:///root1/files/".equals(list().getPath());
            }
        });
        // The same mode value the play-selection test waits for after command 95.
        assertEquals(400, App.getInstance().getMode());
        open("list.m3u");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.getInstance().getCurrentPlaylist().getPath().endsWith("list.m3u") && "file:///root1/files/".equals(list().getPath());
            }
        });
        // A picture opens the screen tagged GRPH, with the image as its background.
        open("pic.png");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return "GRPH".equals(Display.getInstance().getScreen().getTag());
            }
        });
        CoverScreen picture = (CoverScreen) Display.getInstance().getScreen();
        assertNotNull(picture.getBackgroundImage());
        // the picture's menu holds the shape menu
        MidletHarness.key(-6);
        assertTrue(((SoftKeyPanel) picture.getHandler()).isMenuOpen());
        MenuList menu = ((SoftKeyPanel) picture.getHandler()).getContentMenu();
        assertSame(Presets.byName("GRPH"), menu);
        // The picture menu is the GRPH preset, and route finds command 89 inside it.
        assertNotNull(MidletHarness.route(menu, Presets.commands[89]));
        MidletHarness.key(-7);
        // a shape re-lays the picture; command 90 keeps it as the cover background
        MidletHarness.menuByKeys(92);
        // Command 92 sets the picture's placement to 1; command 90 then stores it as the cover
        // background (mode 2) and replaces the player's background image at once.
        assertEquals(1, picture.getBackgroundPlacement());
        Image player = App.screens[0].getBackgroundImage();
        MidletHarness.menuByKeys(90);
        assertEquals(2, Config.coverBackground);
        // the player shows it at once
        assertNotSame(player, App.screens[0].getBackgroundImage());
        assertTrue(Config.coverBackgroundPath.endsWith("files/pic.png"));
        // the right soft key goes back to the list
        MidletHarness.key(-7);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getInstance().getScreen() == App.screens[1] && "file:///root1/files/".equals(list().getPath());
            }
        });
    }

    @Test
    public void fileBrowserRenamesDeletesPlaysAndSavesSelection() throws Exception {
        openFolder("files");
        Playlist library = App.getInstance().getLibrary();
        focus("gone.wav");
        // Command 100 on a file asks first with a popup tagged DC; the file goes only after fire.
        MidletHarness.menuByKeys(100);
        // deleting asks first; fire confirms
        assertEquals("DC", ((Popup) App.screens[1].getPopup()).getTag());
        MidletHarness.key(-5);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.screens[1].getPopup() == null;
            }
        });
        assertFalse(new File(root, "files/gone.wav").exists());
        assertNull(library.findEntry("file:///root1/files/gone.wav"));
        // the library changed, so it is written again (as when the player exits)
        assertTrue(library.isModified());
        MediaFileManager.savePlaylist(library);

        focus("old.wav");
        // Renaming a file also renames its library entry and marks the library as changed.
        pick(49);
        textBox("new.wav");
        assertTrue(new File(root, "files/new.wav").exists());
        assertNotNull(library.findEntry("file:///root1/files/new.wav"));
        assertTrue(library.isModified());

        focus("a.wav");
        pick(64);
        focus("b.wav");
        pick(64);
        pick(55);
        list(Strings.values[63]);
        textBox("files");
        Playlist saved = favourite("files");
        assertEquals(2, saved.size());

        focus("a.wav");
        pick(64);
        focus("b.wav");
        pick(64);
        // With a.wav and b.wav marked, command 95 plays them as the current playlist from its
        // first entry and shows the player.
        pick(95);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getInstance().getScreen() == App.screens[0] && App.getInstance().getMode() == 400;
            }
        });
        Playlist played = App.getInstance().getCurrentPlaylist();
        assertEquals(2, played.size());
        assertEquals(0, played.getCurrentIndex());
    }

    @Test
    public void deletingTracksOfAListKeepsTheEntriesOfFilesNotDeleted() throws Exception {
        // A folder of its own: lost.wav gets an entry but no file, so deleting it fails while
        // x.wav can be deleted.
        MidletHarness.wav("del/x.wav", 1000);
        MidletHarness.wav("del/y.wav", 1000);
        Playlist current = new Playlist();
        current.setFilePath("file:///root1/del/list.m3u");
        String[] names = {"lost.wav", "x.wav", "y.wav"};
        for (int i = 0; i < names.length; i++) {
            current.addEntry(new PlaylistEntry("file:///root1/del/" + names[i]));
        }
        App.getInstance().setCurrentPlaylist(current);
        toRoot();
        focus(0);
        MidletHarness.key(-5);
        waitPath("playlist:///");
        // lost.wav is not there, so deleting it fails; x.wav is deleted, and its entry with it
        focus(1);
        pick(64);
        focus(2);
        pick(64);
        pick(100);
        // Fire confirms the delete of both marked rows.
        MidletHarness.key(-5);
        // the delete is done when the list lets its popup go
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return PlaylistScreen.popupOf(list()) == null;
            }
        });
        assertFalse(new File(root, "del/x.wav").exists());
        assertTrue(new File(root, "del/y.wav").exists());
        assertLabels(new String[]{"lost.wav", "y.wav"});
        // Only the entry of the deleted file goes; the failed one stays, and rows and entries keep
        // the same order.
        assertEquals("y.wav", current.getEntry(1).fields[1]);
        // deleting lost.wav alone, as a confirmed delete runs it, fails too and says so; its row
        // and entry stay in line
        focus(1);
        // Run on the test's thread, so the popup can be checked right after without waiting.
        new FileDeleteThread(list()).run();
        assertEquals(Strings.values[113], App.screens[1].getPopup().getLabel());
        MidletHarness.key(-7);
        assertLabels(new String[]{"lost.wav", "y.wav"});
        assertEquals(2, current.size());
        assertEquals("lost.wav", current.getEntry(0).fields[1]);
        // back to the player, where the other jobs leave it
        App.getInstance().showView(0, false);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getInstance().getScreen() == App.screens[0];
            }
        });
    }

    @Test
    public void deleteLyricAndCoverFilesOfSelectedTracks() throws Exception {
        openLibraryTitles();
        focus("x.wav");
        pick(64);
        focus("y.wav");
        pick(64);
        // Command 58 deletes the lyric files of the marked tracks in the background; the wait ends
        // when both are gone and the popup is closed.
        pick(58);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return !new File(root, "art/x.lrc").exists() && !new File(root, "art/y.lrc").exists()
                    && App.screens[1].getPopup() == null;
            }
        });
        assertTrue(new File(root, "art/z.lrc").exists());
        focus("x.wav");
        // Command 86 deletes the cover of the focused track only; the audio file stays.
        pick(86);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return !new File(root, "art/x.jpg").exists();
            }
        });
        assertTrue(new File(root, "art/x.wav").exists());
    }

    @Test
    public void trackCommandsAreOffOnTheBackRowOfAListJustOpened() throws Exception {
        toRoot();
        focus(0);
        focus(1);
        MidletHarness.key(-5);
        waitPath("library:///");
        // A list just opened focuses row 0, where command 56 is disabled.
        assertEquals(0, list().getSelectedIndex());
        assertFalse(Presets.commands[56].isEnabled());
    }

    // ---- steps as the user takes them ----

    static PlaylistScreen list() {
        // The list screen is the object named "list" inside screen 1.
        return (PlaylistScreen) App.screens[1].findObject("list");
    }

    /** The list screen, at its six roots: opened from the player's menu, then back until the top. */
    static void toRoot() throws Exception {
        toRoot(false);
    }

    /**
     * byKeys chooses between opening the list through the menu keys and sending command 4 of the
     * MAIN menu as an Event; both end on screen 1.
     */
    static void toRoot(boolean byKeys) throws Exception {
        if (Display.getInstance().getScreen() != App.screens[1]) {
            App.getInstance().showView(0, false);
            MidletHarness.waitFor(new MidletHarness.Condition() {
                public boolean holds() {
                    return Display.getInstance().getScreen() == App.screens[0];
                }
            });
            if (byKeys) {
                MidletHarness.menuByKeys(4);
            } else {
                App.getInstance().handleEvent(new Event(3, Presets.commands[4], Presets.byName("MAIN")));
            }
            MidletHarness.waitFor(new MidletHarness.Condition() {
                public boolean holds() {
                    return Display.getInstance().getScreen() == App.screens[1];
                }
            });
        }
        // Each back press waits until the path changes, so the next press only comes after the
        // screen has moved up one level.
        while (list().getPath().length() > 0) {
            final String path = list().getPath();
            MidletHarness.key(-7);
            MidletHarness.waitFor(new MidletHarness.Condition() {
                public boolean holds() {
                    return !path.equals(list().getPath());
                }
            });
        }
    }

    /** The library's list of all titles. */
    static void openLibraryTitles() throws Exception {
        toRoot();
        focus(1);
        MidletHarness.key(-5);
        waitPath("library:///");
        focus(1);
        MidletHarness.key(-5);
        waitPath("library:///TITLE/");
    }

    /** The file browser at file:///root1/folder/. */
    static void openFolder(String folder) throws Exception {
        toRoot();
        focus(3);
        MidletHarness.key(-5);
        open("root1/");
        open(folder + "/");
        waitPath("file:///root1/" + folder + "/");
    }

    /** Down or up, the shorter way, until the row is focused. */
    static void focus(int row) throws Exception {
        int n = list().getItemCount();
        // Rows counted downward with wrap-around, e.g. 5 rows, focus on 4, target 1: down = (1 - 4
        // + 5) % 5 = 2, which is shorter than 3 up, so -2 is pressed twice (4 to 0 to 1).
        int down = (row - list().getSelectedIndex() + n) % n;
        for (int i = 0; i < Math.min(down, n - down); i++) {
            MidletHarness.key(down <= n - down ? -2 : -1);
        }
        assertEquals(row, list().getSelectedIndex());
    }

    static void focus(String label) throws Exception {
        // The loop does not stop at a match, so with duplicate labels the last one is focused.
        for (int i = 0; i < list().getItemCount(); i++) {
            if (label.equals(list().getItem(i).getLabel())) {
                focus(i);
            }
        }
        assertEquals(label, list().getCurrentItem().getLabel());
    }

    static void open(String label) throws Exception {
        focus(label);
        MidletHarness.key(-5);
    }

    static void waitPath(final String path) throws Exception {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return path.equals(list().getPath());
            }
        });
    }

    /** A menu command picked as the menu does it: an Event of type 3 to the list. */
    static void pick(int command) {
        // The command's own menu is the Event's source, just as when the menu itself sends it.
        list().handleEvent(new Event(3, Presets.commands[command], Presets.commands[command].getMenu()));
    }

    /** Types into the text box shown and presses its OK command. */
    static void textBox(String text) throws Exception {
        // Waits for the LCDUI TextBox to be current, then fills it and presses OK.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getDisplay().getCurrent() instanceof TextBox;
            }
        });
        ((TextBox) Display.getDisplay().getCurrent()).setString(text);
        MidletHarness.ok();
    }

    /** Picks the row of the list shown (the favourite picker) with its OK command. */
    static void list(String row) throws Exception {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getDisplay().getCurrent() instanceof List;
            }
        });
        List picker = (List) Display.getDisplay().getCurrent();
        // If no row matches, the selection stays where it was and the assert below fails.
        for (int i = 0; i < picker.size(); i++) {
            if (row.equals(picker.getString(i))) {
                picker.setSelectedIndex(i, true);
            }
        }
        assertEquals(row, picker.getString(picker.getSelectedIndex()));
        MidletHarness.ok();
    }

    static Playlist favourite(String name) {
        // A Playlist built from the favourite's m3u path; the tests read it to see what was saved.
        return new Playlist("file:///root1/player/favorite/" + name + ".m3u");
    }

    static void assertLabels(String[] labels) {
        // Row 0 is not a label row, so rows 1 onward must match the labels in order.
        assertEquals(labels.length + 1, list().getItemCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], list().getItem(i + 1).getLabel());
        }
    }

    private static void write(String path, String text) throws IOException {
        File f = new File(root, path);
        // Parent folders such as art/ are created on first use.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
