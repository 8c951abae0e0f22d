package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The screen Display shows: its child nodes, the content panel with the soft keys and menus, a
 * popup over them, the running sprite animations, and named objects from the skin. Input from
 * Display goes to the popup first, then the open menus and soft keys, then the focused child (or,
 * with none focused, the visible children).
 */
public class Animator extends Element implements Navigator {
	private final Vector children = new Vector();
	private final Vector sprites = new Vector();
	private Hashtable objects;
	private Popup popup;
	private Element contentPanel;
	private Element focus;
	private Element pointerTarget;
	private boolean shown;
	private int frame;
	private int frameCount;
	private int backgroundPlacement;
	private int layoutMode;
	private Image scaledBackground;

	/**
	 * A screen starts at the size of the display.
	 */
	public Animator() {
		setSize(Display.getInstance().getWidth(), Display.getInstance().getHeight());
	}

	/**
	 * Children added later are painted over earlier ones, and pressPointer tries them first.
	 */
	public void add(ChildNode node) {
		children.addElement(node);
		node.setParent(this);
		onEvent("add", node);
		repaint();
	}

	public Enumeration children() {
		return children.elements();
	}

	/**
	 * A child with this tag, else the object put under this name.
	 */
	public Object findObject(String tag) {
		// A null tag finds nothing, and it is never passed to Hashtable.get, which rejects a null
		// key.
		if (tag == null) {
			return null;
		}
		// A child wins over an object put under the same name.
		for (int i = 0; i < children.size(); i++) {
			Element e = (Element) children.elementAt(i);
			if (tag.equals(e.getTag())) {
				return e;
			}
		}
		return objects == null ? null : objects.get(tag);
	}

	public void putObject(String name, Object value) {
		if (objects == null) {
			objects = new Hashtable();
		}
		objects.put(name, value);
	}

	/**
	 * Hook run for each node added; CoverScreen makes itself the node's handler.
	 */
	public void onEvent(String name, Object data) {
	}

	public Element getPopup() {
		return popup;
	}

	public void setPopup(Popup p) {
		if (popup != p) {
			// Cleared so that a drag or release already under way does not reach an element the
			// new popup covers.
			pointerTarget = null;
			popup = p;
			if (p != null) {
				p.setParent(this);
			}
			repaint();
		}
	}

	/**
	 * The content panel (soft keys and menus) that getHandler hands to listeners.
	 */
	public void pushScreen(Element panel) {
		// The listeners of the panel being replaced carry over.
		if (contentPanel != null && panel != null && contentPanel != panel) {
			contentPanel.copyListenersTo(panel);
		}
		contentPanel = panel;
		if (panel != null) {
			panel.setParent(this);
			// A zero height makes layoutPanel size the bar from the font. A 12-pixel font gives a
			// 16-pixel bar along the bottom.
			panel.setSize(0, 0);
		}
		layoutPanel();
		repaint();
	}

	public Element getHandler() {
		return contentPanel;
	}

	public Element getCommandBar() {
		// Laid out first, so the bounds follow the current screen size.
		layoutPanel();
		return contentPanel;
	}

	/**
	 * The child the screen belongs to (its list) takes the keys.
	 */
	public void setOwner(Animatable owner) {
		setActiveChild((Element) owner);
	}

	public Element getCurrentScreen() {
		return focus;
	}

	public void setActiveChild(Element e) {
		focus = e;
		repaint();
	}

	/**
	 * Focuses the child at this index; -1 drops the focus.
	 */
	public void setHighlight(int index) {
		// Any out-of-range index drops the focus, not only -1.
		setActiveChild(index >= 0 && index < children.size() ? (Element) children.elementAt(index) : null);
	}

	/**
	 * How the background image is placed: 0 centred, 1 stretched to the screen, 2 tiled.
	 */
	public void setBackgroundPlacement(int index) {
		backgroundPlacement = index;
		// The stretched copy is cached and has to be rebuilt whenever the placement, the image or
		// the size changes.
		scaledBackground = null;
		repaint();
	}

