import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu (4) opens help (6), high scores (7), options (8), about (9) and the exit
 * confirmation (11) by digit keys 2-6 and by a tap on their row; the right soft key goes back.
 */
public class MainMenuTest {

    @BeforeClass
    public static void toMenu() {
        Emulator.toMainMenu();
    }

    private static void openByDigitAndBack(char digit, int state) {
        Emulator.press(digit);
        Emulator.waitForState(state, 3000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(4, 3000);
    }

    @Test
    public void digitsOpenEachScreenAndRightSoftKeyGoesBack() {
        openByDigitAndBack('2', 6);
        openByDigitAndBack('3', 7);
        openByDigitAndBack('4', 8);
        openByDigitAndBack('5', 9);
        openByDigitAndBack('6', 11);
    }

    @Test
    public void tapOnARowOpensItsScreen() {
        // Rows are 30 px apart from y = listTop - 20 + 10; row 3 (index 2) is the high scores.
        int y = GameScreen.listTop - (GameScreen.rowHeight - GameScreen.rowHeight / 3) + 2 * GameScreen.rowHeight + 10 + 5;
        Emulator.tap(120, y);
        Emulator.waitForState(7, 3000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(4, 3000);
    }
}
