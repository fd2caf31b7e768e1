/**
 * A touch zone: a rectangle of the screen that acts as the button id it carries.
 */
public final class Particle {

    public byte id;
    public int x;
    public int y;
    public int width;
    public int height;

    public static Particle create(byte id, int x, int y, int width, int height) {
        Particle zone = new Particle();
        zone.id = id;
        zone.x = x;
        zone.y = y;
        zone.width = width;
        zone.height = height;
        return zone;
    }
}
