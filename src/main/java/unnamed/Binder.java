package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import multime.io.FakeConnector;

/**
 * Loads a skin (skin.xml), gives the screens and their nodes the skin's FrameSources, binds a
 * FrameSource to a node (bounds, colours, images), and opens files and class path resources.
 *
 * skin.xml: a root element holding &lt;scheme&gt; colour schemes (attribute name to colour, found
 * by their order with lookup) and &lt;screen name="..."&gt; sections; the section named "*" is
 * applied to every screen before its own. In a section, &lt;primary&gt;, &lt;default&gt;,
 * &lt;secondary&gt; and &lt;overlay&gt; are the screen's data, &lt;node tag="..." type="..."&gt;
 * a node, &lt;anim name="Event_..." tag="..." program="..."&gt; a CoverScreen animation program.
 * The attributes of the data and node elements are FrameSource fields: numbers are separated by
 * ',', rows by ';', labels by '|'; a colour is #RRGGBB (opaque) or #AARRGGBB; image paths are
 * relative to the skin file; in rects a number ending in '%' is a share of the screen width (x,
 * width) or height (y, height).
 */
public final class Binder {
	/** Screen name to a Vector of elements; an element is a Hashtable of its attributes. */
	private static Hashtable sections;
	private static Vector schemes;
	private static String base;

