// Stand-in for the multi-MIDlet wrapper's PublicKeys: the key entry points a canvas exposes so
// MultiME can hand it the keys.
package multime.misc;

/**
 * Implemented by canvases whose keys arrive through {@link multime.MultiME}.
 */
public interface PublicKeys {

    void __keyPressed(int keyCode);

    void __keyReleased(int keyCode);

    void __keyRepeated(int keyCode);
}
