/*
 * Decodes a byte stream into chars in one of five encodings, which the caller chooses or which is
 * guessed from the first buffer read. A UTF-16 or UTF-8 byte order mark selects that encoding and
 * is skipped; without one, the buffer is tested as UTF-8 and otherwise treated as GBK. Every read
 * path pulls bytes through readByte, which refills one shared 4095-byte buffer from the stream,
 * and each per-encoding reader builds one char from those bytes. GBK uses a static lookup table
 * loaded once from a resource. Static helpers convert byte arrays and strings directly, without a
 * stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import multime.MultiME;

/**
 * 兼容GBK/UTF8/Unicode文本文件编码的字符流
 * 编码: 1=UTF-16LE 2=UTF-16BE 3=UTF-8 4=GBK 其它=单字节
 */
public final class EncodingAwareReader extends Reader {

    // GBK到Unicode的映射表
    private static byte[] gb2ucTable;
    private InputStream fis;
    private int encoding;
    private byte[] bytes;
    /**
     * Index of the next unread byte in bytes; bytesRead is how many of those bytes are valid, and
     * it goes negative once the stream ends.
     */
    private int ptr;
    private int bytesRead;
    private static Class anchorClass;

    static{
        MultiME.classLoaded("cv");
        gb2ucTable = null;
    }

    public EncodingAwareReader(InputStream fis) {
        this.ptr = 0;
        this.bytesRead = 0;
        this.fis = fis;
        this.bytes = new byte[4095];
        try {
            // The first block is read here so the detection below can inspect it; readByte later
            // continues from ptr inside this same block.
            this.bytesRead = fis.read(this.bytes);
        }
        catch (Exception e) {
        }

        // 先判断UTF编码文件开头的标记序列
        if (this.bytes[0] == -1 && this.bytes[1] == -2) {
            this.encoding = 1;
            this.ptr = 2;
        }
        else if (this.bytes[0] == -2 && this.bytes[1] == -1) {
            this.encoding = 2;
            this.ptr = 2;
        }
        else if (this.bytes[0] == -17 && this.bytes[1] == -69 && this.bytes[2] == -65) {
            this.encoding = 3;
            this.ptr = 3;
        }
        else {
            // A buffer with no byte of 0x80 or above fails isValidUtf8 and is read as GBK, which
            // returns such bytes unchanged anyway.
            this.encoding = (!EncodingAwareReader.isValidUtf8(this.bytes) ? 4 : 3);
        }
        if (this.encoding == 4) {
            EncodingAwareReader.loadGb2ucTable();
        }
    }

    /**
     * Uses the given encoding code with no detection; the buffer starts empty, so the first read
     * goes straight to the stream.
     */
    public EncodingAwareReader(InputStream fis, int encoding) {
        this.ptr = 0;
        this.bytesRead = 0;
        this.encoding = encoding;
        this.fis = fis;
        if (encoding == 4) {
            EncodingAwareReader.loadGb2ucTable();
        }
        this.bytes = new byte[4095];
    }

    public void close() throws IOException {
        this.fis.close();
        this.bytes = null;
    }

    public int read(char[] chars, int i, int limit) throws IOException {
        int end = i + limit;
        int r = i;
        int y;
        switch (this.encoding) {
            case 1:
                for (; r < end && (y = this.readUtf16LeChar()) >= 0; ++r) {
                    chars[r] = ((char)y);
                }
                break;
            case 2:
                for (; r < end && (y = this.readUtf16BeChar()) >= 0; ++r) {
                    chars[r] = ((char)y);
                }
                break;
            case 3:
                for (; r < end && (y = this.readUtf8Char()) >= 0; ++r) {
                    chars[r] = ((char)y);
                }
                break;
            case 4:
                for (; r < end && (y = this.readGbkChar()) >= 0; ++r) {
                    chars[r] = ((char)y);
                }
                break;
            default:
                for (; r < end && (y = this.readByte()) >= 0; ++r) {
                    chars[r] = ((char)y);
                }
                break;
        }
        // Nothing read from a nonempty request means the end of the stream.
        return r == i && limit > 0 ? -1 : r - i;
    }

    /**
     * Counts decoded chars, not bytes, and returns fewer than n if the stream ends first.
     */
    public long skip(long n) throws IOException {
        long k;
        for (k = 0; k < n && this.read() >= 0; ++k) {
            ;
        }
        return k;
    }

    public int read() throws IOException {
        return this.encoding == 1 ?
                this.readUtf16LeChar() :
                this.encoding == 2 ?
                        this.readUtf16BeChar() :
                        this.encoding == 3 ?
                                this.readUtf8Char() : this.encoding == 4 ? this.readGbkChar() : this.readByte();
    }

