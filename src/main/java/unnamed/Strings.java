package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The text table of the user interface, read from a language file: UTF-8, one text per line,
 * the text of index n on line n (the first line is index 1).
 */
public final class Strings {

    public static String[] values = new String[0];

    /**
     * Reads the file at path (file:/// or resource://) into values; false when it cannot be read,
     * leaving values as they were.
     */
    public static boolean load(String path) {
        if (path == null) {
            return false;
        }
        InputStream in = Binder.openStream(path);
        if (in == null) {
            return false;
        }
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // A read or decoding error returns false before values is touched.
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return false;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        // A byte order mark is not part of the first text.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        Vector lines = new Vector();
        // Index 0 holds an empty text, so the first line is values[1].
        lines.addElement("");
        int start = 0;
        // With <=, a file that ends in '\n' gives a last empty text; an empty file gives values of
        // length 2, both "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Lines ending in "\r\n" lose the '\r' as well.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        // The table is replaced in one step, only after the whole file was split.
        values = table;
        return true;
    }
}
