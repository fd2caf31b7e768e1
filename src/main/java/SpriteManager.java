import java.util.Vector;

/**
 * Keeps the touch zones of the screen shown, in groups; add() puts a zone in group 0.
 */
public final class SpriteManager {

    private static final Vector[] groups = { new Vector() };

    public static void add(Particle zone) {
        groups[0].addElement(zone);
    }

    public static void clear(byte group) {
        groups[group].removeAllElements();
    }

    public static int count(byte group) {
        return groups[group].size();
    }

    public static void copyTo(Particle[] out, byte group) {
        groups[group].copyInto(out);
    }
}
