/*
 * Draws a vertical scroll bar whose track fills the element and whose thumb sits in proportion to
 * position within range; only the range and position setters repaint.
 */
package unnamed;

/**
 * A vertical scroll bar: a track and a thumb placed at position out of range.
 */
public class ScrollBar extends Element {
	private int range;
	private int position;
	private int thumbSize = 3;
	private int thumbColor;
	private int trackColor;

	public void setRange(int range) {
		this.range = range;
		repaint();
	}

	public void setPosition(int position) {
		this.position = position;
		repaint();
	}

	public void setThumbSize(int size) {
		thumbSize = size;
	}

	public void setThumbColor(int color) {
		thumbColor = color;
	}

	public void setTrackColor(int color) {
		trackColor = color;
	}

	protected void paint(Painter p) {
		if (!isVisible()) {
			return;
		}
		p.setColor(trackColor);
		p.fillRect(0, 0, getWidth(), getHeight());
		// The thumb is at least an eighth of the bar's height but never taller than the bar:
		// height 80 and thumbSize 3 give 10.
		int size = Math.min(Math.max(thumbSize, getHeight() >> 3), getHeight());
		// Positions past range pin the thumb to the bottom; with height 80, size 10, position 5
		// and range 10, y is 35; a range of zero keeps it at the top.
		int y = range > 0 ? (getHeight() - size) * Math.min(position, range) / range : 0;
		p.setColor(thumbColor);
		p.fillRect(0, y, getWidth(), size);
	}
}
