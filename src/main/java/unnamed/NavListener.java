package unnamed;

/**
 * Told when the selected row of a list moves.
 */
public interface NavListener {
	/**
	 * ScrollList calls this only when the focused index actually changes, after clamping.
	 */
	void updateCommands(int oldIndex, int newIndex);
}
