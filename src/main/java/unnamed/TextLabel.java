package unnamed;

/**
 * A text label node: draws its label in its font and foreground colour, vertically centred.
 */
public class TextLabel extends ChildNode {

	protected void paintContent(Painter p) {
		if (getImage() != null) {
			p.drawImage(getImage(), 0, 0, 0);
		}
		String text = getLabel();
		if (text != null) {
			BitmapFont font = getFont();
			p.setFont(font);
			p.setColor(getForegroundColor());
			// >> binds looser than -, so this halves height minus font height: 40 and 16 give y
			// 12.
			p.drawString(text, 0, getHeight() - font.getHeight() >> 1, 0);
		}
	}
}
