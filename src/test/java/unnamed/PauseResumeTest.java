/*
 * Starts the emulator, pauses and restarts the MIDlet, and checks that the same canvas is still
 * current and still shows the screen it showed before the pause. It then waits until the bookmark
 * saver's store holds exactly one record.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import TalraRio.TalraRio_2;

/** Job 12: pauseApp keeps the current screen and startApp shows it again; job 11: pausing saves the bookmark. */
public class PauseResumeTest {

    @Test
    public void pauseAndResumeKeepTheScreen() {
        MainCanvas canvas = Emulator.start();
        Emulator.paint();
        Screen shown = canvas.currentScreen;
        assertSame(canvas, Emulator.current());

        // The MIDlet comes from the bridge and is cast, so the test calls its lifecycle methods
        // directly.
        TalraRio_2 midlet = (TalraRio_2) MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        midlet.startApp();
        assertSame(canvas, Emulator.current());
        assertSame(shown, canvas.currentScreen);

        final BookmarkSaver saver = BookmarkSaver.getInstance();
        // The record may be written after pauseApp returns, so the test waits for it before
        // asserting.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return saver.store != null && saver.store.size() == 1;
            }
        });
        assertNotNull(saver.store);
        assertEquals(1, saver.store.size());
    }
}
