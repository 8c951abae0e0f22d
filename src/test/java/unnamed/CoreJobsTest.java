/*
 * Drives the whole MIDlet by key presses to check that a picked track plays on into the next, that
 * an exit saves settings and the last track which the next start restores, and that a rescan of
 * the library while it plays refreshes the current list. The @BeforeClass starts one shared MIDlet
 * with two half-second WAVs and closes the first popup. The tests then share that running state,
 * so NAME_ASCENDING order matters: the end-of-media test leaves track 1 as the last one played,
 * which the exit test resumes, and the library test runs last on what the restart left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The core jobs: a chosen track plays and the next one follows; exit saves what the next start restores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreJobsTest {

    /**
     * Runs once for the class; each test continues from the state the previous one left.
     */
    @BeforeClass
    public static void start() throws Exception {
        // prepare must come first, since wav writes under root(), which needs the home folder set.
        MidletHarness.prepare();
        MidletHarness.wav("music/a.wav", 500);
        MidletHarness.wav("music/b.wav", 500);
        // No lyric search messages over the screen.
        Config.onlineLyric = false;
        // Keys pressed during a transition are dropped.
        Config.transitionsEnabled = false;
        // The WAVs exist before start, so the first scan finds both of them.
        MidletHarness.start();
        // The scan is done once the library holds both files and screen 0 shows its result popup.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.getInstance().getLibrary().getCount() == 2 && App.screens[0].getPopup() != null;
            }
        });
        // The right soft key closes that popup, so later keys reach the screen.
        MidletHarness.key(-7);
    }

    @Test
    public void endOfMediaStartsTheNextTrack() throws Exception {
        // Menu: play (the library, on a fresh start), then the play list view, which shows the
        // library; then back to the roots, the library, all titles, the first title.
        MidletHarness.menuByKeys(0);
        MidletHarness.menuByKeys(4);
        // menuByKeys returns once keys are handled, but the view switch is waited for separately.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getInstance().getScreen() == App.screens[1];
            }
        });
        PlaylistScreen list = (PlaylistScreen) App.screens[1].findObject("list");
        assertEquals(3, list.getItemCount());
        // The right soft key walks up to the roots, whose path is the empty string.
        keys(new int[]{-7});
        waitForPath(list, "");
        // Each pair is down then fire: it opens the row below the selected one and waits for the
        // path it leads to.
        keys(new int[]{-2, -5});
        waitForPath(list, "library:///");
        keys(new int[]{-2, -5});
        waitForPath(list, "library:///TITLE/");
        // The list opens at the track played last.
        while (list.getSelectedIndex() != 1) {
            // Each down press moves the selection one row; the loop has no timeout of its own.
            keys(new int[]{-2});
        }
        keys(new int[]{-5});

        // No key is pressed between these waits: the 500 ms track ending is what moves the index
        // from 0 to 1.
        waitForTrack(0);
        waitForTrack(1);
        // In order, playback stops after the last track.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.getInstance().getMode() == 0;
            }
        });
        // After stopping, the index stays on the last track rather than resetting.
        assertEquals(1, App.getInstance().getCurrentIndex());

        // Back to the roots, then the exit menu's first row: the player screen.
        keys(new int[]{-7, -7});
        waitForPath(list, "");
        // The right soft key at the roots opens the exit menu, and fire takes its first row.
        keys(new int[]{-7, -5});
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getInstance().getScreen() == App.screens[0];
            }
        });
    }

    @Test
    public void exitThenStartRestoresSettingsAndResumesTheLastTrack() throws Exception {
        // Menu: settings, resume on start.
        keys(new int[]{-6, -1, -1, -1, -1, -1, -1, -5, -2, -2, -2, -5});
        assertTrue(Config.resumeOnStart);
        // Set directly, not by keys, so the check after reload can only pass if exit saved it.
        Config.startMode = 2;
        String track = App.getInstance().getCurrentPlaylist().getEntry(1).fields[0];
        String library = App.getInstance().getLibrary().getPath();

        // Exit saves Config; the next four lines then wipe the in-memory values so that only load
        // can bring them back.
        TTPod.getInstance().destroyApp(true);
        Config.resumeOnStart = false;
        Config.startMode = 0;
        Config.lastPlaylistPath = null;
        Config.lastTrackNumber = 0;
        new Config().load();
        TTPod.getInstance().run();

        assertEquals(2, Config.startMode);
        assertEquals(library, App.getInstance().getCurrentPlaylist().getPath());
        // Same object, not just an equal path: the resumed list is the live library.
        assertSame(App.getInstance().getLibrary(), App.getInstance().getCurrentPlaylist());
        assertEquals(2, App.getInstance().getLibrary().getCount());
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                // The start view is read from the reloaded Config, so whatever view it names must
                // show.
                return Display.getInstance().getScreen() == App.screens[Config.startView];
            }
        });
        // Index 1 was playing when the first test ended, so resume must pick it up again.
        waitForTrack(1);
        assertEquals(track, App.getInstance().getPlayingEntry().fields[0]);
    }

    @Test
    public void libraryUpdateWhileItPlaysRefreshesTheCurrentList() throws Exception {
        // Written after start, so only a rescan can find this third file.
        MidletHarness.wav("music/c.wav", 500);
        App.getInstance().showView(0, false);
        // The command is reached through the menus of screen 0, the view shown just above.
        MidletHarness.menuByKeys(21);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.getInstance().getLibrary().getCount() == 3;
            }
        });
        // The current list must still be the library object itself, now holding three entries.
        assertSame(App.getInstance().getLibrary(), App.getInstance().getCurrentPlaylist());
    }

    /**
     * Each key waits until the screen thread has handled it, so a sequence runs in order.
     */
    private static void keys(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            MidletHarness.key(codes[i]);
        }
    }

    private static void waitForPath(final PlaylistScreen list, final String path) throws Exception {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return path.equals(list.getPath());
            }
        });
    }

    /**
     * Matches only when the mode is 400 and the index matches; waitFor fails after 15 seconds.
     */
    private static void waitForTrack(final int index) throws Exception {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.getInstance().getMode() == 400 && App.getInstance().getCurrentIndex() == index;
            }
        });
    }
}
