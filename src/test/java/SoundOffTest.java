/*
 * At the sound prompt (2), the right soft key moves on to state 3 and clears soundOn, which was
 * forced true beforehand.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundOffTest {

    @Test
    public void rightSoftKeyAtTheSoundPromptTurnsSoundOff() {
        Emulator.start();
        Emulator.waitForState(2, 10000);
        GameScreen.soundOn = true;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(3, 5000);
        assertFalse(GameScreen.soundOn);
    }
}
