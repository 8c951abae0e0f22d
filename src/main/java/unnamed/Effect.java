package unnamed;

/**
 * A transition Display runs frame by frame: begin() takes the snapshots, then render() paints a
 * frame and steps the positions until animate() reports the end, and finish() drops the images.
 * The source moves from sourceStart to sourceEnd and the target from targetStart to targetEnd by
 * stepX and stepY a frame, inside clip.
 */
public class Effect {
	protected Element source;
	protected Element target;
	protected Rect clip;
	protected int sourceStartX, sourceStartY, sourceEndX, sourceEndY;
	protected int targetStartX, targetStartY, targetEndX, targetEndY;
	protected int stepX, stepY;
	private Element backdrop;
	private boolean started;
	private boolean running;

	public Effect() {
	}

	/**
	 * Sets up the popup slide over a screen and queues it with Display: the screen stays at
	 * (screenX, screenY) under the popup, which moves from (startX, startY) to (endX, endY) by
	 * (stepX, stepY) a frame; the frames are clipped to the screen from screenTop down.
	 */
	public static void animate(ImageTransition t, CoverScreen screen, int screenTop, int screenX, int screenY, Popup popup, int startX, int startY, int endX, int endY, int stepX, int stepY) {
		t.setSource(screen);
		t.setTarget(popup);
		// The screen does not move: its start and end are the same point.
		t.sourceStartX = t.sourceEndX = screenX;
		t.sourceStartY = t.sourceEndY = screenY;
		t.setSourcePosition(startX, startY);
		t.setPosition(endX, endY);
		t.clip = new Rect(screenX, screenTop, screen.getWidth(), screen.getHeight());
		// Here this only stores the steps each frame.
		t.onResize(stepX, stepY);
		// Queued last, so every field is set before Display can begin the effect.
		Display.getInstance().addTransition(t);
	}

	public final boolean isStarted() {
		return started;
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * Must run before the first render(); loadImages() takes the snapshots the frames paint.
	 */
	public void begin() {
		started = true;
		running = true;
		loadImages();
	}

	public void render(Painter p) {
		// The buffer's Graphics may keep the clip of the last repaint.
		p.setClip(0, 0, Display.getInstance().getWidth(), Display.getInstance().getHeight());
		paint(p);
		// The frame is painted before the step, so the frame that reaches the end position is not
		// painted here; finish() repaints the screen after it.
		running = animate();
	}

	/**
	 * Drops the images and has the screen painted again.
	 */
	public void finish() {
		running = false;
		releaseImages();
		// With no backdrop, the screen Display currently shows is repainted. When there is none
		// either, nothing is repainted.
		Element e = backdrop != null ? backdrop : Display.getInstance().getScreen();
		if (e != null) {
			e.repaint();
		}
	}

	/**
	 * Moves one step; false when everything is at its end.
	 */
	public boolean animate() {
		// The base effect ends after one frame.
		return false;
	}

	public void paint(Painter p) {
	}

	public void loadImages() {
	}

	public void releaseImages() {
	}

	/**
	 * The steps a frame in x and y.
	 */
	public void onResize(int stepX, int stepY) {
		this.stepX = stepX;
		this.stepY = stepY;
	}

	public void setSource(Element e) {
		source = e;
	}

	public void setTarget(Element e) {
		target = e;
	}

	/**
	 * The element repainted when the effect ends.
	 */
	public void setBackdrop(Element e) {
		backdrop = e;
	}

	public void setClip(Rect r) {
		clip = r;
	}

	public void setStartPosition(int x, int y) {
		sourceStartX = x;
		sourceStartY = y;
	}

	public void setEndPosition(int x, int y) {
		sourceEndX = x;
		sourceEndY = y;
	}

	/**
	 * Where the target starts.
	 */
	public void setSourcePosition(int x, int y) {
		targetStartX = x;
		targetStartY = y;
	}

	/**
	 * Where the target ends.
	 */
	public void setPosition(int x, int y) {
		targetEndX = x;
		targetEndY = y;
	}
}
