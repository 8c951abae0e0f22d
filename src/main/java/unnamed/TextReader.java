package unnamed;

import java.io.Reader;

/**
 * A Reader over a TextBuffer, so text held in memory can be parsed like a file (LrcFile.parse).
 */
public final class TextReader extends Reader
{
    private TextBuffer buffer;

    public TextReader(TextBuffer buffer)
    {
        this.buffer = buffer;
    }

    public int read(char[] chars, int off, int len)
    {
        return buffer.read(chars, off, len);
    }

    public void close()
    {
        // After close, buffer is null, so a later read throws NullPointerException.
        buffer = null;
    }
}
