package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One band column of the equaliser: a vertical slider whose value (0 at the bottom, max at the
 * top) is shown by the band icon, drawn over a track and a level bar that rises to the icon.
 */
public final class BandSlider extends Slider {
    private FrameSource frame;
    private Image icon;
    private Rect iconData;
    private int iconColor;
    private Image trackImage, levelImage;
    private int[] trackColors, levelColors;

    public BandSlider() {
    }

    public final void setFrame(final FrameSource frame) {
        this.frame = frame;
    }

    public final void setIcon(final Image icon) {
        this.icon = icon;
    }

    /**
     * The part of the icon image that is drawn; null draws the whole image.
     */
    public final void setIconData(final Rect iconData) {
        this.iconData = iconData;
    }

    /**
     * The low 24 bits colour the thumb when there is no icon; bit 24 marks an icon with alpha.
     */
    public final void setIconColor(final int iconColor) {
        this.iconColor = iconColor;
    }

    /**
     * Reads the frame EqualizerScreen makes: rects[0] the bounds, images[0] the icon and
     * colors[1][0] its colour, imageSpecs[0] and indices[0] the track image and colour,
     * imageSpecs[1] and indices[1] the level image and colour.
     */
    public final void build() {
        // Needs frame set, with rects[0] and the colors, images, imageSpecs (two entries) and
        // indices (two entries) arrays present.
        setBounds(frame.rects[0].getX(), frame.rects[0].getY(), frame.rects[0].getWidth(), frame.rects[0].getHeight());
        if (frame.colors[1] != null) {
            // Replaces any colour given by setIconColor. The alpha bit below is set after this, so
            // it is kept.
            iconColor = frame.colors[1][0];
        }
        if (frame.images[0] != null) {
            icon = frame.images[0].loadImage();
            iconData = frame.images[0].getCrop();
            if (frame.images[0].getAlpha() > 0) iconColor |= 0x1000000;
        }
        trackImage = frame.imageSpecs[0] != null ? frame.imageSpecs[0].loadImage() : null;
        levelImage = frame.imageSpecs[1] != null ? frame.imageSpecs[1].loadImage() : null;
        trackColors = frame.indices[0];
        levelColors = frame.indices[1];
    }

    /**
     * Paints in the slider's own coordinates. The icon's top is at (height - iconHeight) * (max -
     * value) / max, so value 0 puts it at the bottom and value max at the top.
     */
    protected final void paintContent(final Painter g) {
        final int width = getWidth(), height = getHeight();
        // Without an icon the thumb is a block as wide as the slider and getThumbSize tall.
        int iconWidth = width, iconHeight = getThumbSize();
        if (icon != null) {
            iconWidth = iconData != null ? iconData.getWidth() : icon.getWidth();
            iconHeight = iconData != null ? iconData.getHeight() : icon.getHeight();
        }
        final int range = height - iconHeight;
        int iconY = range;
        // With max 0 the division is skipped and the icon stays at the bottom. Example: height 100
        // and icon 20 give range 80; value 3 of max 10 puts the icon top at 80 - 24 = 56.
        if (getMax() > 0) iconY = range - range * getValue() / getMax();
        // The bar is a quarter of the width, at least 1 pixel, and centred. Example: width 10
        // gives barWidth 2 at barX 4.
        final int barWidth = Math.max(1, width >> 2);
        final int barX = (width - barWidth) >> 1;
        // track over the whole height, level from the middle of the icon down to the bottom
        if (trackImage != null) {
            g.drawImage(trackImage, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        } else if (trackColors != null) {
            g.setColor(trackColors[0]);
            g.fillRect(barX, iconHeight >> 1, barWidth, range);
        }
        final int levelY = iconY + (iconHeight >> 1);
        if (levelImage != null) {
            final int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            // Clips to the part below levelY so only the lower part of the level image shows; the
            // saved clip is restored after the draw so the icon is not clipped.
            g.clipRect(0, levelY, width, height - levelY);
            g.drawImage(levelImage, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            g.restoreClip(clipX, clipY, clipWidth, clipHeight);
        } else if (levelColors != null) {
            g.setColor(levelColors[0]);
            // The bar ends at height - iconHeight / 2, the same place the track ends (iconHeight /
            // 2 + range).
            g.fillRect(barX, levelY, barWidth, height - (iconHeight >> 1) - levelY);
        }
        if (icon != null) {
            final int sx = iconData != null ? iconData.getX() : 0, sy = iconData != null ? iconData.getY() : 0;
            g.drawRegion(icon, sx, sy, iconWidth, iconHeight, 0, (width - iconWidth) >> 1, iconY, Graphics.TOP | Graphics.LEFT);
        } else {
            // The mask drops bit 24, the alpha marker set in build, and anything above it.
            g.setColor(iconColor & 0xffffff);
            g.fillRect(0, iconY, width, iconHeight);
        }
    }
}
