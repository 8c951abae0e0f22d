package unnamed;

import java.io.IOException;
import java.io.Reader;

import multime.MultiME;

/**
 * Buffered reader that can also read one line at a time
 */
public final class LineReader extends Reader
{
	private Reader source;
	
    private char[] buffer;
    
    private int position;
    private int limit;
    // The chars that were still buffered at mark; reset serves them again
    private String marked;

    static {
        MultiME.classLoaded("ao");
    }

    public LineReader(final Reader source)
    {
    	this.position = 0;
    	this.limit = 0;
    	this.marked = "";
    	
    	this.source = source;
        // Refills read up to 255 chars from the source at a time.
        this.buffer = new char[255];
        this.limit = 0;
    }

    /**
     * Wraps the IOException of source.close unchecked, so callers need no throws clause.
     */
    public final void close()
    {
        buffer   = null;
        position = 0;
        limit    = -1;

        try {
            source.close();
        } catch (final IOException ioe) {
            throw sneakyThrow(ioe);
        }
    }

    /**
     * Serves buffered chars first, then refills; len is cut to the room left in cbuf. Returns what
     * was copied, which is less than len once the source gives 0 or fewer chars, or -1 when the
     * source is at its end and nothing was copied.
     */
    public final int read(final char[] cbuf, final int off, int len) throws IOException
    {
        len = Math.min(len, cbuf.length - off);

        int read, total = 0;

        do {
            read = Math.max(limit - position, 0);

            total += read;

            if (total > len) {
                read -= (total - len);
                total = len;
            }

            System.arraycopy(buffer, position, cbuf, off + total - read, read);

            position += read;

            if (total >= len) {
                break;
            }

            position = 0;
            limit    = source.read(buffer);
        } while ((limit >= 0) && (limit > 0));

        return (total == 0 && limit < 0) ? -1 : total;
    }

    public final void mark(final int readlimit) throws IOException
    {
        source.mark(readlimit);

        marked = new String(buffer, position, Math.max(limit - position, 0));
    }

    /**
     * The chars buffered at mark come back ahead of the source, which resets to just after them.
     */
    public final void reset() throws IOException
    {
        source.reset();

        position = 0;
        limit    = marked.length();
        marked.getChars(0, limit, buffer, 0);
    }

    public final int read() throws IOException
    {
        if (position == limit) {
            position = 0;
            limit    = source.read(buffer);
        }

        if (position < limit) {
            return buffer[position++];
        }

        return -1;
    }

    public final boolean ready() throws IOException
    {
        return source.ready();
    }

    /**
     * Skips inside the buffer when it holds more than n chars; otherwise drops the buffer and
     * skips the rest in the source, counting both.
     */
    public final long skip(long n) throws IOException
    {
        int available = Math.max(limit - position, 0);

        if (available > n) {
            position += n;
        } else {
            position = 0;
            limit    = 0;
            n        = available + source.skip(n - available);
        }

        return n;
    }

    public final boolean markSupported()
    {
        return source.markSupported();
    }

    /**
     * Reads up to the next '\n', '\r' or "\r\n".
     *
     * @return The line without its terminator, or null at the end of the input
     */
    public final String readLine()
    {
        final StringBuffer result = new StringBuffer();
        String line = null;

        boolean foundCarriageReturn = false;

        // A '\r' followed by another char ends the line without consuming that char, so it starts
        // the next line.
        while (position <= limit) {
            if (position == limit) {
                try {
                    limit = source.read(buffer);
                } catch (final IOException ioe) {
                    throw sneakyThrow(ioe);
                }

                position = 0;

                // At the end of input a partial or '\r'-ended line is returned; nothing gives null.
                if (limit <= 0) {
                    if (result.length() > 0 || foundCarriageReturn) {
                        line = result.toString();
                    }

                    break;
                }
            }

            if (buffer[position] == '\r' && !foundCarriageReturn) {
                position++;

                foundCarriageReturn = true;
            } else if (buffer[position] == '\n') {
                position++;
                line = result.toString();

                break;
            } else if (foundCarriageReturn) {
                line = result.toString();

                break;
            } else {
                result.append(buffer[position++]);
            }
        }

        return line;
    }
    public static void staticClinitSuperClone() {
		MultiME.classLoaded("ao");
	}

	public static void staticSuperCleaningRoutine() { }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
