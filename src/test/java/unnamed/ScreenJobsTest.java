package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screen jobs: popups and menus driven by keys and pointer, and the skin's animation programs. */
public class ScreenJobsTest {

    @BeforeClass
    public static void startWithoutTransitions() throws Exception {
        MidletHarness.prepare();
        MidletHarness.wav("music/one.wav", 1000);
        MidletHarness.startWithoutTransitions();
    }

    /**
     * The switch is queued, so this waits until the view is actually shown.
     */
    private static void showView(final int view) throws Exception {
        App.getInstance().showView(view, false);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getInstance().getScreen() == App.screens[view];
            }
        });
    }

    private static Popup show(String title, EventHandler listener) throws Exception {
        final Popup popup = new Popup();
        popup.setLabel(title);
        popup.setMessage(title);
        popup.setType(3);
        popup.addListener(listener);
        popup.show();
        return popup;
    }

    private static void waitForPopup(final CoverScreen screen, final Popup popup) throws Exception {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return screen.getPopup() == popup;
            }
        });
    }

    @Test
    public void popupResultReachesListenerByKeysAndPointer() throws Exception {
        showView(0);
        final CoverScreen screen = App.screens[0];
        final Vector events = new Vector();
        EventHandler listener = new EventHandler() {
            public void handleEvent(Event e) {
                events.addElement(e);
            }
        };
        Popup first = show("first", listener);
        Popup second = show("second", listener);
        // Only the first popup is up; the second waits in the queue.
        waitForPopup(screen, first);

        // Fire closes with OK; the popup queued meanwhile comes up next.
        MidletHarness.key(-5);
        waitForPopup(screen, second);
        Event e = (Event) events.elementAt(0);
        // Fire closes with result 1 and the right soft key with result 2; both reach the listener
        // as a type-2 event.
        assertEquals(2, e.getType());
        assertSame(first, e.getSource());
        assertEquals(1, first.getResult());

        // The right soft key closes it and goes no further (the back menu stays shut).
        MidletHarness.key(-7);
        waitForPopup(screen, null);
        assertEquals(2, events.size());
        assertSame(second, ((Event) events.elementAt(1)).getSource());
        assertEquals(2, second.getResult());
        assertFalse(((SoftKeyPanel) screen.getHandler()).isMenuOpen());

        // A tap on the popup is OK.
        Popup third = show("third", listener);
        waitForPopup(screen, third);
        // 4 pixels in from the corner lands inside the popup.
        int x = third.getAbsoluteX() + 4;
        int y = third.getAbsoluteY() + 4;
        Display.getInstance().pointerPressed(x, y);
        Display.getInstance().pointerReleased(x, y);
        waitForPopup(screen, null);
        assertEquals(3, events.size());
        assertEquals(1, third.getResult());
    }

    @Test
    public void callsQueuedFromManyThreadsAllRun() throws Exception {
        // Threads keep switching screens while the event thread takes the queued calls: every
        // switch runs once, and every caller waiting for a call wakes.
        final int[] shows = new int[1];
        final Animator screen = new Animator() {
            public void show() {
                shows[0]++;
                super.show();
            }
        };
        final Runnable nothing = new Runnable() {
            public void run() {
            }
        };
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                public void run() {
                    // 4 threads × 10000 switches give the 40000 shows checked below; the sleep
                    // every 10 switches lets the event thread take calls in between.
                    for (int j = 0; j < 10000; j++) {
                        Display.getInstance().setScreen(screen);
                        if (j % 10 == 0) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // Each thread ends waiting on a call; a lost wake-up would leave it alive past
                    // the join.
                    Display.getInstance().invokeAndWait(nothing);
                }
            };
            threads[i].start();
        }
        for (int i = 0; i < threads.length; i++) {
            // The join is bounded, so a stuck thread fails the test instead of hanging it.
            threads[i].join(20000);
            assertFalse(threads[i].isAlive());
        }
        assertEquals(40000, shows[0]);
        // Puts the player view back for the tests that follow.
        showView(0);
    }

    @Test
    public void syncTaskRunsInTheModeAsked() {
        // Mode 1 swallows the task's runtime exception.
        new SyncTask(new Runnable() {
            public void run() {
                throw new IllegalStateException("failed");
            }
        }, 1).run();
    }

    @Test
    public void screenSetOverFormIsResumed() throws Exception {
        final boolean[] resumed = new boolean[1];
        final Animator next = new Animator() {
            public void resume() {
                resumed[0] = true;
                super.resume();
            }
        };
        Runnable nothing = new Runnable() {
            public void run() {
            }
        };
        // A call queued after a switch has run once the switch is done.
        Display.getInstance().invokeAndWait(nothing);
        Display.getInstance().showDisplayable(new javax.microedition.lcdui.Form("form"));
        MidletHarness.shown(javax.microedition.lcdui.Form.class);
        Display.getInstance().setScreen(next);
        Display.getInstance().invokeAndWait(nothing);
        assertSame(next, Display.getInstance().getScreen());
        // A screen set while an LCDUI Form is shown gets resume called on it.
        assertTrue(resumed[0]);
        showView(0);
    }

    @Test
    public void canvasSizeChangeResizesBufferAndScreen() throws Exception {
        showView(0);
        org.microemu.device.j2se.J2SEDeviceDisplay device = (org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        org.microemu.device.impl.Rectangle full = device.getDisplayRectangle();
        final int w = full.width, h = full.height;
        // The device's screen grows by 40 pixels, then returns. MicroEmulator re-reads the device
        // size but hands the canvas its own, so the new size is passed on as a phone does.
        int[][] sizes = {{w, h + 40}, {w, h}};
        for (int i = 0; i < sizes.length; i++) {
            final int height = sizes[i][1];
            device.setDisplayRectangle(new org.microemu.device.impl.Rectangle(full.x, full.y, w, height));
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
            Display.getInstance().sizeChanged(w, height);
            MidletHarness.waitFor(new MidletHarness.Condition() {
                public boolean holds() {
                    // The display, its back buffer and the player screen must all reach the new
                    // height.
                    return Display.getInstance().getHeight() == height && Display.getInstance().getBuffer().getHeight() == height
                            && App.screens[0].getHeight() == height;
                }
            });
        }
        // Restores the device size for the other tests.
        device.setDisplayRectangle(full);
    }

    @Test
    public void failedCallBeforeFirstScreenLeavesLaterCallsRunning() throws Exception {
        // A second display whose event thread has no screen yet and waits on the lock beside the
        // first one's.
        java.lang.reflect.Constructor create = Display.class.getDeclaredConstructor();
        create.setAccessible(true);
        final Display display = (Display) create.newInstance();
        Thread edt = new Thread(display);
        // The new display gets its event thread through the private field before that thread
        // starts.
        java.lang.reflect.Field thread = Display.class.getDeclaredField("thread");
        thread.setAccessible(true);
        thread.set(display, edt);
        // Daemon, since nothing stops this thread.
        edt.setDaemon(true);
        edt.start();
        // The first screen fails to show; a call queued afterwards still wakes that thread and runs.
        display.setScreen(new Animator() {
            public void show() {
                throw new IllegalStateException("failed");
            }
        });
        // The failing call is taken off the queue before the next one is queued: calls taken in
        // one batch after a failing one do not run.
        java.lang.reflect.Field queued = Display.class.getDeclaredField("pendingCalls");
        queued.setAccessible(true);
        final java.util.Vector calls = (java.util.Vector) queued.get(display);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return calls.isEmpty();
            }
        });
        Thread caller = new Thread() {
            public void run() {
                display.invokeAndWait(new Runnable() {
                    public void run() {
                    }
                });
            }
        };
        // Daemon with a bounded join, so a call that never runs fails the test rather than keeping
        // it alive.
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void menuPickByKeysSwitchesView() throws Exception {
        showView(0);
        final SoftKeyPanel panel = (SoftKeyPanel) App.screens[0].getHandler();
        MenuList main = panel.getContentMenu();
        // Each screen has its own main menu: the equaliser's page menu is only in the EQ screen's.
        assertEquals(((SoftKeyPanel) App.screens[2].getHandler()).getContentMenu().size(), main.size());
        // The EQ screen's menu has exactly one more row, its page menu.
        assertEquals(main.size() + 1, ((SoftKeyPanel) App.screens[3].getHandler()).getContentMenu().size());

        MidletHarness.key(-6);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return panel.isMenuOpen();
            }
        });
        MenuItem[] rows = main.rows();
        // Moves down from the first row until the row for command 23 is selected; firing it shows
        // screen 4.
        for (int i = 0; rows[i] != Presets.commands[23]; i++) {
            MidletHarness.key(-2);
        }
        MidletHarness.key(-5);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getInstance().getScreen() == App.screens[4];
            }
        });
        // Picking a row closes the menu.
        assertFalse(panel.isMenuOpen());

        // The back menu's first row returns to the player view.
        MidletHarness.key(-7);
        MidletHarness.key(-5);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getInstance().getScreen() == App.screens[0];
            }
        });
    }

    @Test
    public void helpPageScrollsOneLinePerDown() throws Exception {
        showView(4);
        HelpPage page = null;
        for (java.util.Enumeration e = App.screens[4].children(); e.hasMoreElements(); ) {
            Object node = e.nextElement();
            if (node instanceof HelpPage) {
                page = (HelpPage) node;
            }
        }
        final Vector top = new Vector();
        final Vector scrolled = new Vector();
        // Records each drawn string in order, before and after scrolling.
        page.paint(new Painter(new javax.microedition.lcdui.Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                top.addElement(s);
            }
        }));
        // The first press slides the first line out, the second starts the page at the next line.
        MidletHarness.key(-2);
        MidletHarness.key(-2);
        page.paint(new Painter(new javax.microedition.lcdui.Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                scrolled.addElement(s);
            }
        }));
        // The second line before the scroll is the first one after it.
        assertEquals(top.elementAt(1), scrolled.elementAt(0));
        showView(0);
    }

    /**
     * The timeout turns a wrap that never advances into a failure rather than a hang.
     */
    @Test(timeout = 10000)
    public void wrapMovesWholeWordsAndKeepsWideCharacters() throws Exception {
        BitmapFont font = BitmapFont.createDefault();
        // The word that overflows the first line fits the second one whole.
        org.junit.Assert.assertArrayEquals(new String[] { "a ", "bbbbbbbb" },
                TextUtils.wrapText("a bbbbbbbb", font, TextUtils.measureWidth("bbbbbbbb", font) + 1));
        // A width no wider than one character gives a line per character.
        org.junit.Assert.assertArrayEquals(new String[] { "a", "b" }, TextUtils.wrapText("ab", font, 1));
    }

    @Test
    public void animationProgramMovesNode() throws Exception {
        CoverScreen screen = new CoverScreen("ANIM");
        ScreenPanel node = new ScreenPanel();
        node.setTag("n");
        screen.add(node);
        // show at 10,20; move to 16,20 by 4; hide; pause (wait 16 of 0) until loaded again;
        // jump over "show at 99,99" to the end.
        int[] program = {0, 0, 0, 0, 0, 1, 10, 20, 3, 16, 20, 4, 0, 2, 16, 0, 256, 16, 1, 99, 99, 65535};
        Hashtable table = new Hashtable();
        table.put("n", program);
        screen.putObject("Event_Test", table);
        screen.loadAnimations("Event_Test");

        screen.updateAnimations();
        assertEquals(10, node.getX());
        assertEquals(20, node.getY());
        assertTrue(node.isVisible());
        screen.updateAnimations();
        screen.updateAnimations();
        // Steps of 4 from x 10 give 14, then stop at the target 16 rather than 18.
        assertEquals(14, node.getX());
        screen.updateAnimations();
        assertEquals(16, node.getX());
        assertEquals(20, node.getY());
        screen.updateAnimations();
        screen.updateAnimations();
        assertFalse(node.isVisible());
        screen.updateAnimations();
        // After the pause no animation runs until the program is loaded again.
        assertFalse(screen.hasAnimations());

        // Loading again resumes at the pause, not from the start, so the node stays hidden at x
        // 16.
        screen.loadAnimations("Event_Test");
        screen.updateAnimations();
        screen.updateAnimations();
        assertEquals(program.length, program[0]);
        assertFalse(screen.hasAnimations());
        assertFalse(node.isVisible());
        assertEquals(16, node.getX());

        // The skin's program on the shown player view: the title slides in from above to 4,4.
        showView(0);
        final Element title = (Element) App.screens[0].findObject("title");
        final int[] slide = (int[]) ((Hashtable) App.screens[0].findObject("Event_CoverBgUnloaded")).get("title");
        // A slide still running from the view's own load keeps going on a new load: let it end.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return slide[0] == slide.length;
            }
        });
        App.screens[0].loadAnimations("Event_CoverBgUnloaded");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                // The slide starts above the screen's top edge, then settles at y 4.
                return title.getY() < 0;
            }
        });
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return title.getY() == 4 && slide[0] == slide.length;
            }
        });
    }

    @Test
    public void moveStepsOncePerInterval() throws Exception {
        CoverScreen screen = new CoverScreen("MOVE");
        ScreenPanel node = new ScreenPanel();
        node.setTag("n");
        screen.add(node);
        // show at 0,0; move to 10,0 by 1 every 500 ms
        int[] program = {0, 0, 0, 0, 0, 1, 0, 0, 3, 10, 0, 1, 500, 65535};
        Hashtable table = new Hashtable();
        table.put("n", program);
        screen.putObject("Event_Test", table);
        screen.loadAnimations("Event_Test");

        screen.updateAnimations();
        screen.updateAnimations();
        // 600 ms clears the 500 ms interval with some margin.
        Thread.sleep(600);
        screen.updateAnimations();
        assertEquals(1, node.getX());
        // The next step waits a full interval again.
        screen.updateAnimations();
        screen.updateAnimations();
        // Two updates right after a step stay at 1, because each step restarts the interval.
        assertEquals(1, node.getX());
    }

    @Test
    public void transitionDrawsItsNewSourceLive() throws Exception {
        final Vector painted = new Vector();
        ChildNode from = new ChildNode() {
            protected void paint(Painter p) {
                painted.addElement(this);
            }
        };
        ChildNode to = new ChildNode() {
            protected void paint(Painter p) {
                painted.addElement(this);
            }
        };
        from.setSize(10, 10);
        to.setSize(10, 10);
        ImageTransition transition = new ImageTransition();
        transition.setSource(to);
        // The source set last replaces the first.
        transition.setSource(from);
        transition.setTarget(to);
        // Without snapshots both views are drawn live: the source set last, then the target.
        transition.releaseImages();
        painted.removeAllElements();
        transition.paint(new Painter(Image.createImage(10, 10).getGraphics()));
        assertEquals(2, painted.size());
        assertSame(from, painted.elementAt(0));
        assertSame(to, painted.elementAt(1));
    }

    @Test
    public void tskSkinDrawsMenuRowsAndPopupTitle() throws Exception {
        // Menu template: text, selected text and fills, then the rows' colours {text, fill};
        // popup section: colours row 1 is {title, title bar}.
        String xml = new String(MidletHarness.resource("/skin/default/skin.xml"), "UTF-8")
                .replaceFirst("<default [^>]*>", "<default styleId=\"0\" attributes=\"#ffffff;#000000,#00c000,#00c000;#ffff00,#400040\"/>")
                .replaceFirst("<secondary [^>]*>", "<secondary colors=\"#ffffff,#e0202020;#000000,#c08000\"/>");
        MidletHarness.tsk("rows.tsk", xml);
        showView(1);
        // Loading a skin replaces App.screens, so the wait below looks for a new array.
        final CoverScreen[] before = App.screens;
        ((PlaylistScreen) App.screens[1].findObject("list")).setPathAndNavigate("file:///root1/skins/rows.tsk");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.screens != before && Display.getInstance().getScreen() == App.screens[1];
            }
        });
        showView(0);
        MidletHarness.key(-6);
        // The menu's second row (not selected, no submenu) is filled as the template says.
        final MenuList menu = ((SoftKeyPanel) App.screens[0].getHandler()).getContentMenu();
        // This pixel is near the right edge and 2 below the second row's top, away from its text;
        // it should be the row fill #400040, opaque.
        waitForPixel(menu.getAbsoluteX() + menu.getWidth() - 2, menu.getAbsoluteY() + menu.getRowHeight() + 2, 0xFF400040);
        MidletHarness.key(-7);
        Popup popup = App.getInstance().showMessage("t", "m");
        waitForPopup(App.screens[0], popup);
        // This pixel is inside the title bar and should be #c08000, opaque.
        waitForPixel(popup.getAbsoluteX() + 2, popup.getAbsoluteY() + 2, 0xFFC08000);
        MidletHarness.key(-7);
    }

    private static void waitForPixel(final int x, final int y, final int color) throws Exception {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                int[] rgb = new int[1];
                Display.getInstance().getBuffer().getRGB(rgb, 0, 1, x, y, 1, 1);
                return rgb[0] == color;
            }
        });
    }

    @Test
    public void popupHiddenDuringSlideLeavesScreen() throws Exception {
        showView(1);
        final CoverScreen screen = App.screens[1];
        // Transitions are on only while the popup is shown and hidden, so both slide; the later
        // tests run without them.
        Config.transitionsEnabled = true;
        final Popup popup = show("slide", null);
        screen.hidePopup(popup, true);
        Config.transitionsEnabled = false;
        // Once both slides have run, with no key pressed, the screen shows no popup.
        Thread.sleep(1500);
        Image shown = Display.getInstance().getBuffer();
        Image fresh = Image.createImage(shown.getWidth(), shown.getHeight());
        screen.paint(new Painter(fresh.getGraphics()));
        int w = popup.getWidth(), h = popup.getHeight();
        int[] a = new int[w * h], b = new int[w * h];
        shown.getRGB(a, 0, w, popup.getX(), popup.getY(), w, h);
        fresh.getRGB(b, 0, w, popup.getX(), popup.getY(), w, h);
        assertSame(null, screen.getPopup());
        // The buffer matches a fresh paint of the screen where the popup was, so nothing of the
        // popup remains.
        assertTrue(java.util.Arrays.equals(a, b));
    }
}
