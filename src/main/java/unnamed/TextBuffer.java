package unnamed;

/**
 * The characters of a String with a read position, the source a TextReader reads from.
 */
public final class TextBuffer
{
    private String text;
    private int position;

    public TextBuffer(String text)
    {
        this.text = text == null ? "" : text;
        this.position = 0;
    }

    /**
     * Copies up to len chars from the read position into chars.
     *
     * @return The number of chars copied, or -1 when all have been read
     */
    public int read(char[] chars, int off, int len)
    {
        int left = text.length() - position;

        // Once every char is copied, left is 0, so every further call returns -1, as a Reader's
        // end of stream.
        if (left <= 0)
            return -1;

        if (len > left)
            len = left;

        text.getChars(position, position + len, chars, off);
        position += len;

        return len;
    }
}
