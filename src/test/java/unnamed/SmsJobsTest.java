/*
 * Drives the invitation SMS from the soft-key menu: it walks the menu to one command, fills the
 * number field of the form it opens, confirms it, and then reads the outbox file for the record.
 * The file's path comes from a system property read after the harness is prepared.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The SMS job: the invitation form from the menu, sent through the outbox stand-in. */
public class SmsJobsTest {

    private static File outbox;

    @BeforeClass
    public static void startWithoutTransitions() throws Exception {
        MidletHarness.prepare();
        // The path is read after prepare and before start, while the harness is being set up.
        outbox = new File(System.getProperty("fake.sms.outbox"));
        MidletHarness.startWithoutTransitions();
    }

    /**
     * Answers the whole outbox as UTF-8 text, or an empty string before anything was sent.
     */
    private static String outbox() throws Exception {
        if (!outbox.exists()) {
            return "";
        }
        FileInputStream in = new FileInputStream(outbox);
        byte[] bytes = new byte[(int) outbox.length()];
        in.read(bytes);
        in.close();
        return new String(bytes, "UTF-8");
    }

    @Test
    public void invitationFromMenuLandsInOutbox() throws Exception {
        MidletHarness.key(-6);
        MenuList menu = ((SoftKeyPanel) Display.getInstance().getScreen().getHandler()).getContentMenu();
        MenuItem[] rows = menu.rows();
        int at = 0;
        // Rows are compared by reference with command 22, and key -2 moves the selection down one
        // row per step.
        while (rows[at] != Presets.commands[22]) {
            MidletHarness.key(-2);
            at++;
        }
        MidletHarness.key(-5);
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof InviteForm;
            }
        });
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(0)).setString("10086");
        String text = ((TextField) form.get(1)).getString();
        MidletHarness.ok();
        assertTrue(outbox().endsWith("sms://10086\t" + text + "\n"));
        // The test ends only when the form gives way to the player's Display again.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof Display;
            }
        });
    }
}
