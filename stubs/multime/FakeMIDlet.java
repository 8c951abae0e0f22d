// Stand-in for the multi-MIDlet wrapper's FakeMIDlet: here it is a plain MIDlet, so the
// emulator runs the player's MIDlet class as a phone would.
package multime;

import javax.microedition.midlet.MIDlet;

/**
 * Base class of the player's MIDlet; adds nothing to {@link MIDlet}.
 */
public abstract class FakeMIDlet extends MIDlet {

    protected FakeMIDlet() {
    }
}
