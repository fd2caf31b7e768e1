/**
 * A rectangle with a type and a shape code, as filled by SpriteModel.collectHitboxes.
 */
public final class Hitbox {
    public int x, y, width, height, type, shape;

    public void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    // Overlap with positive area; an empty box overlaps nothing.
    public boolean intersects(Hitbox o) {
        return width > 0 && height > 0 && o.width > 0 && o.height > 0
                && x < o.x + o.width && o.x < x + width
                && y < o.y + o.height && o.y < y + height;
    }
}
