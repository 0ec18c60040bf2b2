/*
 * Starts the MIDlet through the host and waits on its canvas state, checking that the loading bar
 * passes half, the title menu opens with five items, and track 0 starts.
 */
package devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** The MIDlet opens, the loading bar fills, the title menu opens with track 0. */
    @Test
    public void startReachesTitleMenuWithTitleMusic() throws Exception {
        final GameCanvas game = Host.start();
        assertTrue("loading bar fills", Host.waitFor(() -> game.progressStep > 50, 20000));
        // All three flags must hold at once, so an open menu that is not the title menu does not
        // pass.
        assertTrue("title menu", Host.waitFor(() -> game.loaded && game.menuOpen && game.titleMenu, 20000));
        assertTrue("99 image sizes and the setup step", game.progressStep >= 100);
        assertEquals(5, game.menuItemCount);
        assertTrue("track 0 playing", Host.waitFor(() -> Host.trackStarted(0), 3000));
    }
}