    /**
     * A lead byte 110xxxxx takes one continuation byte and 1110xxxx takes two; any other byte is
     * returned as its own value. Example: 0xE4 0xB8 0xAD gives 4<<12 | 0x38<<6 | 0x2D = 0x4E2D.
     */
    private int readUtf8Char() throws IOException {
        int c1 = this.readByte();
        if (c1 >= 0) {
            if (c1 >> 5 == 6) {
                c1 = (c1 & 31) << 6 | this.readByte() & 63;
            }
            else if (c1 >> 4 == 14) {
                c1 = (c1 & 15) << 12 | (this.readByte() & 63) << 6 | this.readByte() & 63;
            }
        }
        return c1;
    }

    private int readGbkChar() throws IOException {
        int c = this.readByte();
        // Bytes below 161 (0xA1) are returned unchanged as single-byte chars.
        if (c >= 0 && c >= 161) {
            c -= 161;
            // Lead bytes from 0xAA upward move down six rows, so row 9 for 0xB0 directly follows
            // row 8 for 0xA9.
            if (c > 8) {
                c -= 6;
            }
            int c2 = c << 8 | this.readByte();
            // This yields the pair index row*94 + trail - 161; doubling it gives a little-endian
            // char offset. For example, bytes 0xB0 0xA1 give row 15-6=9, index 9*94 = 846, byte
            // offset 1692.
            c2 = c2 - c * 162 - 161;
            c2 <<= 1;
            c = c2;
            // An index outside the table leaves c as the byte offset itself rather than a char
            // from the table.
            if (c2 >= 0 && c2 < EncodingAwareReader.gb2ucTable.length - 1) {
                c = EncodingAwareReader.gb2ucTable[c2] & 255 |
                    (EncodingAwareReader.gb2ucTable[c2 + 1] & 255) << 8;
            }
        }
        return c;
    }

    /**
     * Low byte first. If the stream ends after one byte, the -1 shifted left makes the result
     * negative, which ends the read loop.
     */
    private int readUtf16LeChar() throws IOException {
        int ch = this.readByte();
        if (ch >= 0) {
            ch |= this.readByte() << 8;
        }
        return ch;
    }

    /**
     * High byte first; a missing second byte ORs in -1, which makes the whole result -1.
     */
    private int readUtf16BeChar() throws IOException {
        int ch = this.readByte();
        if (ch >= 0) {
            ch = ch << 8 | this.readByte();
        }
        return ch;
    }

    /**
     * Returns the next byte as 0..255, or -1 when the buffer is used up and the refill yields
     * nothing, since InputStream.read returns -1 at end of stream.
     */
    private int readByte() throws IOException {
        int c = -1;
        if (this.ptr < this.bytesRead) {
            c = this.bytes[this.ptr++] & 255;
        }
        else {
            this.bytesRead = this.fis.read(this.bytes);
            this.ptr = 0;
            if (this.ptr < this.bytesRead) {
                c = this.bytes[this.ptr++] & 255;
            }
        }
        return c;
    }

