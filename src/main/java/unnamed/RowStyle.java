package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Row renderer settings of a list or menu: the skin data (icons, colours, insets) its rows are
 * drawn with. colors[s] is {text, fill} of a row in state s: 0 plain, 1 selected, 2 checked, 3
 * opening a submenu; images[0] is drawn on the rows that are not selected; icons[0] marks a
 * checked row, icons[3] and icons[4] a submenu (on a plain and on the selected row); insets are
 * left, top, right and bottom of a row's content.
 */
public class RowStyle extends Element {
	private FrameSource data;
	private Image[] icons;

	public void setData(FrameSource data) {
		this.data = data;
	}

	/**
	 * Binds the skin data to this record again; images[0] becomes its image, and the icons are
	 * loaded once for the rows to draw.
	 */
	public void reload() {
		if (data != null) {
			Binder.bind(data, this);
			// Each reload loads the image and icons again from the skin data; icon() only reads
			// what was loaded here.
			setImage(data.images[0] != null ? data.images[0].loadImage() : null);
			icons = data.icons != null ? new Image[data.icons.length] : null;
			for (int i = 0; icons != null && i < icons.length; i++) {
				icons[i] = data.icons[i] != null ? data.icons[i].loadImage() : null;
			}
		}
	}

	/**
	 * i is 0 for text and 1 for fill; a missing or too short entry gives dflt.
	 */
	final int color(int state, int i, int dflt) {
		int[] c = data != null ? data.colors[state] : null;
		return c != null && c.length > i ? c[i] : dflt;
	}

	final Image icon(int i) {
		// Not bounds-checked: i must be below the icon count. MenuList asks for 0, 3 and 4.
		return icons != null ? icons[i] : null;
	}

	final int inset(int i) {
		// 0 is left, 1 top, 2 right and 3 bottom; without skin insets the result is 0.
		return data != null && data.insets != null ? data.insets[i] : 0;
	}
}
