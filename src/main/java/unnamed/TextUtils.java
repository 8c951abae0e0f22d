package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import multime.MultiME;

/**
 * Utility methods for manipulating Strings, encoding, and the like
 */
public final class TextUtils
{
    /**
     * Widths of chars 0..255, plus slot 256 shared by every char above 0xFF, so arrays of this
     * size must keep 257 entries.
     */
    private static short[] charWidths;

    /**
     * Font whose widths are in charWidths; compared on each call to skip recomputing.
     */
    private static BitmapFont font;

    static {
        MultiME.classLoaded("ak");
        charWidths = new short[257];
    }

    /**
     * Refills charWidths only when lastFont differs from the cached font in size, face or style;
     * otherwise the cache is reused as is.
     */
    private static final void cacheFontWidths(BitmapFont lastFont)
    {
        if (((lastFont != null) && (TextUtils.font == null)) || (lastFont.getSize() != TextUtils.font.getSize()) || (lastFont.getFace() != TextUtils.font.getFace()) || (lastFont.getStyle() != TextUtils.font.getStyle())) {
            int i = 0;

            for (; i < 256; i++) {
                charWidths[i] = (short) lastFont.charWidth( (char) i);
            }

            // Width used for every character above 0xFF, cached in last position
            charWidths[i] = (short) lastFont.charWidth('\u6c49');

            TextUtils.font = lastFont;
        }
    }

    /**
     * Decodes an array of scrambled values into a string.
     *
     * @param codes Scrambled values, one per character
     * @return String representing the decoded characters.
     */
    public static String decodeChars(int[] codes)
    {
        char[] chars = new char[codes.length];

        for (int i = 0; i < codes.length; i++) {
            // Each char is the bitwise NOT of its code minus its index; e.g. code -66 at index 0
            // gives ~(-66) - 0 = 65.
            chars[i] = (char) (~codes[i] - i);
        }

        return new String(chars);
    }

    /**
     * Unmasks the payload in place by XOR-ing it with a 4-byte key taken from its 12-byte trailer
     *
     * @param payloadBuffer Payload followed by the 12-byte trailer
     * @return false if the trailer does not start with '!', true otherwise
     */
    public static boolean unmaskPayload(byte[] payloadBuffer)
    {

        // Trailer layout, from length-12: byte 0 must be '!', byte 1 selects key order, bytes 4..7
        // are the big-endian message size, bytes 8..11 are the four key bytes. Bytes 2 and 3 are
        // not read.
        int maskLength;

        maskLength = payloadBuffer.length;

        char delim = (char) payloadBuffer[maskLength - 12];

        byte keyOrder = payloadBuffer[maskLength - 11];

        int messageSize = ( (payloadBuffer[maskLength - 8] & 0xff) << 24)
                + ( (payloadBuffer[maskLength - 7] & 0xff) << 16)
                + ( (payloadBuffer[maskLength - 6] & 0xff) << 8)
                + (payloadBuffer[maskLength - 5] & 0xff);

        byte[] keyBytes = new byte[4];

        for (int i = 0; i < 4; i++) {
            keyBytes[i] = payloadBuffer[maskLength - 4 + i];
        }

        if (delim != '!') {

            return false;
        }

        byte[] mask4 = new byte[4];

        // Each 2-bit field of the selector picks one key byte; e.g. selector 0xE4 (11 10 01 00)
        // gives key bytes 0, 1, 2, 3 in that order.
        mask4[0] = keyBytes[keyOrder & 0x03];
        mask4[1] = keyBytes[ (keyOrder >> 2) & 0x03];
        mask4[2] = keyBytes[ (keyOrder >> 4) & 0x03];
        mask4[3] = keyBytes[ (keyOrder >> 6) & 0x03];

        int maskIndex = 0;
        // Whole groups of four run while i < size - 4; the remaining 1 to 4 bytes go through the
        // tail checks. E.g. size 10: groups at 0 and 4 cover 8 bytes, the tail covers 2.
        int stop = messageSize - 4;

        for (int i = 0; i < stop; i += 4) {
            payloadBuffer[maskIndex++] ^= mask4[0];

            payloadBuffer[maskIndex++] ^= mask4[1];

            payloadBuffer[maskIndex++] ^= mask4[2];

            payloadBuffer[maskIndex++] ^= mask4[3];
        }

        // Handle partial sections
        if (maskIndex < messageSize) {
            payloadBuffer[maskIndex] ^= mask4[0];
        }

        // The pre-increment moves to the next tail byte before each bound check.
        if (++maskIndex < messageSize) {
            payloadBuffer[maskIndex] ^= mask4[1];
        }

        if (++maskIndex < messageSize) {
            payloadBuffer[maskIndex] ^= mask4[2];
        }

        if (++maskIndex < messageSize) {
            payloadBuffer[maskIndex] ^= mask4[3];
        }

        // Clear the 12-byte trailer
        int end = payloadBuffer.length;

        // Zeroes the trailer after unmasking, so the key and size no longer sit in the buffer.
        for (int i = (end - 12); i < end; i++) {
            payloadBuffer[i] = 0;
        }

        return true;
    }

