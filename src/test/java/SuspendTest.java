import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** pauseApp and startApp, as the emulator calls them. */
public class SuspendTest {

    @Test
    public void pauseTurnsPlayIntoThePauseMenuAndStartRequestsTheTrack() throws Exception {
        Emulator.toMainMenu();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        BaseCanvas screen = (BaseCanvas) Emulator.display().getCurrent();
        // On the menu: startApp again requests the menu's track, which turns the sound setting on.
        midlet.pauseApp();
        screen.soundEnabled = false;
        midlet.startApp();
        assertTrue(screen.soundEnabled);
        Emulator.startLevel('1');
        midlet.pauseApp();
        assertEquals(12, GameScreen.state);
        midlet.startApp();
        Emulator.frames(5);
        assertEquals(12, GameScreen.state);
    }
}
