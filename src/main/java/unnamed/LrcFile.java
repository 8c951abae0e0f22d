package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

/**
 * Lyrics in the .lrc format: lines with one or more [mm:ss.xx] time tags, kept sorted by time,
 * and the [offset:ms] adjustment. Loaded from a file or parsed from text, and saved as a file.
 */
public final class LrcFile
{
    private String path;
    // Times in ms as written in the tags, ascending; texts[i] is shown from times[i]
    private int[] times = new int[0];
    private String[] texts = new String[0];
    // [offset:ms]: a positive offset shows every line that much sooner
    private int offset = 0;

    public LrcFile()
    {
    }

    /**
     * Reads and parses the .lrc file at path (a file:/// address).
     *
     * @throws IOException When the file does not exist or cannot be read
     */
    public void loadFile(String path) throws IOException
    {
        InputStream in = Binder.openStream(path);

        if (in == null)
            throw new IOException("No file " + path);

        try {
            parse(new EncodingAwareReader(in));
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the lyrics with those read from reader. Text before the first time tag of a line
     * and tags other than times and offset are ignored; a line with several time tags is shown at
     * each of those times.
     */
    public void parse(Reader reader)
    {
        LineReader lines = new LineReader(reader);
        Vector lineTimes = new Vector();
        Vector lineTexts = new Vector();
        int newOffset = 0;
        String line;

        while ((line = lines.readLine()) != null) {
            // Grows by doubling, so a line may carry any number of time tags.
            int[] tagTimes = new int[8];
            int tagCount = 0;
            int pos = 0;

            while (pos < line.length() && line.charAt(pos) == '[') {
                int end = line.indexOf(']', pos);

                if (end < 0)
                    break;

                String tag = line.substring(pos + 1, end).trim();
                int time = parseTime(tag);

                if (time >= 0) {
                    if (tagCount == tagTimes.length) {
                        int[] more = new int[tagCount * 2];
                        System.arraycopy(tagTimes, 0, more, 0, tagCount);
                        tagTimes = more;
                    }
                    tagTimes[tagCount++] = time;
                } else if (tag.startsWith("offset:")) {
                    String value = tag.substring(7).trim();

                    if (value.startsWith("+"))
                        value = value.substring(1);
                    try {
                        // The last parsable offset tag in the file wins. A value that does not
                        // parse leaves the earlier one.
                        newOffset = Integer.parseInt(value);
                    } catch (NumberFormatException ignored) {
                    }
                }

                pos = end + 1;
            }

            // Text after the tags, trimmed. A line without time tags adds nothing.
            String text = line.substring(pos).trim();

            for (int i = 0; i < tagCount; i++) {
                // Inserted after every line with the same or an earlier time, so equal times keep
                // the order of the file.
                int at = lineTimes.size();

                // Scans back from the end, so a file already in time order inserts each line in
                // constant time.
                while (at > 0 && ((Integer) lineTimes.elementAt(at - 1)).intValue() > tagTimes[i])
                    at--;

                lineTimes.insertElementAt(new Integer(tagTimes[i]), at);
                lineTexts.insertElementAt(text, at);
            }
        }

        times = new int[lineTimes.size()];
        texts = new String[lineTexts.size()];

        for (int i = 0; i < times.length; i++)
            times[i] = ((Integer) lineTimes.elementAt(i)).intValue();

        lineTexts.copyInto(texts);
        offset = newOffset;
    }

    /**
     * @return The time in ms of a "mm:ss", "mm:ss.xx" or "mm:ss:xx" tag, or -1 if tag is not a time
     */
    private static int parseTime(String tag)
    {
        int colon = tag.indexOf(':');

        if (colon <= 0)
            return -1;

        try {
            int minutes = Integer.parseInt(tag.substring(0, colon));
            String rest = tag.substring(colon + 1);
            int sep = rest.indexOf('.');

            if (sep < 0)
                sep = rest.indexOf(':');

            // "01:02.5" gives 62 s plus 500 ms, 62500. "01:02.34" gives 62340.
            int seconds = Integer.parseInt(sep < 0 ? rest : rest.substring(0, sep));
            int millis = 0;

            if (sep >= 0) {
                String fraction = rest.substring(sep + 1);

                // Digits past the third are dropped, so "02.3456" reads 345 ms.
                if (fraction.length() > 3)
                    fraction = fraction.substring(0, 3);

                if (fraction.length() > 0) {
                    millis = Integer.parseInt(fraction);

                    // Hundredths ("xx") and tenths ("x") scale up to ms
                    for (int i = fraction.length(); i < 3; i++)
                        millis *= 10;
                }
            }

            // A negative part such as "-1:00" is not a time, and the tag is skipped.
            if (minutes < 0 || seconds < 0 || millis < 0)
                return -1;

            return (minutes * 60 + seconds) * 1000 + millis;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isLoaded()
    {
        return times.length > 0;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Writes the lyrics to the path as an .lrc file (UTF-16LE with its byte order mark), one time
     * tag per line, with the offset tag first when there is one.
     *
     * @throws IOException When the file cannot be written
     */
    public void save() throws IOException
    {
        StringBuffer out = new StringBuffer();

        if (offset != 0)
            out.append("[offset:").append(offset).append("]\r\n");

        for (int i = 0; i < times.length; i++) {
            // Milliseconds below ten are lost. 62345 ms is written as "[01:02.34]". Minutes above
            // 99 take more than two digits.
            int hundredths = times[i] / 10;

            out.append('[');
            appendTwoDigits(out, hundredths / 6000);
            out.append(':');
            appendTwoDigits(out, hundredths / 100 % 60);
            out.append('.');
            appendTwoDigits(out, hundredths % 100);
            out.append(']').append(texts[i]).append("\r\n");
        }

        if (!MediaFileManager.writeTextFile(path, out.toString(), false))
            throw new IOException(path);
    }

    private static void appendTwoDigits(StringBuffer out, int value)
    {
        if (value < 10)
            out.append('0');

        out.append(value);
    }

    public String getLine(int i)
    {
        return texts[i];
    }

    /**
     * @return The index of the line shown at mediaTimeMs (the offset applied), or -1 before the
     *         first line
     */
    public int indexAt(long mediaTimeMs)
    {
        // With offset 500 and media time 1000, the line is the last one tagged at or before 1500.
        long time = mediaTimeMs + offset;
        int low = 0;
        int high = times.length - 1;
        int found = -1;

        while (low <= high) {
            int middle = (low + high) >>> 1;

            if (times[middle] <= time) {
                found = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }

        return found;
    }
}
