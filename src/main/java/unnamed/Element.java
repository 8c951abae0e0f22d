package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A node of a screen: bounds relative to its parent, tag and label, colours, font, images,
 * visibility, the dirty flag and clip Display's repaint queue reads, selection flags, listeners,
 * and the key, pointer and paint hooks subclasses override. Painting is in local coordinates.
 */
public class Element {
	private int x, y, width, height;
	private Element parent;
	private String tag;
	private String label;
	private int foregroundColor = 0xffffff;
	private int backgroundColor;
	private BitmapFont font;
	private Image image;
	private Image backgroundImage;
	private boolean visible = true;
	private boolean dirty;
	private boolean selected;
	private boolean selectable = true;
	private boolean loaded;
	private boolean initialized;
	private boolean layoutNeeded = true;
	private int borderWidth;
	private int padding;
	private Vector listeners;
	private Image strip;
	private int stripColor;

	public Element() {
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setPosition(int x, int y) {
		// The parent is queued before the fields change and the node after, so both the old place
		// and the new one are repainted.
		if (this.x != x || this.y != y) {
			repaintParent();
			this.x = x;
			this.y = y;
			repaint();
		}
	}

	public void setSize(int w, int h) {
		if (width != w || height != h) {
			repaintParent();
			width = w;
			height = h;
			// Only a size change asks for a new layout; a move alone does not.
			layoutNeeded = true;
			repaint();
		}
	}

	public void setBounds(int x, int y, int w, int h) {
		setPosition(x, y);
		setSize(w, h);
	}

	/**
	 * A moved or resized node leaves its old place to be repainted by the parent.
	 */
	private void repaintParent() {
		if (parent != null && visible) {
			parent.repaint();
		}
	}

	/**
	 * Absolute position on the screen.
	 */
	public int getAbsoluteX() {
		return parent == null ? x : parent.getAbsoluteX() + x;
	}

	public int getAbsoluteY() {
		return parent == null ? y : parent.getAbsoluteY() + y;
	}

	public final int getPaintX() {
		return getAbsoluteX();
	}

	public final int getPaintY() {
		return getAbsoluteY();
	}

	public Element getParent() {
		return parent;
	}

	public final void setParent(Element parent) {
		this.parent = parent;
	}

	public Element getRootNode() {
		Element e = this;
		while (e.parent != null) {
			e = e.parent;
		}
		return e;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		repaint();
	}

	public int getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(int color) {
		foregroundColor = color;
		repaint();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
		repaint();
	}

	/**
	 * The node's font, else the parent's, else the default font.
	 */
	public BitmapFont getFont() {
		if (font != null) {
			return font;
		}
		if (parent != null) {
			return parent.getFont();
		}
		// The default font is cached only on a node with no parent. A node that gets a parent
		// later keeps that cached font instead of the parent's.
		return font = BitmapFont.createDefault();
	}

	public void setFont(BitmapFont font) {
		this.font = font;
		layoutNeeded = true;
		repaint();
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public Image getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(Image image) {
		backgroundImage = image;
		repaint();
	}

	public void setBorderWidth(int w) {
		borderWidth = w;
	}

	public void setPadding(int p) {
		padding = p;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			if (visible) {
				repaint();
			} else {
				repaintParent();
			}
		}
	}

	/**
	 * Visible, and so is every parent up to a shown screen.
	 */
	public boolean isShown() {
		// A node with no parent reports false here. Nothing is shown unless a root subclass
		// overrides this.
		return visible && parent != null && parent.isShown();
	}

	/**
	 * A repaint is still due; one queued before the node was hidden (a popup hidden during its
	 * slide-in) is dropped.
	 */
	public final boolean isDirty() {
		return dirty && isShown();
	}

	/**
	 * Display paints the whole node.
	 */
	public final Rect getClipRect() {
		return null;
	}

	/**
	 * Display calls setClip(null) once it has painted the node: the repaint is done.
	 */
	public final void setClip(Rect r) {
		// The rectangle is ignored; any call clears the flag.
		dirty = false;
	}

	/**
	 * A node whose background is not opaque is painted over its parent's background.
	 */
	public final boolean isTransparent() {
		// Requiring a parent keeps a root from counting as transparent. clearBackground() reads
		// parent, so callers should check this first.
		return (backgroundColor >>> 24) < 255 && backgroundImage == null && parent != null;
	}

	/**
	 * Repaints what lies under this node (in this node's place) before the node paints.
	 */
	public final void clearBackground() {
		// Paints straight into Display's buffer. The clip is in absolute coordinates, and the
		// translation puts the parent's origin at 0,0 so paintBehind draws in the parent's own
		// coordinates. The translation is undone afterwards.
		Painter p = new Painter(Display.getInstance().getBuffer().getGraphics());
		p.setClip(getPaintX(), getPaintY(), width, height);
		p.translate(parent.getPaintX(), parent.getPaintY());
		parent.paintBehind(p, this);
		p.translate(-parent.getPaintX(), -parent.getPaintY());
	}

	/**
	 * Paints what this node shows below the given child.
	 */
	protected void paintBehind(Painter p, Element child) {
		// The default paints the whole background and content, whichever child is given.
		paintBackground(p);
		paintContent(p);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public final boolean isInitialized() {
		return initialized;
	}

	/**
	 * Runs once before the first layout.
	 */
	protected void initialize() {
		initialized = true;
	}

	public final boolean needsLayout() {
		return layoutNeeded;
	}

	protected void layout() {
		layoutNeeded = false;
	}

	/**
	 * Initializes and lays out the node when needed; called before it paints.
	 */
	protected final void validate() {
		// The flags are set again after the hooks, so an override that skips super still counts as
		// done and is not run again.
		if (!initialized) {
			initialize();
			initialized = true;
		}
		if (layoutNeeded) {
			layout();
			layoutNeeded = false;
		}
	}

	/**
	 * Queues the node with Display to be painted.
	 */
	public void repaint() {
		if (isShown()) {
			Element root = getRootNode();
			// While the root Animator shows an overlay, a repaint from outside the popup's subtree
			// repaints the whole root instead. The walk finds the root's direct child that holds
			// this node.
			if (root != this && root instanceof Animator && ((Animator) root).isOverlaid()) {
				Element top = this;
				while (top.parent != root) {
					top = top.parent;
				}
				if (top != ((Animator) root).getPopup()) {
					root.repaint();
					return;
				}
			}
			dirty = true;
			Display.getInstance().addRepaint(this);
		}
	}

	/**
	 * True when this node has the focus of its screen.
	 */
	public boolean isActive() {
		Element root = getRootNode();
		return root instanceof Animator && ((Animator) root).getCurrentScreen() == this;
	}

	public void repaint(Element e) {
		e.repaint();
	}

	/**
	 * Called each frame by the screen; true asks for a repaint.
	 */
	public boolean tick() {
		return false;
	}

	public void activate() {
	}

	protected void onShow() {
	}

	protected void onHide() {
	}

	/**
	 * With no parent the node is no longer shown, so repaint() on it does nothing.
	 */
	protected void onRemoved() {
		parent = null;
	}

	public void keyPressed(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	/**
	 * The bounds, widened by the padding on every side, take the pointer.
	 */
	public final boolean contains(int px, int py) {
		// x and y are relative to the parent, so px and py must be too. With x = 10, width = 20
		// and padding = 4, px from 6 to 33 is accepted.
		return px >= x - padding && py >= y - padding && px < x + width + padding && py < y + height + padding;
	}

	public void setListener(EventHandler h) {
		listeners = null;
		addListener(h);
	}

	public final void setHandler(EventHandler h) {
		setListener(h);
	}

	public void addListener(EventHandler h) {
		if (listeners == null) {
			listeners = new Vector();
		}
		// A handler added twice is kept once, so it gets each event once.
		if (!listeners.contains(h)) {
			listeners.addElement(h);
		}
	}

	public void removeListener(EventHandler h) {
		if (listeners != null) {
			listeners.removeElement(h);
		}
	}

	final void copyListenersTo(Element e) {
		for (int i = 0; listeners != null && i < listeners.size(); i++) {
			e.addListener((EventHandler) listeners.elementAt(i));
		}
	}

	/**
	 * Sends the event to this node's listeners, or, when it has none, up to its parent.
	 */
	protected void fireEvent(Event e) {
		if (listeners != null && listeners.size() > 0) {
			// The handlers are copied out first, so a handler may add or remove listeners during
			// the event without upsetting the loop.
			EventHandler[] handlers = new EventHandler[listeners.size()];
			listeners.copyInto(handlers);
			for (int i = 0; i < handlers.length; i++) {
				handlers[i].handleEvent(e);
			}
		} else if (parent != null) {
			parent.fireEvent(e);
		}
	}

	/**
	 * Paints the node, in its own coordinates, when visible.
	 */
	protected void draw(Painter p) {
		if (visible) {
			validate();
			paint(p);
		}
	}

	protected void paint(Painter p) {
		paintBackground(p);
		paintContent(p);
	}

	/**
	 * Fills with the background colour when it has alpha, and draws the background image.
	 */
	protected void paintBackground(Painter p) {
		// Alpha 255 is filled directly. Alpha 1 to 254 goes through a translucent image, and alpha
		// 0 paints nothing, so a colour written without an alpha byte, such as 0xffffff, draws no
		// fill.
		if ((backgroundColor >>> 24) == 255) {
			p.setColor(backgroundColor);
			p.fillRect(0, 0, width, height);
		} else if ((backgroundColor >>> 24) != 0 && width > 0 && height > 0) {
			// A strip a quarter of the height is cached and drawn down the node.
			if (strip == null || strip.getWidth() != width || stripColor != backgroundColor) {
				// The cache is rebuilt on a new width or colour, not on a new height. Height 50
				// gives a 12-row strip drawn at 0, 12, 24, 36 and 48, the last reaching 10 rows
				// past the bottom.
				strip = Brush.createTranslucentImage(width, Math.max(1, height >> 2), backgroundColor);
				stripColor = backgroundColor;
			}
			for (int sy = 0; sy < height; sy += strip.getHeight()) {
				p.drawImage(strip, 0, sy, 0);
			}
		}
		if (backgroundImage != null) {
			p.drawImage(backgroundImage, 0, 0, 0);
		}
		for (int i = 0; i < borderWidth; i++) {
			p.setColor(foregroundColor);
			// Each ring is inset 1 pixel; drawRect covers w + 1 pixels across, so width - 1 meets
			// the edge. Border width 2 on 20 by 10 draws 19 by 9 at 0 and 17 by 7 at 1.
			p.drawRect(i, i, width - 1 - (i << 1), height - 1 - (i << 1));
		}
	}

	/**
	 * Draws the image, else the label.
	 */
	protected void paintContent(Painter p) {
		if (image != null) {
			p.drawImage(image, 0, 0, 0);
		} else if (label != null) {
			p.setFont(getFont());
			p.setColor(foregroundColor);
			p.drawString(label, 0, 0, 0);
		}
	}
}
