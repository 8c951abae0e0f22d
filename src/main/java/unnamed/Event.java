package unnamed;

/**
 * What a node sends to its EventHandler listeners: 2 popup closed, 3 menu command picked (source
 * the MenuItem, payload its MenuList), 4 and 5 the left and right soft keys.
 */
public final class Event {
	private final int type;
	private final Object source;

	/**
	 * The payload is accepted but not stored; only type and source are kept.
	 */
	public Event(int type, Object source, Object payload) {
		this.type = type;
		this.source = source;
	}

	public final int getType() {
		return type;
	}

	public final Object getSource() {
		return source;
	}
}
