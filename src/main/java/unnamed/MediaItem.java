/*
 * A list entry carrying an icon, path, URL and subtitle. The caption is stored as its tag and the
 * file name as its label, and a new item starts visible. paintContent draws nothing here; reading
 * and painting these fields is up to other code.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MediaItem extends Element {
	private Image icon;
	private String path;
	private String url;
	private String subtitle;

	static {
		MultiME.classLoaded("bv");
	}

	/**
	 * No caption or icon; only the label is set.
	 */
	public MediaItem(final String filePath) {
		init(null, null, filePath);
	}

	public MediaItem(final String caption, final Image icon, final String fileName) {
		init(caption, icon, fileName);

	}

	private void init(final String caption, final Image icon, final String fileName) {
		setTag(caption);
		this.icon = icon;
		setLabel(fileName);
		setVisible(true);
	}

	public final Image getIcon() {
		return icon;
	}

	public final void setIcon(final Image icon) {
		this.icon = icon;
	}

	public final String getPath() {
		return path;
	}

	public final void setPath(final String path) {
		this.path = path;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * The second line of the row, such as the artist of a track.
	 */
	public final String getSubtitle() {
		return subtitle;
	}

	public final void setSubtitle(final String subtitle) {
		this.subtitle = subtitle;
	}

	protected final void paintContent(final Painter g) {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bv");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
