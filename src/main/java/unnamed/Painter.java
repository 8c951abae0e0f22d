/*
 * Wraps a Graphics so screen nodes can draw with a BitmapFont instead of a platform Font. Clip,
 * colour, rectangle and image calls pass straight through, and an anchor of 0 is taken as
 * TOP|LEFT. Text goes through the platform font when the BitmapFont has one, otherwise glyph by
 * glyph; setFont must come before drawString or stringWidth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a Graphics for the screen nodes; text is drawn with the BitmapFont set on it, through the
 * loaded glyph tables when the font has no platform font.
 */
public final class Painter {
	public static final int HCENTER = Graphics.HCENTER;
	public static final int RIGHT = Graphics.RIGHT;
	public static final int TOP = Graphics.TOP;

	private final Graphics g;
	private BitmapFont font;

	public Painter(Graphics g) {
		this.g = g;
	}

	public final int getClipX() {
		return g.getClipX();
	}

	public final int getClipY() {
		return g.getClipY();
	}

	public final int getClipWidth() {
		return g.getClipWidth();
	}

	public final int getClipHeight() {
		return g.getClipHeight();
	}

	public final void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public final void restoreClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public final void clipRect(int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public final void translate(int x, int y) {
		g.translate(x, y);
	}

	public final void setColor(int color) {
		// Masking drops the alpha byte, so an ARGB value such as 0xe0202020 paints as opaque
		// 0x202020.
		g.setColor(color & 0xffffff);
	}

	public final void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public final void drawRect(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public final void drawImage(Image img, int x, int y, int anchor) {
		if (img != null) {
			g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	public final void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		// A null image or a region with no width or height draws nothing.
		if (img != null && w > 0 && h > 0) {
			g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	public final void setFont(BitmapFont font) {
		this.font = font;
	}

	/**
	 * Draws with the platform font of the BitmapFont, or glyph by glyph when it uses the loaded
	 * glyph tables.
	 */
	public final void drawString(String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		// The platform font applies the anchor itself, so only the glyph path below has to place
		// the text by hand.
		if (font.getFont() != null) {
			g.setFont(font.getFont());
			g.drawString(s, x, y, anchor);
			return;
		}
		// A 12-pixel-wide string centred at x=50 starts at 44; right-anchored, it starts at 38.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(s) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(s);
		}
		for (int i = 0; i < s.length(); i++) {
			// drawChar returns each glyph's advance, which moves x on to the next character.
			x += BitmapFont.drawChar(g, s.charAt(i), x, y, 0);
		}
	}

	public final int stringWidth(String s) {
		int width = 0;
		for (int i = 0; s != null && i < s.length(); i++) {
			width += font.charWidth(s.charAt(i));
		}
		return width;
	}
}
