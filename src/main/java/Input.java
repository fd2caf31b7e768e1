/**
 * The touch screen. BaseCanvas hands on the pointer events; poll() maps the current touch onto
 * the zones registered in SpriteManager, so that BaseCanvas reports the touched zone as its button.
 */
public final class Input {

    private static boolean enabled;
    private static boolean touching;
    // Set on release; the touch is still seen by the next poll, then dropped.
    private static boolean released;
    private static int touchX = -1;
    private static int touchY = -1;
    private static int touchCount;
    // Button id of the zone under the touch, -1 for none.
    private static int zoneButton = -1;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static synchronized void poll() {
        zoneButton = -1;
        if (released && touchCount > 0) {
            clearTouch();
        }
        if (!enabled || !touching) {
            return;
        }
        touchCount++;
        Particle[] zones = new Particle[SpriteManager.count((byte) 0)];
        SpriteManager.copyTo(zones, (byte) 0);
        for (int i = 0; i < zones.length; i++) {
            Particle zone = zones[i];
            if (touchX >= zone.x && touchX < zone.x + zone.width && touchY >= zone.y && touchY < zone.y + zone.height) {
                zoneButton = zone.id;
                return;
            }
        }
    }

    public static int getTouchX() {
        return touchX;
    }

    public static int getTouchY() {
        return touchY;
    }

    // Number of polls the current touch has been seen in.
    public static int getTouchCount() {
        return touchCount;
    }

    public static synchronized void clearTouch() {
        touching = false;
        released = false;
        touchX = -1;
        touchY = -1;
        touchCount = 0;
        zoneButton = -1;
    }

    static synchronized void touch(int x, int y, boolean newTouch) {
        if (newTouch) {
            touchCount = 0;
            released = false;
        }
        touching = true;
        touchX = x;
        touchY = y;
    }

    static synchronized void release() {
        released = true;
    }

    // The button of the zone found by the last poll.
    static int button() {
        return zoneButton;
    }

    // True in the first poll of a touch only.
    static boolean isNewTouch() {
        return touchCount == 1;
    }
}