	public int getBackgroundPlacement() {
		return backgroundPlacement;
	}

	/**
	 * Where a centred background image sits: 0 in the middle, 1 at the top, 2 at the bottom.
	 */
	public void setLayoutMode(int mode) {
		layoutMode = mode;
		repaint();
	}

	public void setBackgroundImage(Image image) {
		scaledBackground = null;
		super.setBackgroundImage(image);
	}

	public void register(Element e) {
		e.repaint();
	}

	public void unregister(Element e) {
		if (focus == e) {
			focus = null;
		}
		repaint();
	}

	public void addAnimation(AnimatedSprite s) {
		// A sprite is never listed twice. The notify wakes a thread waiting on Display.lock, so
		// the new sprite starts moving.
		if (!sprites.contains(s)) {
			sprites.addElement(s);
		}
		synchronized (Display.lock) {
			Display.lock.notify();
		}
	}

	public void removeAnimation(AnimatedSprite s) {
		sprites.removeElement(s);
	}

	protected boolean hasAnimations() {
		return sprites.size() > 0;
	}

	protected void updateAnimations() {
		// Walks backwards and rechecks the size, because nextFrame or repaint may remove sprites
		// during the walk.
		for (int i = sprites.size() - 1; i >= 0; i--) {
			if (i < sprites.size()) {
				AnimatedSprite s = (AnimatedSprite) sprites.elementAt(i);
				if (s.nextFrame()) {
					s.repaint();
				}
			}
		}
	}

	/**
	 * While shown, Display calls update() every frame (children tick, e.g. scrolling labels).
	 */
	public boolean isBusy() {
		return shown;
	}

	/**
	 * One frame of the EDT loop: animations and child ticks.
	 */
	public void update() {
		if (hasAnimations()) {
			updateAnimations();
		}
		for (int i = 0; i < children.size(); i++) {
			Element e = (Element) children.elementAt(i);
			if (e.isVisible() && e.tick()) {
				e.repaint();
			}
		}
	}

	public boolean isShown() {
		return shown;
	}

	public void show() {
		shown = true;
		onShow();
	}

	public void hide() {
		shown = false;
		for (int i = 0; i < children.size(); i++) {
			((Element) children.elementAt(i)).onHide();
		}
	}

	protected void onShow() {
		for (int i = 0; i < children.size(); i++) {
			Element e = (Element) children.elementAt(i);
			e.onShow();
			e.activate();
		}
		repaint();
	}

	public void resume() {
		onResume();
	}

	public void onResume() {
		repaint();
	}

	public void setActive(boolean active) {
	}

	public boolean needsResize() {
		return true;
	}

	public void setOrigin(int x, int y) {
		setPosition(x, y);
	}

	public void setNeedsPaint(boolean needsPaint) {
		if (needsPaint) {
			repaint();
		}
	}

	public void setFrame(int frame) {
		this.frame = frame;
		repaint();
	}

	public void setFrameCount(int count) {
		frameCount = count;
	}

	public void setSize(int w, int h) {
		super.setSize(w, h);
		scaledBackground = null;
		layoutPanel();
	}

	private void layoutPanel() {
		if (contentPanel != null) {
			int h = contentPanel.getHeight();
			if (h <= 0) {
				h = contentPanel.getFont().getHeight() + 4;
			}
			contentPanel.setBounds(0, getHeight() - h, getWidth(), h);
		}
	}

	/**
	 * A popup or an open menu covers the children, so their own repaints become screen repaints.
	 */
	final boolean isOverlaid() {
		return popup != null || (contentPanel instanceof SoftKeyPanel && ((SoftKeyPanel) contentPanel).isMenuOpen());
	}

