package unnamed;

/**
 * One entry of BitmapFont's glyph table: a run of characters from firstChar on, all with the same
 * width and height, whose bitmaps start at dataOffset in the font data. fontCode is the loaded
 * font's code, shared by all ranges.
 */
public final class GlyphRange {
	/**
	 * Static, so every range reports the code of the font loaded last.
	 */
	public static int fontCode;
	public int width;
	public int height;
	public int firstChar;
	public int dataOffset;
	public int glyphSize;
}
