import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuDrawer {

    public static int randomInt(int n) {
        return GameCanvas.random.nextInt(n);
    }

    /**
     * Draws a soft key icon cut from the "aj" image: 1 the select icon at
     * the bottom left, 2 the back icon at the bottom right.
     */
    public static void drawSoftKey(Graphics graphics, Image image, int key) {
        int w = image.getWidth() >> 1;
        int h = image.getHeight();
        if (key == 1) {
            graphics.setClip(2, 318 - h, w, h);
            graphics.drawImage(image, 2, 318 - h, 0);
        } else {
            graphics.setClip(238 - w, 318 - h, w, h);
            graphics.drawImage(image, 238 - (w << 1), 318 - h, 0);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * A small triangle around (x, y): dir 0 points left, 1 right.
     */
    public static void drawArrow(Graphics graphics, int x, int y, int dir, int rgb) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(rgb);
        if (dir == 0) {
            graphics.fillTriangle(x - 4, y, x + 4, y - 6, x + 4, y + 6);
        } else {
            graphics.fillTriangle(x + 4, y, x - 4, y - 6, x - 4, y + 6);
        }
    }

    /**
     * A small triangle below (x, y): dir 0 points up, 1 down.
     */
    public static void drawVerticalArrow(Graphics graphics, int x, int y, int dir, int rgb) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(rgb);
        if (dir == 0) {
            graphics.fillTriangle(x + 3, y, x, y + 4, x + 6, y + 4);
        } else {
            graphics.fillTriangle(x + 3, y + 4, x, y, x + 6, y);
        }
    }
}
