package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The scrolling list of MediaItem rows that PlaylistScreen extends. One row has the focus; in
 * select mode 2 the rows carry check marks, in mode 0 they do not. A header band shows the
 * list's label and a footer band the focused row number. Firing a row sends its listeners an
 * Event of type 1 whose source is the row; moving the focus tells the NavListeners. Rows are
 * painted with icon, label, info text (when open) and, for the focused row, the subtitle (when
 * loading); a focused label too long for the row scrolls after the delay, speed pixels each
 * period.
 */
public class ScrollList extends ChildNode {
	private final Vector items = new Vector();
	private final Vector navListeners = new Vector();
	private Hashtable attributes = new Hashtable();
	private RowStyle state;
	/**
	 * Always from 0 to size - 1, and 0 on an empty list.
	 */
	private int selectedIndex;
	private int firstVisible;
	private int selectionMode;
	private int headerHeight;
	private int footerHeight;
	private int rowHeight;
	private int margin = 2;
	private int spacing = 2;
	private long delay = 1000;
	private long speed = 2;
	private long period = 100;
	private Image leftImage;
	private Image labelIcon;
	private boolean loading;
	private boolean open;
	private boolean sortable;
	private long focusTime;
	private long lastStep;
	private int labelOffset;
	/**
	 * How far the focused label exceeds its room; set while painting and read by tick().
	 */
	private int labelOverflow;
	/**
	 * -1 when no press is pending.
	 */
	private int pressedRow = -1;

	public ScrollList() {
	}

	public final void addItem(MediaItem item) {
		if (item != null) {
			items.addElement(item);
			repaint();
		}
	}

	/**
	 * Removes the row; false when it is not in the list.
	 */
	public final boolean removeItem(MediaItem item) {
		int index = items.indexOf(item);
		if (index < 0) {
			return false;
		}
		items.removeElementAt(index);
		// Focus shifts back when a row before it goes, or when it was on the last row. Removing
		// the focused row otherwise leaves focus on the next row.
		if (selectedIndex > index || selectedIndex >= items.size()) {
			setSelectedIndex(selectedIndex - 1);
		}
		refreshView();
		return true;
	}

	public final void clear() {
		items.removeAllElements();
		// Tells the nav listeners when the focus was not already 0.
		setSelectedIndex(0);
		firstVisible = 0;
		resetLabelScroll();
		repaint();
	}

	public final MediaItem getItem(int index) {
		if (index < 0 || index >= items.size()) {
			return null;
		}
		return (MediaItem) items.elementAt(index);
	}

	public final int getItemCount() {
		return items.size();
	}

	/**
	 * Every row, from row 0.
	 */
	public final Enumeration getItems() {
		return items.elements();
	}

	/**
	 * The row's number, as used in paths.
	 */
	public final String getItemNumber(MediaItem item) {
		// Gives "-1" for a row that is not in the list.
		return String.valueOf(items.indexOf(item));
	}

