package unnamed;

/**
 * The data a skin gives one node: its rectangles, colours, images and numbers, read by position by
 * the node that receives it (CoverScreen, AnimatedSprite, PlaylistScreen, EqualizerScreen) and by
 * Binder. The arrays callers fill or index without a null check are allocated here.
 */
public final class FrameSource {
	/** rects[0] is the node's bounds. */
	public Rect[] rects = new Rect[2];
	/** Colour rows; colors[0] is {foreground, background} for a plain node. */
	public int[][] colors = new int[4][];
	/**
	 * Arrays below without an initializer stay null until a skin fills them, so readers check
	 * before indexing.
	 */
	public int[][] attributes;
	public int[][] groups;
	public int[][] rows = new int[4][];
	public int[][] indices;
	/**
	 * One slot only, and EqualizerScreen.reload sets just images[0].
	 */
	public ImageSpec[] images = new ImageSpec[1];
	public ImageSpec[] icons;
	public ImageSpec[] backgrounds = new ImageSpec[1];
	public ImageSpec[] extraImages = new ImageSpec[1];
	public ImageSpec[] imageSpecs;
	public int[] insets;
	public int[] sizes;
	public int[] values;
	public int[] offsets;
	public int[] layoutFlags;
	/** flags[0] is whether an AnimatedSprite loops. */
	public boolean[] flags = new boolean[] { true };
	public String[] labels;
	/** Colour scheme (Binder.lookup) of a menu template. */
	public int styleId;
	/** Colour scheme of a list. */
	public int index;
}