    /**
     * Decrypts a 64-bit block with TEA (16 rounds), using a key made of one
     * 32-bit word repeated four times, and returns the result as 16 hex digits.
     *
     * @param i0 First 32-bit word of the block, in hex
     * @param i1 Second 32-bit word of the block, in hex
     * @param m_key 32-bit key word, in hex
     * @param modifier Text appended to the result
     * @return The decrypted block as zero-padded hex, followed by the modifier
     */
    public static String teaBlock(String i0, String i1, String m_key, String modifier) {

        //The TEA algorithm requires a 64bit block size and a 128bit key.
        //P = (int32 * 2) input block
        //K = (int32 * 4) 128bit key
        int[] P = new int[2];
        int[] final_message = new int[2];
        int[] K = new int[4];

        // parseLong takes up to 16 hex digits; the int cast keeps the low 32 bits, so "ffffffff"
        // becomes -1.
        long tmpval = Long.parseLong(i0,16);
        P[0] = (int) tmpval;

        tmpval = Long.parseLong(i1,16);
        P[1] = (int) tmpval;

        tmpval = Long.parseLong(m_key,16);

        K[0] = (int) tmpval;
        K[1] = K[0];
        K[2] = K[0];
        K[3] = K[0];

        //# of iterations
        final int N = 16;
        final int NUM = 0x9e3779b9;
        final int NEGNUM = 0x61c88647;
        
        // Decryption starts from the sum reached after 16 encryption rounds; adding NEGNUM equals
        // subtracting NUM modulo 2^32, since 0x9e3779b9 + 0x61c88647 = 2^32.
        int v0 = P[0], v1 = P[1], sum = NUM * N, i;     //set up
        int k0 = K[0], k1 = K[1], k2 = K[2], k3 = K[3];     //cache key
        for(i=0; i < N; i++) {
            // v1 is undone before v0, the reverse of the encryption order.
            v1 -= ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
            v0 -= ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
            sum += NEGNUM;
        }
        
        final_message[0] = v0;
        final_message[1] = v1;
       
        int len = 0;
        int power = 0;
        
        String digits0 = Integer.toHexString(final_message[0]);
        String digits1 = Integer.toHexString(final_message[1]);
        
        // Left-pads to 8 hex digits: 10^len, minus its leading 1, is len zeros. E.g. "1a2b" gives
        // len 4, 10000, "0000", so "00001a2b".
        len = 8 - digits0.length();
        power = 1;
        
        for(int k=0; k<len; k++)
            power *=10;
        
        String zeros = "" + power;
        zeros = zeros.substring(1);
        String hex0 = zeros + digits0;
        
        len = 8 - digits1.length();
        power = 1;
        
        for(int k=0; k<len; k++)
            power *=10;
        
        zeros = "" + power;
        zeros = zeros.substring(1);
        String hex1 = zeros + digits1;
        
        return hex0 + hex1 + modifier;
    }

    /**
     * Utility method to split a String into a string array on a delimiter.
     * The delimiter is taken to be one character long; an empty last piece is dropped.
     *
     * @param original Text to split
     * @param delim Delimiter to split on
     * @return The pieces, or null if original is null
     */
    public static String[] splitString(String original, String delim) {
        if (original == null) {
            return null;
        }
        // Only one char is skipped after each match, whatever delim's length.
        int stopIndex = 0;

        Vector stringList = new Vector();

        // Empty pieces between adjacent delimiters are kept: "a,,b" gives a, "", b, while "a,"
        // gives only a.
        while ( (stopIndex = original.indexOf(delim)) != -1) {
            stringList.addElement(original.substring(0, stopIndex));
            original = original.substring(stopIndex + 1, original.length());
        }

        if ( (original != null) && (!original.equals(""))) {
            stringList.addElement(original);
        }

        String strings[] = new String[stringList.size()];
        stringList.copyInto(strings);

        return strings;
    }

