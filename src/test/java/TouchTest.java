import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Every screen's touch zones act as their buttons: the soft-key corners, rows, arrows, OK, the grid. */
public class TouchTest {

    @Test
    public void tapsDriveTheMenusThePlayAndTheNameEntry() {
        Emulator.start();
        Emulator.waitForState(2, 10000);
        Emulator.tap(20, 380);
        Emulator.waitForState(3, 3000);
        Emulator.tap(20, 380);
        Emulator.waitForState(4, 3000);
        // Row 1 of the main menu: new game (5 has no zones: fire), then the story's left corner.
        Emulator.tap(120, 130);
        Emulator.waitForState(5, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(21, 3000);
        Emulator.tap(20, 380);
        Emulator.waitForState(22, 3000);
        // The page arrows, then row 2 of the first page (opened by levelsUnlocked 2).
        GameScreen.levelsUnlocked = 2;
        Emulator.tap(200, 60);
        assertEquals(1, GameScreen.shownPage);
        Emulator.tap(40, 60);
        assertEquals(0, GameScreen.shownPage);
        Emulator.tap(120, 205);
        Emulator.waitForState(14, 10000);
        assertEquals(1, GameScreen.gameMode);
        // The grid's left cell turns and steps; at the switch the down cell gives way to OK.
        Emulator.tap(30, 200);
        assertEquals(2, GameScreen.facing);
        assertTrue(GameScreen.playerX < 160);
        Emulator.tapKey(Emulator.keyOf(Canvas.LEFT), 19);
        Emulator.tap(120, 385);
        assertEquals(1, GameScreen.entityRecords[0][4]);
        // The right corner pauses; row 1 resumes.
        Emulator.tapKey(Emulator.keyOf(Canvas.RIGHT), 2);
        Emulator.tap(220, 380);
        Emulator.waitForState(12, 3000);
        Emulator.tap(120, 160);
        Emulator.waitForState(14, 3000);
        Emulator.tapKey(Emulator.keyOf(Canvas.RIGHT), 17);
        Emulator.tapKey(Emulator.keyOf(Canvas.UP), 33);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(16, 5000);
        // As if this were the last level: the ending, then the name entry's arrows and OK.
        GameScreen.gameMode = 8;
        Emulator.tap(20, 380);
        Emulator.waitForState(27, 5000);
        Emulator.tap(20, 380);
        Emulator.waitForState(15, 3000);
        Emulator.tap(120, 120);
        Emulator.tap(205, 210);
        Emulator.tap(120, 300);
        Emulator.tap(30, 210);
        Emulator.tap(120, 300);
        Emulator.tap(20, 380);
        Emulator.waitForState(7, 3000);
        assertEquals("AMON", GameScreen.labels[0]);
        Emulator.tap(220, 380);
        Emulator.waitForState(4, 3000);
    }
}
