/*
 * Walks to the switch on level 1, fires, checks the changed record values, then walks back and up
 * and finishes at the gate without being caught.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Level 1: the switch 18 steps left of the start turns off the beam linked to it. */
public class SwitchTest {

    @Test
    public void theSwitchTurnsItsBeamOffAndThePlayerPassesToTheGate() {
        Emulator.toMainMenu();
        GameScreen.levelsUnlocked = 2;
        Emulator.startLevel('2');
        assertEquals(GameScreen.entityRecords[0][1], GameScreen.beams[0][11]);
        Emulator.tapKey(Emulator.keyOf(Canvas.LEFT), 19);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameScreen.entityRecords[0][4]);
        assertEquals(9, GameScreen.beams[0][5]);
        Emulator.tapKey(Emulator.keyOf(Canvas.RIGHT), 19);
        Emulator.tapKey(Emulator.keyOf(Canvas.UP), 33);
        assertEquals(14, GameScreen.state);
        // Coming from facing right, the first up press turns, which leaves 32 steps: 392 - 32 * 6
        // = 200.
        assertEquals(200, GameScreen.playerY);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(16, 5000);
    }
}