	public static boolean loadSkin(String path) {
		InputStream in = openStream(path);
		if (in == null) {
			return false;
		}
		Hashtable newSections = new Hashtable();
		Vector newSchemes = new Vector();
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(in, "UTF-8");
			Vector section = null;
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				Hashtable element = new Hashtable();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				String name = parser.getName();
				if (name.equals("screen")) {
					// A later screen with the same name replaces the earlier one. A screen needs a
					// name, because Hashtable rejects a null key and the load then fails.
					newSections.put(element.get("name"), section = new Vector());
				} else if (name.equals("scheme")) {
					Hashtable scheme = new Hashtable();
					Enumeration keys = element.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						scheme.put(key, new Integer(number((String) element.get(key))));
					}
					newSchemes.addElement(scheme);
				} else if (section != null) {
					// XML attribute names are never empty, so the key "" cannot clash with an
					// attribute.
					element.put("", name);
					section.addElement(element);
				}
			}
		} catch (Exception e) {
			// Any XML or number error drops the whole skin. The finally block still closes the
			// stream.
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		if (newSections.isEmpty()) {
			return false;
		}
		// Only a parse that finishes with at least one screen replaces the skin. After any failure
		// the previous sections, schemes and base stay in use.
		sections = newSections;
		schemes = newSchemes;
		base = path.substring(0, path.lastIndexOf('/') + 1);
		return true;
	}

	/** Gives the screen the data, nodes and animation programs of its skin section. */
	public static void applySkin(CoverScreen screen) {
		if (sections == null) {
			return;
		}
		// "*" goes first, so a screen's own section overrides it.
		applySection((Vector) sections.get("*"), screen);
		applySection((Vector) sections.get(screen.getTag()), screen);
	}

	private static void applySection(Vector section, CoverScreen screen) {
		if (section == null) {
			return;
		}
		// Anims with the same name are merged by tag within one section. A screen's own table for
		// a name replaces the whole "*" table for that name, with no merge across sections.
		Hashtable programs = new Hashtable();
		for (int i = 0; i < section.size(); i++) {
			Hashtable element = (Hashtable) section.elementAt(i);
			String kind = (String) element.get("");
			if (kind.equals("anim")) {
				Hashtable table = (Hashtable) programs.get(element.get("name"));
				if (table == null) {
					programs.put(element.get("name"), table = new Hashtable());
				}
				table.put(element.get("tag"), numbers((String) element.get("program")));
				continue;
			}
			// Percentages in rects use the screen's size when the skin is applied.
			FrameSource source = source(element, screen.getWidth(), screen.getHeight());
			if (kind.equals("primary")) {
				screen.setPrimaryData(source);
			} else if (kind.equals("default")) {
				screen.setDefaultData(source);
			} else if (kind.equals("secondary")) {
				screen.setSecondaryData(source);
			} else if (kind.equals("overlay")) {
				screen.setOverlayData(source);
			} else if (kind.equals("node")) {
				String tag = (String) element.get("tag");
				Object found = screen.findObject(tag);
				Element node;
				if (found instanceof Element) {
					node = (Element) found;
				} else {
					String type = (String) element.get("type");
					ChildNode child;
					if ("sprite".equals(type)) {
						child = new AnimatedSprite();
					} else if ("slider".equals(type)) {
						child = new Slider();
					} else {
						child = new ScreenPanel();
					}
					child.setTag(tag);
					screen.add(child);
					node = child;
				}
				if (node instanceof AnimatedSprite) {
					((AnimatedSprite) node).setSource(source);
				} else if (node instanceof EqualizerScreen) {
					((EqualizerScreen) node).setPresetSource(source);
				} else if (node instanceof PlaylistScreen) {
					((PlaylistScreen) node).setFrameSource(source);
				}
				bind(source, node);
			}
		}
		Enumeration names = programs.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			screen.putObject(name, programs.get(name));
		}
	}

	/**
	 * A new table of colour scheme number index of the skin (its attribute names, such as fg, bg,
	 * sel and selbg, to Integer colours), null if the skin has none.
	 */
	public static Hashtable lookup(int index) {
		if (schemes == null || index < 0 || index >= schemes.size()) {
			return null;
		}
		Hashtable scheme = (Hashtable) schemes.elementAt(index);
		Hashtable copy = new Hashtable();
		Enumeration keys = scheme.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			copy.put(key, scheme.get(key));
		}
		return copy;
	}

	/** The default font (the one size asked for is 0). */
	public static BitmapFont getFont(int size) {
		// The size is ignored.
		return BitmapFont.createDefault();
	}

	/** Bounds from rects[0], foreground and background from colors[0], background image, label. */
	public static void bind(FrameSource source, Element node) {
		if (source == null || node == null) {
			return;
		}
		if (source.rects != null && source.rects[0] != null) {
			Rect r = source.rects[0];
			node.setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		}
		int[] colors = source.colors != null ? source.colors[0] : null;
		if (colors != null && colors.length > 0) {
			node.setForegroundColor(colors[0]);
			if (colors.length > 1) {
				node.setBackgroundColor(colors[1]);
			}
		}
		if (source.backgrounds != null && source.backgrounds[0] != null) {
			node.setBackgroundImage(source.backgrounds[0].loadImage());
		}
		if (source.labels != null) {
			node.setLabel(source.labels[0]);
		}
		// A slider's values are its orientation and maximum, colors[1][0] its track colour.
		if (node instanceof Slider && !(node instanceof BandSlider)) {
			Slider slider = (Slider) node;
			if (source.values != null) {
				slider.setOrientation(source.values[0]);
				slider.setMax(source.values[1]);
			}
			if (source.colors != null && source.colors.length > 1 && source.colors[1] != null) {
				slider.setTrackColor(source.colors[1][0]);
			}
		}
	}

	/** Also images[0] as the screen's background image. */
	public static void bind(FrameSource source, CoverScreen screen) {
		bind(source, (Element) screen);
		if (source != null && source.images[0] != null) {
			screen.setBackgroundImage(source.images[0].loadImage());
		}
	}

	/** Also the text and row colours of colour scheme styleId. */
	public static void bind(FrameSource source, MenuList menu) {
		bind(source, (Element) menu);
		Hashtable scheme;
		if (source != null && (scheme = lookup(source.styleId)) != null) {
			menu.setTextColor(color(scheme, "fg"));
			menu.setSelectedTextColor(color(scheme, "sel"));
			// Packs bg into the low 32 bits and selbg into the high 32 bits. The mask stops sign
			// extension: bg 0xFF000000 unmasked would become 0xFFFFFFFFFF000000 and fill the high
			// half.
			menu.setBackgroundColors((color(scheme, "bg") & 4294967295L) | ((long) color(scheme, "selbg") & 4294967295L) << 32);
		}
	}

	private static int color(Hashtable scheme, String key) {
		Integer color = (Integer) scheme.get(key);
		// A colour missing from the scheme is 0.
		return color != null ? color.intValue() : 0;
	}

	public static InputStream openStream(String path) {
		if (path == null) {
			return null;
		}
		if (path.startsWith("resource://")) {
			String name = path.substring(11);
			if (!name.startsWith("/")) {
				name = "/" + name;
			}
			return Binder.class.getResourceAsStream(name);
		}
		if (!path.startsWith("file:")) {
			return null;
		}
		try {
			FileConnection file = (FileConnection) FakeConnector.open(path, Connector.READ);
			InputStream in = null;
			if (file.exists() && !file.isDirectory()) {
				in = file.openInputStream();
			}
			file.close();
			return in;
		} catch (Exception e) {
			return null;
		}
	}

	public static InputStream open(String path) {
		return openStream(path);
	}

	public static InputStream openResource(String path) {
		return openStream(path);
	}

	private static FrameSource source(Hashtable element, int width, int height) {
		FrameSource source = new FrameSource();
		String value;
		if ((value = (String) element.get("rects")) != null) {
			String[] rows = split(value, ';');
			// At least two entries, so rects[1] reads null instead of going out of bounds. A row
			// without exactly four numbers stays null.
			source.rects = new Rect[Math.max(rows.length, 2)];
			for (int i = 0; i < rows.length; i++) {
				String[] parts = split(rows[i], ',');
				if (parts.length == 4) {
					source.rects[i] = new Rect(length(parts[0], width), length(parts[1], height), length(parts[2], width), length(parts[3], height));
				}
			}
		}
		if ((value = (String) element.get("colors")) != null) {
			source.colors = table(value, 4);
		}
		if ((value = (String) element.get("attributes")) != null) {
			source.attributes = table(value, 0);
		}
		if ((value = (String) element.get("groups")) != null) {
			source.groups = table(value, 0);
		}
		if ((value = (String) element.get("rows")) != null) {
			source.rows = table(value, 4);
		}
		if ((value = (String) element.get("indices")) != null) {
			source.indices = table(value, 0);
		}
		if ((value = (String) element.get("images")) != null) {
			source.images = images(value, 1);
		}
		if ((value = (String) element.get("icons")) != null) {
			source.icons = images(value, 0);
		}
		if ((value = (String) element.get("backgrounds")) != null) {
			source.backgrounds = images(value, 1);
		}
		if ((value = (String) element.get("extraImages")) != null) {
			source.extraImages = images(value, 1);
		}
		if ((value = (String) element.get("imageSpecs")) != null) {
			source.imageSpecs = images(value, 0);
		}
		source.insets = numbers((String) element.get("insets"));
		source.sizes = numbers((String) element.get("sizes"));
		source.values = numbers((String) element.get("values"));
		source.offsets = numbers((String) element.get("offsets"));
		source.layoutFlags = numbers((String) element.get("layoutFlags"));
		if ((value = (String) element.get("flags")) != null) {
			String[] parts = split(value, ',');
			source.flags = new boolean[parts.length];
			for (int i = 0; i < parts.length; i++) {
				// After trimming, anything other than exactly "true" is false.
				source.flags[i] = parts[i].equals("true");
			}
		}
		if ((value = (String) element.get("labels")) != null) {
			source.labels = split(value, '|');
		}
		if ((value = (String) element.get("styleId")) != null) {
			source.styleId = number(value);
		}
		if ((value = (String) element.get("index")) != null) {
			source.index = number(value);
		}
		return source;
	}

	/** Rows separated by ';' (an empty row is null), at least min rows. */
	private static int[][] table(String value, int min) {
		String[] rows = split(value, ';');
		int[][] table = new int[Math.max(rows.length, min)][];
		for (int i = 0; i < rows.length; i++) {
			table[i] = numbers(rows[i]);
		}
		return table;
	}

	/** Image paths separated by ';' (an empty one is null), at least min entries. */
	private static ImageSpec[] images(String value, int min) {
		String[] paths = split(value, ';');
		ImageSpec[] images = new ImageSpec[Math.max(paths.length, min)];
		for (int i = 0; i < paths.length; i++) {
			if (paths[i].length() > 0) {
				images[i] = new ImageSpec();
				images[i].setPath(paths[i].indexOf("://") > 0 ? paths[i] : base + paths[i]);
			}
		}
		return images;
	}

	private static int[] numbers(String value) {
		// A missing or blank value gives null, not an empty array.
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String[] parts = split(value, ',');
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			numbers[i] = number(parts[i]);
		}
		return numbers;
	}

	/** A decimal number, or a colour #RRGGBB (made opaque) or #AARRGGBB. */
	private static int number(String value) {
		if (value.startsWith("#")) {
			// Parsed as a long so that 8 hex digits above 0x7FFFFFFF fit; the cast keeps the low
			// 32 bits. Seven characters ('#' and 6 digits) get alpha FF: "#FF0000" gives
			// 0xFFFF0000.
			int color = (int) Long.parseLong(value.substring(1), 16);
			return value.length() == 7 ? color | 0xFF000000 : color;
		}
		return Integer.parseInt(value);
	}

	/** A number, or a percentage of size when it ends in '%'. */
	private static int length(String value, int size) {
		if (value.endsWith("%")) {
			// Integer division truncates: "33%" of 100 is 33, "50%" of 240 is 120.
			return Integer.parseInt(value.substring(0, value.length() - 1)) * size / 100;
		}
		return Integer.parseInt(value);
	}

	/** Splits at separator, trimming each part. */
	private static String[] split(String value, char separator) {
		Vector parts = new Vector();
		int start = 0;
		// Empty parts are kept: "a,,b" gives three parts, "" gives one empty part, and a trailing
		// separator gives a trailing empty part.
		for (int end; (end = value.indexOf(separator, start)) >= 0; start = end + 1) {
			parts.addElement(value.substring(start, end).trim());
		}
		parts.addElement(value.substring(start).trim());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
