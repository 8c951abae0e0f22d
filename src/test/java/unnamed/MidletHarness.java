package unnamed;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet once per test JVM under MicroEmulator's headless host, with the phone's
 * file system in a fresh folder, and drives it the way a user does: keys on the canvas.
 */
final class MidletHarness {

    static File home;

    private MidletHarness() {
    }

    /** The folder behind file:///root1/. */
    static File root() {
        return new File(home, ".microemulator/filesystem/root1");
    }

    /** Creates the phone's folders, lets the test put files there, then starts the MIDlet. */
    static File prepare() throws IOException {
        // The folder is made once per JVM, so later calls return the same phone files.
        if (home == null) {
            // A unique temp file name is taken, then deleted so the name can become a folder.
            home = File.createTempFile("phone", "");
            home.delete();
            root().mkdirs();
            // Set before the emulator starts, which reads them.
            System.setProperty("user.home", home.getPath());
            System.setProperty("microedition.configuration", "CLDC-1.1");
            System.setProperty("microedition.profiles", "MIDP-2.0");
            System.setProperty("microedition.amms.version", "1.1");
            System.setProperty("supports.mediacapabilities", "music");
            System.setProperty("fake.sms.outbox", new File(home, "outbox.txt").getPath());
        }
        return root();
    }

    static void start() throws Exception {
        prepare();
        Headless.main(new String[]{"--rms", "file", "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.TTPod"});
        waitFor(new Condition() {
            public boolean holds() {
                // Started once both the screens exist and the cover screen is shown.
                return App.screens != null && Display.getInstance().getScreen() instanceof CoverScreen;
            }
        });
    }

    /**
     * Starts without slides (keys pressed while one runs are dropped) and online lyric searches,
     * then closes the first start's scan result with the right soft key.
     */
    static void startWithoutTransitions() throws Exception {
        Config.transitionsEnabled = false;
        Config.onlineLyric = false;
        start();
        waitFor(new Condition() {
            public boolean holds() {
                return App.getInstance().getCurrentScreen().getPopup() != null;
            }
        });
        key(-7);
        waitFor(new Condition() {
            public boolean holds() {
                return App.getInstance().getCurrentScreen().getPopup() == null;
            }
        });
    }

    /** The lcdui screen shown, once it is of the given class. */
    static Object shown(final Class type) throws Exception {
        final javax.microedition.lcdui.Display display = org.microemu.MIDletBridge.getMIDletAccess(TTPod.getInstance()).getDisplayAccess().getDisplay();
        waitFor(new Condition() {
            public boolean holds() {
                return type.isInstance(display.getCurrent());
            }
        });
        return display.getCurrent();
    }

    /** A silent WAV of the given length, which the player stand-in reads its duration from. */
    static File wav(String path, int millis) throws IOException {
        File f = new File(root(), path);
        f.getParentFile().mkdirs();
        // The format is 8000 samples a second, 8-bit mono, so 8 data bytes per ms. For 500 ms, n
        // is 4000 and the RIFF size is 4036.
        int n = 8 * millis;
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{'R', 'I', 'F', 'F'});
        le(out, 36 + n, 4);
        out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        // A 16-byte fmt chunk follows: PCM (1), 1 channel, 8000 Hz, 8000 bytes a second, block
        // align 1, 8 bits.
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write(new byte[]{'d', 'a', 't', 'a'});
        le(out, n, 4);
        out.write(new byte[n]);
        out.close();
        return f;
    }

    private static void le(FileOutputStream out, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            // Writes the value little-endian, low byte first.
            out.write(v >> (8 * i) & 255);
        }
    }

    /** Presses and releases a key on the canvas, then waits until the screen thread has handled it. */
    static void key(int code) throws InterruptedException {
        Display.getInstance().__keyPressed(code);
        Display.getInstance().__keyReleased(code);
        // The empty invokeAndWait runs after the key events already queued. It runs on its own
        // thread so that join can give up after 5 s.
        Thread handled = new Thread() {
            public void run() {
                Display.getInstance().invokeAndWait(new Runnable() {
                    public void run() {
                    }
                });
            }
        };
        handled.start();
        handled.join(5000);
        // This leaves time for work that the key handler starts after it returns.
        Thread.sleep(150);
    }

    /** A menu command picked with keys: left soft key, then down and fire through the submenus. */
    static void menuByKeys(int command) throws Exception {
        MenuList menu = ((SoftKeyPanel) Display.getInstance().getScreen().getHandler()).getContentMenu();
        int[] route = route(menu, Presets.commands[command]);
        assertNotNull(route);
        MidletHarness.key(-6);
        for (int i = 0; i < route.length; i++) {
            // Counts down from the first row, so each menu must open at its first row.
            for (int j = 0; j < route[i]; j++) {
                MidletHarness.key(-2);
            }
            MidletHarness.key(-5);
        }
    }

    static int[] route(MenuList menu, MenuItem target) {
        MenuItem[] rows = menu.rows();
        for (int i = 0; i < rows.length; i++) {
            // Searches depth first. An empty array marks the target row itself, and null means the
            // target is not under this row.
            int[] sub = rows[i] == target ? new int[0] : rows[i].getSubmenu() != null ? route(rows[i].getSubmenu(), target) : null;
            if (sub != null) {
                int[] r = new int[sub.length + 1];
                r[0] = i;
                System.arraycopy(sub, 0, r, 1, sub.length);
                return r;
            }
        }
        return null;
    }

    /**
     * The texts an element draws, in the order it paints them, as the screen would show them.
     * A paint that throws while another thread changes the element draws nothing: as Display's
     * loop does, the caller's next look paints again.
     */
    static String drawn(Element e) {
        final StringBuffer text = new StringBuffer();
        try {
            e.paint(new Painter(new javax.microedition.lcdui.Graphics() {
                public void drawString(String s, int x, int y, int anchor) {
                    text.append(s);
                }
            }));
        } catch (RuntimeException ex) {
            // Returns nothing rather than failing, so a waitFor around this call tries again.
            return "";
        }
        return text.toString();
    }

    /** Writes the skin file root1/skins/name: this skin.xml with the shipped skin's state.png. */
    static void tsk(String name, String xml) throws IOException {
        File skins = new File(root(), "skins");
        skins.mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(skins, name)));
        zip.putNextEntry(new ZipEntry("skin.xml"));
        zip.write(xml.getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("state.png"));
        zip.write(resource("/skin/default/state.png"));
        zip.close();
    }

    /** A resource of the player, read from the class path. */
    static byte[] resource(String name) throws IOException {
        InputStream in = MidletHarness.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Fires the OK command of the shown lcdui screen through its listener, as its soft key does. */
    static void ok() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            // Every OK command on the screen is fired.
            if (c.getCommandType() == Command.OK) {
                display.commandAction(c, display.getCurrent());
            }
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        // Gives up after 15 s, checking every 50 ms; the condition is checked once before any
        // waiting.
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
