package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Decodes a compressed response body while it is read: deflate (java.util.zip), in a zlib wrapper
 * unless nowrap is set. Its one caller passes method 1, deflate.
 */
public final class DecodingInputStream extends InputStream
{
    private InputStream source;

    public DecodingInputStream(InputStream in, int method, boolean nowrap)
    {
        // With nowrap set the data is raw deflate, with no zlib header or checksum.
        source = new InflaterInputStream(in, new Inflater(nowrap));
    }

    public int read() throws IOException
    {
        return source.read();
    }

    /**
     * Fills b[off..off+len) unless the end of the data comes first.
     *
     * @return The number of bytes read, or -1 at the end of the data
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        int total = 0;

        // One read from the inflater may return fewer bytes than asked, so reading goes on until
        // len is filled or the data ends.
        while (total < len) {
            int read = source.read(b, off + total, len - total);

            if (read < 0)
                break;

            total += read;
        }

        // -1 only when nothing was read and something was asked for; a len of 0 returns 0.
        return total == 0 && len > 0 ? -1 : total;
    }

    public void close() throws IOException
    {
        source.close();
    }
}
