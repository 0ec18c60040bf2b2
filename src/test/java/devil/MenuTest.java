/*
 * Checks the title menu, the help page, music switching, Load with no save, the host's pause and
 * resume calls and the OK soft key by pressing keys in the running MIDlet through Host. Two tests
 * stop the game loop and run single frames with Host.frame, so each press and its effect fall in
 * one known frame. Each of them sets screen.painting back to false at the end so the loop runs
 * again.
 */
package devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu and the host's calls. */
public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.startAtTitle();
    }

    /** Five items; the cursor moves with UP/2 and DOWN/8 and stops at both ends. */
    @Test
    public void titleCursorMovesAndStops() throws Exception {
        Host.title(0);
        assertEquals(5, game.menuItemCount);
        // UP on the first item leaves the cursor at 0.
        Host.press(Host.UP);
        assertEquals(0, game.menuCursor);
        // '8' moves down like DOWN, so the cursor goes to 1 and then 2; '2' then moves it back up.
        Host.press('8');
        Host.press(Host.DOWN);
        assertEquals(2, game.menuCursor);
        Host.press('2');
        assertEquals(1, game.menuCursor);
        // Five DOWNs from 1 would pass the end, but the cursor stops on the last item, 4.
        for (int i = 0; i < 5; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(4, game.menuCursor);
    }

    /** The help page shows its title and eight lines; a key returns to the menu it came from. */
    @Test
    public void helpFromTitle() throws Exception {
        Host.title(1);
        Host.press(Host.FIRE);
        assertEquals(0x32, game.menuState);
        // The first of the eight help lines is an empty string.
        assertEquals(8, game.levelData.helpLines.length);
        assertEquals(1, game.levelData.helpTitles.length);
        Thread.sleep(300);
        Host.press(Host.DOWN);
        // A second DOWN is sent only if the first left the help page open.
        if (game.menuState == 0x32) {
            Host.press(Host.DOWN);
        }
        assertEquals(20, game.menuState);
        assertTrue(game.titleMenu);
        Host.play(0, 0);
        Host.press(Host.FIRE);
        // In the pause menu, two DOWNs from Continue reach Help.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("help from the pause menu", 0x32, game.menuState);
        Host.stopLoop();
        // UP is pressed and released on alternate frames, for at most six frames, until the page
        // closes; the final release leaves no key down.
        for (int i = 0; i < 6 && game.menuState == 0x32; i++) {
            if (i % 2 == 0) {
                game.keyPressed(Host.UP);
            } else {
                game.keyReleased(Host.UP);
            }
            Host.frame();
        }
        game.keyReleased(Host.UP);
        assertEquals(20, game.menuState);
        assertTrue("the pause menu is drawn again over the help text", game.redrawNeeded);
        GameCanvas.screen.painting = false;
    }

    /** Music off stops the current track; on again plays; the pause menu shows which. */
    @Test
    public void musicTogglesFromTitle() throws Exception {
        Host.title(2);
        Host.press(Host.FIRE);
        assertFalse(game.musicOn);
        assertFalse(GameCanvas.sound.isEnabled());
        // Switching off nulls the current track's player, read through the engine's private
        // players array.
        assertEquals("the current player is stopped and released", null,
                ((Object[]) Host.engineField("players"))[Host.currentTrack()]);
        Host.press(Host.FIRE);
        assertTrue(game.musicOn);
        assertTrue("plays again", Host.waitFor(() -> Host.trackStarted(Host.currentTrack()), 2000));
        Player playing = ((Player[]) Host.engineField("players"))[Host.currentTrack()];
        // Replacing the track ids with a single id must stop the player started above.
        GameCanvas.sound.setTrackIds(new int[] {0}, 1);
        assertTrue("new track ids stop the track playing", playing.getState() != Player.STARTED);
        Host.play(0, 0);
        Host.press(Host.FIRE);
        // Three DOWNs from Continue select the music item.
        for (int i = 0; i < 3; i++) {
            Host.press(Host.DOWN);
        }
        Host.stopLoop();
        for (int i = 0; i < 2; i++) {
            // Each pass is one FIRE in one frame; the 450 ms wait before the next pass makes the
            // next press count as a new tap, as in Host.press.
            game.keyPressed(Host.FIRE);
            Host.frame();
            game.keyReleased(Host.FIRE);
            assertEquals("off, then on again, from the pause menu", i == 1, game.musicOn);
            assertTrue("and the item is drawn again to show it", game.redrawNeeded);
            GameCanvas.screen.painting = false;
            Thread.sleep(450);
            Host.stopLoop();
        }
        GameCanvas.screen.painting = false;
    }

    /** Load with no save shows the message and returns to the title. */
    @Test
    public void loadWithoutSave() throws Exception {
        Host.title(3);
        Host.press(Host.FIRE);
        assertTrue(Host.waitFor(() -> Host.state() == 300 && game.saveStep == 20, 5000));
        // savedMaxHp stays 0 when no save was read.
        assertEquals(0, game.savedMaxHp);
        Host.press(Host.FIRE);
        assertTrue("沒有存檔資料...", Host.waitFor(() -> game.saveStep == 60, 2000));
        assertTrue("back to the title", Host.waitFor(() -> Host.state() == 10 && game.menuOpen, 5000));
    }

    /** The host's pauseApp holds the game and startApp restarts it. */
    @Test
    public void hostPauseAndResume() throws Exception {
        Host.play(0, 0);
        // actors[6] is row 6 of spawnTable, running script 3, which flies, so its x keeps changing
        // while play runs.
        final Stage flyer = game.actors[6];
        Devil.instance.pauseApp();
        // The wait lets a frame already under way finish before x is sampled.
        Thread.sleep(200);
        int x = flyer.x;
        Thread.sleep(1500);
        assertEquals("held", x, flyer.x);
        Devil.instance.startApp();
        assertTrue("restarted", Host.waitFor(() -> flyer.x != x, 3000));
    }

    /** The OK soft key confirms in menus and opens the pause menu in play. */
    @Test
    public void okSoftKey() throws Exception {
        Host.title(1);
        // With the cursor on Help, OK confirms like FIRE.
        Host.ok();
        Thread.sleep(200);
        assertEquals("confirms", 0x32, game.menuState);
        Host.play(0, 0);
        Host.ok();
        Thread.sleep(200);
        assertTrue("pause menu", game.menuOpen && !game.titleMenu);
        // The pause menu opens on Continue, so a second OK closes it.
        Host.ok();
        Thread.sleep(200);
        assertFalse("continue", game.menuOpen);
    }
}

