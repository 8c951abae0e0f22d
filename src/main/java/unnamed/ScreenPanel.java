package unnamed;

import multime.MultiME;

/**
 * A TextLabel that draws exactly as its superclass does.
 */
public final class ScreenPanel extends TextLabel {

	static {
		MultiME.classLoaded("al");
	}

    /**
     * Nothing static to release.
     */
    public static void staticSuperCleaningRoutine() { }
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("al");
	}
	protected final void draw(final Painter painter)
	{
		super.draw(painter);
	}
}
