/*
 * Starts a new game through the story and level select with entry '1', then checks level 0's mode,
 * its 20 x 30 map and the start position 160,392.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameGoesThroughTheStoryAndLevelSelectIntoLevelZero() {
        Emulator.toMainMenu();
        Emulator.startLevel('1');
        assertEquals(0, GameScreen.gameMode);
        assertEquals(20, GameScreen.mapCols);
        assertEquals(30, GameScreen.mapRows);
        assertEquals(160, GameScreen.playerX);
        assertEquals(392, GameScreen.playerY);
    }
}
