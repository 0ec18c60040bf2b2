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
    static GameCanvas game;

    static GameCanvas start() throws Exception {
        if (game == null) {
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
        return check.ok();
    }

    /** A tap: held for about two frames, then a pause long enough to count as a new tap. */
    static void press(int code) throws Exception {
        game.keyPressed(code);
        Thread.sleep(150);
        game.keyReleased(code);
        Thread.sleep(250);
    }

    static void hold(int code, long ms) throws Exception {
        game.keyPressed(code);
        Thread.sleep(ms);
        game.keyReleased(code);
        Thread.sleep(250);
    }

    /** The OK soft key, as the emulator sends it through the command listener. */
    static void ok() throws Exception {
        game.commandAction(LzssStore.okCommand, game);
        Thread.sleep(250);
    }

    static Object engineField(String name) throws Exception {
        Field f = GameCanvas.sound.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameCanvas.sound);
    }

    static int currentTrack() throws Exception {
        return ((Integer) engineField("currentTrack")).intValue();
    }

    static boolean trackStarted(int track) throws Exception {
        Player p = ((Player[]) engineField("players"))[track];
        return currentTrack() == track && p != null && p.getState() == Player.STARTED;
    }
}