    /**
     * Computes the width of the specified string from cached character widths.
     *
     * @param text The text to measure.
     * @param font The font to measure with.
     * @return The width in pixels.
     */
    public static final int measureWidth(String text, BitmapFont font)
    {
        // Chars above 0xFF all count the width cached for slot 256.
        cacheFontWidths(font);

        int width = 0, ch;
        final int length = text.length();

        for (int i = 0; i < length; i++) {
            ch = text.charAt(i);

            if (ch < 0x100) {
                width += charWidths[ch];
            } else {
                // Characters above 0xFF share the width cached in last position
                width += charWidths[256];
            }
        }

        return width;
    }

    /**
     * Breaks string into multiple lines based on available width
     *
     * @param text Text to wrap
     * @param font Font used to measure the text
     * @param availableWidth Maximum line width in pixels
     * @return The wrapped lines
     */
    public static final String[] wrapText(String text, BitmapFont font, int availableWidth) {

        if (text == null) {
            return new String[] { "" };
        }

        // Breaks happen only at the start of a run of ASCII letters and digits, so a word moves
        // whole to the next line.
        int lastBreakPosition = -1; // Start of the current run of letters and digits, -1 if none

        int index = 0, ch = 0, lastBreakWidth = 0, currentWidth = 0;

        char oldCh;  // Copy char for cr/lf comparisons

        Vector vLines = new Vector();

        cacheFontWidths(font);

        while (text.length() > index) {

            // Previous char, so the '\n' of a "\r\n" pair does not end a second, empty line.
            oldCh = (char) ch;
            ch = text.charAt(index++);

            // '\r' ends the line; the text before it is emitted and the rest restarts at index 0.
            if (ch == '\r') {
                if (index > 0) {
                    vLines.addElement(text.substring(0, index - 1));
                    text = text.substring(index);
                    index = 0;
                }

                lastBreakPosition = -1;	// Indicate no break position
                currentWidth  = 0;
                continue;
            }

            if (ch == '\n') {

                // A '\n' right after '\r' was already handled as the same line end.
                if (oldCh != '\r') {
                    if (index > 0) {
                        vLines.addElement(text.substring(0, index - 1));
                        text = text.substring(index);
                        index = 0;
                    }

                    lastBreakPosition = -1;	// Indicate no break position
                    currentWidth  = 0;
                }

                continue;
            }

            int charWidth;

            if (ch < 0x100) {
                charWidth = charWidths[ch];
            } else {
                charWidth = charWidths[charWidths.length - 1];  // Cached in last position
            }

            // Record where a run of letters and digits starts
            if ( ((ch > 0x2F) && (ch < 0x3A)) || ((ch > 0x40) && (ch < 0x5B)) || ((ch > 0x60) && (ch < 0x7B)) ) {
                if (lastBreakPosition < 0) {
                    lastBreakPosition = index - 1;
                    lastBreakWidth = currentWidth + charWidth;
                }
            } else {
                lastBreakPosition = -1;	// Indicate no break position
                lastBreakWidth = 0;
            }

            currentWidth  += charWidth;

            // A line's first character stays on it even when it alone fills the width.
            if (currentWidth >= availableWidth && index > 1) {
                // A run starting at position 0 cannot be moved, since that would emit an empty
                // line; it falls to the hard break instead.
                if ( (lastBreakPosition > 0) && (lastBreakWidth > 0)) {
                    // The moved run is measured again from the start of the next line.
                    index = 0;
                    currentWidth  = 0;
                    lastBreakWidth = 0;

                    vLines.addElement(text.substring(0, lastBreakPosition));
                    text = text.substring(lastBreakPosition);
                } else {
                    currentWidth  = 0;
                    // Hard break: the line ends just before the overflowing character.
                    index--;	// Move the overflowing character to the next line

                    vLines.addElement(text.substring(0, index));
                    text = text.substring(index);
                    index = 0;
                }

                lastBreakPosition = -1;
            } else if (index >= text.length()) {
                break;
            }
        }

        // Add the last line
        vLines.addElement(text);

        String[] results = new String[vLines.size()];
        vLines.copyInto(results);

        return results;
    }

