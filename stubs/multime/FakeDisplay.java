// Stand-in for the multi-MIDlet wrapper's FakeDisplay: passes every call to the MIDlet's own
// javax.microedition.lcdui.Display.
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The display of one MIDlet, as the wrapper handed it out.
 */
public final class FakeDisplay {

    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(FakeMIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void setCurrent(Displayable displayable) {
        display.setCurrent(displayable);
    }

    public int numAlphaLevels() {
        return display.numAlphaLevels();
    }
}
