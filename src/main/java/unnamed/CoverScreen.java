/*
 * A screen that hosts a soft-key panel, a cover background, a queue of popups and scripted
 * animations of its child nodes. loadAnimations takes a named table of int[] scripts into the
 * animations map, and updateAnimations then steps each script once per frame, moving, showing,
 * hiding or waiting on the child of the same name before repainting when something changed. reload
 * rebinds the Animatable children, rebuilds the panel, applies the menu templates and redraws the
 * background, in that order. Only one popup is shown at a time: showPopup queues the others in
 * pendingPopups, and hidePopup promotes the oldest one.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class CoverScreen extends Animator implements EventHandler, Animatable {

	/**
	 * Has no body, so calling it has no effect.
	 */
	public static void staticSuperCleaningRoutine() {
	}

	/**
	 * Template data that applyTemplate binds to the content and back menus.
	 */
	private FrameSource defaultData;

	/**
	 * When true, pushScreen adds a highlight entry to the current menu instead of replacing that
	 * menu.
	 */
	private boolean inMenu;

	/**
	 * The panel that holds the content and back menus; rebuildContentPanel swaps it for a new
	 * instance.
	 */
	private SoftKeyPanel contentPanel;

	/**
	 * Bound to the content panel by applyLayout.
	 */
	private FrameSource overlayData;

	/**
	 * An entry placed at index 1 of the current menu that opens the menu last pushed while inMenu
	 * is set. It stays disabled while it is not in use.
	 */
	private MenuItem highlightItem;

	/**
	 * Reports work while the animations map has any entry, even when every script in it has
	 * stopped; only updateAnimations clears the map.
	 */
	protected final boolean hasAnimations() {

		if (this.animations != null && this.animations.size() > 0) {
			return true;
		}

		return super.hasAnimations();

	}

	/**
	 * Runs one step of each script. A script is laid out as follows: steps[0] is the program
	 * counter, slots 1 to 4 hold the running state, and commands start at index 5. Opcode 1 (x, y)
	 * shows the node, and it only moves the node when neither value is MAX_VALUE. Opcode 2 hides
	 * it. Opcode 3 (x, y, step, ms) moves it. Opcodes 4 and 16 (ms) wait. Opcode 256 (n) jumps to
	 * n+5, and opcode 65535 ends the script.
	 */
	protected final void updateAnimations() {
		this.dirty = false;
		boolean finished = true;
		Hashtable current;
		if ((current = this.animations) != null && current.size() > 0) {

			Enumeration cursor = current.keys();

			while (cursor.hasMoreElements()) {

				Object key;
				Object value;
				Object data;

				// Only entries whose key is a String naming a ChildNode and whose value is an
				// int[] are stepped. All other entries are ignored and do not keep the map alive.
				if ((key = cursor.nextElement()) instanceof String && (value = this.findObject((String) key)) instanceof ChildNode && (data = current.get(key)) instanceof int[]) {
					Element node = (ChildNode) value;
					// steps[0] indexes the current command, steps[1..4] hold its running state
					int[] steps = (int[]) data;
					boolean action = false;
					// A negative counter marks a paused script, and arrays of five or fewer slots
					// have no command region, so neither kind is run.
					if (steps != null && node != null && steps[0] >= 0 && steps.length > 5) {
						// A counter below the command region is moved to its first command.
						if (steps[0] < 5) {
							steps[0] = 5;
						}
						// A counter at or past the end means the script is done; action stays
						// false, so it no longer counts as running.
						if (steps[0] < steps.length) {
							action = true;
							boolean changed = true;
							// whether the running state is cleared after this step
							boolean clearState = true;
							switch (steps[steps[0]]) {
							case 1:
								if (steps[steps[0] + 1] != Integer.MAX_VALUE && steps[steps[0] + 2] != Integer.MAX_VALUE) {
									node.setPosition(steps[steps[0] + 1], steps[steps[0] + 2]);
								}
								node.setVisible(true);
								// Skips the opcode and both coordinates.
								steps[0] += 3;
								break;
							case 2:
								node.setVisible(false);
								steps[0]++;
								break;
							case 3:
								// The move keeps its state across frames, so the shared reset
								// below is turned off unless the move completes.
								clearState = false;
								if (steps[3] != 0) {
									// Each step waits at least the interval given in the fifth
									// slot of the command. The time is the clock masked to 31
									// bits, so it fits in an int.
									if ((int) (System.currentTimeMillis() & 2147483647L) - steps[4] >= steps[steps[0] + 4]) {
										boolean movedX = true;
										boolean movedY = true;
										int nextX = steps[steps[0] + 1];
										// Each axis moves by the step toward its target and is
										// clamped so it never overshoots. For example, x=10,
										// target=25 and step=10 gives 20 and then 25.
										if (steps[1] > nextX) {
											steps[1] -= steps[3];
											if (steps[1] < nextX) {
												steps[1] = nextX;
											}
										} else if (steps[1] < nextX) {
											steps[1] += steps[3];
											if (steps[1] > nextX) {
												steps[1] = nextX;
											}
										} else {
											movedX = false;
										}

										int nextY = steps[steps[0] + 2];
										if (steps[2] > nextY) {
											steps[2] -= steps[3];
											if (steps[2] < nextY) {
												steps[2] = nextY;
											}
										} else if (steps[2] < nextY) {
											steps[2] += steps[3];
											if (steps[2] > nextY) {
												steps[2] = nextY;
											}
										} else {
											movedY = false;
										}

										// When both axes are on target the move is done: the
										// counter skips the five-slot command and the state is
										// cleared.
										if (!movedX && !movedY) {
											steps[3] = 0;
											steps[2] = 0;
											steps[1] = 0;
											steps[0] += 5;
											clearState = true;
											changed = false;
											break;
										}

										// Restarts the interval timer and applies the new
										// position.
										steps[4] = (int) (System.currentTimeMillis() & 2147483647L);
										node.setPosition(steps[1], steps[2]);
										break;
									}
									// The interval has not passed yet, so nothing changes this
									// frame.
									changed = false;
									break;
								}
								// A hidden node jumps straight to the target, because there is
								// nothing to animate.
								if (!node.isVisible()) {
									node.setPosition(steps[steps[0] + 1], steps[steps[0] + 2]);
									steps[0] += 5;
									clearState = true;
									break;
								}
								// On the first frame of a move, records the start position, the
								// step size (at least 1) and the start time; the next frames do
								// the moving.
								steps[1] = node.getX();
								steps[2] = node.getY();
								steps[3] = steps[steps[0] + 3];
								if (steps[3] <= 0) {
									steps[3] = 1;
								}

								steps[4] = (int) (System.currentTimeMillis() & 2147483647L);
								break;
							case 4:
								clearState = false;
								changed = false;
								// steps[2] holds the wait length once the wait has begun, and
								// steps[1] holds its start time. The counter moves past the
								// two-slot command only after more than that many milliseconds.
								if (steps[2] > 0) {
									if ((int) (System.currentTimeMillis() & 2147483647L) - steps[1] > steps[2]) {
										steps[0] += 2;
										clearState = true;
									}
								} else {
									// On the first frame the timer is started. A length of zero or
									// less ends the wait at once.
									steps[1] = (int) (System.currentTimeMillis() & 2147483647L);
									steps[2] = steps[steps[0] + 1];
									if (steps[2] <= 0) {
										steps[0] += 2;
										clearState = true;
									}
								}
								break;
							case 16:
								clearState = false;
								changed = false;
								// Works like opcode 4 while the wait is running.
								if (steps[2] > 0) {
									if ((int) (System.currentTimeMillis() & 2147483647L) - steps[1] > steps[2]) {
										steps[0] += 2;
										clearState = true;
									}
									break;
								}
								// Unlike opcode 4, a length of zero or less pauses the script.
								// loadAnimations makes the negated counter positive again, which
								// resumes the script just after this command.
								steps[2] = steps[steps[0] + 1];
								if (steps[2] > 0) {
									steps[1] = (int) (System.currentTimeMillis() & 2147483647L);
									if (steps[2] <= 0) {
										steps[0] += 2;
										clearState = true;
									}
									break;
								}
								// pause until the animation is loaded again
								steps[0] = -(steps[0] + 2);
								action = false;
								break;
							case 256:
								changed = false;
								// The operand counts from the start of the command region, so a
								// jump to 0 restarts at index 5.
								steps[0] = steps[steps[0] + 1] + 5;
								break;
							case 65535:
								// Setting the counter to the length ends the script without
								// clearing its state.
								steps[0] = steps.length;
								action = false;
								clearState = false;
								changed = false;
								break;
							default:
								break;
							}

							// After a completed command the running state is cleared, so the next
							// command starts from zeros.
							if (clearState) {
								for (int i = 1; i < 5; ++i) {
									steps[i] = 0;
								}
							}

							if (changed) {
								this.dirty = changed;
							}
						}
					}

					if (action) {
						finished = false;
					}
				}
			}

			// The map is dropped only when no script did anything in this pass. The map must also
			// still be the same object, so a table installed meanwhile by loadAnimations is kept.
			if (finished && this.animations == current) {
				this.animations = null;
			}
		}

		super.updateAnimations();
		if (this.dirty) {
			this.repaint();
		}

	}

	/**
	 * Makes the same class-load call as the static initializer below.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ad");
	}

	static {
		MultiME.classLoaded("ad");
	}

	/**
	 * Data bound to this screen itself; its images, attributes and rects drive the cover
	 * background.
	 */
	private FrameSource primaryData;
	/**
	 * Maps node names to their int[] scripts. It is null when there is nothing to run.
	 */
	private Hashtable animations;
	/**
	 * Data bound to each popup in showPopup.
	 */
	private FrameSource secondaryData;
	/**
	 * The first rect of primaryData, recorded by updateCoverBackground.
	 */
	private Rect pageState;
	/**
	 * The ARGB colour of the translucent overlay. The default, -16777216 (0xFF000000), is opaque
	 * black, which paintContent treats as no overlay.
	 */
	private int backColor;

	/**
	 * A strip, one sixteenth of the screen high, that paintContent tiles down the screen.
	 */
	private Image cachedBackground;
	/**
	 * Popups waiting their turn, oldest first. Both showPopup and hidePopup lock the vector while
	 * they change it.
	 */
	private Vector pendingPopups;

	/**
	 * Set by updateAnimations when a script changed a node, to ask for a repaint.
	 */
	private boolean dirty;

	public CoverScreen(String tag) {
		this.inMenu = false;
		this.contentPanel = new SoftKeyPanel();
		this.backColor = -16777216;
		this.cachedBackground = null;
		this.pageState = null;
		this.pendingPopups = new Vector();
		this.highlightItem = new MenuItem(null);
		this.dirty = false;
		this.setTag(tag);
		this.highlightItem.setEnabled(false);
		this.pushScreen(this.contentPanel);
	}

	/**
	 * Builds the same defaults as the one-argument constructor. The four FrameSource fields are
	 * shared by reference with the source screen when one is given.
	 */
	public CoverScreen(String tag, CoverScreen sourceCoverScreen) {

		this.inMenu = false;
		this.contentPanel = new SoftKeyPanel();
		this.backColor = -16777216;
		this.cachedBackground = null;
		this.pageState = null;
		this.pendingPopups = new Vector();
		this.highlightItem = new MenuItem(null);
		this.dirty = false;
		this.setTag(tag);
		if (sourceCoverScreen != null) {
			this.primaryData = sourceCoverScreen.primaryData;
			this.defaultData = sourceCoverScreen.defaultData;
			this.secondaryData = sourceCoverScreen.secondaryData;
			this.overlayData = sourceCoverScreen.overlayData;
		}

		this.highlightItem.setEnabled(false);
		this.pushScreen(this.contentPanel);
	}

	public final FrameSource getPrimaryData() {
		return this.primaryData;
	}

	public final void setPrimaryData(FrameSource newData) {
		this.primaryData = newData;
	}

	public final void setDefaultData(FrameSource newData) {
		this.defaultData = newData;
	}

	public final void setOverlayData(FrameSource newData) {
		this.overlayData = newData;
	}

	/**
	 * True when the panel has no transition running and no popup is shown.
	 */
	public final boolean isIdle() {
		return !this.contentPanel.isAnimating() && this.getPopup() == null;
	}

	public final void setSecondaryData(FrameSource newData) {
		this.secondaryData = newData;
	}

	/**
	 * Each Animatable child is bound with its own primary data and then reloaded. The panel is
	 * rebuilt before applyLayout, because the layout binds to the new panel.
	 */
	public final void reload() {
		ImageLoader.setState(1);

		Enumeration cursor = this.children();
		while (cursor.hasMoreElements()) {
			ChildNode node;
			if ((node = (ChildNode) cursor.nextElement()) instanceof Animatable) {
				Binder.bind(((Animatable) node).getPrimaryData(), node);
				((Animatable) node).reload();
			}
		}

		this.rebuildContentPanel();
		this.applyLayout();
		this.updateCoverBackground();
		ImageLoader.setState(2);
	}

	/**
	 * Does nothing until primary data is set. When a cover image and a skin are configured, the
	 * image is drawn as the background. Otherwise a configured background file is used if it
	 * loads. In every other case the bound data alone sets the look.
	 */
	public final void updateCoverBackground() {
		if (this.primaryData == null) {
			return;
		}

		this.backColor = -16777216;
		this.cachedBackground = null;
		int loadResult;
		ImageSpec saved;
		if (App.getInstance().getCoverImage() != null && Config.coverSkin >= 0) {
			ImageSpec bookArt = this.primaryData.images[0];

			// The first image of the data is taken out, and its image unloaded, so the bind below
			// does not set it as the background; it is put back afterwards.
			if (this.primaryData.images[0] != null) {
				ImageLoader.unload(this.primaryData.images[0].getPath());
				this.primaryData.images[0] = null;
			}

			Binder.bind(this.primaryData, this);
			this.setBackgroundImage(App.getInstance().getCoverImage());
			this.setBackgroundPlacement(Config.coverSkin);
			// attributes[0] holds the layout mode, an alpha byte and an RGB value. For example,
			// alpha 128 with RGB 0x336699 gives the colour 0x80336699. With alpha 0, the raw third
			// value is used as the colour.
			if (this.primaryData.attributes != null && this.primaryData.attributes[0] != null) {
				this.setLayoutMode(this.primaryData.attributes[0][0]);
				this.backColor = (this.primaryData.attributes[0][1] & 255) << 24;
				if (this.backColor != 0) {
					this.backColor |= this.primaryData.attributes[0][2] & 16777215;
				} else {
					this.backColor = this.primaryData.attributes[0][2];
				}
			}

			this.primaryData.images[0] = bookArt;
			// Starts the scripts found under this event name.
			this.loadAnimations("Event_CoverBgLoaded");
		} else if (Config.coverBackground > 0 && Config.coverBackgroundPath != null && Config.coverBackgroundPath.trim().length() > 0) {
			loadResult = -1;
			saved = null;
			if (this.primaryData.images[0] != null) {
				ImageLoader.unload(this.primaryData.images[0].getPath());
			}

			// On success, the first image is swapped for a spec of the configured path for the
			// length of the bind, so that path becomes the background.
			if (ImageLoader.load(Config.coverBackgroundPath, false) != null) {
				loadResult = 1;
				saved = this.primaryData.images[0];
				this.primaryData.images[0] = new ImageSpec();
				this.primaryData.images[0].setPath(Config.coverBackgroundPath);
				this.primaryData.images[0].disableCache(false);
			} else {
				// On failure, the path is cleared and the setting is negated, keeping its value
				// but making it no longer positive, and preset command 105 is unchecked.
				Config.coverBackgroundPath = null;
				Config.coverBackground = -Math.abs(Config.coverBackground);
				Presets.commands[105].setChecked(false);
			}

			Binder.bind(this.primaryData, this);
			if (loadResult >= 0) {
				// coverBackground counts skins from 1, while setBackgroundPlacement counts from 0.
				this.setBackgroundPlacement(Config.coverBackground - 1);
				this.primaryData.images[0] = saved;
			}

			this.loadAnimations("Event_CoverBgUnloaded");
		} else {
			Binder.bind(this.primaryData, this);
			this.loadAnimations("Event_CoverBgUnloaded");
		}

		this.pageState = this.primaryData.rects[0];
		this.setVisible(true);
	}

	public final Rect getPageState() {
		return this.pageState;
	}

	public final void pressKey(int keyCode) {
		TTPod.refreshLights();
		super.pressKey(keyCode);
	}

	public final void pressPointer(int x, int y) {
		TTPod.refreshLights();
		super.pressPointer(x, y);
	}

	/**
	 * The argument is not used; the overlay colour always goes back to opaque black.
	 */
	public final void resetBackColor(int resetSkin) {
		this.backColor = -16777216;
	}

	/**
	 * The overlay is drawn only on displays with more than two alpha levels, and only while the
	 * colour is not fully opaque. For example, a 320-pixel-high screen gets a 20-pixel strip drawn
	 * 16 times.
	 */
	protected final void paintContent(Painter painter) {
		super.paintContent(painter);
		int i;
		if ((Display.getAlphaLevels() > 2) && (this.backColor >>> 24) < 255) {
			int x = 0;
			int stripHeight;
			// The strip is rebuilt when the screen width changes.
			if (this.cachedBackground == null || this.cachedBackground.getWidth() != this.getWidth()) {
				this.cachedBackground = Brush.createTranslucentImage(this.getWidth(), stripHeight = this.getHeight() >> 4, this.backColor);
			} else {
				stripHeight = this.cachedBackground.getHeight();
			}

			for (i = 0; i < this.getHeight(); i += stripHeight) {
				painter.drawImage(this.cachedBackground, x, i, 0);
			}
		} else {
			this.cachedBackground = null;
		}

	}

	public final boolean isInMenu() {
		return this.inMenu;
	}

	public final void setInMenu(boolean menu) {
		this.inMenu = menu;
	}

	/**
	 * Drops the scripts and images, takes the highlight entry out of the menu, detaches the
	 * panel's menu, background and transition, releases every Animatable child and disposes all
	 * popups.
	 */
	public final void release() {
		this.animations = null;
		this.setBackgroundImage((Image) null);
		this.clearContentImages();

		MenuList list;
		if ((list = this.contentPanel.getContentMenu()) != null){
			list.removeItem(this.highlightItem);
		}

		this.contentPanel.setContentMenu((MenuList) null);
		this.contentPanel.setBackgroundImage((Image) null);
		this.contentPanel.setTransition((Effect) null);

		Enumeration cursor = this.children();
		while (cursor.hasMoreElements()) {
			ChildNode node;
			if ((node = (ChildNode) cursor.nextElement()) instanceof Animatable) {
				((Animatable) node).release();
			}
		}

		this.clearPendingPopups();
	}

	public final void clearContentImages() {
		if (this.contentPanel.getContentMenu() != null){
			this.releaseScreenImages(this.contentPanel.getContentMenu());
		}

		if (this.contentPanel.getBackMenu() != null) {
			this.releaseScreenImages(this.contentPanel.getBackMenu());
		}

		this.contentPanel.setTransition((Effect) null);
	}

	/**
	 * Clears the images of the menu and of each nested submenu, recursing through the items.
	 */
	private void releaseScreenImages(MenuList menu) {
		menu.setImage(null);
		menu.setBackgroundImage(null);

		Enumeration cursor=menu.items();
		while(cursor.hasMoreElements()){
			MenuItem item=(MenuItem) cursor.nextElement();
			if(item.getSubmenu()!=null){
				this.releaseScreenImages(item.getSubmenu());
			}
		}
	}

	/**
	 * The overlay data styles the panel, and the panel is filled when that data has a first
	 * background. Both menus then receive the default template, and a transition is set when
	 * transitions are enabled.
	 */
	public final void applyLayout() {
		if (this.overlayData != null) {
			Binder.bind(this.overlayData, this.contentPanel);
			if(this.overlayData.backgrounds[0]!=null){
				this.contentPanel.setFilled(true);
			}

			contentPanel.setChanged(true);
		}

		if (this.defaultData != null) {
			MenuList[] objects=new MenuList[] { this.contentPanel.getContentMenu(),
					this.contentPanel.getBackMenu() };
			for (int i = 0; i < objects.length; i++) {
				this.applyTemplate(this.defaultData, objects[i]);
			}
		}
		if (Config.transitionsEnabled) {
			this.contentPanel.setTransition(new ImageTransition());
		}
	}

	/**
	 * Binds the template to the menu and then builds a RowStyle renderer from the template's extra
	 * arrays.
	 */
	private void applyTemplate(FrameSource initPainter, MenuList initEvent) {
		if ((initEvent != null) && (initPainter != null)) {
			int savedWidth = initEvent.getWidth();
			// The bind runs with width -1, and the saved width is put back afterwards, so the bind
			// never changes the menu's width.
			initEvent.setWidth(-1);
			int savedStyle = this.defaultData.styleId;
			// When bits 16 to 19 of menuStyle equal 1, the low byte replaces the style id for this
			// bind. For example, 0x10007 gives style 7. The old id is restored at the end.
			if ((Config.menuStyle >> 16 & 0xf) == 1) {
				this.defaultData.styleId = Config.menuStyle & 0xff;
			}

			Binder.bind(initPainter, initEvent);
			initEvent.setWidth(savedWidth);
			RowStyle state=new RowStyle();
			initEvent.setRenderer(state);
			if (initPainter.attributes != null) {
				FrameSource oldData = new FrameSource();

				if (initPainter.attributes != null && initPainter.attributes[0] != null) {
					initEvent.setTextColor(initPainter.attributes[0][0]);
					// attributes[1] gives the selected text colour and two colours packed into a
					// long, the first in the low 32 bits and the second in the high 32 bits. For
					// example, 0xFF0000 and 0x00FF00 give 0x0000FF0000FF0000.
					if (initPainter.attributes.length > 1 && initPainter.attributes[1] != null) {
						initEvent.setSelectedTextColor(initPainter.attributes[1][0]);
						initEvent.setTextColors((initPainter.attributes[1][1] & 4294967295L)
								| ((long) initPainter.attributes[1][2] & 4294967295L) << 32);
					}

					// attributes[2..5] become the row colours 0 to 3, and attributes[6..7] become
					// the row's two attribute arrays.
					if (initPainter.attributes.length > 2) {
						oldData.colors[0] = initPainter.attributes[2];
					}

					if (initPainter.attributes.length > 3) {
						oldData.colors[1] = initPainter.attributes[3];
					}

					if (initPainter.attributes.length > 4) {
						oldData.colors[2] = initPainter.attributes[4];
					}

					if (initPainter.attributes.length > 5) {
						oldData.colors[3] = initPainter.attributes[5];
					}

					oldData.attributes = new int[2][];
					if (initPainter.attributes.length > 6) {
						oldData.attributes[0] = initPainter.attributes[6];
					}

					if (initPainter.attributes.length > 7) {
						oldData.attributes[1] = initPainter.attributes[7];
					}
				}

				if (initPainter.colors[1] != null) {
					initEvent.setBackgroundColors((initPainter.colors[1][1] & 4294967295L)
							| ((long) initPainter.colors[1][2] & 4294967295L) << 32);
				}

				// icons[0] is the menu image. icons[1] becomes the row image, and icons[2],
				// icons[3] and icons[4] become row icons 0, 3 and 4.
				if (initPainter.icons != null && initPainter.icons[0] != null) {
					initEvent.setImage(initPainter.icons[0].loadImage());
					if (initPainter.icons.length > 1 && initPainter.icons[1] != null) {
						oldData.images[0] = initPainter.icons[1];
					}

					oldData.icons = new ImageSpec[5];
					if (initPainter.icons.length > 2 && initPainter.icons[2] != null) {
						oldData.icons[0] = initPainter.icons[2];
					}

					if (initPainter.icons.length > 3 && initPainter.icons[3] != null) {
						oldData.icons[3] = initPainter.icons[3];
					}

					if (initPainter.icons.length > 4 && initPainter.icons[4] != null) {
						oldData.icons[4] = initPainter.icons[4];
					}
				}

				// insets[0] is the item spacing, and insets[1..4] become the four row insets.
				if (initPainter.insets != null) {
					initEvent.setSpacing(initPainter.insets[0]);
					oldData.insets = new int[4];

					for (int i = 0; i < 4; ++i) {
						oldData.insets[i] = initPainter.insets[i + 1];
					}
				}

				if (initPainter.sizes != null) {
					initEvent.setItemHeight(initPainter.sizes[0]);
				}

				state.setData(oldData);
				Binder.bind(oldData, state);
				state.reload();
				// The menu is left hidden after styling.
				initEvent.setVisible(false);
			}

			this.defaultData.styleId = savedStyle;
		}
	}

	private void setContentScreen(MenuList menu) {
		this.contentPanel.setContentMenu(menu);
		this.applyTemplate(this.defaultData, menu);
	}

	/**
	 * In menu mode, a menu with more than one item is reached through the highlight entry at index
	 * 1 of the current menu, or of the MAIN preset when there is none. Otherwise the entry is
	 * removed and disabled. Outside menu mode the menu simply replaces the content menu.
	 */
	public final void pushScreen(MenuList menu) {
		if (this.inMenu) {
			MenuList list;
			if ((list = this.contentPanel.getContentMenu()) == null) {
				list = Presets.byName("MAIN");
			}

			MenuItem command = list.getItem(1);
			if (menu != null && menu.getItemCount() > 1) {
				// The entry is inserted only when it is not already at index 1, to avoid a
				// duplicate.
				if (command != this.highlightItem) {
					list.insertItem(this.highlightItem, 1);
				}

				this.highlightItem.setLabel(menu.getTitle());
				this.highlightItem.setSubmenu(menu);
				this.highlightItem.setEnabled(true);
				list.setChanged(true);
			} else {
				if (list.removeItem(this.highlightItem)) {
					list.setChanged(true);
				}

				this.highlightItem.setSubmenu((MenuList) null);
				this.highlightItem.setEnabled(false);
			}
		} else {
			this.setContentScreen(menu);
		}

	}

	public final void setBackScreen(MenuList screen) {
		this.contentPanel.setBackMenu(screen);
		this.applyTemplate(this.defaultData, screen);
	}

	/**
	 * Disposes the shown popup and every queued popup, leaving none.
	 */
	protected final void clearPendingPopups() {
		if (this.getPopup() instanceof Popup) {
			((Popup) this.getPopup()).dispose();
			this.setPopup((Popup) null);
		}

		if (this.pendingPopups != null && this.pendingPopups.size() > 0) {
			Enumeration cursor = this.pendingPopups.elements();

			while (cursor.hasMoreElements()) {
				Object requestedPopup;
				if ((requestedPopup = cursor.nextElement()) instanceof Popup) {
					((Popup) requestedPopup).dispose();
				}
			}

			this.pendingPopups.removeAllElements();
		}
	}

	/**
	 * Does nothing when the popup is already shown. The popup is limited to four fifths of the
	 * width and half of the height; for example, a 240x320 screen gives 192x160.
	 */
	public final void showPopup(Popup requestedPopup, boolean showPopup) {

		if (requestedPopup != this.getPopup()) {
			Popup newPopup = requestedPopup;

			newPopup.setMaxSize(this.getWidth() / 5 << 2, this.getHeight() >> 1);

			Binder.bind(this.secondaryData, newPopup);
			newPopup.setData(this.secondaryData);
			newPopup.reload();
			int left = requestedPopup.getX();
			int top = requestedPopup.getY();
			// A popup placed fully off the left or top edge is centred on that axis. For example,
			// (240-192)>>1 gives 24.
			if (left <= -requestedPopup.getWidth()) {
				left = this.getWidth() - requestedPopup.getWidth() >> 1;
			}

			if (top <= -requestedPopup.getHeight()) {
				top = this.getHeight() - requestedPopup.getHeight() >> 1;
			}

			requestedPopup.setPosition(left, top);
			requestedPopup.setOwner(this);
			if (this.getPopup() == null) {
				// When the screen is on display, the popup slides in from the bottom edge if it
				// sits in the lower half and from the top edge otherwise. The last argument is a
				// quarter of the travel distance.
				if (showPopup && Display.getInstance().getScreen() == this) {
					ImageTransition transition = new ImageTransition();
					int screenX = this.getAbsoluteX();
					int screenY = this.getAbsoluteY();
					int x = requestedPopup.getAbsoluteX();
					int y = requestedPopup.getAbsoluteY();
					int x2 = x;
					int y2;
					if (y + requestedPopup.getHeight() > screenY + (this.getHeight() >> 1)) {
						y2 = this.getHeight() + screenY;
					} else {
						y2 = screenY - requestedPopup.getHeight();
					}

					transition.setBackdrop(this);
					Effect.animate(transition, this, screenY, screenX, screenY, requestedPopup, x, y2, x2, y, 0, (Math.abs(y2 - y) >> 2));
				}

				this.setPopup(requestedPopup);
				requestedPopup.setVisible(true);
				this.repaint();
			} else if (this.getPopup() != requestedPopup) {
				synchronized (this.pendingPopups) {
					if (!this.pendingPopups.contains(requestedPopup)) {
						this.pendingPopups.addElement(requestedPopup);
					}
				}
			}

		}
	}

	/**
	 * Hiding the shown popup disposes it, optionally sliding it out to the nearer edge, and then
	 * promotes the oldest queued popup. Hiding a popup that is not shown disposes it and takes it
	 * out of the queue.
	 */
	public final void hidePopup(Popup popup, boolean animated) {
		if (this.getPopup() == popup) {
			if (this.getPopup() instanceof Popup) {
				Popup current = (Popup) this.getPopup();
				if (animated && Display.getInstance().getScreen() == this) {
					ImageTransition transition = new ImageTransition();
					int screenX = this.getAbsoluteX();
					int screenY = this.getAbsoluteY();
					int popupX = current.getAbsoluteX();
					int popupY = current.getAbsoluteY();
					int targetY;
					if (popupY > screenY + (this.getHeight() >> 1)) {
						targetY = this.getHeight() + screenY;
					} else {
						targetY = screenY - current.getHeight();
					}

					transition.setSource(current);
					current.setBackgroundImage((Image) null);
					Effect.animate(transition, this, screenY, screenX, screenY, current, popupX, popupY, popupX, targetY, 0,
							(Math.abs(targetY - popupY) >> 2));
				}

				current.setVisible(false);
				current.dispose();
				synchronized (this.pendingPopups) {
					if (this.pendingPopups.size() > 0) {
						this.setPopup((Popup) this.pendingPopups.elementAt(0));
						this.pendingPopups.removeElementAt(0);
					} else {
						this.setPopup((Popup) null);
					}
				}
				this.repaint();
			}

		} else {
			synchronized (this.pendingPopups) {
				popup.setVisible(false);
				popup.dispose();
				this.pendingPopups.removeElement(popup);
			}
		}

	}

	/**
	 * Replaces the panel with a new one. In menu mode the content is the MAIN preset, with the
	 * highlight entry put back if it is enabled, and the old back menu is kept or EXIT is used.
	 * Otherwise the old content is kept and RETN becomes the back menu.
	 */
	public final void rebuildContentPanel() {
		MenuList oldPageContent = null;
		MenuList oldBackPage = null;
		SoftKeyPanel oldContentPanel = null;
		if (this.contentPanel != null) {
			oldContentPanel = this.contentPanel;
			oldPageContent = this.contentPanel.getContentMenu();
			oldBackPage = this.contentPanel.getBackMenu();
			this.contentPanel = null;
		}

		this.contentPanel = new SoftKeyPanel();
		// The soft keys come from Strings.values indices 2 and 3.
		this.contentPanel.setSoftKeyLabels(new String[] { Strings.values[2], Strings.values[3] });
		if (this.inMenu) {
			MenuList menuList = Presets.byName("MAIN");
			if (this.highlightItem.isEnabled()) {
				menuList.insertItem(this.highlightItem, 1);
			}

			menuList.setListener(App.getInstance());
			this.setContentScreen(menuList);
			if (oldBackPage == null) {
				this.setBackScreen(Presets.byName("EXIT"));
			} else {
				this.setBackScreen(oldBackPage);
			}
		} else {
			this.setContentScreen(oldPageContent);
			this.setBackScreen(Presets.byName("RETN"));
		}

		// The old panel's transition is carried over.
		if (oldContentPanel != null) {
			this.contentPanel.setTransition(oldContentPanel.getTransition());
		}

		this.contentPanel.setListener(App.getInstance());
		this.pushScreen(this.contentPanel);
	}

	/**
	 * Makes this screen the handler of any node passed in, before the superclass handles the
	 * event.
	 */
	public final void onEvent(String name, Object data) {
		if (data instanceof ChildNode) {
			((ChildNode) data).setHandler((EventHandler) this);
		}

		super.onEvent(name, data);
	}

	public final void onResume() {
		TTPod.refreshLights();
		super.onResume();
	}

	/**
	 * Only event types 3, 4 and 5 are forwarded to the application.
	 */
	public final void handleEvent(Event event) {
		if (event.getType() == 5 || event.getType() == 3 || event.getType() == 4) {
			App.getInstance().handleEvent(event);
		}

	}

	/**
	 * Merges the int[] scripts of the named table into the current map, replacing entries with the
	 * same key. The arrays are stored, not copied, so script progress lives in the found objects.
	 * The map is detached during the merge, so a concurrent update cannot drop it.
	 */
	public final synchronized void loadAnimations(String name) {
		Object anims;
		if ((anims = this.findObject(name)) instanceof Hashtable) {
			Hashtable table = this.animations;
			this.animations = null;
			if (table == null) {
				table = new Hashtable();
			}

			Enumeration cursor = ((Hashtable) anims).keys();
			int now = (int) (System.currentTimeMillis() & 2147483647L);

			Object key;
			while (cursor.hasMoreElements()) {
				Object value;
				if ((value = ((Hashtable) anims).get(key = cursor.nextElement())) instanceof int[]) {
					int[] data;
					if ((data = (int[]) value).length > 5) {
						// A script stopped on opcode 16 gets a new start time for its wait. Other
						// commands in the region go on unchanged.
						if (data[0] > 5 && data[0] < data.length) {
							if (data[data[0]] == 16) {
								data[1] = now;
							}
						} else if (data[0] >= 0) {
							for (int x = 1; x < 5; ++x) {
								data[x] = 0;
							}

							data[0] = 5;
						} else {
							// A script paused by opcode 16 resumes at the command after the wait.
							data[0] = -data[0];
						}
					}

					table.put(key, value);
				}
			}

			this.animations = table;
		}

	}

}
