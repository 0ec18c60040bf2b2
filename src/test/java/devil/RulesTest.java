package devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.engine.ScreenPainter;

/** Game rules that need the host: damage, wall and floor clamps, saves, painting, AI. */
public class RulesTest {
    static GameCanvas game;

    /**
     * Runs once for the class, so every test shares this game and map state.
     */
    @BeforeClass
    public static void start() throws Exception {
        game = Host.startAtTitle();
        Host.play(0, 0);
        Host.stopLoop();
    }

    static Stage unit(int element, int attack, int flags) {
        Stage s = new Stage();
        s.element = (short) element;
        // Only elements 0 to 4 index the attack table; any other element stores its attack in slot
        // 0.
        s.attacks[element < 5 && element >= 0 ? element : 0] = (short) attack;
        s.flags = flags;
        s.halfWidth = 8;
        return s;
    }

    /** Each element is strong (130 %) against one and weak (70 %) against another; enemies hit raw. */
    @Test
    public void elementDamageTable() {
        // One row per defender: the attacking element that deals 130 %, then the one that deals 70
        // %.
        int[][] strongWeak = {{4, 1}, {0, 3}, {3, 4}, {2, 0}, {1, 2}};
        for (int defender = 0; defender < 5; defender++) {
            Stage target = unit(defender, 0, 0);
            for (int attacker = 0; attacker < 5; attacker++) {
                int expected = attacker == strongWeak[defender][0] ? 130
                        : attacker == strongWeak[defender][1] ? 70 : 100;
                assertEquals(attacker + " on " + defender, expected, game.damageFor(unit(attacker, 100, 0), target));
            }
            // Flag 2 marks the enemy side, whose hits ignore the table even with the strong
            // element.
            assertEquals("enemy side", 100, game.damageFor(unit(strongWeak[defender][0], 100, 2), target));
        }
        // Element 5 is outside the table and a null attacker has no attack, so both deal 0.
        assertEquals(0, game.damageFor(unit(5, 100, 0), unit(0, 0, 0)));
        assertEquals(0, game.damageFor(null, unit(0, 0, 0)));
    }

    /** Walls stop sideways moves at their edge; floors, platforms and blocks stop falls, only solid stops rising. */
    @Test
    public void clampsAtWallsAndFloors() {
        Stage s = unit(0, 0, 0);
        s.actor.offsetY = -16;
        s.y = 96;
        s.x = 60;
        assertEquals("free", 10, game.clampMove(s, 10));
        s.x = 130;
        // The right edge is x + halfWidth, so 130 + 8 + 6 reaches 144, where the wall begins.
        assertEquals("up to the wall step", 6, game.clampMove(s, 10));
        s.x = 136;
        assertEquals("touching it", 0, game.clampMove(s, 4));
        s.x = 20;
        assertEquals("into the left wall", 0, game.clampMove(s, -10));
        s.y = 90;
        assertEquals("lands on the ground", 6, game.clampVertical(s, 8));
        s.y = 96;
        assertEquals("stands", 0, game.clampVertical(s, 8));
        s.x = 100;
        s.y = 44;
        assertEquals("lands on the platform", 4, game.clampVertical(s, 8));
        s.y = 64;
        assertEquals("rises through it", -8, game.clampVertical(s, -8));
        s.x = 300;
        s.y = 36;
        TileMap.setCell(37, 5, 8);
        // Cells are 8 pixels: x 300 is column 37 and row 5 starts at y 40, so a fall from 36 stops
        // after 4.
        assertEquals("a block's cells carry weight", 4, game.clampVertical(s, 8));
        // The cell is cleared again because the map is shared with the other tests.
        TileMap.setCell(37, 5, 0);
        TileMap.setCell(37, 3, 1);
        s.y = 52;
        // The top is y + offsetY, 52 - 16 = 36, and row 3 ends at y 32, so only 4 of the 8 are
        // allowed.
        assertEquals("rises to the bottom edge of a solid row", -4, game.clampVertical(s, -8));
        s.y = 48;
        assertEquals("touching it", 0, game.clampVertical(s, -8));
        TileMap.setCell(37, 3, 0);
    }

    /** The save layout written through the store reads back whole; an empty store gets the default. */
    @Test
    public void saveRecordRoundTrip() {
        byte[] first = new byte[32];
        first[6] = 9;
        GameCanvas.storage.openStore("rules", first, 32);
        byte[] read = new byte[32];
        GameCanvas.storage.readRecord(read, 32);
        assertEquals("default written on first open", 9, read[6]);
        byte[] save = new byte[32];
        for (int i = 0; i < 32; i++) {
            // Values run from -100 to 117, so negative bytes must read back too.
            save[i] = (byte) (i * 7 - 100);
        }
        GameCanvas.storage.writeRecord(save, 32);
        GameCanvas.storage.closeStore();
        // Reopening with the default must keep the record already written.
        GameCanvas.storage.openStore("rules", first, 32);
        GameCanvas.storage.readRecord(read, 32);
        GameCanvas.storage.closeStore();
        for (int i = 0; i < 32; i++) {
            assertEquals(save[i], read[i]);
        }
    }

