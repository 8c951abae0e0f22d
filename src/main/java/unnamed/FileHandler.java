package unnamed;

/**
 * Receives the events of the nodes it listens to.
 */
public interface FileHandler {
	void handleEvent(Event e);
}
