package unnamed;

/**
 * Gives the screen shown now.
 */
public interface Navigator {
	/**
	 * The screen on display at the moment of the call.
	 */
	Element getCurrentScreen();
}
