import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/** Level 0: walking, a wall, the gate, level complete and the next level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {

    @BeforeClass
    public static void toLevelZero() {
        Emulator.toMainMenu();
        Emulator.startLevel('1');
    }

    @Test
    public void a_theWallBelowStopsTheStepsAndTheCameraFollows() {
        int down = Emulator.keyOf(Canvas.DOWN);
        // The first press turns, the next steps 6 px.
        Emulator.tapKey(down, 2);
        assertEquals(398, GameScreen.playerY);
        Emulator.tapKey(down, 20);
        int stopped = GameScreen.playerY;
        Emulator.tapKey(down, 3);
        assertEquals(stopped, GameScreen.playerY);
        // The last row, a wall, starts at 29 * 16 = 464, where the 12 px box of the player ends.
        assertEquals(464 - 6, stopped);
        assertEquals(480 - 368, Emulator.cameraY());
    }

    @Test
    public void b_fireAtTheGateFinishesAndTheNextLevelFollows() {
        Emulator.tapKey(Emulator.keyOf(Canvas.UP), 40);
        // The gate (y 224..256) stops the walk.
        assertEquals(260, GameScreen.playerY);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(16, 5000);
        assertEquals(2, GameScreen.levelsUnlocked);
        assertEquals(GameScreen.timeBonus, GameScreen.score);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(14, 10000);
        assertEquals(1, GameScreen.gameMode);
    }
}
