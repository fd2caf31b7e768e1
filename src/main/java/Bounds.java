import javax.microedition.lcdui.Graphics;

/**
 * Cached box of a model frame (id >= 0) or of a composite pose (id = -pose).
 */
public final class Bounds {
    public int x, y, width, height;
    private final SpriteModel model;
    private final int id;

    public Bounds(SpriteModel model, int id, int[] xywh) {
        this.model = model;
        this.id = id;
        x = xywh[0];
        y = xywh[1];
        width = xywh[2];
        height = xywh[3];
    }

    public int getX(int flip) {
        return mirrorX(x, y, width, height, flip);
    }

    public int getY(int flip) {
        return mirrorY(x, y, width, height, flip);
    }

    public int getWidth(int flip) {
        return (flip & 4) != 0 ? height : width;
    }

    public int getHeight(int flip) {
        return (flip & 4) != 0 ? width : height;
    }

    public void draw(Graphics g, int x, int y, int flip) {
        if (id >= 0) {
            model.paint(g, id, x, y, flip);
            return;
        }
        // Composite pose: the frame of the first step of animation -id, at its offset.
        int pose = model.animations[-id];
        if ((pose & 0x3ff) == 0)
            return;
        int e = model.steps[pose >>> 16];
        int dx = e << 10 >> 22;
        int dy = e << 20 >> 22;
        model.paint(g, e >>> 22, x + mirrorX(dx, dy, 0, 0, flip), y + mirrorY(dx, dy, 0, 0, flip), flip);
    }

    // Same rules as SpriteModel: bit 4 transposes, then bits 2 and 1 mirror.
    private static int mirrorX(int x, int y, int w, int h, int flip) {
        if ((flip & 4) != 0)
            return (flip & 1) == 0 ? y : -(y + h);
        return (flip & 2) == 0 ? x : -(x + w);
    }

    private static int mirrorY(int x, int y, int w, int h, int flip) {
        if ((flip & 4) != 0)
            return (flip & 2) == 0 ? x : -(x + w);
        return (flip & 1) == 0 ? y : -(y + h);
    }
}
