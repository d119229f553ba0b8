import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image drawing helpers shared by the scenes.
public final class SpriteUtil {

    public static boolean enabled = true;

    // Draws a whole image at the given anchor.
    public static void drawImageAt(Graphics graphics, Image art, int type, int x, int y, int anchor) {
        // images below index 93 are drawn only while their slot is loaded
        if ((type < 93 && GameCanvas.images[type] == null)) {
            return;
        }
        graphics.drawImage(art, x, y, anchor);
    }

    // Draws the region {srcX, srcY, srcWidth, srcHeight} of the image, aligned at (x, y).
    public static void drawImageRegion(
        Graphics graphics,
        Image art,
        int type,
        int srcX,
        int srcY,
        int srcWidth,
        int srcHeight,
        int x,
        int y,
        int alignX, int alignY) {
        // A new four-element region array is built on every call, so callers can pass plain ints.
        drawSprite(graphics, art, type, new int[] {srcX, srcY, srcWidth, srcHeight}, x, y, alignX, alignY);
    }

    // Draws a number digit by digit, taking each digit's region from positions.
    public static void drawNumber(Graphics graphics, Image art, int type, int[][] positions, int x, int y, int align, int value) {
        int targetPos = 0, pos = 0;
        String n = Integer.toString(value, 10);
        int eachPos = 0, base = value;
        for (int i = 0; i < n.length(); i++) {
            targetPos += positions[base % 10][2];
            base = base / 10;
        }
        // The last digit is drawn first, so the alignment steps back by its width.
        eachPos = positions[value % 10][2];
        switch (align) {
            case 2: targetPos = -eachPos; break;
            case 4: targetPos = targetPos / 2 - eachPos; break;
            default: break;
        }
        // Digits are drawn from the last to the first. Each goes at x + targetPos from its left
        // edge, then targetPos steps left by the width of the next digit. value must not be
        // negative, since a negative remainder cannot index positions.
        for (int i = 0; i < n.length(); i++) {
            drawSprite(
                graphics,
                art,
                type,
                positions[value % 10],
                x + targetPos,
                y,
                3,
                0);
            value = value / 10;
            targetPos -= positions[value % 10][2];
        }
    }

    // Draws the region position = {x, y, width, height} of the image, clipped to that region.
    // alignX: 2 - right, 3 - left, 4 - centre; alignY: 0 - top, 1 - bottom, 4 - centre.
    public static void drawSprite(
        Graphics graphics,
        Image art,
        int type,
        int[] position,
        int x,
        int y, int alignX,
        int alignY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY(), clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight(), offsetX = 0, offsetY = 0;
        // Offsets move the anchor. With alignX 4 and a 27-pixel-wide region, offsetX is -13, so
        // the region is centred on x. Any other alignment value leaves the offset at 0, the same
        // as left or top.
        int width = position[2], height = position[3];
        switch (alignX) {
            case 2:
                offsetX = -position[2];
                break;
            case 3:
                offsetX = 0;
                break;
            case 4: offsetX = -(position[2] / 2);
                break;
            default: break;
        }
        switch (alignY) {
            case 0:
                offsetY = 0;
                break;
            case 1: offsetY = -position[3];
                break;
            case 4: offsetY = -(position[3] / 2);
                break;
            default: break;
        }
        // images below index 93 are drawn only while their slot is loaded
        if ((type < 93 && GameCanvas.images[type] == null)) {
            return;
        }
        // setClip replaces the caller's clip rather than narrowing it, which is why the clip is
        // saved first and restored below. The image is shifted back by the region's origin, so
        // only that region falls inside the clip.
        graphics.setClip(x + offsetX, y + offsetY, width, height);
        graphics.drawImage(
            art,
            x - position[0] + offsetX,
            y - position[1] + offsetY,
            Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
