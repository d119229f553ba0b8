/*
 * Draws parts of images by clipping the Graphics to a rectangle, placing the whole image so the
 * wanted region falls inside it, then restoring the clip. Each drawing method skips the draw when
 * the given index is below 93 and GameCanvas.images holds null there. drawSprite packs its
 * rectangle for drawRegion, and drawDigits draws a number digit by digit through drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer
{
    public static boolean enabled;

    public static void drawImage(final Graphics g, final Image img, final int index, final int x, final int y, final int anchor)
    {
        if (index < 93 && GameCanvas.images[index] == null)
        {
            return;
        }
        g.drawImage(img, x, y, anchor);
    }

    /**
     * digitRects[d] holds x, y, width and height for digit d, and the first loop sums the digit
     * widths. Example with all widths 6 and number 305: the total is 18, and align 4 sets offset
     * to 9 - 6 = 3. Digits are then drawn right to left, 5 at x + 3, 0 at x - 3 and 3 at x - 9,
     * spanning x - 9 to x + 9. Align 2 puts the right edge at x.
     */
    public static void drawDigits(final Graphics graphics, final Image image, final int imageIndex, final int[][] digitRects, int x, final int y, final int align, int number)
    {
        int offset = 0;
        int lastWidth = 0;
        final String s = Integer.toString(number, 10);
        int remaining = number;
        for (int i = 0; i < s.length(); ++i)
        {
            offset += digitRects[remaining % 10][2];
            remaining /= 10;
        }
        // The last digit is drawn first, so the alignment steps back by its width.
        lastWidth = digitRects[number % 10][2];
        switch (align)
        {
            case 4:
            {
                offset = offset / 2 - lastWidth;
                break;
            }
            case 2:
            {
                offset = -lastWidth;
                break;
            }
        }
        for (int i = 0; i < s.length(); ++i)
        {
            SpriteRenderer.drawRegion(graphics, image, imageIndex, digitRects[number % 10], offset + x, y, 3, 0);
            number /= 10;
            // Steps left by the width of the next digit to draw.
            offset -= digitRects[number % 10][2];
        }
    }

    public static void drawSprite(Graphics g, Image img, int imageIndex,int srcX, int srcY, int srcWidth, int srcHeight, int dx, int dy, int anchor, int anchorMode)
    {
        drawRegion(g, img, imageIndex, new int[]
        {
           srcX,srcY, srcWidth, srcHeight
        }, dx, dy, anchor, anchorMode);
    }

    public static void drawRegion(Graphics g, Image img, int imageIndex, int[] sp, int dx, int dy, int anchor, int anchorMode)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int offX=0;
		int offY=0;
        int width = sp[2];
        int height = sp[3];
        // Anchor 2 puts the right edge at dx, 4 the centre, and 3 or any other value the left
        // edge. anchorMode 1 puts the bottom at dy, 4 the middle, and 0 or any other value the
        // top.
        switch (anchor)
        {
            case 2:
                offX = -sp[2];
                break;
            case 3:
                offX = 0;
                break;
            case 4:
                offX = -(sp[2] / 2);
                break;
        }
        switch (anchorMode)
        {
            case 1:
                offY = -sp[3];
                break;
            case 4:
                offY = -(sp[3] / 2);
                break;
            case 0:
                offY = 0;
                break;
        }
        // imageIndex is used only as the GameCanvas.images index for this check.
        if (imageIndex < 93 && GameCanvas.images[imageIndex] == null)
        {
            return;
        }
        g.setClip(dx + offX, dy + offY, width, height);
        // Example: sp {16, 8, 10, 12} at dx 100 with anchor 4 clips x 95 to 104 and draws the
        // image at x 79, so source column 16 lands at 95.
        g.drawImage(img, dx - sp[0] + offX, dy - sp[1] + offY, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    static
    {
        SpriteRenderer.enabled = false;
    }
}
