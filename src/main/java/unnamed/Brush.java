package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image helpers: solid or translucent colour images and a nearest-pixel resize of RGB data.
 */
public final class Brush {
	private Brush() {
	}

	/**
	 * An image of w by h pixels all of the given ARGB colour.
	 */
	public static Image createTranslucentImage(int w, int h, int argb) {
		// Zero or negative sizes become 1, so a 1 by 1 image is the smallest ever made and
		// createRGBImage never gets a zero size.
		int[] rgb = new int[Math.max(1, w) * Math.max(1, h)];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = argb;
		}
		return Image.createRGBImage(rgb, Math.max(1, w), Math.max(1, h), true);
	}

	public static Image createImage(int w, int h, int argb) {
		return createTranslucentImage(w, h, argb);
	}

	/**
	 * Scales the w by h ARGB pixels to tw by th, taking the nearest source pixel.
	 */
	public static Image resizeRgb(int[] rgb, int w, int h, int tw, int th) {
		int[] out = new int[tw * th];
		for (int y = 0; y < th; y++) {
			// Integer division picks the source row, always below h; for example h = 100, th = 50
			// and y = 10 give source row 20.
			int row = (y * h / th) * w;
			for (int x = 0; x < tw; x++) {
				out[y * tw + x] = rgb[row + x * w / tw];
			}
		}
		return Image.createRGBImage(out, tw, th, true);
	}
}
