/*
 * Measures and draws text either through a platform Font or, once font data has been loaded,
 * through a bitmap font held in static arrays that every instance shares. loadFontData keeps the
 * whole file as glyph data and parses its header into glyph ranges, and loadCharMap supplies a
 * table that remaps characters above 128 for font code 0. drawChar, charWidth and stringWidth find
 * a character's range by scanning the ranges from the last one down. Instances built after loading
 * keep no platform font, so their metric methods switch to the bitmap path; the data must
 * therefore be loaded before such an instance is created.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class BitmapFont
{

    /**
     * Puts the static fields back to the values the static initializer gives them, undoing
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bi");
        ANCHOR_BOTTOM = 32;
        ANCHOR_BASELINE = 64;
        DEFAULT_FACE = 0;
        ANCHOR_TOP = 16;
        DEFAULT_SIZE = 0;
        ANCHOR_RIGHT = 8;
        ANCHOR_HCENTER = 1;
        ANCHOR_VCENTER = 2;
        DEFAULT_STYLE = 0;
        ANCHOR_LEFT = 4;
        glyphRanges = null;
        fontData = null;
        charMap = null;
    }

    /**
     * When a bitmap font is loaded the argument is ignored and font stays null, which every metric
     * method takes as the signal to use glyph ranges; otherwise a null argument falls back to the
     * platform default font.
     */
    private BitmapFont(Font platformFont)
    {
        font = null;
        if(fontData != null && glyphRanges != null)
            font = null;
        else
        if(platformFont == null)
            font = Font.getDefaultFont();
        else
            font = platformFont;
    }

    public final int charWidth(char ch)
    {
        if(font != null)
            return font.charWidth(ch);
        char mapped = ch;
        // Only font code 0 runs characters through the char map; other codes look up the character
        // as given.
        if(GlyphRange.fontCode == 0)
            mapped = mapChar(mapped);
        int r;
        // Walks down from the last range to the first whose firstChar is not above the character,
        // so ranges must be sorted by ascending firstChar; every glyph in a range has that range's
        // width.
        for(r = glyphRanges.length - 1; r >= 0 && mapped < glyphRanges[r].firstChar; r--);
        return glyphRanges[r].width;
    }

    public static BitmapFont createDefault()
    {
        return new BitmapFont(Font.getDefaultFont());
    }

    public final Font getFont()
    {
        return font;
    }

    /**
     * The bitmap font has no platform face, so -1 is returned for it; getSize and getStyle do the
     * same.
     */
    public final int getFace()
    {
        if(font != null)
            return font.getFace();
        else
            return -1;
    }

    public static BitmapFont createFont(int face, int style, int size)
    {
        return new BitmapFont(Font.getFont(face, style, size));
    }

    public final int getHeight()
    {
        // With a bitmap font the first range's height stands for the height of the whole font.
        if(font != null)
            return font.getHeight();
        else
            return glyphRanges[0].height;
    }

    public final int getSize()
    {
        if(font != null)
            return font.getSize();
        else
            return -1;
    }

    public final int getStyle()
    {
        if(font != null)
            return font.getStyle();
        else
            return -1;
    }

    public final int stringWidth(String s)
    {
        if(font != null)
            return font.stringWidth(s);
        char chars[] = s.toCharArray();
        int length = s.length();
        int width = 0;
        // The mapping test is made once outside the loops; both loops add one range width per
        // character, so two characters from a range of width 12 give 24.
        if(GlyphRange.fontCode == 0)
        {
            for(int i = 0; i < length; i++)
            {
                char ch = mapChar(chars[i]);
                int r;
                for(r = glyphRanges.length - 1; r >= 0 && ch < glyphRanges[r].firstChar; r--);
                width += glyphRanges[r].width;
            }
            return width;
        }
        for(int i = 0; i < length; i++)
        {
            int r;
            for(r = glyphRanges.length - 1; r >= 0 && chars[i] < glyphRanges[r].firstChar; r--);
            width += glyphRanges[r].width;
        }
        return width;
    }

    // The char map starts with 256 block offsets indexed by the high byte;
    // each block holds a count followed by (low byte, replacement) triples.
    private static char mapChar(char ch)
    {
        // Only characters above 128 are looked up in the map; lower ones are returned as they are.
        if(ch > '\200')
        {
            int offsets[] = new int[256];
            int i = 0;
            int j = 0;
            // The 256-entry offset table is rebuilt from the first 512 bytes of the map on every
            // call, each entry a big-endian pair; for ch 0x4E2D the block offset comes from bytes
            // 156 and 157.
            while(i < 256)
            {
                offsets[i++] = (charMap[j] & 0xff) << 8 | charMap[j + 1] & 0xff;
                j += 2;
            }
            int block;
            // A block offset past the end of the map yields character 0 instead of a lookup.
            if((block = offsets[ch >> 8]) > charMap.length)
                return '\0';
            // end lies one past the last triple: a count of 2 gives end 7, so k takes 1 and 4,
            // each the index of a low byte followed by the two bytes of its replacement.
            int end = (charMap[block] & 0xff) * 3 + 1;
            // Both sides of the comparison are signed bytes, so low bytes of 128 and above still
            // match.
            byte low = (byte)ch;
            for(int k = 1; k < end; k += 3)
            {
                if(charMap[block + k] == low)
                {
                    k++;
                    int high = charMap[k + block] << 8;
                    k++;
                    ch = (char)(high | charMap[k + block] & 0xff);
                    return ch;
                }
            }
            // A character whose low byte is not listed in its block is returned unchanged.
            return ch;
        }
        return ch;
    }

    /**
     * Reads the map with a single read call into a buffer sized from available(), or 0x6000 bytes
     * when the stream reports nothing available, then closes the stream.
     */
    public static void loadCharMap(InputStream inputstream, int length)
        throws IOException
    {
        charMap = null;
        int available;
        if((available = inputstream.available()) <= 0)
            charMap = new byte[0x6000];
        else
            charMap = new byte[available];
        inputstream.read(charMap);
        inputstream.close();
    }

    public static int loadFontData(DataInputStream datainputstream, int defaultLength)
        throws IOException
    {
        // The file is read whole into fontData, sized from available() or defaultLength, and the
        // header is then parsed from that copy.
        fontData = null;
        int available;
        if((available = datainputstream.available()) <= 0)
            fontData = new byte[defaultLength];
        else
            fontData = new byte[available];
        datainputstream.read(fontData);
        datainputstream.close();
        datainputstream = new DataInputStream(new ByteArrayInputStream(fontData));
        // The header opens with an int that is read and discarded, followed by the font code that
        // GlyphRange shares.
        datainputstream.readInt();
        GlyphRange.fontCode = datainputstream.readByte();
        int skip;
        // A length byte gives how many following bytes to skip before the range count.
        if((skip = datainputstream.readUnsignedByte()) > 0)
            datainputstream.read(new byte[skip]);
        int count;
        glyphRanges = new GlyphRange[count = datainputstream.readUnsignedByte()];
        for(int r = 0; r < count; r++)
        {
            glyphRanges[r] = new GlyphRange();
            // The high byte of this short is the glyph width and the low byte its height; 0x0C10
            // gives width 12 and height 16.
            int metrics = datainputstream.readUnsignedShort();
            glyphRanges[r].width = metrics >> 8;
            glyphRanges[r].height = metrics & 0xff;
            glyphRanges[r].firstChar = datainputstream.readUnsignedShort();
            // drawChar adds this offset directly to indexes into fontData, so it counts from the
            // start of the file, header included.
            glyphRanges[r].dataOffset = datainputstream.readInt();
            // Each glyph row is padded to whole bytes: width 12 and height 16 give 2 bytes per row
            // and 32 bytes per glyph.
            glyphRanges[r].glyphSize = (glyphRanges[r].width + 7 >> 3) * glyphRanges[r].height;
        }

        datainputstream.close();
        MultiME.out.println("FONT CODE:" + GlyphRange.fontCode);
        return GlyphRange.fontCode;
    }

    /**
     * Draws one character as a one-bit bitmap in the current color through drawRGB and returns its
     * unpadded width for advancing x; only the right and bottom anchor bits move the position, any
     * other anchor draws from the top-left corner.
     */
    public static int drawChar(Graphics graphics, char ch, int x, int y, int anchor)
    {
        // Fonts with code 0 skip 162 codes for every step of the high byte.
        int gap;
        if(GlyphRange.fontCode == 0)
        {
            ch = mapChar(ch);
            gap = 162;
        } else
        {
            gap = 0;
        }
        int r;
        for(r = glyphRanges.length - 1; r >= 0 && ch < glyphRanges[r].firstChar; r--);
        int width = glyphRanges[r].width;
        // The pixel row is padded to a multiple of 8 to line up with the byte-padded glyph rows,
        // so width 12 draws a 16-pixel-wide block.
        int rowWidth = (width + 7 >> 3) << 3;
        int height = glyphRanges[r].height;
        int pixels[] = new int[rowWidth * height];
        int size = glyphRanges[r].glyphSize;
        // The glyph index subtracts the gap once per high-byte step: with gap 162, firstChar
        // 0xA1A1 and ch 0xA2A1, 256 minus 162 gives index 94, so the glyph starts 94 glyph sizes
        // past dataOffset.
        int offset = glyphRanges[r].dataOffset + (ch - glyphRanges[r].firstChar - ((ch >> 8) - (glyphRanges[r].firstChar >> 8)) * gap) * size;
        int pixel = 0;
        // A glyph that would run past the end of fontData sets no pixels, so a fully transparent
        // block is drawn while the width is still returned.
        if(offset + size <= fontData.length)
        {
            for(int b = 0; b < size; b++)
            {
                // Bits are taken from the most significant down, each byte filling eight pixels
                // left to right; set pixels get the current color with full alpha, the rest stay 0
                // and are transparent since alpha processing is on.
                for(int bit = 7; bit >= 0; bit--)
                {
                    if((fontData[b + offset] >> bit & 1) == 1)
                        pixels[pixel] = 0xff000000 | graphics.getColor();
                    pixel++;
                }
            }

        }
        // Right and bottom anchors subtract the padded width and the height; the bit values 8 and
        // 0x20 are those of Graphics.RIGHT and Graphics.BOTTOM.
        if((anchor & 8) != 0)
            x -= rowWidth;
        if((anchor & 0x20) != 0)
            y -= height;
        graphics.drawRGB(pixels, 0, rowWidth, x, y, rowWidth, height, true);
        return width;
    }

    /**
     * Both the data and the parsed ranges must be present; the char map is not checked.
     */
    public static boolean isLoaded()
    {
        if(fontData != null && glyphRanges != null)
            return true;
        else
            return false;
    }

    /**
     * Clears every static field and releases the loaded font and map, so isLoaded reports false
     * until data is loaded again.
     */
    public static void staticSuperCleaningRoutine()
    {
        ANCHOR_BOTTOM = 0;
        ANCHOR_BASELINE = 0;
        DEFAULT_FACE = 0;
        ANCHOR_TOP = 0;
        DEFAULT_SIZE = 0;
        ANCHOR_RIGHT = 0;
        ANCHOR_HCENTER = 0;
        ANCHOR_VCENTER = 0;
        DEFAULT_STYLE = 0;
        ANCHOR_LEFT = 0;
        glyphRanges = null;
        fontData = null;
        charMap = null;
    }

    /**
     * These constants get their values only in the static initializer; the anchor values equal the
     * MIDP Graphics anchor constants.
     */
    public static int ANCHOR_BOTTOM;
    public static int ANCHOR_BASELINE;
    public static int DEFAULT_FACE;
    public static int ANCHOR_TOP;
    public static int DEFAULT_SIZE;
    public static int ANCHOR_RIGHT;
    public static int ANCHOR_HCENTER;
    public static int ANCHOR_VCENTER;
    public static int DEFAULT_STYLE;
    public static int ANCHOR_LEFT;
    /**
     * Null whenever this instance draws with the bitmap font.
     */
    private Font font;
    /**
     * Glyph ranges in ascending firstChar order, shared by all instances like the two arrays
     * below.
     */
    private static GlyphRange glyphRanges[] = null;
    private static byte fontData[] = null;
    private static byte charMap[] = null;

    static 
    {
        MultiME.classLoaded("bi");
        ANCHOR_BOTTOM = 32;
        ANCHOR_BASELINE = 64;
        DEFAULT_FACE = 0;
        ANCHOR_TOP = 16;
        DEFAULT_SIZE = 0;
        ANCHOR_RIGHT = 8;
        ANCHOR_HCENTER = 1;
        ANCHOR_VCENTER = 2;
        DEFAULT_STYLE = 0;
        ANCHOR_LEFT = 4;
        glyphRanges = null;
        fontData = null;
        charMap = null;
    }
}
