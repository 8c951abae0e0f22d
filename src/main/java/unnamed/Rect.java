/*
 * Holds a mutable rectangle as x, y, width and height, with a test for whether it encloses another
 * and a static intersection that builds a new Rect. Edges are compared inclusively in contains,
 * but touching edges count as no overlap in intersection.
 */
package unnamed;

import multime.MultiME;

public final class Rect
{
    private int x;
    private int y;
    private int width;
    private int height;

    static {
        MultiME.classLoaded("aq");
    }
    
    public Rect() {
        this.height = 0;
        this.width = 0;
        this.y = 0;
        this.x = 0;
    }
    
    public Rect(final int x, final int y, final int width, final int height) {
        this.setBounds(x, y, width, height);
    }
    
    /**
     * Copies the four values, so later changes to either rect do not affect the other.
     */
    public Rect(final Rect rect) {
        this.setBounds(rect.x, rect.y, rect.width, rect.height);
    }

    private void setBounds(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final void setWidth(final int width) {
        this.width = width;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    public final void setHeight(final int height) {
        this.height = height;
    }
    
    public final int getX() {
        return this.x;
    }
    
    public final int getY() {
        return this.y;
    }
    
    public final void setX(final int x) {
        this.x = x;
    }
    
    public final void setY(final int y) {
        this.y = y;
    }
    
    /**
     * Inclusive on every edge, so a rect contains itself, and also a zero-size rect placed at its
     * corner.
     */
    public final boolean contains(final Rect rect) {
        final int x = rect.x;
        final int y = rect.y;
        final int width = rect.width;
        final int height = rect.height;
        boolean contained = false;
        if (this.x <= x && this.y <= y && this.x + this.width >= x + width && this.y + this.height >= y + height) {
            contained = true;
        }
        return contained;
    }
    
    /**
     * Returns null when either rect has zero or negative width or height, or when they do not
     * overlap; otherwise a new Rect over the shared area, leaving both inputs unchanged.
     */
    public static Rect intersection(final Rect s, final Rect t) {
        final int sx = s.x;
        final int tx = t.x;
        final int sy = s.y;
        final int ty = t.y;
        final int sw = s.width;
        final int tw = t.width;
        final int sh = s.height;
        final int th = t.height;
        Rect rect = null;
        boolean overlaps;
        if (tw > 0 && th > 0 && sw > 0 && sh > 0) {
            final int tRight = tw + tx;
            final int tBottom = th + ty;
            final int sRight = sw + sx;
            final int sBottom = sh + sy;
            // no overlap when one rectangle lies completely left of or above the other
            overlaps = !(tRight >= tx && tRight <= sx
                    || tBottom >= ty && tBottom <= sy
                    || sRight >= sx && sRight <= tx
                    || sBottom >= sy && sBottom <= ty);
        }
        else {
            overlaps = false;
        }
        // The result spans from the larger left and top edges to the smaller right and bottom: s
        // (0,0,10,10) and t (5,5,10,10) give (5,5,5,5), while t at x 10 only touches s and yields
        // null.
        if (overlaps) {
            final int sRight = sw + sx;
            final int sBottom = sh + sy;
            final int tRight = tw + tx;
            final int tBottom = th + ty;
            int left;
            if (sx < tx) {
                left = tx;
            }
            else {
                left = sx;
            }
            int top;
            if (sy < ty) {
                top = ty;
            }
            else {
                top = sy;
            }
            int right;
            if (sRight < tRight) {
                right = sRight;
            }
            else {
                right = tRight;
            }
            int bottom;
            if (sBottom < tBottom) {
                bottom = sBottom;
            }
            else {
                bottom = tBottom;
            }
            rect = new Rect(left, top, right - left, bottom - top);
        }
        return rect;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("aq");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
