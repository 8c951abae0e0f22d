// Stand-in for JSR-234 (AMMS) javax.microedition.amms.control.EffectControl, which
// MicroEmulator lacks: the members the player calls.
package javax.microedition.amms.control;

import javax.microedition.media.Control;

/**
 * An audio effect that can be switched on, enforced and set to a named preset.
 */
public interface EffectControl extends Control {

    void setEnabled(boolean enable);

    void setEnforced(boolean enforced);

    void setPreset(String preset);

    String[] getPresetNames();
}
