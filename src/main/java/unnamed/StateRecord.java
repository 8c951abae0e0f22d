package unnamed;

/**
 * Row renderer settings of a list or menu: the skin data (icons, colours, insets) its rows are
 * drawn with.
 */
public class StateRecord extends Element {
	private FrameSource data;

	public void setData(FrameSource data) {
		this.data = data;
	}

	/**
	 * Binds the skin data to this record again.
	 */
	public void reload() {
		if (data != null) {
			Binder.bind(data, this);
		}
	}
}
