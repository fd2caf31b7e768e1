/*
 * With levelsUnlocked 1, checks on the level select (22) that a closed entry can't be chosen by
 * digit or by DOWN, that RIGHT turns the page, and that opening the second entry lets '2' start
 * level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void entriesNotReachedCannotBeChosen() {
        Emulator.toMainMenu();
        Emulator.toLevelSelect();
        // levelsUnlocked 1: only the first entry of the first page is open.
        Emulator.press('2');
        Emulator.press(Emulator.keyOf(Canvas.DOWN));
        assertEquals(0, GameScreen.selection);
        Emulator.press(Emulator.keyOf(Canvas.RIGHT));
        assertEquals(1, GameScreen.shownPage);
        assertEquals(0, GameScreen.pageIndex);
        Emulator.press('1');
        // Waits frames rather than a state, since nothing should change; 15 frames give the loop
        // time to act on the press.
        Emulator.frames(15);
        assertEquals(22, GameScreen.state);
        Emulator.press(Emulator.keyOf(Canvas.LEFT));
        assertFalse(((GameScreen) Emulator.display().getCurrent()).cursorActive);
        // A finished first level (levelsUnlocked 2) opens the second entry.
        GameScreen.levelsUnlocked = 2;
        Emulator.press('2');
        Emulator.waitForState(14, 10000);
        assertEquals(1, GameScreen.gameMode);
    }
}
