// Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl: a backlight that remembers
// the level it was set to.
package com.nokia.mid.ui;

/**
 * The phone's backlight.
 */
public final class DeviceControl {

    private static final int[] levels = new int[4];

    private DeviceControl() {
    }

    /** Sets light number num (0 is the display backlight) to level 0..100. */
    public static void setLights(int num, int level) {
        if (num < 0 || num >= levels.length || level < 0 || level > 100) {
            throw new IllegalArgumentException();
        }
        levels[num] = level;
    }
}
