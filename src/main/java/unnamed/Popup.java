package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A box over a screen with a title, a message and extra lines. Type 0 waits (only a cancellable
 * one closes); any other type closes, e.g. 2 shows a message, 3 asks to confirm (1 is a batch's
 * popup once the batch is done). Fire gives result 1 (OK), the right soft key
 * result 2 (close); the listeners then get an Event of type 2 with this popup as source, and the
 * owner screen hides it.
 */
public class Popup extends Element {
	private String message;
	private String[] lines;
	private int type;
	private int result;
	private boolean cancellable = true;
	private CoverScreen owner;
	private FrameSource data;
	private int maxWidth = 160;
	private int maxHeight = 120;
	/**
	 * The text lines after wrapping; null means reload() runs before the next paint.
	 */
	private String[] wrapped;

	public Popup() {
		setBackgroundColor(0xe0202020);
		setForegroundColor(0xffffff);
		// Starts far outside the screen area.
		setPosition(-10000, -10000);
	}

	public Popup(String tag, String title, String[] lines, int type) {
		this();
		setTag(tag);
		setLabel(title);
		setButtons(lines);
		setType(type);
	}

	public void setMessage(String message) {
		this.message = message;
		wrapped = null;
		repaint();
	}

	public void setButtons(String[] lines) {
		this.lines = lines;
		wrapped = null;
		repaint();
	}

	public void setLabel(String title) {
		wrapped = null;
		super.setLabel(title);
	}

	public void setType(int type) {
		this.type = type;
		wrapped = null;
		repaint();
	}

	public int getResult() {
		return result;
	}

	public void setCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	public void setCloseable(boolean closeable) {
		setCancellable(closeable);
	}

	public void setOwner(CoverScreen owner) {
		this.owner = owner;
	}

	public void setData(FrameSource data) {
		this.data = data;
	}

	public void setMaxSize(int w, int h) {
		maxWidth = w;
		maxHeight = h;
	}

	/**
	 * Sizes the box for its text within the maximum size.
	 */
	public void reload() {
		BitmapFont font = getFont();
		int lineHeight = font.getHeight() + 2;
		// Leaves 4 pixels on each side, matching the x of 4 that paintContent draws at.
		int textWidth = maxWidth - 8;
		Vector v = new Vector();
		if (message != null) {
			String[] m = TextUtils.wrapText(message, font, textWidth);
			for (int i = 0; m != null && i < m.length; i++) {
				v.addElement(m[i]);
			}
		}
		for (int i = 0; lines != null && i < lines.length; i++) {
			if (lines[i] != null) {
				v.addElement(lines[i]);
			}
		}
		wrapped = new String[v.size()];
		v.copyInto(wrapped);
		// Example: a font of 10 gives lines of 12, so a title and 3 lines make 8 + 14 + 36 = 58,
		// cut to maxHeight. The width is always maxWidth.
		int h = 8 + (getLabel() != null ? lineHeight + 2 : 0) + wrapped.length * lineHeight;
		setSize(maxWidth, Math.min(h, maxHeight));
	}

	public boolean isShowing() {
		// True only while the owner still holds this popup.
		return owner != null && owner.getPopup() == this;
	}

	public void show() {
		App.getInstance().getCurrentScreen().showPopup(this, Config.transitionsEnabled);
	}

	public void dispose() {
		setBackgroundImage(null);
	}

	/**
	 * Sets the result, tells the listeners, and has the owner hide this popup.
	 */
	final void close(int result) {
		// The result is set before the event so listeners can read getResult().
		this.result = result;
		fireEvent(new Event(2, this, null));
		if (owner != null) {
			owner.hidePopup(this, Config.transitionsEnabled);
		}
	}

	public void keyPressed(int keyCode) {
		if (keyCode == -205 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
			// A waiting popup that is not cancellable ignores these keys.
			if (type != 0 || cancellable) {
				close(1);
			}
		} else if (keyCode == -7) {
			if (type != 0 || cancellable) {
				close(2);
			}
		}
	}

	public void pointerReleased(int x, int y) {
		// x and y are local to the popup; they are shifted by its position for the contains test.
		if (contains(x + getX(), y + getY()) && (type != 0 || cancellable)) {
			close(1);
		}
	}

	protected void paintContent(Painter p) {
		if (wrapped == null) {
			reload();
		}
		BitmapFont font = getFont();
		int lineHeight = font.getHeight() + 2;
		p.setFont(font);
		p.setColor(getForegroundColor());
		p.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		int y = 4;
		if (getLabel() != null) {
			// The skin's popup section: colors[1] is {title, title bar}.
			int[] title = data != null ? data.colors[1] : null;
			// The title bar is filled only when the skin gives both colours.
			if (title != null && title.length > 1) {
				p.setColor(title[1]);
				p.fillRect(1, 1, getWidth() - 2, y + lineHeight - 1);
			}
			p.setColor(title != null ? title[0] : getForegroundColor());
			p.drawString(getLabel(), getWidth() >> 1, y, Painter.TOP | Painter.HCENTER);
			y += lineHeight;
			p.fillRect(4, y, getWidth() - 8, 1);
			y += 2;
			p.setColor(getForegroundColor());
		}
		// Lines past the bottom edge are not drawn.
		for (int i = 0; i < wrapped.length && y < getHeight(); i++, y += lineHeight) {
			p.drawString(wrapped[i], 4, y, 0);
		}
	}
}
