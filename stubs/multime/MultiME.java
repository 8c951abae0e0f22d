// Stand-in for the multi-MIDlet wrapper's MultiME: with one MIDlet running, keys go straight to
// the canvas, commands are not previewed, and resources come from the class path.
package multime;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import multime.misc.PublicKeys;

/**
 * The wrapper's static hooks, as the player's classes call them.
 */
public final class MultiME {

    public static PrintStream out = System.out;

    private MultiME() {
    }

    public static void classLoaded(String name) {
    }

    public static void globalKeyPressed(Object canvas, int keyCode) {
        ((PublicKeys) canvas).__keyPressed(keyCode);
    }

    public static void globalKeyReleased(Object canvas, int keyCode) {
        ((PublicKeys) canvas).__keyReleased(keyCode);
    }

    public static void globalKeyRepeated(Object canvas, int keyCode) {
        ((PublicKeys) canvas).__keyRepeated(keyCode);
    }

    /** No other MIDlet looks at the command first, so it is never taken. */
    public static boolean previewCommandAction(Object owner, Command command, Displayable displayable) {
        return false;
    }

    /** The resource at an absolute path, or null when there is none. */
    public static InputStream getResourceAsStream(Class anchor, String path, String midletName) {
        return MultiME.class.getResourceAsStream(path);
    }

    /** The image in the resource at an absolute path; IOException when there is none. */
    public static Image createImage(String path, String midletName) throws IOException {
        InputStream in = MultiME.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        try {
            return Image.createImage(in);
        } finally {
            in.close();
        }
    }
}
