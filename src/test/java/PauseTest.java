/*
 * In level 0 the right soft key opens the pause menu (12), where '2' turns sound off, '1' resumes
 * play (14) and '3' quits to the main menu (4).
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseMenuResumesTogglesSoundAndQuits() {
        Emulator.toMainMenu();
        Emulator.startLevel('1');
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(12, 3000);
        Emulator.press('2');
        // Waits frames, since the toggle keeps the pause menu open.
        Emulator.frames(15);
        assertFalse(GameScreen.soundOn);
        Emulator.press('1');
        Emulator.waitForState(14, 3000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(12, 3000);
        Emulator.press('3');
        Emulator.waitForState(4, 5000);
    }
}