    /**
     * Fills the static table; on any failure it logs the error and leaves the field null.
     */
    private static void loadGb2ucTable() {
        Class anchor = EncodingAwareReader.anchorClass;
        if (anchor == null) {
            try {
                anchor = Class.forName("java.lang.Class");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            EncodingAwareReader.anchorClass = anchor;
        }
        // anchor.getClass() is java.lang.Class again; it is passed with the resource path and "cv"
        // to MultiME.getResourceAsStream.
        InputStream in = MultiME.getResourceAsStream(anchor.getClass(), "/map/gb2uc.map", "cv");
        try {
            // 15228 bytes is the fixed table size, read in full even when the stream returns it
            // in parts.
            EncodingAwareReader.gb2ucTable = new byte[15228];
            new DataInputStream(in).readFully(EncodingAwareReader.gb2ucTable);
        }
        catch (Exception e) {
            Logger.log("gb2uc.map can not load: " + e.getMessage(), false);
            EncodingAwareReader.gb2ucTable = null;
        }
        try {
            // Closed in a separate try, so a failed close cannot discard a table that has already
            // loaded.
            in.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Checks every byte of the buffer. After a lead byte, seq counts the continuation bytes still
     * expected: one for 0xC0..0xDF, two for 0xE0..0xEF, three for 0xF0..0xF7, five for 0xFC..0xFD
     * and four for other bytes from 0xF8 up. A byte 0x80..0xBF where a lead is expected returns
     * false, and so does any byte that is not 10xxxxxx inside a sequence.
     */
    private static boolean isValidUtf8(byte[] bytes) {
        int seq = 0;
        boolean isAsc = true;
        int i = 0;
        while (i < bytes.length) {
            int c = bytes[i] & 255;
            if ((c & 128) != 0) {
                isAsc = false;
            }
            if (seq == 0) {
                if (c >= 128) {
                    if (c >= 252 && c <= 253) {
                        seq = 6;
                    }
                    else if (c >= 248) {
                        seq = 5;
                    }
                    else if (c >= 240) {
                        seq = 4;
                    }
                    else if (c >= 224) {
                        seq = 3;
                    }
                    else {
                        if (c < 192) {
                            return false;
                        }
                        seq = 2;
                    }
                    seq += -1;
                }
            }
            else {
                // UTF-8多字节序列的后续字节
                if ((c & 192) != 128) {
                    return false;
                }
                --seq;
            }
            ++i;
        }
        // A sequence cut off at the end of the buffer is accepted: a multibyte character split
        // across the 4095-byte boundary ends in the next read.
        if (!isAsc) {
            return true;
        }
        return false;
    }

    /**
     * Example: "A" at off gives the bytes 0x41, 0x00.
     */
    public static byte[] toBytesLe(String str, int off, int cc) {
        // Each char becomes two bytes, low byte first. Characters are read from index off.
        byte[] buf = new byte[cc << 1];
        int i;
        int k;
        for (i = 0, k = 0; i < cc; ++i) {
            char c = str.charAt(off + i);
            buf[k++] = ((byte)c);
            buf[k++] = ((byte)(c >> 8));
        }
        return buf;
    }

    /**
     * The loop needs two bytes left, so an odd len drops the final byte. Example: 0x41 0x00 gives
     * "A".
     */
    public static String fromBytesLe(byte[] buf, int off, int len) {
        char[] c = new char[len >> 1];
        int i;
        int o;
        for (i = off, o = 0; i < len + off - 1; ++o) {
            c[o] = ((char)((buf[i++] & 255) | (buf[i++] << 8)));
        }
        return new String(c);
    }

    /**
     * Same as fromBytesLe but with the high byte first; the char cast cuts off the sign extension
     * from the shift.
     */
    public static String fromBytesBe(byte[] buf, int off, int len) {
        char[] c = new char[len >> 1];
        int i;
        int o;
        for (i = off, o = 0; i < len + off - 1; ++o) {
            c[o] = ((char)(buf[i++] << 8 | buf[i++] & 255));
        }
        return new String(c);
    }

    /**
     * cs has len + off slots and i starts at off, so bytes off..off+len-1 are decoded while k
     * counts chars from 0. A multibyte lead too close to that end is emitted as its own byte
     * value.
     */
    public static String decodeUtf8(byte[] buf, int off, int len) {
        char[] cs = new char[len + off];
        int i = off;
        int k = 0;
        while (i < cs.length) {
            int c = buf[i++] & 255;
            if (c >> 5 == 6 && i < cs.length) {
                cs[k++] = ((char)((c & 31) << 6 | buf[i++] & 63));
                continue;
            }
            if (c >> 4 == 14 && i < cs.length - 1) {
                cs[k++] = ((char)((c & 15) << 12 | (buf[i++] & 63) << 6 | buf[i++] & 63));
                continue;
            }
            cs[k++] = ((char)c);
        }
        return new String(cs, 0, k);
    }

    /**
     * Uses the table when it loads; otherwise it falls back to the platform's "gb2312" charset,
     * and if that also fails it returns the exception message in place of text.
     */
    public static String decodeGbk(byte[] buf, int off, int len) {
        if (EncodingAwareReader.gb2ucTable == null) {
            EncodingAwareReader.loadGb2ucTable();
        }
        if (EncodingAwareReader.gb2ucTable == null) {
            try {
                return new String(buf, off, len, "gb2312");
            }
            catch (Exception e) {
                return e.getMessage();
            }
        }
        char[] cs = new char[len];
        int k = 0;
        int i = off;
        while (i < len + off) {
            if ((buf[i] & 255) < 161) {
                // Bytes below 0xA1 are copied as chars, but a zero byte is overwritten by the next
                // char because k does not advance.
                if ((cs[k] = ((char)(buf[i++] & 255))) != 0) {
                    ++k;
                }
                continue;
            }
            // A lead byte in the last position of buf ends decoding, since there is no trail byte
            // to pair with it.
            if (i >= buf.length - 1) {
                break;
            }
            int ch1 = (buf[i++] & 255) - 161;
            if (ch1 > 8) {
                ch1 -= 6;
            }
            int uc = ch1 << 8 | buf[i] & 255;
            int index = uc - ch1 * 162 - 161 << 1;
            // When the index is out of range, i has moved past only the lead byte, so the trail
            // byte is decoded next as a char of its own.
            if (index >= 0 && index < EncodingAwareReader.gb2ucTable.length - 1) {
                cs[k] = ((char)(EncodingAwareReader.gb2ucTable[index] & 255 |
                                (EncodingAwareReader.gb2ucTable[index + 1] & 255) << 8));
                ++k;
                ++i;
            }
        }
        return new String(cs, 0, k);
    }

    /**
     * Repeats the static initializer's work: it registers "cv" with MultiME and clears the table.
     */
    public static void staticClinitSuperClone(){
        MultiME.classLoaded("cv");
        gb2ucTable = null;
    }

    /**
     * Drops the cached table and anchor class, so the next GBK use loads the table again.
     */
    public static void staticSuperCleaningRoutine(){
        gb2ucTable = null;
        anchorClass = null;
    }

}
