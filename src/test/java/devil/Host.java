package devil;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import app.engine.LzssStore;

/**
 * Starts devil.Devil as MicroEmulator runs it (headless, on the 128x128 device) and presses its
 * keys the way the emulator does.
 */
class Host {
    /**
     * Negative codes go through getGameAction. Positive ones are digit characters used as they
     * are.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static GameCanvas game;

    /** Starts the MIDlet and waits for the title menu after the loading bar. */
    static GameCanvas startAtTitle() throws Exception {
        start();
        if (!waitFor(() -> game.loaded && game.menuOpen, 20000)) {
            throw new AssertionError("no title menu");
        }
        return game;
    }

    /** Opens the title menu as the game does after the ending, then moves the cursor down. */
    static void title(int cursor) throws Exception {
        // The loop is frozen first so it never runs on half-changed menu state. State 10 is the
        // title.
        freeze();
        game.openMenu(GameCanvas.OPEN, true);
        setStage(10);
        GameCanvas.paused = false;
        for (int i = 0; i < cursor; i++) {
            press(DOWN);
        }
    }

    /** Leaves the target 1 HP, puts the player just before it facing it, and swings. */
    static void strike(Stage target) throws Exception {
        Stage role = role();
        freeze();
        target.hp = 1;
        role.x = (short) (target.x - 16);
        role.y = target.y;
        role.facing = 1;
        GameCanvas.paused = false;
        press('5');
    }

    static GameCanvas start() throws Exception {
        if (game == null) {
            // Record stores live in memory, not on disk.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--device", "device128/device.xml", "devil.Devil"});
            long end = System.currentTimeMillis() + 20000;
            while (game == null && System.currentTimeMillis() < end) {
                if (Devil.instance != null) {
                    Object current = Display.getDisplay(Devil.instance).getCurrent();
                    if (current instanceof GameCanvas) {
                        game = (GameCanvas) current;
                    }
                }
                Thread.sleep(50);
            }
        }
        return game;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition met right at the end still counts.
        return check.ok();
    }

    /** A tap: held until a frame has read it, then a pause long enough to count as a new tap. */
    static void press(int code) throws Exception {
        // A slot index is the game action or character plus 64. The key stays down until a frame
        // has counted it, or for at most 1 s.
        final int slot = (code > 0 ? code : game.getGameAction(code)) + 64;
        game.keyPressed(code);
        long end = System.currentTimeMillis() + 1000;
        while (GameCanvas.storage.slotCount[slot] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        game.keyReleased(code);
        // The 450 ms gap is well past the 150 ms double-tap window, so the next press is a new
        // single tap.
        Thread.sleep(450);
    }

    static void hold(int code, long ms) throws Exception {
        game.keyPressed(code);
        Thread.sleep(ms);
        game.keyReleased(code);
        Thread.sleep(250);
    }

    /** The OK soft key, as the emulator sends it through the command listener. */
    static void ok() throws Exception {
        for (int tries = 0; tries < 3; tries++) {
            // The command sets press and release at once; a frame that clears flags right after
            // may drop it, so it is sent again until a frame has read it.
            game.commandAction(LzssStore.okCommand, game);
            long end = System.currentTimeMillis() + 200;
            while (System.currentTimeMillis() < end) {
                // Slot 1 is the one the OK command feeds; a count there means a frame has read it.
                if (GameCanvas.storage.slotCount[1] > 0) {
                    Thread.sleep(450);
                    return;
                }
                Thread.sleep(1);
            }
        }
    }

    /** The game's private state machine position (0 load, 10 title, 18 intro, 20 play, ...). */
    static int state() throws Exception {
        return stageField().getInt(game);
    }

    static void setStage(int value) throws Exception {
        stageField().setInt(game, value);
    }

    static Field stageField() throws Exception {
        // This is found by name through reflection, so renaming the field breaks every test.
        Field f = GameCanvas.class.getDeclaredField("state");
        f.setAccessible(true);
        return f;
    }

    /** Holds the game loop: tick and update return at once while paused is set. */
    static void freeze() throws Exception {
        GameCanvas.paused = true;
        // The pause gives a frame that is already running time to finish.
        Thread.sleep(150);
    }

    /** Stops the game loop outright: it skips whole frames while a paint is in progress. */
    static void stopLoop() throws Exception {
        // Callers must set painting back to false, or the loop stays stopped for later tests.
        GameCanvas.screen.painting = true;
        Thread.sleep(150);
    }

    /** One pass of the game loop's body, run by the test while the loop is stopped. */
    static void frame() throws Exception {
        // One frame's 66 ms lets the time-based slot counts advance. The steps follow the loop's
        // order, and flags are cleared last.
        Thread.sleep(66);
        GameCanvas.tickTimer.tick();
        GameCanvas.storage.updateAllSlots(GameCanvas.tickTimer.getNow());
        game.update();
        game.tick();
        GameCanvas.storage.clearFlagged();
    }

    /** Starts a level as a load does (startLevel, then the intro), then waits for play. */
    static void play(int level, int entrance) throws Exception {
        freeze();
        setStage(-1);
        game.menuOpen = false;
        game.startLevel(level, entrance);
        // State 18 is the intro, which moves on to 20 (play) by itself.
        setStage(18);
        waitFor(() -> state() == 20, 10000);
    }

    static Stage role() {
        return game.playerData.stage;
    }

    /** The first actor in play whose flags hold all of these bits. */
    static Stage actor(int flags) {
        for (int i = 0; i < game.actorCount; i++) {
            // Every bit in flags must be set, not just any one of them.
            if ((game.actors[i].flags & flags) == flags) {
                return game.actors[i];
            }
        }
        return null;
    }

    /** Puts the actor on the cell-aligned spot (x px, feet at w px) while the loop is held. */
    static void place(Stage s, int x, int w, int facing) throws Exception {
        freeze();
        s.x = (short) x;
        s.y = (short) w;
        s.facing = (byte) facing;
        GameCanvas.paused = false;
    }

    static Object engineField(String name) throws Exception {
        // Private fields are read by name, so they must match the sound engine's field names.
        Field f = GameCanvas.sound.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameCanvas.sound);
    }

    static int currentTrack() throws Exception {
        return ((Integer) engineField("currentTrack")).intValue();
    }

    static boolean trackStarted(int track) throws Exception {
        Player p = ((Player[]) engineField("players"))[track];
        // A track counts as started only if it is current, its player exists and that player is
        // STARTED.
        return currentTrack() == track && p != null && p.getState() == Player.STARTED;
    }
}
