import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One image part: a region of a shared image drawn at an offset (x, y) from the given point.
 */
public final class AnimSet {
    public int x, y;
    public short width, height, fullWidth, fullHeight;
    public int offsetX, offsetY;
    Image image;
    int srcX, srcY;

    // flip bit 2 mirrors horizontally, bit 1 vertically
    public void draw(Graphics g, int px, int py, int flip) {
        if (image == null || width <= 0 || height <= 0)
            return;
        int dx = px + x;
        int dy = py + y;
        int transform = Sprite.TRANS_NONE;
        if ((flip & 2) != 0) {
            dx = px - (x + width);
            transform = Sprite.TRANS_MIRROR;
        }
        if ((flip & 1) != 0) {
            dy = py - (y + height);
            transform = transform == Sprite.TRANS_MIRROR ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(image, srcX, srcY, width, height, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
