// Stand-in for JSR-234 (AMMS) javax.microedition.amms.control.audioeffect.EqualizerControl,
// which MicroEmulator lacks: the members the player calls. Levels are in millibels.
package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

/**
 * A graphic equaliser: a number of bands, each with a level.
 */
public interface EqualizerControl extends EffectControl {

    int getMinBandLevel();

    int getMaxBandLevel();

    void setBandLevel(int level, int band);

    int getBandLevel(int band);

    int getNumberOfBands();
}
