/*
 * The test clears the on-disk record store under HOME, runs main in a child JVM with user.home at
 * HOME and the same class path, and requires it to exit 0 within 90 s. This JVM then starts its
 * own emulator on that store and checks the unlocked count and the score entry the child saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Progress and scores survive a restart of the emulator: a first emulator (another JVM) finishes
 * level 0 and exits, with the record store on disk; this one starts on the same store.
 */
public class RestartTest {

    static final String HOME = "target/restart-home";

    // The first run, in its own JVM; it exits 1 when a step fails.
    public static void main(String[] args) {
        try {
            firstRun();
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure, an AssertionError from a wait included, becomes exit code 1 for the
            // test to see.
            System.exit(1);
        }
        System.exit(0);
    }

    private static void firstRun() {
        Emulator.start("file");
        // The emulator is already started on the file store; toMainMenu would start a second,
        // memory-backed one.
        Emulator.toMainMenuFromStart();
        Emulator.startLevel('1');
        Emulator.tapKey(Emulator.keyOf(Canvas.UP), 40);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(16, 5000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(4, 3000);
        GameScreen.labels[0] = "ZED";
        GameScreen.scores[0] = 4321;
        Emulator.press('6');
        Emulator.waitForState(11, 3000);
        Emulator.press(Emulator.FIRE);
        // Gives the exit time to save before main ends the JVM.
        Emulator.sleep(1000);
    }

    @Test
    public void progressAndScoresAreThereAfterARestart() throws Exception {
        File home = new File(HOME).getAbsoluteFile();
        // Deleting these files leaves only what the first run writes.
        File store = new File(home, ".microemulator/suite-null");
        File[] old = store.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        home.mkdirs();
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "RestartTest").inheritIO().start();
        boolean ended = first.waitFor(90, TimeUnit.SECONDS);
        if (!ended) {
            // A hung child is killed before the assertion fails.
            first.destroy();
        }
        assertTrue("the first run did not end", ended);
        assertEquals(0, first.exitValue());
        System.setProperty("user.home", home.getPath());
        Emulator.start("file");
        Emulator.waitForState(2, 10000);
        assertEquals(2, GameScreen.levelsUnlocked);
        assertEquals("ZED", GameScreen.labels[0]);
        assertEquals(4321, GameScreen.scores[0]);
    }
}