    /**
     * Formats the given seconds into MM:SS display format
     *
     * @param durationSeconds Number of seconds to format
     * @return Formatted duration of the given seconds
     */
    public static String formatDuration(int durationSeconds)
    {
        if (durationSeconds < 0) {
            durationSeconds = 0;
        }

        // Adding 100 then dropping the first digit forces two digits; e.g. 125 s gives 102 and
        // 105, so "02:05". Minutes wrap at 60: 3660 s gives "01:00".
        String minutes = String.valueOf( ( ( (durationSeconds / 60) % 60) + 100)).substring(1);  // removes leading 1, and ensures two digits
        String seconds = String.valueOf(  ( (durationSeconds % 60) + 100)).substring(1);

        return minutes + ":" + seconds;
    }

    /**
     * Gets the current time as as string
     *
     * @param return24Hr Ignored; the time is always in 24 hour format
     * @return current time in HH:MM format
     */
    public static String currentTime(boolean return24Hr)
    {
        Calendar date = Calendar.getInstance();

        date.setTimeZone(TimeZone.getDefault());

        return formatClock(date, true);
    }

    /**
     * Pads hour and minute to two digits; e.g. 9:05 gives "09:05".
     */
    private static String formatClock(Calendar date, boolean return24Hr)
    {
        String currentTime;
        int hr, min;

        if (return24Hr) {
            hr  = date.get(Calendar.HOUR_OF_DAY);
            min = date.get(Calendar.MINUTE);

            currentTime = (hr < 10 ? "0" : "") + hr + (min < 10 ? ":0" : ":") + min;
        } else {
            hr  = date.get(Calendar.HOUR);
            min = date.get(Calendar.MINUTE);

            // AM = 0, PM = 1
            String amPm = (date.get(Calendar.AM_PM) == 0) ? "AM" : "PM";

            currentTime = (hr < 10 ? "0" : "") + hr + (min < 10 ? ":0" : ":") + min + amPm;
        }

        return currentTime;
    }

    /**
     * @param timestamp epoch time in millis
     * @param return24HourTime Ignored; the time is always in 24 hour format
     * @return String representing the time in HH:MM format
     */
    public static String formatTimestamp(int timestamp, boolean return24HourTime)
    {
        Calendar rightNow = Calendar.getInstance();

        rightNow.setTimeZone(TimeZone.getDefault());
        // The int argument widens to long milliseconds, so only up to 2^31 - 1 ms after the epoch
        // can be given.
        rightNow.setTime(new Date(timestamp));

        return formatClock(rightNow, true);
    }

    /**
     * Renders current date as mm, dd and yyyy (padded with leading zeros) joined by the
     * delimiter, followed by the day of the week (0 = Sunday) in parenthesis
     *
     * @param dateDelim String separator for the date fields
     * @param return24Hr Ignored
     * @return The formatted date
     */
    public static String formatDate(String dateDelim, boolean return24Hr) {
        Calendar rightNow = Calendar.getInstance();

        rightNow.setTimeZone(TimeZone.getDefault());

        int month = rightNow.get(Calendar.MONTH) + 1;  // Jan is 0
        int day   = rightNow.get(Calendar.DAY_OF_MONTH);
        int year  = rightNow.get(Calendar.YEAR);

        String monthZero = month < 10 ? "0" : "";
        String dayZero   = day < 10 ? "0" : "";

        String date = monthZero + month + dateDelim + dayZero + day + dateDelim + year;

        // Add the current day of the week in parenthesis
        date += "(" + (rightNow.get(Calendar.DAY_OF_WEEK) - 1) + ")";

        return date;
    }

