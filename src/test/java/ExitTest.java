/*
 * Confirms the exit from the main menu's confirmation screen (11), waits for the MIDlet to end,
 * then parses record 0 to find the score that was set just before confirming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void confirmingTheExitSavesAndEndsTheMidlet() {
        Emulator.toMainMenu();
        Emulator.press('6');
        Emulator.waitForState(11, 3000);
        // Set after the screen opens, so only the save made on confirming can put this value in
        // the record.
        GameScreen.scores[0] = 1234;
        Emulator.press(Emulator.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() instanceof TeesMaarKhanMIDlet && System.currentTimeMillis() < end) {
            Emulator.sleep(20);
        }
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof TeesMaarKhanMIDlet));
        byte[] saved = BaseCanvas.readRecord(0);
        assertNotNull(saved);
        BaseCanvas.readBuffer = saved;
        // Skips 1 + flagCount four-byte values that come before the strings.
        BaseCanvas.readPos = 4 * (1 + GameScreen.flagCount);
        for (int i = 0; i < 3; i++) {
            BaseCanvas.readString();
        }
        assertEquals(1234, BaseCanvas.readInt());
    }
}
