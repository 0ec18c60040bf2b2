/*
 * Turns music off and then exits from the title menu through Host, checks the last record of the
 * "cfg" store, and builds a new GameCanvas to see the setting read back.
 */
package devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit saves the music choice to "cfg" and destroys the MIDlet; a start reads it. */
public class ExitTest {
    @Test
    public void exitSavesConfigAndDestroys() throws Exception {
        final GameCanvas game = Host.startAtTitle();
        Devil midlet = Devil.instance;
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertFalse(game.musicOn);
        // The cursor stays on the music item after confirming, so two more DOWNs reach exit, the
        // last of the five items.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue("destroyed", Host.waitFor(() -> Devil.instance == null && GameCanvas.exiting, 3000));
        RecordStore store = RecordStore.openRecordStore("cfg", false);
        byte[] cfg = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals("music off is written", 0, cfg[0]);
        // The static flag is cleared before a new canvas is built from the midlet kept above,
        // since Devil.instance is null by now.
        GameCanvas.exiting = false;
        GameCanvas next = new GameCanvas(midlet);
        assertFalse("and read at the next start", next.musicOn);
        assertFalse(GameCanvas.sound.isEnabled());
    }
}
