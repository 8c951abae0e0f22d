/*
 * Checks two skin paths against the player's screens: applying the bundled skin.xml to a screen,
 * and installing .tsk files picked in the file browser. In that path a broken archive only raises
 * a popup, and a valid one rebuilds App.screens with the new skin's colours and sizes. A third
 * test drives AnimatedSprite frame by frame through nextFrame and a Graphics that records the
 * drawn region.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The skin jobs: the skin shipped with the player laid on a screen, and a .tsk skin installed from the file browser. */
public class SkinJobsTest {

    /**
     * Runs once, so all three tests share one started MIDlet and its App state.
     */
    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.start();
    }

    @Test
    public void skinBindsScreenNodes() {
        // loadSkin answers true when the bundled skin.xml could be read.
        assertTrue(Binder.loadSkin("resource://skin/default/skin.xml"));
        CoverScreen screen = new CoverScreen("PLAY");
        // The size is set before applySkin, since percentage rects resolve against it; the
        // expected pixels below hold only for 200 by 100.
        screen.setSize(200, 100);
        Binder.applySkin(screen);

        // The "*" section gives every screen its data; in rects a '%' is a share of the width or height.
        assertEquals(0xFF000000, screen.getPrimaryData().colors[0][1]);
        Element artist = (Element) screen.findObject("artist");
        assertEquals(4, artist.getX());
        assertEquals(24, artist.getY());
        assertEquals(184, artist.getWidth());
        assertEquals(16, artist.getHeight());
        assertEquals(0xFFC0C0C0, artist.getForegroundColor());
        Element state = (Element) screen.findObject("state");
        assertTrue(state instanceof AnimatedSprite);
        assertEquals(170, state.getX());
        assertEquals(60, state.getY());
        // The named event table of the bound screen must carry a "title" entry.
        assertNotNull(((Hashtable) screen.findObject("Event_CoverBgUnloaded")).get("title"));
    }

    @Test
    public void tskInstalledFromFileBrowser() throws Exception {
        File skins = new File(MidletHarness.root(), "skins");
        skins.mkdirs();
        // Bytes that are not a zip archive, so the install must fail without unpacking anything.
        FileOutputStream bad = new FileOutputStream(new File(skins, "bad.tsk"));
        bad.write("no zip".getBytes());
        bad.close();
        // Edits the bundled xml: title becomes a 100 by 20 panel whose first colour, #ff0000, is
        // checked as its foreground, and the primary background becomes #003000, read back below
        // as 0xFF003000.
        String xml = new String(MidletHarness.resource("/skin/default/skin.xml"), "UTF-8")
                .replaceFirst("<node tag=\"title\"[^>]*>", "<node tag=\"title\" type=\"panel\" rects=\"10,30,100,20\" colors=\"#ff0000,#0000ff\"/>")
                .replaceFirst("<primary colors=\"#ffffff,#000000\"", "<primary colors=\"#ffffff,#003000\"");
        MidletHarness.tsk("red.tsk", xml);

        // Screen 1 holds the file list that does the installing.
        App.getInstance().showView(1, false);
        final PlaylistScreen list = (PlaylistScreen) App.screens[1].findObject("list");
        list.setPathAndNavigate("file:///root1/skins/bad.tsk");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                Element popup = App.screens[1].getPopup();
                return popup instanceof Popup && MidletHarness.drawn(popup).contains("无法安装皮肤，皮肤文件已损坏");
            }
        });
        assertFalse(new File(MidletHarness.root(), "player/skin/bad").exists());
        MidletHarness.key(-5);

        // A good install swaps in a new screens array, so comparing references shows the rebuild.
        final CoverScreen[] before = App.screens;
        list.setPathAndNavigate("file:///root1/skins/red.tsk");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.screens != before && Display.getInstance().getScreen() == App.screens[1];
            }
        });
        // The archive is unpacked under player/skin/red, and skinPath now points at its skin.xml.
        assertTrue(new File(MidletHarness.root(), "player/skin/red/state.png").exists());
        assertEquals("file:///root1/player/skin/red/skin.xml", Config.skinPath);
        assertEquals(0xFF003000, Display.getInstance().getScreen().getBackgroundColor());
        Element title = (Element) App.screens[0].findObject("title");
        assertEquals(0xFFFF0000, title.getForegroundColor());
        assertEquals(100, title.getWidth());
        assertEquals(20, title.getHeight());
        // After the rebuild the user stays on screen 1.
        assertSame(App.screens[1], App.getInstance().getCurrentScreen());
    }

    @Test
    public void spriteWithoutValuesIsOneStillFrameAndLoopCanBeTurnedOff() throws Exception {
        CoverScreen screen = new CoverScreen("SPRITE");
        AnimatedSprite still = new AnimatedSprite("still");
        AnimatedSprite once = new AnimatedSprite("once");
        screen.add(still);
        screen.add(once);
        FrameSource image = new FrameSource();
        image.images[0] = new ImageSpec();
        image.images[0].setPath("resource://skin/default/state.png");
        still.setSource(image);
        FrameSource frames = new FrameSource();
        frames.images[0] = image.images[0];
        // start frame 0, two frames, 100 frames a second; the skin's flags say it loops
        frames.values = new int[] {0, 2, 100};
        once.setSource(frames);
        screen.show();
        try {
            // A sprite with an image but no values shows the whole image as its one frame.
            still.reload();
            // The Graphics subclass only records the width and height of a drawRegion call.
            final int[] region = new int[2];
            still.paint(new Painter(new javax.microedition.lcdui.Graphics() {
                public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
                    region[0] = w;
                    region[1] = h;
                }
            }));
            // 36 by 12 is the size of the whole state.png, one frame with no values.
            assertEquals(36, region[0]);
            assertEquals(12, region[1]);
            // Sleeping lets a frame period pass before nextFrame.
            Thread.sleep(20);
            still.nextFrame();

            // enableLoop(false) makes a one-shot run: after its last frame it leaves the screen's animations.
            once.reload();
            once.enableLoop(false);
            // With still removed, once is the only animation left, so hasAnimations turning false
            // can only be once leaving.
            screen.removeAnimation(still);
            Thread.sleep(20);
            // The first call steps from frame 0 to frame 1; the second runs past the last of the
            // two frames and answers false.
            assertTrue(once.nextFrame());
            Thread.sleep(20);
            assertFalse(once.nextFrame());
            assertFalse(screen.hasAnimations());
        } finally {
            // Hiding in finally stops the screen even when an assertion fails.
            screen.hide();
        }
    }
}
