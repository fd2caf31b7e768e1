import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Level 2 has a turret on the left whose view arc crosses angle 0. */
public class TurretTest {

    @Test
    public void theTurretWhoseArcCrossesZeroCatches() {
        Emulator.toMainMenu();
        GameScreen.levelsUnlocked = 3;
        Emulator.startLevel('3');
        Emulator.tapKey(Emulator.keyOf(Canvas.UP), 9);
        Emulator.waitForState(20, 10000);
        // The reason shown is text 74, the turret's.
        assertEquals(74, ((GameScreen) Emulator.display().getCurrent()).gameOverTextId);
    }
}
