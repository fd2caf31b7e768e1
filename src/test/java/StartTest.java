/*
 * Sound is off at the sound prompt (2); the left soft key turns it on and moves to state 3, and
 * fire then reaches the main menu (4) with firstIndex 14.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashGoesToSoundPromptThenLeftSoftKeyTurnsSoundOnAndFireLeavesTheIntro() {
        Emulator.start();
        Emulator.waitForState(2, 10000);
        assertFalse(GameScreen.soundOn);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForState(3, 5000);
        assertTrue(GameScreen.soundOn);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(4, 5000);
        assertEquals(14, GameScreen.firstIndex);
    }
}
