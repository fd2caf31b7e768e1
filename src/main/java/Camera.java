import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map plus a list of sprites in world coordinates, viewed through a w x h window whose
 * top-left world point is (x, y). The view is drawn at the graphics origin.
 */
public final class Camera {
    public int x, y;
    private int viewWidth, viewHeight;
    private int cols, rows, tileWidth, tileHeight, tileCount;
    private Image tileset;
    // tile index per cell, row by row; a negative tile is not drawn
    private short[] tiles;
    private AnimSet[] sprites = new AnimSet[0];
    private int[] spriteX, spriteY, spriteFlip;
    private int spriteCount;

    public static Camera create(int w, int h) {
        Camera c = new Camera();
        c.viewWidth = w;
        c.viewHeight = h;
        return c;
    }

    // All cells start as tile 0.
    public void setMap(int cols, int rows, Image tileset, int tileW, int tileH) {
        this.cols = cols;
        this.rows = rows;
        this.tileset = tileset;
        tileWidth = tileW;
        tileHeight = tileH;
        tileCount = tileset == null || tileW <= 0 ? 0 : tileset.getWidth() / tileW;
        tiles = new short[cols * rows];
    }

    public void setTile(int col, int row, int tile) {
        if (col >= 0 && col < cols && row >= 0 && row < rows)
            tiles[row * cols + col] = (short)tile;
    }

    // Drops the current sprites.
    public void setSpriteCapacity(int n) {
        sprites = new AnimSet[n];
        spriteX = new int[n];
        spriteY = new int[n];
        spriteFlip = new int[n];
        spriteCount = 0;
    }

    public void addSprite(AnimSet a, int x, int y, int flip) {
        if (spriteCount >= sprites.length)
            return;
        sprites[spriteCount] = a;
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteFlip[spriteCount++] = flip;
    }

    public void scrollTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(0, 0, viewWidth, viewHeight);
        if (tileCount > 0 && tileHeight > 0) {
            int c0 = Math.max(0, x / tileWidth);
            int c1 = Math.min(cols - 1, (x + viewWidth - 1) / tileWidth);
            int r0 = Math.max(0, y / tileHeight);
            int r1 = Math.min(rows - 1, (y + viewHeight - 1) / tileHeight);
            for (int r = r0; r <= r1; r++)
                for (int c = c0; c <= c1; c++) {
                    int t = tiles[r * cols + c];
                    if (t >= 0 && t < tileCount)
                        g.drawRegion(tileset, t * tileWidth, 0, tileWidth, tileHeight, 0,
                                c * tileWidth - x, r * tileHeight - y, Graphics.TOP | Graphics.LEFT);
                }
        }
        for (int i = 0; i < spriteCount; i++)
            sprites[i].draw(g, spriteX[i] - x, spriteY[i] - y, spriteFlip[i]);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Keeps the first n sprites.
    public void reset(int n) {
        if (n < spriteCount)
            spriteCount = Math.max(0, n);
    }
}
