// Stand-in for JSR-234 (AMMS) javax.microedition.amms.GlobalManager, which MicroEmulator lacks:
// its global controls are one in-memory equaliser device (EqualizerDevice).
package javax.microedition.amms;

import javax.microedition.media.Control;

/**
 * Hands out the phone's global audio controls.
 */
public final class GlobalManager {

    private static final EqualizerDevice EQUALIZER = new EqualizerDevice();

    private GlobalManager() {
    }

    /** The equaliser, the one control the player asks for. */
    public static Control getControl(String controlType) {
        // In this stub any control type gives the equaliser, whereas AMMS gives null for a control
        // it lacks.
        return EQUALIZER;
    }
}
