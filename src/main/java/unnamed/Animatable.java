package unnamed;

/**
 * A screen child whose skin data the screen binds and reloads, and whose images it releases.
 */
public interface Animatable {
	FrameSource getPrimaryData();

	void reload();

	/**
	 * Frees the child's images when the screen lets them go.
	 */
	void release();
}
