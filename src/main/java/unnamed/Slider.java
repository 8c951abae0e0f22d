/*
 * Draws a bar with two end caps in the track colour and a thumb in the foreground colour, vertical
 * when orientation is 0 and horizontal when it is 1. The thumb's offset within the free space
 * between the caps is proportional to value over max. layout resizes the caps and thumb from the
 * bar's thickness before the superclass lays out.
 */
package unnamed;

import multime.MultiME;

public class Slider extends ChildNode
{
    private int orientation;
    /**
     * Lengths of the start and end caps along the bar.
     */
    private int[] edgeSizes;
    private int thumbColor;
    private int trackColor;
    private int thumbSize;
    private int value;
    private int max;

    static {
        MultiME.classLoaded("as");
    }
    
    public Slider() {
        this.edgeSizes = new int[] { 5, 5 };
        this.thumbColor = 16777215;
        this.trackColor = 65280;
        this.thumbSize = 5;
        this.setPadding(5);
    }
    
    public final int getOrientation() {
        return this.orientation;
    }
    
    public final void setOrientation(final int orientation) {
        this.orientation = orientation;
    }
    
    @Override
    protected void paint(final Painter painter) {
        this.paintBackground(painter);
        // Any other orientation draws only the background.
        if (this.orientation == 0) {
            painter.setColor(this.trackColor);
            painter.fillRect(0, 0, this.getWidth(), this.edgeSizes[0]);
            painter.fillRect(0, this.getHeight() - 1 - this.edgeSizes[1], this.getWidth(), this.edgeSizes[1]);
            painter.setColor(this.thumbColor);
            painter.setColor(this.getForegroundColor());
            // Multiplies before dividing so small ratios are not lost; max must be non-zero. E.g.
            // height 100, caps 3, thumb 6, value 50, max 100: (100 - 3 - 3 - 6) * 50 / 100 = 44,
            // so the thumb starts at y 47.
            final int thumbOffset = (this.getHeight() - this.edgeSizes[0] - this.edgeSizes[1] - this.thumbSize) * this.value / this.max;
            painter.fillRect(0, this.edgeSizes[0] + thumbOffset, this.getWidth(), this.thumbSize);
        }
        else if (this.orientation == 1) {
            painter.setColor(this.trackColor);
            painter.fillRect(0, 0, this.edgeSizes[0], this.getHeight());
            painter.fillRect(this.getWidth() - this.edgeSizes[1] - 1, 0, this.edgeSizes[1], this.getHeight());
            painter.setColor(this.thumbColor);
            painter.setColor(this.getForegroundColor());
            final int thumbOffset = (this.getWidth() - this.edgeSizes[0] - this.edgeSizes[1] - this.thumbSize) * this.value / this.max;
            painter.fillRect(this.edgeSizes[0] + thumbOffset, 0, this.thumbSize, this.getHeight());
        }
    }
    
    public final int getValue() {
        return this.value;
    }
    
    public void setValue(final int value) {
        this.value = value;
    }
    
    public final int getMax() {
        return this.max;
    }
    
    public final void setMax(final int max) {
        this.max = max;
    }
    
    /**
     * Returns the array itself, so changes made through it alter painting until layout overwrites
     * it.
     */
    public final int[] getEdgeSizes() {
        return this.edgeSizes;
    }
    
    public final void setEdgeSizes(final int first, final int second) {
        this.edgeSizes = new int[] { first, second };
    }
    
    public final void setTrackColor(final int trackColor) {
        this.trackColor = trackColor;
    }
    
    public final int getThumbSize() {
        return this.thumbSize;
    }
    
    public final void setThumbSize(final int thumbSize) {
        this.thumbSize = thumbSize;
    }
    
    @Override
    protected final void layout() {
        if (this.orientation == 0) {
            // Both caps become the bar's thickness and the thumb twice that, e.g. a bar 3 wide
            // gets caps 3 and thumb 6; values set earlier through setEdgeSizes or setThumbSize are
            // replaced here.
            this.edgeSizes[0] = this.edgeSizes[1] = this.getWidth();
        }
        else if (this.orientation == 1) {
            this.edgeSizes[0] = this.edgeSizes[1] = this.getHeight();
        }
        this.thumbSize = this.edgeSizes[0] << 1;
        super.layout();
    }
    
    public final void setThumbColor(final int thumbColor) {
        this.thumbColor = thumbColor;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("as");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
