package unnamed;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The quick keys: a key set in the quick-key form runs its command on the player. */
public class QuickKeyJobsTest {

    @Test
    public void keySetInTheFormGoesToTheNextTrack() throws Exception {
        MidletHarness.prepare();
        // There are two tracks of a minute each, so a next track exists and the first is still
        // playing when the key comes.
        MidletHarness.wav("music/a.wav", 60000);
        MidletHarness.wav("music/b.wav", 60000);
        MidletHarness.startWithoutTransitions();
        App.getInstance().setCurrentPlaylist(App.getInstance().getLibrary());
        App.getInstance().playIndex(0);
        // Menu: settings, quick keys.
        int[] keys = {-6, -1, -1, -1, -1, -1, -1, -5, -1, -5};
        for (int i = 0; i < keys.length; i++) {
            MidletHarness.key(keys[i]);
        }
        final Form form = (Form) MidletHarness.shown(Form.class);
        // Keys to the form, as the window hands them: down to the next-track field, then 3.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys = new int[]{-2, -2, '3'};
        for (int i = 0; i < keys.length; i++) {
            display.keyPressed(keys[i]);
            display.keyReleased(keys[i]);
        }
        // The form handles keys on its own thread, so the value is polled.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return ((KeyCaptureItem) form.get(2)).getValue() == '3';
            }
        });
        MidletHarness.ok();
        MidletHarness.shown(Display.class);
        // What a restart reads.
        Config.quickKeys = new int[20];
        new Config().load();

        MidletHarness.key('3');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return App.getInstance().getCurrentIndex() == 1;
            }
        });
    }
}
