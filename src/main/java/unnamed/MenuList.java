package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A menu of MenuItem rows opened from a soft key. Up and down move the selection; picking a row
 * with a submenu opens it, picking any other row sends an Event of type 3 (source the MenuItem,
 * payload this list) to the listeners.
 */
public class MenuList extends Element {
	private final String title;
	/**
	 * Holds every item, but selected and first index into rows(), which skips hidden and disabled
	 * items.
	 */
	private final Vector items = new Vector();
	private int selected;
	private int first;
	private int spacing = 2;
	private int itemHeight;
	private int textColor = 0xffffff;
	private int selectedTextColor = 0xffff00;
	private long textColors;
	/**
	 * With this default the low 32 bits (0x202020) fill the rows and the high 32 bits (0x3060a0)
	 * fill the selected row.
	 */
	private long backgroundColors = 0x3060a000202020L;
	private RowStyle renderer = new RowStyle();

	public MenuList(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void append(MenuItem c) {
		insertItem(c, items.size());
	}

	/**
	 * An index outside 0 to size() appends. The item is not removed from any other list, and its
	 * menu becomes this one.
	 */
	public void insertItem(MenuItem c, int index) {
		if (index < 0 || index > items.size()) {
			index = items.size();
		}
		items.insertElementAt(c, index);
		c.setMenu(this);
	}

	public boolean removeItem(MenuItem c) {
		if (items.removeElement(c)) {
			// The item may have been inserted into another list since, and that link is kept.
			if (c.getMenu() == this) {
				c.setMenu(null);
			}
			return true;
		}
		return false;
	}

	public void removeItem(int index) {
		if (index >= 0 && index < items.size()) {
			removeItem((MenuItem) items.elementAt(index));
		}
	}

	public MenuItem get(int i) {
		return i >= 0 && i < items.size() ? (MenuItem) items.elementAt(i) : null;
	}

	public MenuItem getItem(int i) {
		return get(i);
	}

	public int size() {
		return items.size();
	}

	public int getItemCount() {
		return items.size();
	}

	public int indexOf(MenuItem c) {
		return items.indexOf(c);
	}

	public Enumeration items() {
		return items.elements();
	}

	/**
	 * Only true repaints; false does nothing.
	 */
	public void setChanged(boolean changed) {
		if (changed) {
			repaint();
		}
	}

	public void setRenderer(RowStyle renderer) {
		this.renderer = renderer;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public void setSelectedTextColor(int color) {
		selectedTextColor = color;
	}

	/**
	 * The selected row's fill, two colours in one long (the low half is used).
	 */
	public void setTextColors(long colors) {
		textColors = colors;
	}

	/**
	 * Two background colours in one long: the low half for rows, the high half for the selected
	 * row.
	 */
	public void setBackgroundColors(long colors) {
		backgroundColors = colors;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setItemHeight(int h) {
		itemHeight = h;
	}

	/**
	 * A submenu is drawn like the menu it opens from (only top menus get the skin's template).
	 */
	final void copyStyle(MenuList m) {
		textColor = m.textColor;
		selectedTextColor = m.selectedTextColor;
		textColors = m.textColors;
		backgroundColors = m.backgroundColors;
		spacing = m.spacing;
		itemHeight = m.itemHeight;
		renderer = m.renderer;
		setImage(m.getImage());
	}

	public void setWidth(int w) {
		setSize(w, getHeight());
	}

	/**
	 * Example: font 12, spacing 2, itemHeight 0 and no insets give max(0, 12 + 4) = 16.
	 */
	final int getRowHeight() {
		return Math.max(itemHeight, getFont().getHeight() + (spacing << 1)) + renderer.inset(1) + renderer.inset(3);
	}

	/**
	 * Rows shown: visible and enabled ones.
	 */
	final MenuItem[] rows() {
		Vector v = new Vector();
		for (int i = 0; i < items.size(); i++) {
			MenuItem c = (MenuItem) items.elementAt(i);
			if (c.isVisible() && c.isEnabled()) {
				v.addElement(c);
			}
		}
		MenuItem[] r = new MenuItem[v.size()];
		v.copyInto(r);
		return r;
	}

	/**
	 * Sizes the list for its rows, at most maxWidth by maxHeight, and selects the first row.
	 */
	final void open(int maxWidth, int maxHeight) {
		MenuItem[] r = rows();
		BitmapFont font = getFont();
		int w = getWidth();
		// A width not set yet comes from the widest label plus 2 times spacing, 16 and the side
		// insets, and is at least half of maxWidth.
		if (w <= 0) {
			w = 0;
			for (int i = 0; i < r.length; i++) {
				String s = r[i].getLabel();
				int sw = 0;
				for (int j = 0; s != null && j < s.length(); j++) {
					sw += font.charWidth(s.charAt(j));
				}
				w = Math.max(w, sw);
			}
			w += (spacing << 1) + 16 + renderer.inset(0) + renderer.inset(2);
			w = Math.max(w, maxWidth >> 1);
		}
		w = Math.min(w, maxWidth);
		// Only whole rows fit: maxHeight 100 with rows of 16 gives at most 96.
		int h = Math.min(r.length * getRowHeight(), maxHeight - maxHeight % getRowHeight());
		setSize(w, h);
		selected = 0;
		first = 0;
	}

	final MenuItem getSelected() {
		MenuItem[] r = rows();
		return selected >= 0 && selected < r.length ? r[selected] : null;
	}

	final void moveSelection(int step) {
		int n = rows().length;
		if (n == 0) {
			return;
		}
		// Wraps both ways; adding n keeps a step of -1 on row 0 from going negative.
		selected = (selected + step + n) % n;
		// first moves only as far as needed to keep the selected row among the visible rows.
		int visible = Math.max(1, getHeight() / getRowHeight());
		if (selected < first) {
			first = selected;
		} else if (selected >= first + visible) {
			first = selected - visible + 1;
		}
		repaint();
	}

	/**
	 * row counts from the first visible row; an out-of-range row is ignored.
	 */
	final void selectRow(int row) {
		if (first + row >= 0 && first + row < rows().length) {
			selected = first + row;
		}
	}

	/**
	 * Sends the pick of a row to the listeners (or, with none, up the parents).
	 */
	final void pick(MenuItem c) {
		fireEvent(new Event(3, c, this));
	}

	protected void paint(Painter p) {
		MenuItem[] r = rows();
		int rowHeight = getRowHeight();
		int normalBg = (int) backgroundColors;
		// A textColors of 0 falls back to the high half of backgroundColors.
		int selectedBg = textColors != 0 ? (int) textColors : (int) (backgroundColors >>> 32);
		p.setColor(normalBg);
		p.fillRect(0, 0, getWidth(), getHeight());
		if (getBackgroundImage() != null) {
			p.drawImage(getBackgroundImage(), 0, 0, 0);
		}
		p.setFont(getFont());
		int y = 0;
		for (int i = first; i < r.length && y < getHeight(); i++, y += rowHeight) {
			boolean sel = i == selected;
			// Selected takes precedence over checked, and checked over submenu.
			int state = sel ? 1 : r[i].isSelected() ? 2 : r[i].getSubmenu() != null ? 3 : 0;
			// A row that is not selected is filled only when the skin gives its state a non-zero
			// fill.
			if (sel || renderer.color(state, 1, 0) != 0) {
				p.setColor(renderer.color(state, 1, selectedBg));
				p.fillRect(0, y, getWidth(), rowHeight);
			}
			// The selected row draws this list's own image; other rows draw the renderer's image.
			p.drawImage(sel ? getImage() : renderer.getImage(), 0, y, 0);
			p.setColor(renderer.color(state, 0, sel ? selectedTextColor : textColor));
			int x = spacing + renderer.inset(0);
			int right = getWidth() - spacing - renderer.inset(2);
			// Centres the text vertically in the row, between the top and bottom insets.
			int ty = y + renderer.inset(1) + (rowHeight - renderer.inset(1) - renderer.inset(3) - getFont().getHeight() >> 1);
			Image check = renderer.icon(0);
			if (r[i].isSelected() && check != null) {
				p.drawImage(check, x, ty, 0);
			} else if (r[i].isSelected()) {
				// Without a check icon, a 4 by 4 square marks a checked row.
				p.fillRect(x + 2, ty + (getFont().getHeight() >> 1) - 2, 4, 4);
			}
			// The label starts 10 pixels in, leaving room for the check mark.
			p.drawString(r[i].getLabel(), x + 10, ty, 0);
			Image mark = renderer.icon(sel ? 4 : 3);
			if (r[i].getSubmenu() != null && mark != null) {
				p.drawImage(mark, right, ty, Painter.TOP | Painter.RIGHT);
			} else if (r[i].getSubmenu() != null) {
				p.drawString(">", right - 2, ty, Painter.TOP | Painter.RIGHT);
			}
		}
		p.setColor(textColor);
		p.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	}
}
