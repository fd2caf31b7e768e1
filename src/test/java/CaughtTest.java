import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Level 1 has a live beam six steps above the start. */
public class CaughtTest {

    @Test
    public void theBeamCatchesAndGameOverRetriesOrGoesToTheMenu() {
        Emulator.toMainMenu();
        GameScreen.levelsUnlocked = 2;
        Emulator.startLevel('2');
        int up = Emulator.keyOf(Canvas.UP);
        Emulator.tapKey(up, 6);
        Emulator.waitForState(20, 5000);
        // The reason shown is text 75, the beam's; the heading is GAME OVER (not 76 or 77).
        assertEquals(75, ((GameScreen) Emulator.display().getCurrent()).gameOverTextId);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(14, 10000);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(392, GameScreen.playerY);
        Emulator.tapKey(up, 6);
        Emulator.waitForState(20, 5000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(4, 3000);
    }
}
