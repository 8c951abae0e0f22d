package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images from file:/// or resource:// paths through Binder.openStream and keeps the ones
 * asked to be cached. A skin reload is bracketed by setState(1) and setState(2): images cached
 * before it and not asked for again during it are dropped at the end.
 */
public final class ImageLoader {
	/**
	 * Keyed by the name as passed to load, not by the .png name actually opened.
	 */
	private static Hashtable cache = new Hashtable();
	private static Hashtable previous = null;
	private static int mode = 1;
	private static String path = null;

	public static Image load(String name, boolean cached) {
		// In mode 0 the picture the caller could not show is not read again.
		if (mode == 0 && name.equals(path)) {
			return null;
		}
		Image image = (Image) cache.get(name);
		// An image cached before a reload and asked for during it moves into the new cache, even
		// when cached is false. This keeps it past setState(2).
		if (image == null && previous != null && (image = (Image) previous.get(name)) != null) {
			previous.remove(name);
			cache.put(name, image);
		}
		if (image != null) {
			return image;
		}
		InputStream in = Binder.openStream(name);
		// A name without an extension is tried as a .png.
		if (in == null && name.lastIndexOf('.') <= name.lastIndexOf('/')) {
			in = Binder.openStream(name + ".png");
		}
		if (in == null) {
			return null;
		}
		try {
			// A stream that does not decode gives null, the same as a missing file.
			image = Image.createImage(in);
		} catch (Exception e) {
			image = null;
		}
		try {
			in.close();
		} catch (Exception e) {
		}
		// Uncached images are decoded again on every call.
		if (image != null && cached) {
			cache.put(name, image);
		}
		return image;
	}

	public static Image loadImage(String name, boolean cached) {
		return load(name, cached);
	}

	public static void unload(String name) {
		cache.remove(name);
	}

	/** 1 starts a reload (the cache is set aside), 2 ends it (what was not reused is dropped). */
	public static void setState(int state) {
		if (state == 1) {
			// Entries not moved back by load are lost when setState(2) drops previous.
			previous = cache;
			cache = new Hashtable();
		} else if (state == 2) {
			previous = null;
		}
	}

	/** The caller's load mode (0 for a picture shown on its own screen). */
	public static void setMode(int newMode) {
		mode = newMode;
	}

	/** The path of the picture the caller could not show. */
	public static void setPath(String newPath) {
		path = newPath;
	}
}
