/*
 * Runs one full-screen canvas and the event thread (EDT) that drives it. Device callbacks on other
 * threads turn pointer, key and size events into int arrays queued under lock, while setScreen,
 * addRepaint, addTransition and invokeAndWait queue screen changes, dirty elements, effects and
 * calls. The EDT waits on lock while idle, plays any queued transition before anything else, paces
 * frames to at least frameDelay milliseconds, dispatches queued input to the current Animator,
 * paints dirty elements into an off-screen buffer, then handles key repeat and runs queued calls.
 * paint copies that buffer to the device, using rotation as the drawRegion transform. start must
 * run before setScreen or makeCurrent, which otherwise throw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Single canvas that owns the event thread ("EDT"). Other threads hand it input, repaint requests,
 * transitions and queued calls through lists guarded by lock, and call lock.notifyAll() to wake it
 * and every invokeAndWait caller.
 */
public final class Display extends Canvas implements Runnable, CommandListener, PublicKeys {
	/**
	 * 过渡动画每帧之后EDT线程的等待时间(毫秒)
	 */
	private static int idleWait;
	/**
	 * Logical canvas size, which is the device size with width and height swapped when rotation is
	 * 4 to 7 (see setDisplayMode); rotation is also the drawRegion transform in paint and drives
	 * transformPoint and translateKeyCode.
	 */
	private int canvasWidth, canvasHeight, rotation;
	/**
	 * Device family code set once by the constructor; it picks the key remapping in
	 * translateKeyCode and how paint applies rotation.
	 */
	private static int platform;
	/**
	 * Off-screen image that elements and transitions draw into; createBuffer replaces it under
	 * lock when start runs or the logical size changes.
	 */
	private Image buffer;
	/**
	 * True while another Displayable is shown through showDisplayable; addRepaint drops requests
	 * then, and makeCurrent clears it.
	 */
	private boolean displayShown = false;
	/**
	 * Monitor guarding the queues and pendingCount; every producer calls notifyAll on it to wake
	 * the EDT, and invokeAndWait callers wait on it too.
	 */
	static Object lock;
	// 每帧的最少间隔(毫秒)
	private int frameDelay = 30;
	/**
	 * The EDT, created once by start; isEdtThread compares the current thread against it.
	 */
	private Thread thread;
	/**
	 * 当前的活动对象
	 */
	private Animator currentScreen;
	/**
	 * Runnables queued from other threads, run in order by runPendingCalls on the EDT.
	 */
	private Vector pendingCalls = new Vector();
	/**
	 * Effects played one at a time from the front; while non-empty the main loop skips pacing,
	 * input, repaint, update and queued calls.
	 */
	private Vector transitions = new Vector();
	/**
	 * Each entry is an int array {type, a, b}: 1 pointer press, 2 pointer release, 3 drag, 4 key
	 * press, 5 key release, 7 size change.
	 */
	private Vector inputEvents = new Vector();
	/**
	 * Repaint requests are double-buffered: producers fill pendingRepaints with up to 50 distinct
	 * elements, and flushRepaints swaps it with repaintBuffer under lock and paints from the
	 * swapped array, so new requests can arrive while painting.
	 */
	private Element[] pendingRepaints = new Element[50];
	private Element[] repaintBuffer = new Element[50];
	/**
	 * Number of valid entries in pendingRepaints; setScreen resets it to 0, dropping repaints
	 * queued for the old screen.
	 */
	private int pendingCount = 0;
	/**
	 * repeating means a held key may repeat; repeatPending stays set until repeatPendingEnd;
	 * pressed gates releases, so a release with no press seen here is ignored.
	 */
	private boolean repeating, repeatPending, pressed = false;
	/**
	 * Repeat timing in milliseconds: the first repeat comes repeatDelay (800) after a press, then
	 * every repeatInterval (10); repeatTimeout (1000) is how long repeatPending stays set.
	 */
	private int repeatTimeout = 1000, repeatDelay = 800, repeatInterval = 10, repeatKeyCode;
	private long nextRepeatTime, repeatPendingEnd;
	/**
	 * Set by addTransition and cleared by processTransition when an effect finishes; while true,
	 * device input is dropped and queued input is not dispatched.
	 */
	private boolean transitioning = false;
	/**
	 * 指针拖动事件的计数
	 */
	private int dragCount = 0;

