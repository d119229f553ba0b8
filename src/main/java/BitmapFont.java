/*
 * Draws text from one PNG strip of fixed-width glyph cells. It recolours the strip by rewriting
 * the first palette entry in the PNG bytes and decoding the result into one image per colour.
 * Nearly all state is static, so every instance shares the glyph bytes, the colour cache, the wrap
 * cache and the Graphics target, and each constructor call resets them. setGraphics must be called
 * before any drawing. drawWrappedText runs wrapText to fill the shared lines vector, uses
 * measureWidth to align each line, and draws it with drawString, which sends each character
 * through drawGlyph using the image setColor last selected.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    /**
     * Output of wrapText, read by index in drawWrappedText; it holds the lines of whichever text
     * was wrapped last.
     */
    private static Vector lines;
    private static Graphics graphics;
    private static byte fontWidth;
    private static byte fontHeight;
    /**
     * Raw PNG bytes; setColor patches them in place, so each new colour starts from the bytes the
     * previous colour left.
     */
    private static byte[] imageData;
    private static Image currentImage;
    /**
     * With lineCount, caches the last wrapped string; the cache key is the text alone, not the
     * width it was wrapped to.
     */
    private static String lastText;
    private static int lineCount;
    private static Image[] images;
    /**
     * Parallel to images: entry i holds the RGB, cast to bytes, that images[i] was built for. The
     * first imageCount entries of each array are filled.
     */
    private static byte[][] colorKeys;
    private static int imageCount;
    /**
     * Set by setColor: 0 for black, 1 for white, 2 for red and 3 for any other colour; compared
     * with lastColorState to skip repeated calls.
     */
    public byte colorState;
    public byte lastColorState;

    public BitmapFont(final String path, final byte w, final byte h, final byte colorState)
    {
        // Starting both at -1 keeps the setColor call at the end of the constructor from returning
        // early.
        this.colorState = -1;
        this.lastColorState = -1;
        BitmapFont.lines = new Vector();
        BitmapFont.fontWidth = w;
        BitmapFont.fontHeight = h;
        BitmapFont.images = new Image[10];
        BitmapFont.colorKeys = new byte[10][3];
        BitmapFont.imageCount = 0;
        BitmapFont.loadImageData(path);
        BitmapFont.lastText = "";
        // Builds the black image first, so currentImage is set once construction ends, provided
        // the resource loaded.
        this.setColor(0, 0, 0);
        return;
    }

    /**
     * Must run before any drawing method, because drawGlyph draws only through this shared
     * Graphics.
     */
    public static void setGraphics(final Graphics g)
    {
        BitmapFont.graphics = g;
    }

    /**
     * Up to 10 colours are cached by RGB, and once 10 exist every further call reuses images[0].
     * colorState tracks black, white and red, and 3 for any other colour. A call returns early when
     * colorState equals the previous call's, except for other colours, which always look up their
     * image.
     */
    public final void setColor(final int red, final int green, final int blue)
    {
        if (red == 0 && green == 0 && blue == 0)
        {
            this.colorState = 0;
        }
        else if (red == 255 && green == 255 && blue == 255)
        {
            this.colorState = 1;
        }
        else if (red == 255 && green == 0 && blue == 0)
        {
            this.colorState = 2;
        }
        else
        {
            this.colorState = 3;
            this.lastColorState = -1;
        }
        if (this.lastColorState == this.colorState)
        {
            return;
        }
        this.lastColorState = this.colorState;
        int chunkOffset = 0;
        try
        {
            if (BitmapFont.imageCount == 10)
            {
                BitmapFont.currentImage = null;
                BitmapFont.currentImage = BitmapFont.images[0];
                return;
            }
            for (int i = 0; i < BitmapFont.imageCount; ++i)
            {
                // Both sides are cast to byte, so a value such as 255 is stored and compared as -1
                // consistently.
                if (BitmapFont.colorKeys[i][0] == (byte) red && BitmapFont.colorKeys[i][1] == (byte) green && BitmapFont.colorKeys[i][2] == (byte) blue)
                {
                    BitmapFont.currentImage = null;
                    BitmapFont.currentImage = BitmapFont.images[i];
                    return;
                }
            }
        }
        catch (Exception ex)
        {
        }
        try
        {
            // locate the PNG "PLTE" chunk
            for (int x = 0; x < 100; ++x)
            {
                if (BitmapFont.imageData[x] == 80 && BitmapFont.imageData[x + 1] == 76 && BitmapFont.imageData[x + 2] == 84 && BitmapFont.imageData[x + 3] == 69)
                {
                    // chunkOffset marks the chunk type; the palette data, and its first RGB entry,
                    // begin four bytes later.
                    chunkOffset  = x;
                    break;
                }
            }
            // patch the first palette entry and recompute the chunk CRC
            if (BitmapFont.imageData[chunkOffset + 4] != red || BitmapFont.imageData[chunkOffset + 5] != green || BitmapFont.imageData[chunkOffset + 6] != blue)
            {
                BitmapFont.imageData[chunkOffset + 4] = (byte) red;
                BitmapFont.imageData[chunkOffset + 5] = (byte) green;
                BitmapFont.imageData[chunkOffset + 6] = (byte) blue;
                // The CRC runs over the 4-byte type plus 6 data bytes, that is, a two-entry
                // palette, and is written big-endian right after them at chunkOffset + 10.
                final long crc32 = crc32(BitmapFont.imageData, chunkOffset, 10);
                BitmapFont.imageData[chunkOffset + 10] = (byte) (crc32 >> 24 & 0xFFL);
                BitmapFont.imageData[chunkOffset + 11] = (byte) (crc32 >> 16 & 0xFFL);
                BitmapFont.imageData[chunkOffset + 12] = (byte) (crc32 >> 8 & 0xFFL);
                BitmapFont.imageData[chunkOffset + 13] = (byte) (crc32 & 0xFFL);
            }
        }
        catch (Exception ex)
        {
        }
        try
        {
            // Decodes the patched bytes into the next free slot; the check against 10 above keeps
            // this index inside the array.
            BitmapFont.images[BitmapFont.imageCount] = null;
            BitmapFont.images[BitmapFont.imageCount] = Image.createImage(BitmapFont.imageData, 0, BitmapFont.imageData.length);
        }
        catch (Exception ex)
        {
        }
        try
        {
            BitmapFont.colorKeys[BitmapFont.imageCount][0] = (byte) red;
            BitmapFont.colorKeys[BitmapFont.imageCount][1] = (byte) green;
            BitmapFont.colorKeys[BitmapFont.imageCount][2] = (byte) blue;
            BitmapFont.currentImage = null;
            BitmapFont.currentImage = BitmapFont.images[BitmapFont.imageCount];
            // The count goes up only after the key is stored, which keeps colorKeys and images
            // aligned by index.
            ++BitmapFont.imageCount;
        }
        catch (Exception ex)
        {
        }
        return;
    }

    static int[] crcTable;

    /**
     * Reflected CRC-32 table as PNG chunk CRCs use: entry i is byte i passed through eight shift
     * rounds with the 0xEDB88320 polynomial.
     */
    private static void buildCrcTable()
    {
        BitmapFont.crcTable = new int[256];
        for (int i = 0; i < 256; ++i)
        {
            int j = i;
            int k = 8;
            while (--k >= 0)
            {
                if ((j & 0x1) != 0x0)
                {
                    j = (j >>> 1 ^ 0xEDB88320);
                }
                else
                {
                    j >>>= 1;
                }
            }
            BitmapFont.crcTable[i] = j;
        }
    }

    private static long crc32(final byte[] data, int offset, int length)
    {
        // The table is built on the first call and kept for the life of the class.
        if (BitmapFont.crcTable == null)
        {
            buildCrcTable();
        }
        // The register starts as all ones and is complemented at the end; masking into a long
        // returns the unsigned 32-bit value, so zero input bytes give 0.
        int crc = -1;
        while (--length >= 0)
        {
            crc = (BitmapFont.crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8);
        }
        return ~crc & 0xFFFFFFFFL;
    }

    private static void loadImageData(String path)
    {
        try
        {
            // readResource returns null on failure, leaving imageData null; setColor's later steps
            // then fail inside their catch blocks and no image is decoded.
            BitmapFont.imageData = ResourceReader.readResource(path, 1024);
        }
        catch (Exception ex)
        {
        }
        return;
    }

    public static byte getHeight()
    {
        return BitmapFont.fontHeight;
    }

    private int wrapText(final String s, final int maxWidth)
    {
        int lineStart = 0;
        int lastSpace = -1;
        try
        {
            // Text equal to the last completed wrap returns the cached count without rewrapping,
            // even when maxWidth differs.
            if (s.compareTo(BitmapFont.lastText) == 0)
            {
                return BitmapFont.lineCount;
            }
            // Reached only for text other than lastText, so an empty string returns 0 here and
            // leaves lines unchanged.
            if (s.compareTo("") == 0 || s.compareTo(BitmapFont.lastText) == 0)
            {
                return 0;
            }
            BitmapFont.lines.removeAllElements();
            // The loop runs one step past the end so that the i == length pass can emit the final
            // line.
            for (int i = 0; i <= s.length(); ++i)
            {
                if (i != s.length())
                {
                    // A '|' forces a line break; two in a row produce an empty line.
                    if (s.charAt(i) == '|')
                    {
                        if (lineStart == i)
                        {
                            BitmapFont.lines.addElement("");
                        }
                        else
                        {
                            BitmapFont.lines.addElement(s.substring(lineStart, i));
                        }
                        lineStart = i + 1;
                    }
                    else if (s.charAt(i) == ' ')
                    {
                        if (lastSpace >= lineStart && this.measureWidth(s.substring(lineStart, i)) > maxWidth)
                        {
                            // Emits up to the last fitting space. Rescanning restarts at the
                            // character after it, because the loop increment follows i =
                            // lastSpace. A word wider than the line, with no space before it on
                            // the line, stands alone on its line.
                            BitmapFont.lines.addElement(s.substring(lineStart, lastSpace));
                            lineStart = lastSpace + 1;
                            i = lastSpace;
                        }
                        else
                        {
                            // Records the last space at which the line so far still fits.
                            lastSpace = i;
                        }
                    }
                }
                else if (lastSpace >= lineStart && this.measureWidth(s.substring(lineStart)) > maxWidth)
                {
                    // When the rest is too wide, it is split once at the last space. Example with
                    // maxWidth 30 and "aa bb cc": the spaces at 2 and 5 both fit (widths 11 and
                    // 27), and at the end the full width 43 exceeds 30, giving "aa bb" and "cc".
                    BitmapFont.lines.addElement(s.substring(lineStart, lastSpace));
                    BitmapFont.lines.addElement(s.substring(lastSpace + 1));
                }
                else
                {
                    // Otherwise the remainder is the last line, empty if the text ends in '|'.
                    BitmapFont.lines.addElement(s.substring(lineStart));
                }
            }
            // The cache is updated only when the wrap finishes without an exception.
            BitmapFont.lineCount = BitmapFont.lines.size();
            BitmapFont.lastText = s;
        }
        catch (Exception ex)
        {
        }
        return BitmapFont.lines.size();
    }

    /**
     * Sums charWidth for each character, plus a 1-pixel gap before each non-space character that
     * follows another non-space character; a space resets the gap. Example: "ab" is 5 + 5 + 1 =
     * 11, and "a b" is 5 + 5 + 5 = 15.
     */
    public final int measureWidth(final String s)
    {
        final int length = s.length();
        int width = 0;
        int spacing = 0;
        final char[] array = new char[length];
        try
        {
            if (length == 0)
            {
                return 0;
            }
            s.getChars(0, length, array, 0);
            for (int x = 0; x < length; ++x)
            {
                if (array[x] == ' ')
                {
                    width += charWidth(array[x]);
                    spacing = 0;
                }
                else
                {
                    width += charWidth(array[x]) + spacing;
                    spacing = 1;
                }
            }
        }
        catch (Exception ex)
        {
        }
        return width;
    }

    /**
     * Advances by the previous character's width and gap, counted the same way measureWidth counts
     * them, so the drawn span matches the measured width; spaces are drawn too, from cell 99.
     */
    private void drawString(String s, int offsetX, final int y)
    {
        int length = s.length();
        int offset = 0;
        int spacing = 0;
        char[] array = new char[length];
        try
        {
            s.getChars(0, length, array, 0);
            for (int x = 0; x < length; ++x)
            {
                if (array[x] == ' ')
                {
                    if (x != 0)
                    {
                        offset += charWidth(array[x - 1]);
                    }
                    spacing = 0;
                }
                else
                {
                    if (x != 0)
                    {
                        offset += charWidth(array[x - 1]) + spacing;
                    }
                    spacing = 1;
                }
                // Cells sit in one row at glyphIndex * fontWidth. Advances come from charWidth
                // rather than fontWidth, so neighbouring cells may overlap or leave gaps.
                drawGlyph(offsetX + offset, y, glyphIndex(array[x]) * BitmapFont.fontWidth, 0, BitmapFont.fontWidth, BitmapFont.fontHeight);
            }
        }
        catch (Exception ex)
        {
        }
        return;
    }

    /**
     * Saves the clip, clips to one cell, draws the whole strip shifted so column srcX lands at x,
     * then restores the clip. Example: 'A' is cell 32, so with fontWidth 8 srcX is 256 and the
     * strip is drawn at x - 256.
     */
    private static void drawGlyph(int x, int y, int srcX, int srcY, int w, int h)
    {
        int clipX = BitmapFont.graphics.getClipX();
        int clipY = BitmapFont.graphics.getClipY();
        int clipW = BitmapFont.graphics.getClipWidth();
        int clipH = BitmapFont.graphics.getClipHeight();
        BitmapFont.graphics.setClip(x, y, w, h);
        BitmapFont.graphics.drawImage(BitmapFont.currentImage, x - srcX, y - srcY, 0);
        BitmapFont.graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public final int drawWrappedText(final String s, final int x, final int y, final int maxWidth, final int lineHeight, final int align)
    {
        int totalLines = 0;
        int startX;
        try
        {
            // Line i is drawn at y + i * lineHeight. Align 17 centres each line on x, 18 puts its
            // right edge at x, and any other value starts it at x; the return value is the number
            // of wrapped lines.
            totalLines = this.wrapText(s, maxWidth);
            for (int i = 0; i < totalLines; ++i)
            {
                String substring = (String) BitmapFont.lines.elementAt(i);
                int line = this.measureWidth(substring);
                startX = x;
                if (align == 17)
                {
                    startX = x - line / 2;
                }
                else if (align == 18)
                {
                    startX = x - line;
                }
                this.drawString(substring, startX, y + i * lineHeight);
            }
        }
        catch (Exception ex)
        {
        }
        return totalLines;
    }

    /**
     * Every listed character except space maps to its code minus 33, for example 'A' (65) to 32
     * and '~' (126) to 93. Space maps to 99, and any unlisted character, such as a backslash,
     * falls back to 0, the cell of '!'.
     */
    private static int glyphIndex(final char ch)
    {
        int n = 0;
        if (ch >= '\u0041' && ch <= '\u005a')
        {
            n = 32 + (ch - 'A');
        }
        else if (ch >= '\u0061' && ch <= '\u007a')
        {
            n = 64 + (ch - 'a');
        }
        else if (ch >= '\u0030' && ch <= '\u0039')
        {
            n = 15 + (ch - '0');
        }
        else if (ch == '!')
        {
            n = 0;
        }
        else if (ch == '\"')
        {
            n = 1;
        }
        else if (ch == '#')
        {
            n = 2;
        }
        else if (ch == '$')
        {
            n = 3;
        }
        else if (ch == '%')
        {
            n = 4;
        }
        else if (ch == '&')
        {
            n = 5;
        }
        else if (ch == '\'')
        {
            n = 6;
        }
        else if (ch == '(')
        {
            n = 7;
        }
        else if (ch == ')')
        {
            n = 8;
        }
        else if (ch == '*')
        {
            n = 9;
        }
        else if (ch == '+')
        {
            n = 10;
        }
        else if (ch == ',')
        {
            n = 11;
        }
        else if (ch == '-')
        {
            n = 12;
        }
        else if (ch == '.')
        {
            n = 13;
        }
        else if (ch == '/')
        {
            n = 14;
        }
        else if (ch == ':')
        {
            n = 25;
        }
        else if (ch == ';')
        {
            n = 26;
        }
        else if (ch == '<')
        {
            n = 27;
        }
        else if (ch == '=')
        {
            n = 28;
        }
        else if (ch == '>')
        {
            n = 29;
        }
        else if (ch == '?')
        {
            n = 30;
        }
        else if (ch == '@')
        {
            n = 31;
        }
        else if (ch == '[')
        {
            n = 58;
        }
        else if (ch == ']')
        {
            n = 60;
        }
        else if (ch == '^')
        {
            n = 61;
        }
        else if (ch == '_')
        {
            n = 62;
        }
        else if (ch == '`')
        {
            n = 63;
        }
        else if (ch == '{')
        {
            n = 90;
        }
        else if (ch == '|')
        {
            n = 91;
        }
        else if (ch == '}')
        {
            n = 92;
        }
        else if (ch == '~')
        {
            n = 93;
        }
        else if (ch == ' ')
        {
            n = 99;
        }
        return n;
    }

    /**
     * Advance widths in pixels: 4 for 'r', 10 for ':', and 5 for everything else, space included.
     * They do not depend on the cell width fontWidth.
     */
    private static int charWidth(final char ch)
    {
        int n = 0;
        switch (ch)
        {
            case 'r':
            {
                n = 4;
                break;
            }
            case ':':
            {
                n = 10;
                break;
            }
            default:
            {
                n = 5;
                break;
            }
        }
        return n;
    }
}