    /** Rectangles take their corners in either order; flush paints the bands outside the clip black. */
    @Test
    public void painterSwapsCornersAndBlanksBands() {
        ScreenPainter painter = new ScreenPainter();
        painter.init(20, 20, true);
        painter.setClip(0, 5, 20, 10);
        Image screen = Image.createImage(20, 20);
        painter.beginPaint(screen.getGraphics());
        painter.fillRect(0, -5, 20, 15, 0xffffff);
        painter.fillRect(10, 8, 2, 2, 0xff0000);
        painter.flush();
        int[] px = new int[400];
        screen.getRGB(px, 0, 20, 0, 0, 20, 20);
        assertEquals("top band", 0, px[2 * 20 + 5] & 0xffffff);
        assertEquals("bottom band", 0, px[17 * 20 + 5] & 0xffffff);
        // Coordinates start at the clip's top, 5 rows down: corners (10,8) and (2,2) cover screen
        // x 2 to 9 and y 7 to 12.
        assertEquals("swapped rectangle", 0xff0000, px[9 * 20 + 5] & 0xffffff);
        // (10,13) is the far corner itself, which stays unfilled.
        assertEquals("its far corner is open", 0xffffff, px[13 * 20 + 10] & 0xffffff);
        assertEquals("inside the clip", 0xffffff, px[14 * 20 + 15] & 0xffffff);
    }

    /** An attack's move is tried melee, dash, projectile in turn; without a target it ends idle. */
    @Test
    public void attackChoiceFollowsChances() {
        Stage s = unit(0, 0, 0x10000);
        s.targetIndex = 0;
        s.attackChances[1] = 100;
        assertTrue(game.updateAttack(s));
        assertEquals("dash", 20, s.attackState);
        s.attackState = 0;
        // Dash is still at 100, so melee wins only by being tried first.
        s.attackChances[0] = 100;
        game.updateAttack(s);
        assertEquals("melee first", 10, s.attackState);
        s.attackState = 0;
        s.attackChances[0] = s.attackChances[1] = 0;
        game.updateAttack(s);
        assertEquals("no chance: idle", 100, s.attackState);
        s.attackState = 0;
        // Without a target even a certain projectile is not chosen.
        s.targetIndex = -1;
        s.attackChances[2] = 100;
        game.updateAttack(s);
        assertEquals("no target", 100, s.attackState);
    }

    /** A map with no overlay block draws its first block; a failed load is not drawn and is tried again. */
    @Test
    public void mapsWithoutOverlayAndFailedLoads() {
        Image screen = Image.createImage(128, 128);
        Graphics g = screen.getGraphics();
        TileMap.loadMap(9);
        assertEquals(1, TileMap.mapType);
        TileMap.drawMapLayer(g, 0, 0);
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, 1, 7, 1, 1);
        assertTrue("the first block is drawn", (px[0] & 0xffffff) != 0xffffff);
        TileMap.loadMap(99);
        assertEquals("a missing map is forgotten, so it is tried again", 0, TileMap.currentMap);
        // Drawing with nothing loaded must not fail.
        TileMap.drawMapLayer(g, 0, 0);
        TileMap.loadMap(1);
        assertEquals(2, TileMap.mapType);
    }

    /** A WAIT after a delay and another opcode ends each step until the delay has run out. */
    @Test(timeout = 5000)
    public void scriptWaitsOutItsDelay() {
        Script script = new Script();
        script.setData(new byte[][][] {{}, {{Script.OP_DELAY, 2, Script.OP_IMAGE, 5, Script.OP_WAIT}}});
        Actor a = new Actor();
        a.row = 1;
        // Six steps apply the image but stay in the WAIT; the seventh ends it.
        for (int i = 0; i < 6; i++) {
            script.step(a);
        }
        assertEquals(5, a.imageId);
        assertEquals("still waiting", 0, a.flags & Actor.DONE);
        script.step(a);
        assertEquals("the delay ran out", Actor.DONE, a.flags & Actor.DONE);
    }

    /** Every image not asked for ages, so the one in use stays cached and the idle one goes. */
    @Test
    public void imageCacheEvictsTheIdleImage() {
        ImageCache cache = new ImageCache();
        cache.init(GameCanvas.storage);
        Image idle = cache.getImage(1);
        Image used = cache.getImage(2);
        // Asking only for image 2 this often ages image 1 past the cap.
        for (int i = 0; i < 140; i++) {
            assertSame(used, cache.getImage(2));
        }
        cache.evict();
        assertSame("in use", used, cache.getImage(2));
        assertNotSame("idle past the age cap, evicted", idle, cache.getImage(1));
    }
}
