package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Item command listener of a KeyCaptureItem: its default command clears the captured key.
 */
final class ItemCommandHandler implements ItemCommandListener {

    private final KeyCaptureItem owner;

    ItemCommandHandler(KeyCaptureItem owner) {
        this.owner = owner;
    }

    public final void commandAction(Command c, Item item) {
        // Only the owner's default command, and only while the owner accepts keys, clears it.
        if (c == KeyCaptureItem.getCommandAccess(owner) && KeyCaptureItem.isEnabledAccess(owner)) {
            // No repaint is requested when resetValueAccess returns false.
            if (KeyCaptureItem.resetValueAccess(owner, 0)) {
                KeyCaptureItem.repaintAccess(owner);
            }
        }
    }
}
