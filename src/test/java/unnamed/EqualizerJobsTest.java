/*
 * Checks the equaliser through its own menus: picking a preset or editing bands with keys must
 * change both the levels of the AMMS EqualizerControl that EqualizerScreen holds and
 * Config.presetBandLevels[0], and a custom preset must be named, kept over a Config save and load,
 * applied again and removed. eqMenu reaches any command as a user does, showing the equaliser
 * screen when needed, opening its menu, then the EQ submenu, then the submenu holding the command,
 * and pick moves the open menu's selection to a row and fires it. The two tests share one MIDlet,
 * so each one starts from the levels the other left.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The equaliser jobs, run from the menus of the equaliser screen on the AMMS stand-in. */
public class EqualizerJobsTest {

    /**
     * One one-second track; transitions are off so that key presses are not dropped.
     */
    @BeforeClass
    public static void startWithoutTransitions() throws Exception {
        MidletHarness.prepare();
        MidletHarness.wav("music/one.wav", 1000);
        MidletHarness.startWithoutTransitions();
    }

    /** Moves the selection of the open menu to the row and fires it. */
    private static void pick(MenuList menu, MenuItem row) throws Exception {
        // Copied into a Vector only to get indexOf over the rows.
        Vector rows = new Vector();
        MenuItem[] r = menu.rows();
        for (int i = 0; i < r.length; i++) {
            rows.addElement(r[i]);
        }
        int at = rows.indexOf(menu.getSelected());
        int to = rows.indexOf(row);
        assertTrue(to >= 0);
        // Down while the selection is above the target, up while below: from row 1 to row 4, that
        // is three downs, then fire.
        for (; at < to; at++) {
            MidletHarness.key(-2);
        }
        for (; at > to; at--) {
            MidletHarness.key(-1);
        }
        MidletHarness.key(-5);
    }

    /** The menu the left soft key opens on the screen shown. */
    private static MenuList mainMenu() {
        return ((SoftKeyPanel) Display.getInstance().getScreen().getHandler()).getContentMenu();
    }

    /** Shows the equaliser screen from the main menu, then opens its own menu and picks command. */
    private static void eqMenu(MenuItem command) throws Exception {
        // The main menu is used only when another screen shows, so repeated calls stay on the
        // equaliser screen.
        if (Display.getInstance().getScreen() != App.screens[3]) {
            MidletHarness.key(-6);
            pick(mainMenu(), Presets.commands[6]);
        }
        MidletHarness.key(-6);
        MenuList main = mainMenu();
        MenuList eq = Presets.byName("EQ");
        // The EQ row is found by its submenu's identity, not by its label.
        for (int i = 0; i < main.size(); i++) {
            if (main.get(i).getSubmenu() == eq) {
                pick(main, main.get(i));
                break;
            }
        }
        MenuList menu = command.getMenu();
        if (menu != eq) {
            // A command outside EQ itself is reached through the EQ row chosen by the menu it
            // belongs to.
            pick(eq, menu == Presets.commands[82].getMenu() ? Presets.commands[85] : menu == Presets.commands[83].getMenu() ? Presets.commands[96] : Presets.commands[97]);
        }
        pick(menu, command);
    }

    /**
     * Returns null when no row has the label, which the removal check relies on.
     */
    private static MenuItem row(MenuList menu, String label) {
        for (int i = 0; i < menu.size(); i++) {
            if (label.equals(menu.get(i).getLabel())) {
                return menu.get(i);
            }
        }
        return null;
    }

    /**
     * Reads what the control really holds, not what Config says.
     */
    private static int[] deviceLevels() {
        EqualizerControl eq = (EqualizerControl) EqualizerScreen.equalizerControl;
        int[] levels = new int[eq.getNumberOfBands()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = eq.getBandLevel(i);
        }
        return levels;
    }

    @Test
    public void presetAndKeysSetTheBands() throws Exception {
        MenuList presets = Presets.commands[82].getMenu();
        int[] before = deviceLevels();
        eqMenu(row(presets, "rock"));
        int[] rock = deviceLevels();
        // Guards against a preset that matches the starting levels, which would let the later
        // checks pass without any change.
        assertFalse(Arrays.equals(before, rock));
        assertArrayEquals(rock, Config.presetBandLevels[0]);
        assertEquals(2, Config.selectedPreset);

        // Keys change bands only while editing; up raises band 0, left wraps to band 4, down lowers it.
        MidletHarness.key(-1);
        assertArrayEquals(rock, deviceLevels());
        // Picked once to start editing, and again after the edits to end it.
        eqMenu(Presets.commands[80]);
        MidletHarness.key(-1);
        MidletHarness.key(-3);
        MidletHarness.key(-2);
        // Steps are 100: up adds 100 to band 0, then left wraps to band 4 and down takes 100 from
        // it.
        int[] edited = rock.clone();
        edited[0] += 100;
        edited[4] -= 100;
        assertArrayEquals(edited, deviceLevels());
        assertArrayEquals(edited, Config.presetBandLevels[0]);
        // Editing drops the preset choice to 0.
        assertEquals(0, Config.selectedPreset);
        // From band 4, right wraps to band 0 and then reaches band 1, so down lowers band 1 by
        // 100.
        MidletHarness.key(-4);
        MidletHarness.key(-4);
        MidletHarness.key(-2);
        assertEquals(rock[1] - 100, Config.presetBandLevels[0][1]);
        eqMenu(Presets.commands[80]);

        eqMenu(Presets.commands[81]);
        // Five bands at level 0 after this command.
        assertArrayEquals(new int[5], deviceLevels());
        assertArrayEquals(new int[5], Config.presetBandLevels[0]);
    }

    @Test
    public void customPresetIsSavedKeptAndRemoved() throws Exception {
        MenuList presets = Presets.commands[82].getMenu();
        eqMenu(row(presets, "pop"));
        final int[] pop = deviceLevels();
        // Opens a TextBox for the name; the lcdui display is watched for it, not the canvas
        // screen.
        eqMenu(Presets.commands[83]);
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof TextBox;
            }
        });
        Displayable box = display.getCurrent();
        ((TextBox) box).setString("mine");
        MidletHarness.ok();
        // The custom name goes in slot 0, and its levels in row 1 of presetBandLevels, as checked
        // after reload.
        assertEquals("mine", Config.customPresetNames[0]);
        assertEquals(-1, Config.selectedPreset);

        // Settings keep it over a restart.
        new Config().save();
        // Cleared so only load can refill the name and the levels.
        Config.customPresetNames = new String[5];
        Config.presetBandLevels = new int[6][];
        new Config().load();
        assertEquals("mine", Config.customPresetNames[0]);
        assertArrayEquals(pop, Config.presetBandLevels[1]);

        eqMenu(Presets.commands[81]);
        // The saved name now appears as a row in the presets menu.
        eqMenu(row(presets, "mine"));
        assertArrayEquals(pop, deviceLevels());
        assertEquals(-1, Config.selectedPreset);

        eqMenu(Presets.commands[84]);
        assertNull(Config.customPresetNames[0]);
        assertNull(row(presets, "mine"));
        // The save command's label no longer shows the removed name.
        assertFalse("mine".equals(Presets.commands[83].getLabel()));
    }
}
