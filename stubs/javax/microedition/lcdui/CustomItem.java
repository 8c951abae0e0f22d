// Stand-in for MIDP 2.0's javax.microedition.lcdui.CustomItem, ahead of MicroEmulator's: there a
// CustomItem is never focusable (Item.isFocusable() answers false), and its Form gives focus and
// keys only to a focusable item, so a CustomItem gets no key. This one takes focus; the Form hands
// the focused item its key presses (keyPressed, fire as select()) and moves focus through
// traverse. That Form hands items no key releases, no key repeats (a held key comes as presses)
// and no pointer events.
package javax.microedition.lcdui;

/**
 * An item that paints its own content and handles the keys pressed while it has focus.
 */
public abstract class CustomItem extends Item {

    protected CustomItem(String label) {
        super(label);
    }

    protected abstract int getPrefContentHeight(int width);

    protected abstract int getPrefContentWidth(int height);

    protected abstract void paint(Graphics g, int w, int h);

    /** The game action of a key code, as the device maps its keys. */
    public int getGameAction(int keyCode) {
        return Display.getGameAction(keyCode);
    }

    protected void keyPressed(int keyCode) {
    }

    /** Traversal inside the item; false lets focus leave it. */
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void showNotify() {
    }

    protected final void repaint() {
        super.repaint();
    }

    boolean isFocusable() {
        return true;
    }

    /** The label's height and the content's. */
    int getHeight() {
        return super.getHeight() + getPrefContentHeight(-1);
    }

    /** Paints the label, then the content below it, framed while focused; answers the height. */
    int paint(Graphics g) {
        int label = super.getHeight();
        // This stub always paints the content at its preferred size. In MIDP the Form may grant
        // another size and passes that to paint.
        int w = getPrefContentWidth(-1);
        int h = getPrefContentHeight(-1);
        super.paintContent(g);
        g.translate(0, label);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(0, 0, w, h);
        paint(g, w, h);
        g.setClip(cx, cy, cw, ch);
        if (hasFocus()) {
            g.setColor(0);
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.translate(0, -label);
        return label + h;
    }

    /**
     * The Form's traversal by UP or DOWN, top and bottom being the view's edges measured from this
     * item's top: Integer.MAX_VALUE lets focus move on; any other value keeps it here and scrolls
     * the view by that much (to show all of the item).
     */
    int traverse(int gameAction, int top, int bottom, boolean hasFocus) {
        int height = getHeight();
        int label = super.getHeight();
        int[] visible = {0, Math.max(top - label, 0), getPrefContentWidth(-1), 0};
        visible[3] = Math.max(Math.min(bottom, height) - label - visible[1], 0);
        boolean inside = traverse(gameAction, getOwner().getWidth(), bottom - top, visible) && hasFocus;
        if (gameAction == Canvas.UP && top > 0) {
            return -top;
        }
        if (gameAction == Canvas.DOWN && bottom < height) {
            return height - bottom;
        }
        return inside ? 0 : Integer.MAX_VALUE;
    }
}
