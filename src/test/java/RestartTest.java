import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Progress and scores survive a restart of the emulator: a first emulator (another JVM) finishes
 * level 0 and exits, with the record store on disk; this one starts on the same store.
 */
public class RestartTest {

    static final String HOME = "target/restart-home";

    // The first run, in its own JVM.
    public static void main(String[] args) {
        Emulator.start("file");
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
        Emulator.sleep(1000);
        System.exit(0);
    }

    @Test
    public void progressAndScoresAreThereAfterARestart() throws Exception {
        File home = new File(HOME).getAbsoluteFile();
        File store = new File(home, ".microemulator/suite-null");
        File[] old = store.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        home.mkdirs();
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "RestartTest").inheritIO().start();
        assertEquals(0, first.waitFor());
        System.setProperty("user.home", home.getPath());
        Emulator.start("file");
        Emulator.waitForState(2, 10000);
        assertEquals(2, GameScreen.animStep);
        assertEquals("ZED", GameScreen.labels[0]);
        assertEquals(4321, GameScreen.scores[0]);
    }
}
