/*
 * Uses the options screen (8): entry 1 flips soundOn, and the screen's soundEnabled, read after
 * each return to the menu, stays false while sound is off and is true again once sound is on.
 * Entry 2 asks for confirmation (18) and resets the score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundTogglesAndTheScoreTableIsCleared() {
        Emulator.toMainMenu();
        // Held from the menu so its soundEnabled can be read after each return to it.
        BaseCanvas screen = (BaseCanvas) Emulator.display().getCurrent();
        Emulator.press('4');
        Emulator.waitForState(8, 3000);
        Emulator.press('1');
        // Waits frames rather than a state, because the toggle stays on screen 8.
        Emulator.frames(15);
        assertFalse(GameScreen.soundOn);
        // With sound off, the menu's track is not requested: the player's setting stays as set.
        screen.soundEnabled = false;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(4, 3000);
        assertFalse(screen.soundEnabled);
        Emulator.press('4');
        Emulator.waitForState(8, 3000);
        Emulator.press('1');
        Emulator.frames(15);
        assertTrue(GameScreen.soundOn);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(4, 3000);
        assertTrue(screen.soundEnabled);
        // The second entry asks (18), then clears the table and shows it (7).
        GameScreen.labels[0] = "TOP";
        GameScreen.scores[0] = 500;
        Emulator.press('4');
        Emulator.waitForState(8, 3000);
        Emulator.press('2');
        Emulator.waitForState(18, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(7, 3000);
        assertEquals("AAAA", GameScreen.labels[0]);
        assertEquals(0, GameScreen.scores[0]);
    }
}
