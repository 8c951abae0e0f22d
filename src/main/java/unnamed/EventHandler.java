package unnamed;

/**
 * Receives the events of the nodes it listens to.
 */
public interface EventHandler {
	/**
	 * Implementations filter by getSource(); EqualizerScreen ignores anything that is not a
	 * MenuItem.
	 */
	void handleEvent(Event e);
}
