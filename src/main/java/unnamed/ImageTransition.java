/*
 * Slides a source element and a target element from their start positions to their end positions,
 * both kept by the Effect superclass, by stepX and stepY pixels per frame. loadImages resets the
 * positions and snapshots both elements into images, using the display buffer for a source that
 * cannot be drawn. Each animate call moves the four coordinates one step. paint draws the
 * snapshots, or the live elements where no snapshot exists, at the current coordinates.
 * releaseImages drops the snapshots and asks for garbage collection.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class ImageTransition extends Effect
{
    private Image fromImage;
    private Image toImage;
    private boolean finished;
    private int duration;
    private int delay;
    /**
     * Per-frame steps, signed by resetPositions so that subtracting them moves toward the end; 0
     * when start equals end.
     */
    private int stepFromX;
    private int stepFromY;
    private int stepToX;
    private int stepToY;
    /**
     * Current positions of the source and target, moved by animate from the start toward the end
     * coordinates.
     */
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;

    static {
        MultiME.classLoaded("ar");
    }
    
    public ImageTransition() {
        this.fromImage = null;
        this.toImage = null;
        this.finished = false;
        this.duration = 80;
        this.delay = 0;
    }
    
    @Override
    public final void onResize(final int width, final int height) {
        super.onResize(width, height);
        this.resetPositions();
    }
    
    @Override
    public final boolean animate() {
        // Returns false only once all four coordinates sit at their ends, so the frame that
        // reaches them still reports true.
        if (this.toX == super.targetEndX && this.toY == super.targetEndY && this.fromX == super.sourceEndX && this.fromY == super.sourceEndY) {
            return false;
        }
        if (this.fromX != super.sourceEndX) {
            this.fromX -= this.stepFromX;
        }
        if (this.fromY != super.sourceEndY) {
            this.fromY -= this.stepFromY;
        }
        if (this.toX != super.targetEndX) {
            this.toX -= this.stepToX;
        }
        if (this.toY != super.targetEndY) {
            this.toY -= this.stepToY;
        }
        // An overshoot or a zero step lands exactly on the end: start 240, end 0 and step 50 go
        // 190, 140, 90, 40, then -10 becomes 0.
        if ((this.stepToX > 0 && this.toX < super.targetEndX) || (this.stepToX < 0 && this.toX > super.targetEndX) || this.stepToX == 0) {
            this.toX = super.targetEndX;
        }
        if ((this.stepToY > 0 && this.toY < super.targetEndY) || (this.stepToY < 0 && this.toY > super.targetEndY) || this.stepToY == 0) {
            this.toY = super.targetEndY;
        }
        if ((this.stepFromX > 0 && this.fromX < super.sourceEndX) || (this.stepFromX < 0 && this.fromX > super.sourceEndX) || this.stepFromX == 0) {
            this.fromX = super.sourceEndX;
        }
        if ((this.stepFromY > 0 && this.fromY < super.sourceEndY) || (this.stepFromY < 0 && this.fromY > super.sourceEndY) || this.stepFromY == 0) {
            this.fromY = super.sourceEndY;
        }
        return true;
    }
    
    @Override
    public final void releaseImages() {
        this.toImage = null;
        this.fromImage = null;
        super.releaseImages();
        // Requests collection after both snapshots and the superclass's references are dropped.
        System.gc();
    }
    
    @Override
    public final void paint(final Painter painter) {
        final int clipX = painter.getClipX();
        final int clipY = painter.getClipY();
        final int clipWidth = painter.getClipWidth();
        final int clipHeight = painter.getClipHeight();
        // The effect's clip, if any, bounds both drawings; the caller's clip is restored at the
        // end.
        if (super.clip != null) {
            painter.setClip(super.clip.getX(), super.clip.getY(), super.clip.getWidth(), super.clip.getHeight());
        }
        if (this.fromImage != null) {
            painter.drawImage(this.fromImage, this.fromX, this.fromY, 0);
        }
        else if (super.source != null) {
            // Without a snapshot the live source is drawn, with a distinct target hidden meanwhile
            // and its visibility restored afterwards; the target branch below does the same for
            // the source.
            boolean wasVisible = false;
            if (super.target != null && super.target != super.source) {
                wasVisible = super.target.isVisible();
                super.target.setVisible(false);
            }
            painter.translate(this.fromX, this.fromY);
            super.source.draw(painter);
            painter.translate(-this.fromX, -this.fromY);
            if (super.target != null && super.target != super.source) {
                super.target.setVisible(wasVisible);
            }
        }
        if (this.toImage != null) {
            painter.drawImage(this.toImage, this.toX, this.toY, 0);
        }
        else if (super.target != null) {
            boolean wasVisible = false;
            if (super.source != null && super.target != super.source) {
                wasVisible = super.source.isVisible();
                super.source.setVisible(false);
            }
            painter.translate(this.toX, this.toY);
            super.target.draw(painter);
            painter.translate(-this.toX, -this.toY);
            if (super.source != null && super.target != super.source) {
                super.source.setVisible(wasVisible);
            }
        }
        painter.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    @Override
    public final void loadImages() {
        // Starts each run from the start positions.
        this.resetPositions();
        if (this.fromImage == null) {
            this.fromImage = renderToImage(super.source);
            if (this.fromImage == null) {
                // The source falls back to the current display buffer when no snapshot could be
                // made.
                this.fromImage = Display.getInstance().getBuffer();
            }
        }
        if (this.toImage == null) {
            // A null target image is allowed; paint then draws the live target.
            this.toImage = renderToImage(super.target);
        }
        super.loadImages();
    }
    
    private void resetPositions() {
        this.fromX = super.sourceStartX;
        this.fromY = super.sourceStartY;
        this.toX = super.targetStartX;
        this.toY = super.targetStartY;
        if (this.fromX > super.sourceEndX) {
            this.stepFromX = super.stepX;
        }
        else if (this.fromX < super.sourceEndX) {
            this.stepFromX = -super.stepX;
        }
        else {
            this.stepFromX = 0;
        }
        if (this.fromY > super.sourceEndY) {
            this.stepFromY = super.stepY;
        }
        else if (this.fromY < super.sourceEndY) {
            this.stepFromY = -super.stepY;
        }
        else {
            this.stepFromY = 0;
        }
        if (this.toX > super.targetEndX) {
            this.stepToX = super.stepX;
        }
        else if (this.toX < super.targetEndX) {
            this.stepToX = -super.stepX;
        }
        else {
            this.stepToX = 0;
        }
        if (this.toY > super.targetEndY) {
            this.stepToY = super.stepY;
        }
        else if (this.toY < super.targetEndY) {
            this.stepToY = -super.stepY;
        }
        else {
            this.stepToY = 0;
        }
    }
    
    @Override
    public final void setTarget(final Element element) {
        // Snapshots only when the target changes.
        if (element != super.target) {
            this.toImage = renderToImage(element);
            super.setTarget(element);
        }
    }
    
    @Override
    public final void setSource(final Element element) {
        // A new source that renders gets its own snapshot; the same source again, or one that
        // fails to render, gets the display buffer instead.
        if (element != super.source && (this.fromImage = renderToImage(element)) != null) {
            super.setSource(element);
            return;
        }
        this.fromImage = Display.getInstance().getBuffer();
        super.setSource(element);
    }
    
    private static Image renderToImage(final Element element) {
        Image snapshot = null;
        if (element != null) {
            // Initialized and laid out first so the size and contents used below are current.
            if (!element.isInitialized()) {
                element.initialize();
            }
            if (element.needsLayout()) {
                element.layout();
            }
            try {
                // Image.createImage throws on a zero or negative size, which the catch turns into
                // null like any other failure.
                final Image image = snapshot = Image.createImage(element.getWidth(), element.getHeight());
                // translucent elements and screens are drawn alone, other opaque ones through
                // their parent; a translucent one over what the screen shows at its place, since
                // a new image is white
                if (element.getBackgroundColor() >>> 24 < 255 || element.getParent() == null) {
                    if (element.getBackgroundColor() >>> 24 < 255 && Display.getInstance().getBuffer() != null) {
                        image.getGraphics().drawImage(Display.getInstance().getBuffer(), -element.getAbsoluteX(), -element.getAbsoluteY(), 0);
                    }
                    element.draw(new Painter(image.getGraphics()));
                }
                else if (element.getParent() != null) {
                    final Painter painter = new Painter(image.getGraphics());
                    // Draws the whole parent shifted so the element's own area lands at 0,0 of the
                    // image.
                    painter.translate(-element.getX(), -element.getY());
                    element.getParent().draw(painter);
                    painter.translate(element.getX(), element.getY());
                }
            }
            catch (Throwable t) {
                // Any failure, including running out of memory, yields null.
                snapshot = null;
            }
        }
        return snapshot;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ar");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
