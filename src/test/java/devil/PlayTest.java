package devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5 to 11 and 14, driven with key presses in the running MIDlet. */
public class PlayTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.startAtTitle();
    }

    /** Job 5: New game slides the panels in, loads level 1 with its bar and name, plays track 1. */
    @Test
    public void newGameStartsLevelOne() throws Exception {
        Host.title(0);
        Host.press(Host.FIRE);
        assertTrue("panels slide in", Host.waitFor(() -> game.menuState == 81 || game.menuState == 85, 2000));
        assertTrue("level name shown", Host.waitFor(() -> Host.stage() == 18 && game.pageStep < 80, 10000));
        assertEquals(8, game.progressStep);
        assertEquals(1, TileMap.currentMap);
        assertTrue("play begins", Host.waitFor(() -> Host.stage() == 20, 10000));
        assertTrue("track 1", Host.waitFor(() -> Host.trackStarted(1), 3000));
        assertEquals(11, game.actorCount);
        assertNotNull(Host.role());
    }

    /** Job 6: walking, turning, walls, gravity, the four jumps, platforms and the view. */
    @Test
    public void moveAndJump() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.place(role, 36, 96, 0);
        Host.stopLoop();
        game.keyPressed(Host.RIGHT);
        Host.frame();
        assertEquals("the first press turns", 1, role.gFlag);
        assertEquals("without moving", 36, role.xPos);
        Host.frame();
        assertEquals("then walks", 36 + 6, role.xPos);
        game.keyReleased(Host.RIGHT);
        GameCanvas.screen.painting = false;
        Thread.sleep(450);
        Host.hold(Host.RIGHT, 3000);
        assertEquals("the wall step stops the walk", 144 - role.aCount, role.xPos);
        Host.press(Host.UP);
        assertTrue("jump forward clears the step", Host.waitFor(() -> role.xPos > 160 && role.wPos == 96, 3000));
        final int x = role.xPos;
        Host.press('2');
        assertTrue(Host.waitFor(() -> role.wPos < 96, 1000));
        assertTrue(Host.waitFor(() -> role.wPos == 96, 3000));
        assertEquals("straight up", x, role.xPos);
        Host.press('1');
        assertTrue(Host.waitFor(() -> role.wPos == 96 && role.xPos < x, 3000));
        final int x1 = role.xPos;
        Host.press('3');
        assertTrue(Host.waitFor(() -> role.wPos == 96 && role.xPos > x1, 3000));
        Host.place(role, 100, 16, 1);
        assertTrue("falls onto the platform", Host.waitFor(() -> role.wPos == 48, 3000));
        Host.place(role, 300, 96, 1);
        Thread.sleep(200);
        assertEquals("the view follows", 300 - 64, TileMap.scrollX);
    }

    /** Job 7: the swing with the element's weapon hits the enemy in reach: damage, number, knock-back, HP bar. */
    @Test
    public void attackHitsTheFirstEnemyInReach() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Stage walker = Host.actor(2);
        Host.freeze();
        role.xPos = (short) (walker.xPos - 16);
        role.wPos = walker.wPos;
        role.gFlag = 1;
        final int x = walker.xPos;
        GameCanvas.paused = false;
        game.keyPressed('5');
        game.keyReleased('5');
        assertTrue(Host.waitFor(() -> walker.anchorX < 40, 1000));
        assertEquals("water against fire: 130 %", 40 - 26, walker.anchorX);
        assertTrue("hit-stun shows the enemy's HP bar", Host.waitFor(() -> game.selectedActor == walker, 200)
                || (walker.auCount & 0x800000) != 0);
        assertEquals("the number floats up", -26, game.hitValues[0]);
        assertTrue("knock-back", walker.xPos >= x + 10);
        assertEquals("weapon effect of element 0", 85, game.playerData.actor.imageId);
    }

    /** Job 8: enemies run their scripts, attack, and hurt the player on contact. */
    @Test
    public void enemiesActAndAttack() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Stage walker = game.actors[4];
        Stage jumper = game.actors[5];
        Stage flyer = game.actors[6];
        final int wx = walker.xPos, fx = flyer.xPos;
        assertTrue("opcode 21 walks", Host.waitFor(() -> walker.xPos != wx, 3000));
        assertTrue("opcode 11 flies", Host.waitFor(() -> flyer.xPos != fx, 3000));
        Host.place(role, jumper.xPos - 30, 96, 1);
        assertTrue("opcode 22 jumps", Host.waitFor(() -> {
            if (role.xPos < jumper.xPos - 40) {
                role.xPos = (short) (jumper.xPos - 30);
            }
            return (jumper.auCount & 0x60000) != 0;
        }, 8000));
        assertTrue("opcode 41 fires a projectile", Host.waitFor(() -> {
            for (int i = 0; i < game.effectCount; i++) {
                if (game.effects[i].owner == jumper && game.effects[i].imageId == 82) {
                    return true;
                }
            }
            return false;
        }, 8000));
        Host.freeze();
        role.anchorX = role.nullX;
        role.auCount &= ~0x800000;
        role.xPos = walker.xPos;
        final int hp = role.anchorX;
        GameCanvas.paused = false;
        assertTrue("contact hurts", Host.waitFor(() -> role.anchorX < hp && (role.auCount & 0x800000) != 0, 2000));
    }

    /** Job 8: hit-stun, death, a drop by chance and the respawn after the delay. */
    @Test
    public void enemiesDieDropAndRespawn() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Stage walker = game.actors[4];
        Stage jumper = game.actors[5];
        Host.strike(jumper);
        assertTrue("dies", Host.waitFor(() -> (jumper.atCount & 1) != 0, 3000));
        Stage drop = game.actors[game.actorCount - 1];
        assertEquals("the jumper always drops", 12, game.actorCount);
        assertEquals(0x208, drop.auCount & 0x208);
        assertEquals(3, drop.colCount);
        Host.strike(walker);
        assertTrue("dies", Host.waitFor(() -> (walker.atCount & 1) != 0, 3000));
        Host.place(role, 36, 96, 1);
        assertTrue("respawns at full HP after its delay",
                Host.waitFor(() -> (walker.atCount & 1) == 0 && walker.anchorX == 40 && walker.xPos == walker.vX, 8000));
    }

    /** Job 9: pickups heal, raise max HP and an element's attack, with floating text. */
    @Test
    public void pickupsRaiseStats() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.freeze();
        role.anchorX = 50;
        GameCanvas.paused = false;
        Host.place(role, game.actors[1].xPos, 48, 1);
        assertTrue("heals 30", Host.waitFor(() -> role.anchorX == 80, 2000));
        assertEquals(30, game.hitValues[0]);
        Host.place(role, game.actors[2].xPos, 96, 1);
        assertTrue("max HP + 20", Host.waitFor(() -> role.nullX == 120, 2000));
        assertEquals(5, game.damageTypes[0]);
        Host.place(role, game.actors[3].xPos, 96, 1);
        assertTrue("water attack + 5", Host.waitFor(() -> role.cellTiles[0] == 25, 2000));
        assertTrue("taken pickups are hidden", Host.waitFor(() -> (game.actors[3].auCount & 0x10) != 0, 2000));
    }

    /** Job 9: taking one dropped item leaves a second drop lying after it in place. */
    @Test
    public void takingOneDropKeepsTheNext() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.freeze();
        int first = game.spawnAt(1, 60, 96);
        int second = game.spawnAt(2, 300, 96);
        Stage other = game.actors[second];
        role.xPos = game.actors[first].xPos;
        role.wPos = 96;
        GameCanvas.paused = false;
        assertTrue(Host.waitFor(() -> game.actorCount == 12, 3000));
        assertTrue(other.nCount > 0);
        assertEquals(2, other.colCount);
        assertEquals(300 / 8 * 8 + 4, other.xPos);
        assertEquals(20, other.nullX);
    }

    /** Job 10: a hazard tile hurts and knocks back. */
    @Test
    public void hazardHurts() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.place(role, 204, 96, 1);
        assertTrue(Host.waitFor(() -> role.anchorX == 96, 1000));
        assertTrue((role.auCount & 0x800000) != 0);
        assertEquals("knocked back, away from its facing", 188, role.xPos);
    }

    /** Job 11: the blocks move across and up, and carry the player standing on them. */
    @Test
    public void movingBlocksCarry() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Stage across = game.actors[7];
        Stage lift = game.actors[8];
        assertTrue(Host.waitFor(() -> across.xPos == 484, 3000));
        Host.place(role, 484, 64, 1);
        assertTrue("carried across", Host.waitFor(() -> role.xPos > 530 && role.wPos == 64, 6000));
        assertTrue(Host.waitFor(() -> lift.wPos == 80, 8000));
        Host.place(role, lift.xPos, 80, 1);
        assertTrue("lifted", Host.waitFor(() -> role.wPos < 60 && role.wPos == lift.wPos, 8000));
    }

    /** Job 14: the pause menu: continue and equip (help and music are in MenuTest). */
    @Test
    public void pauseMenu() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.press(Host.FIRE);
        assertTrue(game.inGame && !game.soundOn && GameCanvas.paused);
        assertEquals(6, game.menuItemCount);
        Host.press(Host.FIRE);
        assertTrue("continue", !game.inGame && !GameCanvas.paused && Host.stage() == 20);
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("equip screen", 0x28, game.menuState);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("element 2 taken", 2, role.afX);
        assertTrue(!game.inGame);
    }
}
