import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless launcher in this JVM (memory record
 * store, a 240 x 400 device, the MIDlet's classes on the system class loader so that a test reads
 * the game's own fields) and drives it by keys and taps as a user does. One MIDlet per JVM.
 */
final class Emulator {

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Emulator() {
    }

    static void start() {
        start("memory");
    }

    // rms "file" keeps the record store on disk under user.home, as a user's emulator does.
    static void start(String rms) {
        Headless.main(new String[] { "--appclassloader", "system", "--rms", rms, "--resizableDevice", "240", "400", "TeesMaarKhanMIDlet" });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT) on this device.
    static int keyOf(int gameAction) {
        return ((Canvas) display().getCurrent()).getKeyCode(gameAction);
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(120);
        display().keyReleased(keyCode);
        sleep(150);
    }

    // Keeps the key down for ms, as a player holding it.
    static void hold(int keyCode, int ms) {
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
        sleep(150);
    }

    // One press and release inside a frame: one step in play.
    static void tapKey(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            display().keyPressed(keyCode);
            display().keyReleased(keyCode);
            frames(2);
        }
    }

    // Waits until the game loop has run n more frames.
    static void frames(int n) {
        int end = GameScreen.animTimer + n;
        long timeout = System.currentTimeMillis() + 5000;
        while (GameScreen.animTimer < end && System.currentTimeMillis() < timeout) {
            sleep(5);
        }
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        sleep(120);
        display().pointerReleased(x, y);
        sleep(150);
    }

    // Waits up to ms for the game state, failing the test otherwise.
    static void waitForState(int state, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameScreen.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameScreen.state + ", expected " + state);
            }
            sleep(20);
        }
    }

    // From the start to the main menu (4), sound on.
    static void toMainMenu() {
        start();
        toMainMenuFromStart();
    }

    static void toMainMenuFromStart() {
        waitForState(2, 10000);
        press(FIRE);
        waitForState(3, 5000);
        press(FIRE);
        waitForState(4, 5000);
    }

    // From the main menu: new game, then the story, to the level select (22).
    static void toLevelSelect() {
        press('1');
        waitForState(5, 3000);
        press(FIRE);
        waitForState(21, 3000);
        press(FIRE);
        waitForState(22, 3000);
    }

    // From the main menu to entry (a digit) of the level select's first page, into play.
    static void startLevel(char entry) {
        toLevelSelect();
        press(entry);
        waitForState(14, 10000);
    }

    // The camera of the level in play (the screen's own field).
    static int cameraY() {
        return ((GameScreen) display().getCurrent()).camera.y;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