	private static Display instance;
	private static FakeDisplay display;
	private static FakeMIDlet midlet;
	/**
	 * Translated code of the last key press; a release is queued only if it translates to the same
	 * code, and setScreen resets it to 0.
	 */
	private int lastKeyCode;

	static {
		MultiME.classLoaded("ct");
		idleWait = 1;
		AlertType types[] = new AlertType[] { AlertType.ALARM, AlertType.CONFIRMATION, AlertType.ERROR, AlertType.INFO, AlertType.WARNING };
		// Creates lock and then the single instance; staticClinitSuperClone repeats these same
		// steps.
		lock = new Object();
		instance = new Display();
	}

	private Display() {
		// Full-screen mode is set before the size is read so canvasWidth and canvasHeight cover
		// the whole screen.
		setFullScreenMode(true);
		canvasWidth = super.getWidth();
		canvasHeight = super.getHeight();
		try {
			// Substrings are checked in this order and each match returns, so a string containing
			// two names takes the first; a null property throws inside the try and falls through
			// to the class probes.
			String s = System.getProperty("microedition.platform");
			if (s.indexOf("Nokia") >= 0) {
				platform = 3;
				return;
			} else if (s.indexOf("SonyEricsson") >= 0) {
				platform = 6;
				return;
			} else if (s.indexOf("SunMicrosystems") >= 0) {
				platform = 0;
				return;
			} else if (s.indexOf("Samsung") >= 0) {
				platform = 7;
				return;
			} else if (s.indexOf("intent") >= 0) {
				platform = 8;
				return;
			} else if (s.indexOf("Motorola") >= 0) {
				platform = 2;
				return;
			} else if (s.indexOf("LG") >= 0) {
				platform = 5;
				return;
			} else if (s.indexOf("Siemens") >= 0) {
				platform = 1;
				return;
			} else if (s.indexOf("j2me") >= 0) {
				platform = 2;
				return;
			}
		} catch (Exception ex) {
		}
		// 从平台属性无法识别时，按厂商特有的类判断
		try {
			// Each probe runs only if the class before it was absent; if none is found, platform
			// keeps its current value, 0 on a first load.
			Class.forName("com.siemens.mp.game.Light");
			platform = 1;
		} catch (ClassNotFoundException ex2) {
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				platform = 2;
			} catch (ClassNotFoundException ex3) {
				try {
					Class.forName("com.nokia.mid.ui.FullCanvas");
					platform = 3;
				} catch (ClassNotFoundException ex4) {
					try {
						Class.forName("net.rim.device.api.system.Application");
						platform = 4;
					} catch (ClassNotFoundException ex5) {
						try {
							Class.forName("com.mot.iden.util.Base64");
							platform = 5;
						} catch (Throwable ex6) {
							try {
								Class.forName("com.samsung.util.Vibration");
								platform = 7;
							} catch (Throwable ex7) {
							}
						}
					}
				}
			}
		}
	}

	public static Display getInstance() {
		return instance;
	}

	/**
	 * Binds the MIDlet and its FakeDisplay and allocates the buffer at the current logical size;
	 * the EDT is started only on the first call, later calls rebind and reallocate but reuse the
	 * running thread.
	 */
	public static void start(FakeMIDlet midlet) {
		Display.midlet = midlet;
		Display.display = FakeDisplay.getDisplay(midlet);
		instance.createBuffer();
		if (instance.thread == null) {
			instance.thread = new Thread(instance, "EDT");
			instance.thread.start();
		}
	}

	private void createBuffer() {
		synchronized (lock) {
			// Clearing the reference first lets the old image be reclaimed before the new one is
			// allocated.
			buffer = null;
			buffer = Image.createImage(canvasWidth, canvasHeight);
		}
	}

	/**
	 * 设置显示的对象
	 * 
	 * @param s 要显示的对象
	 */
	public final void setScreen(Animator s) {
		synchronized (lock) {
			// Repaints pending for the old screen are discarded first, even when the switch itself
			// is only queued.
			pendingCount = 0;
		}
		if (thread == null) {
			throw new IllegalStateException("本操作之前需要先初始化(init()方法)");
		}

		// Off the EDT the switch is queued as a SetScreenTask and applied later by
		// runPendingCalls, so the caller returns before it takes effect.
		if (isEdtThread() == false) {
			queue(new SetScreenTask(this, s));
			return;
		}

		// The old screen is deactivated and hidden before the new one is shown.
		if (currentScreen != null) {
			currentScreen.setActive(false);
			if (currentScreen.isShown()) {
				currentScreen.hide();
			}
		}

		if (s != null) {
			// Screens that ask to be resized are fitted to the whole logical canvas.
			if (s.needsResize()) {
				s.setOrigin(0, 0);
				s.setSize(canvasWidth, canvasHeight);
			}
			if (s.isShown() == false) {
				s.show();
			}
			s.setNeedsPaint(true);
		}

		synchronized (lock) {
			// notifyAll inside the lock only lets waiters run after this block exits, so the EDT,
			// which waits in run's first loop for a non-null currentScreen, sees the new value.
			lock.notifyAll();
			currentScreen = s;
			// Puts this canvas back on the display if another Displayable was shown, and resumes
			// the screen.
			makeCurrent();
			if (currentScreen != null) {
				currentScreen.setActive(true);
				lastKeyCode = 0;
				if (isEdtThread()) {
					if (currentScreen.needsResize() && ((currentScreen.getWidth() != getWidth()) || currentScreen.getHeight() != getHeight())) {
						currentScreen.setBounds(0, 0, getWidth(), getHeight());
						currentScreen.setNeedsPaint(true);
					}
				}
				// Queues the first paint of the new screen.
				addRepaint(currentScreen);
			}
		}
	}

	public final void addTransition(Effect e) {
		synchronized (lock) {
			transitions.addElement(e);
			// Setting transitioning at once drops device input from now until processTransition
			// finishes an effect.
			transitioning = true;
			lock.notifyAll();
		}
	}

	public final void makeCurrent() {
		if (display == null) {
			throw new IllegalStateException("Display is null");
		}
		// Acts only when another Displayable is current: clears displayShown, reapplies
		// full-screen mode and resumes the current screen.
		if (display.getCurrent() != this) {
			displayShown = false;
			display.setCurrent(this);
			setFullScreenMode(true);
			if (currentScreen != null) {
				currentScreen.resume();
			}
		}
	}

	public final void showDisplayable(Displayable displayable) {
		if (display == null) {
			throw new IllegalStateException("Display is null");
		}
		if (display.getCurrent() != displayable) {
			// Switching away resets all key-repeat and press state, so a key held when the other
			// Displayable appears will not repeat, and its later release is ignored because
			// pressed is false.
			repeating = false;
			repeatPending = false;
			nextRepeatTime = 0;
			repeatKeyCode = 0;
			pressed = false;
			display.setCurrent(displayable);
			displayShown = true;
		}
	}

	public final boolean isDisplayShown() {
		return displayShown;
	}

	public static FakeDisplay getDisplay() {
		return display;
	}

	public final void addRepaint(Element object) {
		// Requests are ignored for null and while another Displayable is shown; duplicates are
		// dropped by identity, so an element queued twice paints once, and beyond 50 distinct
		// elements a request is only logged and lost.
		if (object == null || displayShown) {
			return;
		}
		synchronized (lock) {
			for (int q = 0; q < pendingCount; q++) {
				if (pendingRepaints[q] == object) {
					return;
				}
			}
			if (pendingCount < pendingRepaints.length) {
				pendingRepaints[pendingCount] = object;
				pendingCount++;
				lock.notifyAll();
			} else {
				MultiME.out.println("绘制请求过多！");
			}
		}
	}

	public final boolean isEdtThread() {
		if (thread == Thread.currentThread()) {
			return true;
		} else {
			return false;
		}
	}

	private void queue(Runnable r) {
		// Throws on the EDT because invokeAndWait would then wait for a task only this thread can
		// run.
		if (isEdtThread()) {
			throw new IllegalStateException("Call serially must never be invoked from the EDT");
		}
		synchronized (lock) {
			pendingCalls.addElement(r);
			lock.notifyAll();
		}
	}

	public final void invokeAndWait(Runnable run) {
		// Blocks until the SyncTask reports finished, rechecking after every notifyAll, including
		// the one runPendingCalls sends after each batch; interrupts are ignored.
		SyncTask task = new SyncTask(run, 0);
		queue(task);
		synchronized (lock) {
			while (task.isFinished() == false) {
				try {
					lock.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	// 没有任何待处理的工作时返回true
	private boolean hasPendingWork() {
		// A busy screen or active key repeat counts as work, so the EDT keeps looping instead of
		// waiting.
		if ((currentScreen != null && currentScreen.isBusy())
			|| (transitions != null && transitions.size() != 0)
			|| (inputEvents.size() != 0)
			|| (pendingCount != 0)
			|| (pendingCalls.size() != 0)
			|| (repeating || repeatPending)) {
			return false;
		}
		return true;
	}

	public final void run() {
		synchronized (lock) {
			// Until a screen exists, only queued calls and transitions are processed. This is
			// how a setScreen made off the EDT gets applied. A call that fails is reported and
			// the wait for a screen goes on.
			while (currentScreen == null) {
				try {
					// Waits only when idle; any notifyAll on lock wakes it to check again.
					if (hasPendingWork()) {
						lock.wait();
					}
					if (transitions != null && transitions.size() > 0) {
						processTransition();
					} else {
						runPendingCalls();
					}
				} catch (Throwable t) {
					MultiME.out.println(t.getMessage());
				}
			}
		}
		long timeDelta;
		long now, currentTimerTick;
		// Main frame loop; every Throwable is printed and the loop goes on, so a failing screen
		// does not stop the EDT.
		while (true) {
			try {
				// The lock is held only for the wait, so other threads can queue work during the
				// frame.
				synchronized (lock) {
					if (hasPendingWork()) {
						lock.wait();
					}
				}
				long time = System.currentTimeMillis();
				try {
					// A running effect takes the whole frame: continue skips pacing, input,
					// repaint, update and queued calls, so invokeAndWait callers also wait until
					// the transitions end.
					if (transitions != null && transitions.size() != 0) {
						processTransition();
						continue;
					}
					// Sleeps until at least frameDelay ms have passed since time; with frameDelay
					// 30 and a measured delta of 12 it waits up to 18 ms, re-reading the clock
					// after each wake because notifyAll can cut the wait short.
					for (currentTimerTick = System.currentTimeMillis() + 1; (timeDelta = currentTimerTick - time) < frameDelay; currentTimerTick = System.currentTimeMillis() + 1) {
						synchronized (lock) {
							lock.wait(Math.max(1L, frameDelay - (timeDelta)));
						}
					}
				} catch (Exception ex) {
				}

				// Drains queued input oldest first, stopping if a handler starts a transition.
				while (inputEvents.size() > 0 && transitioning == false) {
					int[] event = (int[]) inputEvents.elementAt(0);
					inputEvents.removeElementAt(0);

					int[] ptr;
					switch (event[0]) {
					case 1:
						ptr = event;
						currentScreen.pressPointer(ptr[1], ptr[2]);
						break;

					case 2:
						ptr = event;
						currentScreen.releasePointer(ptr[1], ptr[2]);
						break;

					case 3:
						ptr = event;
						currentScreen.dragPointer(ptr[1], ptr[2]);
						break;

					case 4:
						int[] mEvent = event;
						// A key press goes first to App's quick-key handler; the screen sees it
						// only if no quick key consumed it.
						if (!App.getInstance().runQuickKey(mEvent[1]))
							currentScreen.pressKey(mEvent[1]);
						break;

					case 5:
						int[] ev = event;
						currentScreen.releaseKey(ev[1]);
						break;

					case 7:
						// The device canvas changed size: buffer and screen follow it as for a new
						// display mode.
						setDisplayMode(rotation);
						break;
					}
				}

				// Repaint and update run only if no transition was added during input dispatch.
				if (transitions == null || transitions.size() == 0) {
					flushRepaints();
					currentScreen.update();
				}
				if (transitioning == false) {
					now = System.currentTimeMillis();
					if (repeating && nextRepeatTime <= now) {
						// A long press runs its quick key once, instead of repeating the key.
						if (App.getInstance().runQuickKey(repeatKeyCode & 0xffff | 0x10000))
							repeating = false;
						else
							currentScreen.repeatKey(repeatKeyCode);
						// The next repeat is timed from now; since this check runs once per loop,
						// repeats come at most once per frame, about every 30 ms with the
						// defaults, not every 10.
						nextRepeatTime = System.currentTimeMillis() + repeatInterval;
					}
					// In this class repeatPending only feeds hasPendingWork, keeping the EDT from
					// sleeping until repeatPendingEnd.
					if (repeatPending && repeatPendingEnd <= now) {
						repeatPending = false;
					}
				}
				// Queued calls run last, after painting, so a queued SetScreenTask shows from the
				// next frame.
				runPendingCalls();
			} catch (Throwable ex) {
				MultiME.out.println(ex.getMessage());
			}
		}
	}

	private void flushRepaints() {
		int repaintCount;
		synchronized (lock) {
			// The arrays are swapped under lock and painted outside it, so addRepaint can keep
			// filling the other array meanwhile.
			repaintCount = pendingCount;
			Element[] temp = pendingRepaints;
			pendingRepaints = repaintBuffer;
			repaintBuffer = temp;
			pendingCount = 0;
		}

		Element f;
		if (repaintCount > 0) {
			Painter p = new Painter(buffer.getGraphics());
			for (int count = 0; count < repaintCount; count++) {
				f = repaintBuffer[count];
				// Only elements still dirty are painted; a clean one is left in repaintBuffer and
				// overwritten on a later swap.
				if (f.isDirty()) {
					// Transparent elements clear their background first so earlier pixels do not
					// show through.
					if (f.isTransparent()) {
						f.clearBackground();
					}
					repaintBuffer[count] = null;
					Rect r = f.getClipRect();
					int offsetX = f.getPaintX();
					int offsetY = f.getPaintY();
					// The element's clip rect is read and reset before painting, so each request
					// consumes it.
					f.setClip(null);
					// Without a clip rect, the clip is the element's full bounds at its paint
					// offset. The clip is set, not intersected, because the buffer's Graphics may
					// keep the clip of the previous element.
					if (r == null) {
						p.setClip(offsetX, offsetY, f.getWidth(), f.getHeight());
					} else {
						p.setClip(r.getX(), r.getY(), r.getWidth(), r.getHeight());
					}
					// Elements paint in their own coordinates; the translate is undone afterwards
					// because p is shared by the whole loop.
					p.translate(offsetX, offsetY);
					f.paint(p);
					p.translate(-offsetX, -offsetY);
				}
			}
			// One repaint call pushes the whole buffer to the device after all elements are drawn.
			repaint();
		}
	}

	protected final void paint(Graphics g) {
		// Draws the whole buffer at the origin; on platform 5 a transformed copy is built with
		// Image.createImage and drawn instead, allocating a new image on each paint.
		Image img = buffer;
		if (img != null) {
			if (platform == 5) {
				g.drawImage(Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), rotation), 0, 0, 0);
			} else {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), rotation, 0, 0, 0);
			}
		}
	}

	private void processTransition() {
		// Runs one step of the front effect: begins it on first use, renders a frame into the
		// buffer while it runs, and once it stops removes it, finishes it and clears
		// transitioning.
		Effect anim = (Effect) transitions.elementAt(0);
		if (anim != null) {
			if (!anim.isStarted()) {
				anim.begin();
			}
			if (!anim.isRunning()) {
				transitions.removeElementAt(0);
				anim.finish();
				// Input queued during the effect is dropped so it does not reach the screen that
				// follows.
				inputEvents.removeAllElements();
				transitioning = false;
			}
			else {
				anim.render(new Painter(buffer.getGraphics()));
			}
			repaint();
		}
		// Waiting idleWait ms (1 by default) releases lock after each step, letting other threads
		// queue work.
		if (idleWait > 0) {
			try {
				synchronized (lock) {
					lock.wait(idleWait);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void runPendingCalls() {
		int n;
		// The size check outside the lock only skips locking when nothing is queued; the count is
		// read again under lock.
		if ((n = pendingCalls.size()) > 0) {
			// Takes a snapshot under the lock before running, so calls queued by these tasks run in
			// the next round and none queued meanwhile is cleared unrun.
			Runnable[] v;
			synchronized (lock) {
				v = new Runnable[n = pendingCalls.size()];
				for (int i = 0; i < n; i++) {
					v[i] = (Runnable) pendingCalls.elementAt(i);
				}
				pendingCalls.removeAllElements();
			}
			for (int i = 0; i < n; i++) {
				v[i].run();
			}
			synchronized (lock) {
				// Wakes invokeAndWait callers so they can recheck their tasks.
				lock.notifyAll();
			}
		}
	}


	public void keyPressed(int keyCode) {
		// Device key callbacks are handed to MultiME's global handlers together with this canvas.
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	protected final void pointerDragged(int x, int y) {
		if (transitioning || currentScreen == null) {
			return;
		}
		// The first six drags after a release are dropped and the seventh onward queued, so small
		// moves around a tap are not reported; dragCount is reset only on release.
		dragCount++;
		if (dragCount < 7) {
			return;
		}
		int[] pos = transformPoint(x, y);
		x = pos[0];
		y = pos[1];
		queueInput(new int[] { 3, x, y });
	}

	protected final void pointerPressed(int x, int y) {
		if (transitioning || currentScreen == null) {
			return;
		}
		// Sets pressed so the matching release is queued; points are mapped from device to logical
		// coordinates first.
		pressed = true;
		int[] pos = transformPoint(x, y);
		x = pos[0];
		y = pos[1];
		queueInput(makePointerEvent(x, y, true));
	}

	protected final void pointerReleased(int x, int y) {
		if (transitioning || currentScreen == null) {
			return;
		}
		// The release is queued only if pressed was set by a press and not cleared since by
		// showDisplayable.
		if (pressed) {
			dragCount = 0;
			if (transitioning || currentScreen == null) {
				return;
			}
			// 转换一下XY坐标
			int[] xy = transformPoint(x, y);
			x = xy[0];
			y = xy[1];
			queueInput(makePointerEvent(x, y, false));
		}
	}

	/**
	 * 尺寸变化
	 * 
	 * @param width int
	 * @param height int
	 */
	protected final void sizeChanged(int width, int height) {
		if (currentScreen == null) {
			return;
		}
		// A type 7 event is queued only when the new device size differs from the screen's; the
		// EDT then calls setDisplayMode with the current rotation, which reads the new size from
		// the superclass.
		if (width == currentScreen.getWidth() && height == currentScreen.getHeight()) {
			return;
		}
		queueInput(new int[] { 7, width, height });
	}

	private int[] transformPoint(int x, int y) {
		// Maps device pointer coordinates to logical ones: with rotation 5 on a 240x320 device the
		// logical canvas is 320x240 and a touch at (40, 100) becomes (100, 240 - 40 = 200);
		// rotations not listed pass through unchanged.
		int[] xy = new int[] { x, y };
		switch (rotation) {
		case 3:
			xy[0] = canvasWidth - x;
			xy[1] = canvasHeight - y;
			break;

		case 5:
			xy[0] = y;
			xy[1] = canvasHeight - x;
			break;

		case 6:
			xy[0] = canvasWidth - y;
			xy[1] = x;
		}
		return xy;
	}

	private void queueInput(int[] e) {
		synchronized (lock) {
			inputEvents.addElement(e);
			lock.notifyAll();
		}
	}

	/**
	 * Builds arrays in the layout documented on inputEvents; key events carry only the code, so
	 * they have two entries.
	 */
	private static int[] makePointerEvent(int x, int y, boolean pressed) {
		if (pressed) {
			return new int[] { 1, x, y };
		} else {
			return new int[] { 2, x, y };
		}
	}

	private static int[] makeKeyEvent(int key, boolean pressed) {
		if (pressed) {
			return new int[] { 4, key };
		} else {
			return new int[] { 5, key };
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) {
			return;
		}
	}

	public final Animator getScreen() {
		return currentScreen;
	}

	/**
	 * Returns the logical size rather than the device size, which is read only through super.
	 */
	public final int getWidth() {
		return canvasWidth;
	}

	public final int getHeight() {
		return canvasHeight;
	}

	public final int getRotation() {
		return rotation;
	}

	public final void setDisplayMode(int rotation) {
		// Rotations 4 to 7 swap width and height, so a 240x320 device in mode 5 becomes 320x240;
		// the buffer is rebuilt and a resizable screen refitted only when the logical size really
		// changes, otherwise only rotation is stored.
		this.rotation = rotation;
		boolean changed = false;
		switch (rotation) {
		case 4:
		case 5:
		case 6:
		case 7:
			if (canvasWidth != super.getHeight() || canvasHeight != super.getWidth()) {
				canvasWidth = super.getHeight();
				canvasHeight = super.getWidth();
				changed = true;
				createBuffer();
			}
			break;

		default:
			if (canvasWidth != super.getWidth() || canvasHeight != super.getHeight()) {
				canvasWidth = super.getWidth();
				canvasHeight = super.getHeight();
				changed = true;
			}
		}
		if (changed) {
			createBuffer();
			if (currentScreen != null && currentScreen.needsResize()) {
				currentScreen.setOrigin(0, 0);
				currentScreen.setSize(canvasWidth, canvasHeight);
			}
		}
	}

	protected final void showNotify() {
		// Lets the current screen react before the superclass is notified.
		if (currentScreen != null) {
			currentScreen.onShow();
		}
		super.showNotify();
	}

	protected final void hideNotify() {
		super.hideNotify();
	}

	public static int getPlatform() {
		return platform;
	}

	public static int getAlphaLevels() {
		if (display == null) {
			throw new IllegalStateException("本操作之前需要先初始化(init()方法)");
		}
		return display.numAlphaLevels();
	}

	public final Image getBuffer() {
		return buffer;
	}

	// 统一的按键码: -201上 -202下 -203左 -204右 -205确定
	private int translateKeyCode(int keyCode) {
		// Game-action keys become the unified codes unless they are the matching number key, so 2,
		// 8, 4, 6 and 5 stay digits, and -10 keeps its code on FIRE.
		switch (getGameAction(keyCode)) {
		case UP:
			if (keyCode != KEY_NUM2)
				keyCode = -201;
			break;

		case DOWN:
			if (keyCode != KEY_NUM8)
				keyCode = -202;
			break;

		case LEFT:
			if (keyCode != KEY_NUM4)
				keyCode = -203;
			break;
		case RIGHT:
			if (keyCode != KEY_NUM6)
				keyCode = -204;
			break;

		case FIRE:
			if (keyCode != KEY_NUM5 && keyCode != -10)
				keyCode = -205;
			break;

		default:
			// Other keys are remapped per platform to the codes used elsewhere; platforms 0, 6, 7
			// and 8 keep the code.
			switch (platform) {
			case 1: // Siemens
				switch (keyCode) {
				case -12:
					keyCode = -11;
					break;

				case -11:
					keyCode = -10;
					break;

				case -4:
					keyCode = -7;
					break;

				case -1:
					keyCode = -6;
					break;
				}
				break;

			case 2: // Motorola
				switch (keyCode) {
				case -22:
					keyCode = -7;
					break;

				case -21:
					keyCode = -6;
					break;

				case -11:
					keyCode = -11;
					break;

				case -10:
					keyCode = -10;
					break;
				}
				break;

			case 3: // Nokia
				switch (keyCode) {
				case -20:
					keyCode = -23;
					break;
				}
				break;

			case 4: // BlackBerry
				switch (keyCode) {
				case -12:
					keyCode = -11;
					break;

				case -11:
					keyCode = -10;
					break;

				case -4:
					keyCode = -7;
					break;

				case -1:
					keyCode = -6;
					break;
				}
				break;

			case 5: // LG
				switch (keyCode) {
				case -21:
					keyCode = -7;
					break;

				case -20:
					keyCode = -6;
					break;

				case -12:
					keyCode = -11;
					break;

				case -11:
					keyCode = -10;
					break;
				}
				break;
			}
		}
		// Arrow codes are then rotated: 1 swaps up and down, 2 swaps left and right and -6 with
		// -7, 3 swaps both pairs, and 4 to 6 turn the four arrows, so with rotation 5 right (-204)
		// becomes up (-201).
		switch (rotation) {
		case 1:
			switch (keyCode) {
			case -202:
				keyCode = -201;
				break;

			case -201:
				keyCode = -202;
				break;
			}
			break;

		case 2:
			switch (keyCode) {
			case -204:
				keyCode = -203;
				break;

			case -203:
				keyCode = -204;
				break;

			case -7:
				keyCode = -6;
				break;

			case -6:
				keyCode = -7;
				break;
			}
			break;

		case 3:
			switch (keyCode) {
			case -204:
				keyCode = -203;
				break;

			case -203:
				keyCode = -204;
				break;

			case -202:
				keyCode = -201;
				break;

			case -201:
				keyCode = -202;
				break;
			}
			break;
		case 4:
			switch (keyCode) {
			case -204:
				keyCode = -202;
				break;

			case -203:
				keyCode = -201;
				break;

			case -202:
				keyCode = -204;
				break;

			case -201:
				keyCode = -203;
				break;
			}
			break;
		case 5:
			switch (keyCode) {
			case -204:
				keyCode = -201;
				break;

			case -203:
				keyCode = -202;
				break;

			case -202:
				keyCode = -204;
				break;

			case -201:
				keyCode = -203;
				break;
			}
			break;
		case 6:
			switch (keyCode) {
			case -204:
				keyCode = -202;
				break;

			case -203:
				keyCode = -201;
				break;

			case -202:
				keyCode = -203;
				break;

			case -201:
				keyCode = -204;
				break;
			}
			break;
		default:
		}
		return keyCode;
	}

	/**
	 * Repeats the static initializer: a new lock and a new instance, whose thread is null, replace
	 * the old ones, so start must run again before the new instance can show screens.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ct");
		idleWait = 1;
		AlertType types[] = new AlertType[] { AlertType.ALARM, AlertType.CONFIRMATION, AlertType.ERROR, AlertType.INFO, AlertType.WARNING };
		lock = new Object();
		instance = new Display();
	}

	public void __keyPressed(int keyCode) {
		// Queues the translated press and arms key repeat: repeats start 800 ms later and
		// repeatPending keeps the EDT awake for 1000 ms; input is dropped during a transition or
		// before a screen exists.
		if (transitioning || currentScreen == null) {
			return;
		}
		pressed = true;
		keyCode = translateKeyCode(keyCode);
		queueInput(makeKeyEvent(keyCode, true));
		repeating = true;
		repeatPending = true;
		repeatKeyCode = keyCode;
		nextRepeatTime = System.currentTimeMillis() + repeatDelay;
		repeatPendingEnd = System.currentTimeMillis() + repeatTimeout;
		lastKeyCode = keyCode;
	}

	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	/**
	 * Device repeat events are ignored; the EDT produces repeats itself from repeatKeyCode.
	 */
	public void __keyRepeated(int keyCode) {
	}

	public void __keyReleased(int keyCode) {
		// Repeat stops on any release while pressed, even one that is then dropped; the release is
		// queued only if it translates to the same code as the last press.
		if (pressed) {
			repeating = false;
			repeatPending = false;
			if (transitioning || currentScreen == null) {
				return;
			}
			keyCode = translateKeyCode(keyCode);
			if (keyCode != lastKeyCode) {
				return;
			}
			queueInput(makeKeyEvent(keyCode, false));
		}
	}

	public static void staticSuperCleaningRoutine() {
		// Resets static state; the instance, lock and running EDT are left as they are.
		idleWait = 0;
		platform = 0;
		display = null;
		midlet = null;
	}

}