	public void pressKey(int keyCode) {
		// A popup takes every key. After it, an open menu or soft key that handles the key ends
		// the routing.
		if (popup != null) {
			popup.keyPressed(keyCode);
			return;
		}
		if (contentPanel instanceof SoftKeyPanel && ((SoftKeyPanel) contentPanel).handleKey(keyCode)) {
			return;
		}
		if (focus != null) {
			focus.keyPressed(keyCode);
			return;
		}
		Element[] nodes = visibleChildren();
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].keyPressed(keyCode);
		}
	}

	public void releaseKey(int keyCode) {
		if (popup != null) {
			popup.keyReleased(keyCode);
			return;
		}
		// Nothing goes to the children while a menu is open, and keys -6 and -7 never reach them
		// on release.
		if (contentPanel instanceof SoftKeyPanel && ((SoftKeyPanel) contentPanel).isMenuOpen() || keyCode == -6 || keyCode == -7) {
			return;
		}
		if (focus != null) {
			focus.keyReleased(keyCode);
			return;
		}
		Element[] nodes = visibleChildren();
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].keyReleased(keyCode);
		}
	}

	public void repeatKey(int keyCode) {
		if (popup != null) {
			popup.keyRepeated(keyCode);
			return;
		}
		if (contentPanel instanceof SoftKeyPanel && ((SoftKeyPanel) contentPanel).isMenuOpen()) {
			((SoftKeyPanel) contentPanel).handleKey(keyCode);
			return;
		}
		if (keyCode == -6 || keyCode == -7) {
			return;
		}
		if (focus != null) {
			focus.keyRepeated(keyCode);
			return;
		}
		Element[] nodes = visibleChildren();
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].keyRepeated(keyCode);
		}
	}

	public void pressPointer(int x, int y) {
		x -= getX();
		y -= getY();
		pointerTarget = null;
		if (popup != null) {
			pointerTarget = popup;
		} else if (contentPanel != null && (contentPanel.contains(x, y) || contentPanel instanceof SoftKeyPanel && ((SoftKeyPanel) contentPanel).isMenuOpen())) {
			pointerTarget = contentPanel;
		} else {
			Element[] nodes = visibleChildren();
			// Backwards, so the topmost (last added) child under the point wins.
			for (int i = nodes.length - 1; i >= 0; i--) {
				if (nodes[i].contains(x, y)) {
					pointerTarget = nodes[i];
					break;
				}
			}
		}
		if (pointerTarget != null) {
			// Screen coordinates have already been made relative to this screen. Here they become
			// relative to the target.
			pointerTarget.pointerPressed(x - pointerTarget.getX(), y - pointerTarget.getY());
		}
	}

	public void dragPointer(int x, int y) {
		if (pointerTarget != null) {
			pointerTarget.pointerDragged(x - getX() - pointerTarget.getX(), y - getY() - pointerTarget.getY());
		}
	}

	public void releasePointer(int x, int y) {
		Element target = pointerTarget;
		// Cleared before the call, so drags after a release reach nobody.
		pointerTarget = null;
		if (target != null) {
			target.pointerReleased(x - getX() - target.getX(), y - getY() - target.getY());
		}
	}

	private Element[] visibleChildren() {
		// This is a copy, so a handler may add or remove children while a key is going out.
		Vector v = new Vector();
		for (int i = 0; i < children.size(); i++) {
			Element e = (Element) children.elementAt(i);
			if (e.isVisible()) {
				v.addElement(e);
			}
		}
		Element[] nodes = new Element[v.size()];
		v.copyInto(nodes);
		return nodes;
	}

	/**
	 * The screen as Display paints it: the nodes, then the popup.
	 */
	protected void paint(Painter p) {
		paintTree(p);
		if (popup != null && popup.isVisible()) {
			paintChild(p, popup, true);
		}
	}

	/**
	 * The screen without its popup, as transitions take it.
	 */
	protected void draw(Painter p) {
		if (isVisible()) {
			paintTree(p);
		}
	}

	protected void paintBehind(Painter p, Element child) {
		paintBackground(p);
		paintContent(p);
		// Only what lies under child is drawn. The content panel comes too when the child is the
		// popup.
		for (int i = 0; i < children.size() && children.elementAt(i) != child; i++) {
			paintChild(p, (Element) children.elementAt(i), true);
		}
		if (child == popup && contentPanel != null) {
			paintChild(p, contentPanel, false);
		}
	}

	private void paintTree(Painter p) {
		validate();
		paintBackground(p);
		paintContent(p);
		for (int i = 0; i < children.size(); i++) {
			paintChild(p, (Element) children.elementAt(i), true);
		}
		if (contentPanel != null) {
			paintChild(p, contentPanel, false);
		}
	}

	private static void paintChild(Painter p, Element e, boolean clip) {
		if (!e.isVisible()) {
			return;
		}
		// The clip is saved and restored, so one child's clip does not narrow the next.
		int cx = p.getClipX();
		int cy = p.getClipY();
		int cw = p.getClipWidth();
		int ch = p.getClipHeight();
		p.translate(e.getX(), e.getY());
		if (clip) {
			// The content panel is drawn unclipped, so an open menu can reach beyond its bar.
			p.clipRect(0, 0, e.getWidth(), e.getHeight());
		}
		e.draw(p);
		p.translate(-e.getX(), -e.getY());
		p.setClip(cx, cy, cw, ch);
	}

	/**
	 * The background colour, then the background image placed by getBackgroundPlacement().
	 */
	protected void paintBackground(Painter p) {
		int color = getBackgroundColor();
		p.setColor(color);
		p.fillRect(0, 0, getWidth(), getHeight());
		Image bg = getBackgroundImage();
		if (bg == null) {
			return;
		}
		if (backgroundPlacement == 1 && (bg.getWidth() != getWidth() || bg.getHeight() != getHeight())) {
			if (scaledBackground == null) {
				try {
					// Needs width × height ints: a 176 × 208 image takes 36608 ints, about 146 KB.
					// On any failure the unscaled image is cached and is not tried again.
					int[] rgb = new int[bg.getWidth() * bg.getHeight()];
					bg.getRGB(rgb, 0, bg.getWidth(), 0, 0, bg.getWidth(), bg.getHeight());
					scaledBackground = Brush.resizeRgb(rgb, bg.getWidth(), bg.getHeight(), getWidth(), getHeight());
				} catch (Throwable t) {
					scaledBackground = bg;
				}
			}
			p.drawImage(scaledBackground, 0, 0, 0);
		} else if (backgroundPlacement == 2) {
			// Tiles run from the top-left corner, and the right and bottom edges cut the last
			// tiles.
			for (int y = 0; y < getHeight(); y += bg.getHeight()) {
				for (int x = 0; x < getWidth(); x += bg.getWidth()) {
					p.drawImage(bg, x, y, 0);
				}
			}
		} else {
			// Subtraction binds tighter than shift, so this is (height − image height) / 2: a 320
			// screen and a 200 image give 60.
			int y = layoutMode == 1 ? 0 : layoutMode == 2 ? getHeight() - bg.getHeight() : getHeight() - bg.getHeight() >> 1;
			p.drawImage(bg, getWidth() - bg.getWidth() >> 1, y, 0);
		}
	}

	/**
	 * The screen's image (the splash) centred, showing frame getFrame() of frameCount side by side
	 * frames.
	 */
	protected void paintContent(Painter p) {
		Image img = getImage();
		if (img != null) {
			// frameCount 0 counts as one frame. A 240-wide strip of 4 frames gives w 60, and frame
			// 5 shows x 60 to 120.
			int n = frameCount > 0 ? frameCount : 1;
			int w = img.getWidth() / n;
			p.drawRegion(img, w * (frame % n), 0, w, img.getHeight(), 0, getWidth() - w >> 1, getHeight() - img.getHeight() >> 1, 0);
		}
	}
}
