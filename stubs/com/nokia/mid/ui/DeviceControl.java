// Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl: a backlight with no light to
// set here.
package com.nokia.mid.ui;

/**
 * The phone's backlight.
 */
public final class DeviceControl {

    private DeviceControl() {
    }

    /** Sets light number num (0 is the display backlight) to level 0..100. */
    public static void setLights(int num, int level) {
    }
}