    /**
     * URL-encodes the text: reserved characters are percent-encoded and
     * characters above 0x7F are percent-encoded as UTF-8.
     *
     * @param text String to be encoded
     * @return encoded version of the string, or null if text is null
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return null;
        }

        char ch;
        StringBuffer urlEncodedString = new StringBuffer();

        for (int c = 0; c < text.length(); c++) {
            ch = text.charAt(c);

            switch (ch) {
                case 0x0020:
                case '\0':
                    urlEncodedString.append("%20");
                    break;

                case '!':
                    urlEncodedString.append("%21");
                    break;

                case '#':
                    urlEncodedString.append("%23");
                    break;

                case '%':
                    urlEncodedString.append("%25");
                    break;

                case '&':
                    urlEncodedString.append("%26");
                    break;

                case '\'':
                    urlEncodedString.append("%27");
                    break;

                case '+':
                    urlEncodedString.append("%2b");
                    break;

                case '-':
                    urlEncodedString.append("%2D");
                    break;

                case '.':
                    urlEncodedString.append("%2E");
                    break;

                case '/':
                    urlEncodedString.append("%2F");
                    break;

                case ':':
                    urlEncodedString.append("%3A");
                    break;

                case ';':
                    urlEncodedString.append("%3B");
                    break;

                case '<':
                    urlEncodedString.append("%3c");
                    break;

                case '=':
                    urlEncodedString.append("%3d");
                    break;

                case '>':
                    urlEncodedString.append("%3e");
                    break;

                case '?':
                    urlEncodedString.append("%3F");
                    break;

                case '[':
                    urlEncodedString.append("%5b");
                    break;

                case '\\':
                    urlEncodedString.append("%5c");
                    break;

                case ']':
                    urlEncodedString.append("%5d");
                    break;

                case '^':
                    urlEncodedString.append("%5e");
                    break;

                case '{':
                    urlEncodedString.append("%7b");
                    break;

                case '}':
                    urlEncodedString.append("%7d");
                    break;

                case '~':
                    urlEncodedString.append("%7E");
                    break;

                default:
                    if (ch < 0x0080) {
                        urlEncodedString.append(ch);
                        break;
                    }

                    // Two-byte UTF-8. OR-ing 0x100 then dropping the first hex digit forces two
                    // digits; e.g. 0xE9 gives %c3%a9.
                    if ( (ch > 0x007F) && (ch < 0x0800)) {
                        urlEncodedString.append('%');
                        urlEncodedString.append(Integer.toHexString(0x00C0 | (ch >> 6) | 0x0100).substring(1));

                        urlEncodedString.append('%');
                        urlEncodedString.append(Integer.toHexString(0x0080 | (ch & 0x003F) | 0x0100).substring(1));
                        break;
                    }

                    // Three-byte UTF-8; surrogate chars are encoded one by one, not as a pair.
                    if ( (ch > 0x07FF) && (ch < 0x00010000)) {
                        urlEncodedString.append('%');
                        urlEncodedString.append(Integer.toHexString(0x00E0 | (ch >> 12) | 0x0100).substring(1));

                        urlEncodedString.append('%');
                        urlEncodedString.append(Integer.toHexString(0x0080 | ( (ch >> 6) & 0x003F) | 0x0100).substring(1));

                        urlEncodedString.append('%');
                        urlEncodedString.append(Integer.toHexString(0x0080 | (ch & 0x003F) | 0x0100).substring(1));
                    }

            } // end of Switch (ch)
        } // end of for loop

        return urlEncodedString.toString();
    }

    /**
     * Replaces every character outside 0x0001..0x9FA4 with a space.
     */
    public static String sanitizeText(String message)
    {
        StringBuffer result = new StringBuffer();

        final int lastIndex = message.length();

        for (int i = 0; i < lastIndex; i++) {
            final char c = message.charAt(i);

            // Keeps 0x0001..0x9FA4; NUL and everything from 0x9FA5 up become spaces.
            if ((c > 0x0000) && (c < 0x9fa5)) {
                result.append(c);

                continue;
            }

            result.append(' ');
        }

        return result.toString();
    }
    /**
     * Redoes the static initializer: registers "ak" and allocates an empty width cache.
     */
    public static void staticClinitSuperClone() {
		MultiME.classLoaded("ak");
		TextUtils.charWidths = new short[257];
	}
	/**
	 * Drops the cache; it must be reset by staticClinitSuperClone before measuring again.
	 */
	public static void staticSuperCleaningRoutine() {
		TextUtils.charWidths = null;
		TextUtils.font = null;
	}
}
