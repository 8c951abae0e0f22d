package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A screen's content panel: the soft-key bar at the bottom and the menus opened from it. The left
 * soft key (-6) opens the content menu (or sends an Event of type 4 when there is none), the right
 * soft key (-7) opens the back menu, runs its only row, or sends type 5 when there is none. Events
 * go to this panel's listeners.
 */
public class SoftKeyPanel extends Element {
	private MenuList contentMenu;
	private MenuList backMenu;
	private String[] softKeyLabels;
	private Effect transition;
	private boolean filled;
	private final Vector open = new Vector();

	public MenuList getContentMenu() {
		return contentMenu;
	}

	public void setContentMenu(MenuList menu) {
		contentMenu = menu;
		repaint();
	}

	public MenuList getBackMenu() {
		return backMenu;
	}

	public void setBackMenu(MenuList menu) {
		backMenu = menu;
		repaint();
	}

	public void setSoftKeyLabels(String[] labels) {
		softKeyLabels = labels;
		repaint();
	}

	public Effect getTransition() {
		return transition;
	}

	public void setTransition(Effect t) {
		transition = t;
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
	}

	public void setChanged(boolean changed) {
		if (changed) {
			repaint();
		}
	}

	/**
	 * True while a menu is open.
	 */
	public boolean isAnimating() {
		return isMenuOpen();
	}

	final boolean isMenuOpen() {
		return open.size() > 0;
	}

	private MenuList top() {
		return (MenuList) open.lastElement();
	}

	/**
	 * Each nested level gets 12 px less width and 6 px less height than the level before: the
	 * third menu opens in width - 24 by height - 12.
	 */
	private void openMenu(MenuList menu, boolean right) {
		int maxWidth = getParent().getWidth();
		int maxHeight = getParent().getHeight() - getHeight();
		int depth = open.size();
		menu.setParent(this);
		if (depth > 0) {
			// A submenu takes the style of the menu it opens from.
			menu.copyStyle(top());
		}
		menu.open(maxWidth - depth * 12, maxHeight - depth * 6);
		int x = right ? getWidth() - menu.getWidth() : 0;
		if (depth > 0) {
			MenuList parentMenu = top();
			// A submenu sits 12 px right of its parent, but is pulled left so it never passes the
			// panel's right edge.
			x = Math.min(parentMenu.getX() + 12, getWidth() - menu.getWidth());
		}
		// A negative y puts the menu above the soft-key bar, each level 6 px higher.
		menu.setPosition(x, -menu.getHeight() - depth * 6);
		// A menu is visible only while open.
		menu.setVisible(true);
		open.addElement(menu);
		// The parent is repainted because open menus are drawn outside this panel's own area.
		repaintScreen();
	}

	private void closeMenu() {
		if (open.size() > 0) {
			top().setVisible(false);
			open.removeElementAt(open.size() - 1);
			repaintScreen();
		}
	}

	private void closeAll() {
		for (int i = 0; i < open.size(); i++) {
			((MenuList) open.elementAt(i)).setVisible(false);
		}
		open.removeAllElements();
		repaintScreen();
	}

	private void repaintScreen() {
		getParent().repaint();
	}

	private static boolean hasRows(MenuList m) {
		return m != null && m.rows().length > 0;
	}

	/**
	 * Soft keys, and every key while a menu is open; true when the key was used here.
	 */
	public boolean handleKey(int keyCode) {
		// With no menu open, only the two soft keys are used; every other key is left to the
		// caller.
		if (open.size() == 0) {
			if (keyCode == -6) {
				if (hasRows(contentMenu)) {
					openMenu(contentMenu, false);
				} else {
					fireEvent(new Event(4, this, null));
				}
				return true;
			}
			if (keyCode == -7) {
				// A back menu of one row runs that row at once.
				if (hasRows(backMenu) && backMenu.rows().length == 1) {
					// With no listeners of its own the pick passes up to this panel's.
					backMenu.setParent(this);
					backMenu.pick(backMenu.rows()[0]);
				} else if (hasRows(backMenu)) {
					openMenu(backMenu, true);
				} else {
					fireEvent(new Event(5, this, null));
				}
				return true;
			}
			return false;
		}
		// While a menu is open, every key counts as used, even one with no case here.
		MenuList menu = top();
		switch (keyCode) {
		case -201:
		case Canvas.KEY_NUM2:
			menu.moveSelection(-1);
			break;
		case -202:
		case Canvas.KEY_NUM8:
			menu.moveSelection(1);
			break;
		case -203:
		case -7:
			closeMenu();
			break;
		// Key -204 only opens a submenu and never picks a row; the others also pick a row without
		// a submenu.
		case -204:
		case -205:
		case -6:
		case Canvas.KEY_NUM5:
			MenuItem c = menu.getSelected();
			if (c == null) {
				break;
			}
			if (hasRows(c.getSubmenu())) {
				openMenu(c.getSubmenu(), false);
			} else if (keyCode != -204) {
				// Every menu is closed before the pick, so the pick's handler sees none open.
				closeAll();
				menu.pick(c);
			}
			break;
		}
		return true;
	}

	public void pointerReleased(int x, int y) {
		if (open.size() == 0) {
			// With no menu open, a tap on the left half acts as the left soft key, on the right
			// half as the right one.
			handleKey(x < getWidth() >> 1 ? -6 : -7);
			return;
		}
		MenuList menu = top();
		int mx = x - menu.getX();
		int my = y - menu.getY();
		// A tap outside the top menu closes only that menu.
		if (mx < 0 || my < 0 || mx >= menu.getWidth() || my >= menu.getHeight()) {
			closeMenu();
			return;
		}
		// The row is the tap's height in the menu over the row height, then chosen as by key -205.
		menu.selectRow(my / menu.getRowHeight());
		handleKey(-205);
	}

	protected void paint(Painter p) {
		if (filled) {
			p.setColor(getBackgroundColor());
			p.fillRect(0, 0, getWidth(), getHeight());
		}
		if (getBackgroundImage() != null) {
			p.drawImage(getBackgroundImage(), 0, 0, 0);
		}
		if (softKeyLabels != null) {
			p.setFont(getFont());
			p.setColor(getForegroundColor());
			// Centres the text: a 30 px bar and a 16 px font give y = 7.
			int y = getHeight() - getFont().getHeight() >> 1;
			// The left label shows only when the left key would act on a menu.
			if (softKeyLabels.length > 0 && (open.size() > 0 || hasRows(contentMenu))) {
				p.drawString(softKeyLabels[0], 2, y, 0);
			}
			if (softKeyLabels.length > 1) {
				p.drawString(softKeyLabels[1], getWidth() - 2, y, Painter.TOP | Painter.RIGHT);
			}
		}
		for (int i = 0; i < open.size(); i++) {
			MenuList menu = (MenuList) open.elementAt(i);
			// The clip is saved and restored around each menu so the clip of one menu does not cut
			// the next.
			int cx = p.getClipX();
			int cy = p.getClipY();
			int cw = p.getClipWidth();
			int ch = p.getClipHeight();
			p.translate(menu.getX(), menu.getY());
			p.clipRect(0, 0, menu.getWidth(), menu.getHeight());
			menu.draw(p);
			p.translate(-menu.getX(), -menu.getY());
			p.setClip(cx, cy, cw, ch);
		}
	}
}
