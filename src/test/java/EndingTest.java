import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The last level (mode 8), the ending, name entry and the high-score table. */
public class EndingTest {

    @Test
    public void finishingTheLastLevelLeadsToNameEntryAndTheTable() {
        Emulator.toMainMenu();
        // Progress as saved after eight levels: every entry is open.
        GameScreen.levelsUnlocked = 9;
        Emulator.toLevelSelect();
        Emulator.press(Emulator.keyOf(Canvas.RIGHT));
        Emulator.press(Emulator.keyOf(Canvas.RIGHT));
        Emulator.press('3');
        Emulator.waitForState(14, 10000);
        assertEquals(8, GameScreen.gameMode);
        // The switch on the right turns off the beam across the way up to the gate.
        Emulator.tapKey(Emulator.keyOf(Canvas.RIGHT), 19);
        Emulator.press(Emulator.FIRE);
        Emulator.tapKey(Emulator.keyOf(Canvas.LEFT), 19);
        Emulator.tapKey(Emulator.keyOf(Canvas.UP), 33);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(16, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(27, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(15, 3000);
        // ANON: up makes the first letter B, right moves on, down makes N an M.
        Emulator.press(Emulator.keyOf(Canvas.UP));
        Emulator.press(Emulator.keyOf(Canvas.RIGHT));
        Emulator.press(Emulator.keyOf(Canvas.DOWN));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(7, 3000);
        assertEquals("BMON", GameScreen.labels[0]);
        assertEquals(GameScreen.score, GameScreen.scores[0]);
        assertEquals(0, GameScreen.scores[1]);
    }
}
