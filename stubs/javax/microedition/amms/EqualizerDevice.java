// Stand-in for the phone's equaliser hardware (no sound is played here): 5 bands at 60, 230,
// 910, 3600 and 14000 Hz, levels -1200..1200 millibel, presets "flat", "rock", "pop", "jazz" and
// "classical" whose levels are computed from a curve over the bands.
package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;

/**
 * An in-memory equaliser: remembers its levels. Switching it on and enforcing it change nothing
 * here.
 */
final class EqualizerDevice implements EqualizerControl {

    private static final int[] CENTER_FREQUENCIES = {60, 230, 910, 3600, 14000};
    private static final int MIN_LEVEL = -1200;
    private static final int MAX_LEVEL = 1200;
    private static final String[] PRESETS = {"flat", "rock", "pop", "jazz", "classical"};

    private final int[] levels = new int[CENTER_FREQUENCIES.length];

    public void setEnabled(boolean enable) {
    }

    public void setEnforced(boolean enforced) {
    }

    /**
     * In this stub an unknown name sets every band flat, unlike AMMS, which throws
     * IllegalArgumentException.
     */
    public synchronized void setPreset(String name) {
        int p = indexOf(name);
        for (int band = 0; band < levels.length; band++) {
            levels[band] = presetLevel(p, band);
        }
    }

    public String[] getPresetNames() {
        return PRESETS.clone();
    }

    public int getMinBandLevel() {
        return MIN_LEVEL;
    }

    public int getMaxBandLevel() {
        return MAX_LEVEL;
    }

    /**
     * Any level is kept here, while AMMS rejects a level outside min..max with
     * IllegalArgumentException.
     */
    public synchronized void setBandLevel(int level, int band) {
        levels[band] = level;
    }

    public synchronized int getBandLevel(int band) {
        return levels[band];
    }

    public int getNumberOfBands() {
        return levels.length;
    }

    private static int indexOf(String name) {
        for (int i = 0; i < PRESETS.length; i++) {
            if (PRESETS[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The level of a band in a preset. x runs from -1 (lowest band) to 1 (highest), on the
     * logarithm of the band's centre frequency; each preset is a curve in x, rounded to 10 mB.
     */
    private static int presetLevel(int preset, int band) {
        double low = Math.log(CENTER_FREQUENCIES[0]);
        double high = Math.log(CENTER_FREQUENCIES[CENTER_FREQUENCIES.length - 1]);
        double x = 2 * (Math.log(CENTER_FREQUENCIES[band]) - low) / (high - low) - 1;
        double level;
        switch (preset) {
            case 1: // rock: lows and highs up, middle down
                level = 700 * x * x - 250;
                break;
            case 2: // pop: middle up, ends down
                level = 400 - 600 * x * x;
                break;
            case 3: // jazz: gentle smile, a little more bass
                level = 350 * x * x - 150 * x;
                break;
            case 4: // classical: bass and middle flat, highs up
                level = x > 0 ? 500 * x : 0;
                break;
            default: // flat
                level = 0;
        }
        return (int) Math.round(level / 10) * 10;
    }
}
