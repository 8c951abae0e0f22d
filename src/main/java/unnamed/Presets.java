package unnamed;

import java.util.Hashtable;

/**
 * The command table and the named menus built from it. The label of command i is
 * Strings.values[LABELS + i]; the title of a named menu is Strings.values[TITLES + its position
 * in NAMES]. A command with a submenu opens it; the submenu is titled with the command's label.
 */
public final class Presets {

    /**
     * Items are shared: a command that sits in several menus reports the last menu it was appended
     * to as getMenu().
     */
    public static MenuItem[] commands;

    /** The device's equaliser presets, set before init() when the device has an equaliser. */
    public static String[] presetNames;

    private static final int LABELS = 230;
    private static final int TITLES = 216;
    private static final String[] NAMES = {"MAIN", "EXIT", "RETN", "MLST", "FLST", "MLIB", "MITM", "GRPH", "EQ"};
    /** The commands of each named menu, in NAMES order. */
    private static final int[][] MENUS = {
        {0, 1, 2, 3, 4, 5, 6, 7, 12, 16, 21, 22, 23, 24, 25},
        {26, 25},
        {27},
        {49, 101, 52},
        {95, 55, 53, 54, 49, 100, 68, 52},
        {21, 52},
        {56, 55, 53, 54, 59, 60, 51, 68, 99, 57, 52},
        {87, 88, 91, 90},
        {80, 81, 85, 96, 97}
    };
    /** Holder command, then the commands of its submenu. */
    private static final int[][] SUBMENUS = {
        {7, 8, 9, 10, 11},
        {12, 13, 14, 15},
        {16, 17, 18, 19, 20, 105, 28},
        {51, 63, 61, 62, 50},
        {57, 58, 86},
        {68, 64, 65, 66, 67},
        {91, 89, 92, 93}
    };

    private static Hashtable menus;

    /** Builds the commands, their submenus and the named menus. */
    public static void init() {
        if (presetNames == null) {
            presetNames = new String[0];
        }
        // Command i is labelled Strings.values[230 + i]; indexes past the table give "".
        commands = new MenuItem[106];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = new MenuItem(label(LABELS + i));
        }
        // Command 80 starts with the label the equaliser screen gives it when editing ends.
        commands[80].setLabel(label(95));
        // Submenus are attached before the named menus are built.
        for (int i = 0; i < SUBMENUS.length; i++) {
            MenuList submenu = new MenuList(commands[SUBMENUS[i][0]].getLabel());
            for (int j = 1; j < SUBMENUS[i].length; j++) {
                submenu.append(commands[SUBMENUS[i][j]]);
            }
            commands[SUBMENUS[i][0]].setSubmenu(submenu);
        }
        // presetMenu puts a new item, keyed "-1", into commands[82]; the item made above is
        // dropped.
        commands[85].setSubmenu(presetMenu());
        commands[96].setSubmenu(slotMenu(96, 83));
        commands[97].setSubmenu(slotMenu(97, 84));

        menus = new Hashtable();
        // MAIN (index 0) is skipped here; byName builds it anew on each call.
        for (int i = 1; i < NAMES.length; i++) {
            menus.put(NAMES[i], build(i));
        }
        updateChecks();
    }

    private static MenuList build(int i) {
        MenuList menu = new MenuList(label(TITLES + i));
        for (int j = 0; j < MENUS[i].length; j++) {
            // Command 6 is offered only when the device has an equaliser.
            if (MENUS[i][j] != 6 || App.equalizerSupported) {
                menu.append(commands[MENUS[i][j]]);
            }
        }
        // App gets the picks also when a screen adds itself as a listener (e.g. EXIT on the list screen).
        menu.addListener(App.getInstance());
        return menu;
    }

    /** Rebuilds everything, e.g. after a new skin. */
    public static void reset() {
        // Makes new items and menus; menus handed out earlier keep the old ones.
        init();
    }

    /**
     * The named menu, null for an unknown name. MAIN is new for each call, since each screen puts
     * its own page menu in its MAIN (CoverScreen.pushScreen).
     */
    public static MenuList byName(String name) {
        if (menus == null) {
            init();
        }
        return NAMES[0].equals(name) ? build(0) : (MenuList) menus.get(name);
    }

    /** The named menu for a screen to show, with its marks brought up to date. */
    public static MenuList createMenu(String name) {
        MenuList menu = byName(name);
        updateChecks();
        return menu;
    }

    /** Marks the play order, the settings and the equaliser preset in use. */
    public static void updateChecks() {
        // startMode 0 to 3 checks commands 8 to 11.
        for (int i = 0; i < 4; i++) {
            commands[8 + i].setChecked(Config.startMode == i);
        }
        commands[17].setChecked(Config.onlineLyric);
        commands[18].setChecked(Config.saveLyrics);
        commands[19].setChecked(Config.transitionsEnabled);
        commands[20].setChecked(Config.resumeOnStart);
        commands[105].setChecked(Config.coverBackground > 0);
        // commands[82] is only in the preset menu, so this finds that menu. init() must have run
        // first.
        MenuList presets = commands[82].getMenu();
        for (int i = 0; i < presets.size(); i++) {
            MenuItem item = presets.get(i);
            if (i < presetNames.length) {
                item.setChecked(Config.selectedPreset == i + 1);
            } else {
                // Device presets count from 1. Custom rows are matched by slot: selectedPreset -1
                // marks key "0", and -2 marks key "1".
                item.setChecked(Config.selectedPreset < 0 && String.valueOf(-Config.selectedPreset - 1).equals(item.getKey()));
            }
        }
    }

    /**
     * Device presets keyed by name, then command 82 (manual levels, key "-1"), then the saved
     * custom presets keyed by slot number.
     */
    private static MenuList presetMenu() {
        MenuList menu = new MenuList(commands[85].getLabel());
        for (int i = 0; i < presetNames.length; i++) {
            menu.append(new MenuItem(presetNames[i], presetNames[i], null));
        }
        commands[82] = new MenuItem("-1", label(LABELS + 82), null);
        menu.append(commands[82]);
        for (int i = 0; i < Config.customPresetNames.length; i++) {
            if (Config.customPresetNames[i] != null) {
                menu.append(new MenuItem(String.valueOf(i), Config.customPresetNames[i], null));
            }
        }
        return menu;
    }

    /** One row per custom slot, named after the preset saved there or empty; first is command first. */
    private static MenuList slotMenu(int holder, int first) {
        MenuList menu = new MenuList(commands[holder].getLabel());
        for (int i = 0; i < Config.customPresetNames.length; i++) {
            // label(105) is Strings.values[105], not a command label.
            String name = Config.customPresetNames[i] != null ? Config.customPresetNames[i] : label(105);
            // Slot 0 is the command itself, relabelled with the slot name; the other rows have no
            // key.
            MenuItem slot = i == 0 ? commands[first] : new MenuItem(name);
            slot.setLabel(name);
            menu.append(slot);
        }
        return menu;
    }

    private static String label(int index) {
        // Indexes past the end of the table give an empty label.
        return index < Strings.values.length ? Strings.values[index] : "";
    }
}
