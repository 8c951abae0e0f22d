package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The quick keys: a key set in the quick-key form runs its command from any screen. */
public class QuickKeyJobsTest {

    @Test
    public void quickKeySetInTheFormRunsItsCommand() throws Exception {
        MidletHarness.prepare();
        // Keys pressed during a transition are dropped.
        Config.transitionsEnabled = false;
        MidletHarness.start();
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.screens[0].getPopup() != null;
            }
        });
        // Closes the first start's scan message; then menu: settings, quick keys.
        int[] keys = {-7, -6, -1, -1, -1, -1, -1, -1, -5, -1, -5};
        for (int i = 0; i < keys.length; i++) {
            MidletHarness.key(keys[i]);
        }
        Form form = (Form) MidletHarness.shown(Form.class);
        // Slot 4 (play lists) gets key 1; slot 16 (help) a long press of key 2.
        KeyCaptureItem lists = (KeyCaptureItem) form.get(4);
        lists.keyPressed('1');
        lists.keyReleased('1');
        KeyCaptureItem help = (KeyCaptureItem) form.get(16);
        help.keyPressed('2');
        help.keyRepeated('2');
        help.keyReleased('2');
        App.getInstance().commandAction(new Command(Strings.values[1], Command.OK, 0), form);
        MidletHarness.shown(Display.class);
        Config.quickKeys = new int[20];
        new Config().load();
        assertEquals('1', Config.quickKeys[4]);
        assertEquals(0x10000 | '2', Config.quickKeys[16]);

        MidletHarness.key('1');
        waitForScreen(1);
        Display.getInstance().__keyPressed('2');
        waitForScreen(4);
        Display.getInstance().__keyReleased('2');
    }

    private static void waitForScreen(final int view) throws Exception {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getInstance().getScreen() == App.screens[view];
            }
        });
    }
}