	public final MediaItem getCurrentItem() {
		return getItem(selectedIndex);
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void setSelectedIndex(int index) {
		if (index >= items.size()) {
			index = items.size() - 1;
		}
		if (index < 0) {
			index = 0;
		}
		int old = selectedIndex;
		selectedIndex = index;
		// Listeners and the label scroll reset only on a real change; scrolling and the repaint
		// always happen.
		if (old != index) {
			resetLabelScroll();
			for (int i = 0; i < navListeners.size(); i++) {
				((NavListener) navListeners.elementAt(i)).updateCommands(old, index);
			}
		}
		scrollToSelection();
		repaint();
	}

	public final int getSelectionMode() {
		return selectionMode;
	}

	/**
	 * 0 single, 2 multi. Leaving multi mode clears the check marks.
	 */
	public final void setSelectionMode(int mode) {
		// Any mode but 2 clears all marks, even when the mode does not change.
		if (mode != 2) {
			for (int i = 0; i < items.size(); i++) {
				((MediaItem) items.elementAt(i)).setSelected(false);
			}
		}
		selectionMode = mode;
		repaint();
	}

	/**
	 * Moves row from to row to when the list is sortable and both are movable rows.
	 */
	public final boolean moveItem(int from, int to) {
		MediaItem a = getItem(from);
		MediaItem b = getItem(to);
		if (!sortable || a == null || b == null || !a.isSelectable() || !b.isSelectable()) {
			return false;
		}
		// This is a swap, not a shift. The focus index stays where it was, and callers repaint.
		items.setElementAt(b, from);
		items.setElementAt(a, to);
		return true;
	}

	/**
	 * Removes the row at index when it is a selectable row.
	 */
	public final boolean removeItemAt(int index) {
		MediaItem item = getItem(index);
		if (item == null || !item.isSelectable()) {
			return false;
		}
		return removeItem(item);
	}

	/**
	 * Drops the rows' icons.
	 */
	public final void releaseItems() {
		for (int i = 0; i < items.size(); i++) {
			((MediaItem) items.elementAt(i)).setIcon(null);
		}
	}

	public final void addNavListener(NavListener listener) {
		// A listener is held once, however often it is added.
		if (!navListeners.contains(listener)) {
			navListeners.addElement(listener);
		}
	}

	public final void removeNavListener(NavListener listener) {
		navListeners.removeElement(listener);
	}

	public final Object getAttribute(String key) {
		return attributes.get(key);
	}

	public final void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * Replaces all attributes; null empties them.
	 */
	public final void setAttributes(Hashtable table) {
		// The table itself is kept, not copied.
		attributes = table != null ? table : new Hashtable();
	}

	public final RowStyle getState() {
		return state;
	}

	public final void setState(RowStyle state) {
		this.state = state;
	}

	public final void setHeader(int height) {
		headerHeight = height;
		refreshView();
	}

	public final void setFooter(int height) {
		footerHeight = height;
		refreshView();
	}

	public final void setRowHeight(int height) {
		rowHeight = height;
		refreshView();
	}

	public final void setMargin(int margin) {
		this.margin = margin;
	}

	public final void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public final void setDelay(long delay) {
		this.delay = delay;
	}

	public final void setSpeed(long speed) {
		this.speed = speed;
	}

	public final void setPeriod(long period) {
		this.period = period;
	}

	/**
	 * Drawn behind the focused row.
	 */
	public final void setLeftImage(Image image) {
		leftImage = image;
	}

	/**
	 * Drawn before the label in the header.
	 */
	public final void setLabelIcon(Image image) {
		labelIcon = image;
	}

	/**
	 * The focused row shows its subtitle.
	 */
	public final void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * Rows show their info text at the right.
	 */
	public final void setOpen(boolean open) {
		this.open = open;
	}

	public final void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	/**
	 * Keeps the focus on a row and in view after the rows changed, then repaints.
	 */
	public final void refreshView() {
		// Clamps the field directly, so the nav listeners are not told.
		if (selectedIndex >= items.size()) {
			selectedIndex = items.size() - 1;
		}
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		scrollToSelection();
		repaint();
	}

	/**
	 * Up and down move the focus (wrapping), left and right a page, fire picks the row.
	 */
	public void handleKey(int keyCode) {
		int count = items.size();
		if (count == 0) {
			return;
		}
		switch (keyCode) {
		case -201:
			setSelectedIndex(selectedIndex > 0 ? selectedIndex - 1 : count - 1);
			break;
		case -202:
			setSelectedIndex(selectedIndex < count - 1 ? selectedIndex + 1 : 0);
			break;
		case -203:
			// Paging stops at the first and last row; only single steps wrap.
			setSelectedIndex(selectedIndex - visibleRows());
			break;
		case -204:
			setSelectedIndex(selectedIndex + visibleRows());
			break;
		case -205:
			pick(selectedIndex);
			break;
		default:
			break;
		}
	}

	public void keyPressed(int keyCode) {
		handleKey(keyCode);
	}

	public void keyRepeated(int keyCode) {
		// Only single steps repeat; page and fire keys act once per press.
		if (keyCode == -201 || keyCode == -202) {
			handleKey(keyCode);
		}
	}

	/**
	 * Remembers the row under the pointer; coordinates are local to the list.
	 */
	public void pointerPressed(int x, int y) {
		pressedRow = rowAt(y);
	}

	/**
	 * Releasing on the pressed row picks it: column 0 is the icon or check mark, 1 the rest.
	 */
	public void pointerReleased(int x, int y) {
		int row = rowAt(y);
		if (row >= 0 && row == pressedRow) {
			MediaItem item = getItem(row);
			int iconWidth = item != null && item.getIcon() != null ? item.getIcon().getWidth() : 0;
			// Column 0 ends after the margin, the icon and one spacing.
			new CellAction(this, row, x < margin + iconWidth + spacing ? 0 : 1).run();
		}
		pressedRow = -1;
	}

	/**
	 * A pick of the row and column: a row other than the focused one takes the focus (in multi
	 * mode column 0 toggles its check mark at once); the focused row is picked.
	 */
	static void handleCell(ScrollList owner, int row, int col) {
		// Decided before the focus moves: a tap on another row only focuses it, except on column 0
		// in multi mode.
		boolean pickNow = row == owner.selectedIndex || (owner.selectionMode == 2 && col == 0);
		owner.setSelectedIndex(row);
		if (pickNow) {
			owner.pick(row);
		}
	}

	/**
	 * In multi mode a selectable row toggles its check mark; otherwise the row is fired.
	 */
	private void pick(int row) {
		MediaItem item = getItem(row);
		if (item == null) {
			return;
		}
		// Rows that are not selectable are fired even in multi mode.
		if (selectionMode == 2 && item.isSelectable()) {
			item.setSelected(!item.isSelected());
			repaint();
		} else {
			fireEvent(new Event(1, item, this));
		}
	}

	public boolean tick() {
		boolean changed = super.tick();
		long now = System.currentTimeMillis();
		// Scrolling starts delay ms after the row got the focus, then moves speed pixels per
		// period.
		if (labelOverflow > 0 && now - focusTime >= delay && now - lastStep >= period) {
			lastStep = now;
			labelOffset += (int) speed;
			// past the end (plus a gap) the label starts again from its beginning
			if (labelOffset > labelOverflow + getFont().getHeight() * 2) {
				// Example: with an overflow of 40, a font of 12 and speed 2, the label restarts
				// once the offset passes 64, then waits the delay again.
				labelOffset = 0;
				focusTime = now;
			}
			changed = true;
		}
		return changed;
	}

	private void resetLabelScroll() {
		labelOffset = 0;
		// An overflow of 0 stops tick() from scrolling until the next paint measures the label.
		labelOverflow = 0;
		focusTime = System.currentTimeMillis();
	}

	private int lineHeight() {
		int h = rowHeight > 0 ? rowHeight : getFont().getHeight() + 4;
		// At least 1, since row counts divide by it.
		return h > 0 ? h : 1;
	}

	private int heightOf(int index) {
		MediaItem item = getItem(index);
		if (index == selectedIndex && loading && item != null && item.getSubtitle() != null) {
			// The focused row grows by one text line for its subtitle.
			return lineHeight() + getFont().getHeight();
		}
		return lineHeight();
	}

	private int listHeight() {
		return getHeight() - headerHeight - footerHeight;
	}

	private int visibleRows() {
		int n = listHeight() / lineHeight();
		// Counts plain rows only, and is at least 1 so paging always moves.
		return n > 1 ? n : 1;
	}

	private void scrollToSelection() {
		if (firstVisible > selectedIndex) {
			firstVisible = selectedIndex;
		}
		if (firstVisible < 0) {
			firstVisible = 0;
		}
		int space = listHeight();
		// With no list area, firstVisible is only kept at or before the focus.
		if (space <= 0) {
			return;
		}
		// the first row moves down until the focused row ends inside the list area
		while (firstVisible < selectedIndex) {
			int bottom = 0;
			for (int i = firstVisible; i <= selectedIndex; i++) {
				bottom += heightOf(i);
			}
			if (bottom <= space) {
				break;
			}
			firstVisible++;
		}
	}

	/**
	 * The row at y in list coordinates, or -1.
	 */
	private int rowAt(int y) {
		int top = headerHeight;
		if (y < top || y >= top + listHeight()) {
			return -1;
		}
		// Rows are walked from firstVisible with their real heights; a point below the last row
		// gives -1.
		for (int i = firstVisible; i < items.size(); i++) {
			int h = heightOf(i);
			if (y < top + h) {
				return i;
			}
			top += h;
		}
		return -1;
	}

	protected void paint(Painter p) {
		paintBackground(p);
		BitmapFont font = getFont();
		p.setFont(font);
		int width = getWidth();
		int fontHeight = font.getHeight();
		int clipX = p.getClipX();
		int clipY = p.getClipY();
		int clipW = p.getClipWidth();
		int clipH = p.getClipHeight();
		if (headerHeight > 0) {
			int x = margin;
			if (labelIcon != null) {
				// Centres the icon vertically in the header band.
				p.drawImage(labelIcon, x, (headerHeight - labelIcon.getHeight()) >> 1, 0);
				x += labelIcon.getWidth() + spacing;
			}
			p.setColor(getForegroundColor());
			p.drawString(getLabel(), x, (headerHeight - fontHeight) >> 1, 0);
		}
		if (footerHeight > 0 && items.size() > 0) {
			p.setColor(getForegroundColor());
			// The number is 1-based, e.g. "3/10".
			p.drawString((selectedIndex + 1) + "/" + items.size(), width - margin, getHeight() - footerHeight + ((footerHeight - fontHeight) >> 1), Painter.RIGHT | Painter.TOP);
		}
		int top = headerHeight;
		int bottom = headerHeight + listHeight();
		// Rows are clipped to the list area, and the saved clip is put back afterwards.
		p.clipRect(0, top, width, bottom - top);
		for (int i = firstVisible; i < items.size() && top < bottom; i++) {
			int h = heightOf(i);
			paintRow(p, getItem(i), i == selectedIndex, top, width, h, fontHeight);
			top += h;
		}
		p.setClip(clipX, clipY, clipW, clipH);
		// More rows than fit means at least 2 rows, so size - 1 is never 0. Example: a list 100
		// high with 11 rows and focus on row 5 puts the bar 96 * 5 / 10 = 48 below the header.
		if (items.size() > visibleRows() && listHeight() > 0) {
			// a thin bar at the right edge shows the focused row's place in the list
			int barY = headerHeight + (listHeight() - 4) * selectedIndex / (items.size() - 1);
			p.setColor(getForegroundColor());
			p.fillRect(width - 2, barY, 2, 4);
		}
	}

	private void paintRow(Painter p, MediaItem item, boolean focused, int y, int width, int h, int fontHeight) {
		int line = lineHeight();
		int textColor = getForegroundColor();
		if (focused) {
			if (leftImage != null) {
				// The image is tiled across the width of the row.
				for (int x = 0; x < width; x += leftImage.getWidth()) {
					p.drawImage(leftImage, x, y, 0);
				}
			} else {
				p.setColor(getForegroundColor());
				p.fillRect(0, y, width, h);
				// With no image, the row is filled with the foreground colour and its text takes
				// the background colour.
				textColor = getBackgroundColor() & 0xffffff;
			}
		}
		int x = margin;
		if (selectionMode == 2 && item.isSelectable()) {
			// Example: a font of 12 gives an 8-pixel box; the box is never smaller than 4.
			int box = fontHeight - 4 > 4 ? fontHeight - 4 : 4;
			int boxY = y + ((line - box) >> 1);
			p.setColor(textColor);
			p.drawRect(x, boxY, box - 1, box - 1);
			if (item.isSelected()) {
				p.fillRect(x + 2, boxY + 2, box - 4, box - 4);
			}
			x += box + spacing;
		}
		Image icon = item.getIcon();
		if (icon != null) {
			p.drawImage(icon, x, y + ((line - icon.getHeight()) >> 1), 0);
			x += icon.getWidth() + spacing;
		}
		int right = width - margin;
		p.setColor(textColor);
		if (open && item.getUrl() != null) {
			p.drawString(item.getUrl(), right, y + ((line - fontHeight) >> 1), Painter.RIGHT | Painter.TOP);
			// The info text narrows the room left for the label.
			right -= p.stringWidth(item.getUrl()) + spacing;
		}
		String label = item.getLabel();
		int room = right - x;
		int textY = y + ((line - fontHeight) >> 1);
		int clipX = p.getClipX();
		int clipY = p.getClipY();
		int clipW = p.getClipWidth();
		int clipH = p.getClipHeight();
		p.clipRect(x, y, room > 0 ? room : 0, h);
		if (focused) {
			// Measured again on every paint of the focused row; only an overflowing label is
			// shifted by labelOffset.
			labelOverflow = p.stringWidth(label) - room;
			p.drawString(label, labelOverflow > 0 ? x - labelOffset : x, textY, 0);
		} else {
			p.drawString(label, x, textY, 0);
		}
		if (focused && loading && item.getSubtitle() != null) {
			p.drawString(item.getSubtitle(), x, textY + fontHeight, 0);
		}
		// Puts back the clip saved before the label, which was narrowed to this row.
		p.setClip(clipX, clipY, clipW, clipH);
	}
}
