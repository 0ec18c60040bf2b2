/*
 * Exercises play in the running MIDlet: a new game, moving and jumping, an attack and its damage,
 * enemy scripts, death, drops and respawn, pickups, a hazard, moving blocks and the pause menu.
 * Most tests begin with Host.play(0, 0), which rebuilds level 0, so actors follow spawnTable rows
 * 0 to 10: the player, three pickups, three enemies, two blocks, the keeper and the door. Expected
 * numbers come from GameData, such as move speed 6, the walker's 40 HP and pickup values 30, 20
 * and 5.
 */
package devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play: moving, fighting, pickups, hazards, blocks and the pause menu, driven with key presses in the running MIDlet. */
public class PlayTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.startAtTitle();
    }

    /** New game slides the panels in, loads level 1 with its bar and name, plays track 1. */
    @Test
    public void newGameStartsLevelOne() throws Exception {
        Host.title(0);
        Host.press(Host.FIRE);
        // Either 81 or 85 may be the menuState when the poll lands while the panels slide in.
        assertTrue("panels slide in", Host.waitFor(() -> game.menuState == 81 || game.menuState == 85, 2000));
        assertTrue("level name shown", Host.waitFor(() -> Host.state() == 18 && game.introStep < 80, 10000));
        assertEquals(8, game.progressStep);
        // levelDefs[0] gives map 1 and spawn level 1; the eleven actors checked below are the
        // spawnTable rows with spawn level 1.
        assertEquals(1, TileMap.currentMap);
        assertTrue("play begins", Host.waitFor(() -> Host.state() == 20, 10000));
        assertTrue("track 1", Host.waitFor(() -> Host.trackStarted(1), 3000));
        assertEquals(11, game.actorCount);
        assertNotNull(Host.role());
    }

    /** Walking, turning, walls, gravity, the four jumps, platforms and the view. */
    @Test
    public void moveAndJump() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.place(role, 36, 96, 0);
        Host.stopLoop();
        // With the loop stopped, the first frame with RIGHT only turns the player from facing 0;
        // the second moves it by row 0's move speed of 6.
        game.keyPressed(Host.RIGHT);
        Host.frame();
        assertEquals("the first press turns", 1, role.facing);
        assertEquals("without moving", 36, role.x);
        Host.frame();
        assertEquals("then walks", 36 + 6, role.x);
        game.keyReleased(Host.RIGHT);
        GameCanvas.screen.painting = false;
        Thread.sleep(450);
        // Held for 3 s, the walk ends at the step at x 144, less the player's half width.
        Host.hold(Host.RIGHT, 3000);
        assertEquals("the wall step stops the walk", 144 - role.halfWidth, role.x);
        Host.press(Host.UP);
        assertTrue("jump forward clears the step", Host.waitFor(() -> role.x > 160 && role.y == 96, 3000));
        final int x = role.x;
        Host.press('2');
        assertTrue(Host.waitFor(() -> role.y < 96, 1000));
        assertTrue(Host.waitFor(() -> role.y == 96, 3000));
        assertEquals("straight up", x, role.x);
        Host.press('1');
        assertTrue(Host.waitFor(() -> role.y == 96 && role.x < x, 3000));
        final int x1 = role.x;
        Host.press('3');
        assertTrue(Host.waitFor(() -> role.y == 96 && role.x > x1, 3000));
        // Dropped from y 16 at x 100, the player falls until the platform at y 48 holds it.
        Host.place(role, 100, 16, 1);
        assertTrue("falls onto the platform", Host.waitFor(() -> role.y == 48, 3000));
        Host.place(role, 300, 96, 1);
        Thread.sleep(200);
        // The view keeps the player at half the 128-pixel screen: 300 - 64 = 236.
        assertEquals("the view follows", 300 - 64, TileMap.scrollX);
    }

    /** The swing with the element's weapon hits the enemy in reach: damage, number, knock-back, HP bar. */
    @Test
    public void attackHitsTheFirstEnemyInReach() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        // actor(2) finds row 4, the first with the 0x02 flag: definition 2 with 40 HP and element
        // 1.
        Stage walker = Host.actor(2);
        Host.freeze();
        role.x = (short) (walker.x - 16);
        role.y = walker.y;
        role.facing = 1;
        final int x = walker.x;
        GameCanvas.paused = false;
        game.keyPressed('5');
        game.keyReleased('5');
        assertTrue(Host.waitFor(() -> walker.hp < 40, 1000));
        // The player's element 0 attack is 20 from unitDefs[1]; at 130 % against element 1 that
        // gives 26, leaving 40 - 26 = 14.
        assertEquals("water against fire: 130 %", 40 - 26, walker.hp);
        // Passes if, within 200 ms, the HP bar targets the walker or the walker carries the
        // 0x800000 hit-stun flag.
        assertTrue("hit-stun shows the enemy's HP bar", Host.waitFor(() -> game.hurtEnemy == walker, 200)
                || (walker.flags & 0x800000) != 0);
        assertEquals("the number floats up", -26, game.hitValues[0]);
        assertTrue("knock-back", walker.x >= x + 10);
        // Image 85 matches GameData's weapon swing row, which uses image 85 + element.
        assertEquals("weapon effect of element 0", 85, game.playerData.actor.imageId);
    }

    /** Enemies run their scripts, attack, and hurt the player on contact. */
    @Test
    public void enemiesActAndAttack() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Stage walker = game.actors[4];
        Stage jumper = game.actors[5];
        Stage flyer = game.actors[6];
        final int wx = walker.x, fx = flyer.x;
        // actors[4] runs script 1, which starts with opcode 21; actors[6] runs script 3, which
        // starts with 11.
        assertTrue("opcode 21 walks", Host.waitFor(() -> walker.x != wx, 3000));
        assertTrue("opcode 11 flies", Host.waitFor(() -> flyer.x != fx, 8000));
        Host.place(role, jumper.x - 30, 96, 1);
        // Whenever the player ends up more than 40 px behind the jumper, it is put back 30 px
        // before it, and this repeats until a jump sets a 0x60000 flag.
        assertTrue("opcode 22 jumps", Host.waitFor(() -> {
            if (role.x < jumper.x - 40) {
                role.x = (short) (jumper.x - 30);
            }
            return (jumper.flags & 0x60000) != 0;
        }, 8000));
        // Image 82 owned by the jumper counts as its projectile; definition 3 sets projectile
        // chance 100.
        assertTrue("opcode 41 fires a projectile", Host.waitFor(() -> {
            for (int i = 0; i < game.effectCount; i++) {
                if (game.effects[i].owner == jumper && game.effects[i].imageId == 82) {
                    return true;
                }
            }
            return false;
        }, 8000));
        Host.freeze();
        // With HP refilled and the hit-stun bit cleared, a new hit shows as lower HP with the bit
        // set again.
        role.hp = role.maxHp;
        role.flags &= ~0x800000;
        role.x = walker.x;
        final int hp = role.hp;
        GameCanvas.paused = false;
        assertTrue("contact hurts", Host.waitFor(() -> role.hp < hp && (role.flags & 0x800000) != 0, 2000));
    }

    /** Hit-stun, death, a drop by chance and the respawn after the delay. */
    @Test
    public void enemiesDieDropAndRespawn() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Stage walker = game.actors[4];
        Stage jumper = game.actors[5];
        Host.strike(jumper);
        assertTrue("dies", Host.waitFor(() -> (jumper.extraFlags & 1) != 0, 3000));
        Stage drop = game.actors[game.actorCount - 1];
        // Definition 3 drops item 3 with chance 100, so the count always goes from 11 to 12.
        assertEquals("the jumper always drops", 12, game.actorCount);
        assertEquals(0x208, drop.flags & 0x208);
        assertEquals(3, drop.defId);
        Host.strike(walker);
        assertTrue("dies", Host.waitFor(() -> (walker.extraFlags & 1) != 0, 3000));
        Host.place(role, 36, 96, 1);
        // Row 4 gives the walker respawn delay 4, and it comes back with definition 2's 40 HP at
        // its starting x.
        assertTrue("respawns at full HP after its delay",
                Host.waitFor(() -> (walker.extraFlags & 1) == 0 && walker.hp == 40 && walker.x == walker.startX, 8000));
    }

    /** Pickups heal, raise max HP and an element's attack, with floating text. */
    @Test
    public void pickupsRaiseStats() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.freeze();
        role.hp = 50;
        GameCanvas.paused = false;
        // actors[1] is pickup 1, kind 6 with +30 HP, at cell y 6, feet at 48; so 50 + 30 = 80.
        Host.place(role, game.actors[1].x, 48, 1);
        assertTrue("heals 30", Host.waitFor(() -> role.hp == 80, 2000));
        assertEquals(30, game.hitValues[0]);
        Host.place(role, game.actors[2].x, 96, 1);
        // Pickup 2 is kind 5, max HP +20, raising 100 to 120; boostTypes records the kind.
        assertTrue("max HP + 20", Host.waitFor(() -> role.maxHp == 120, 2000));
        assertEquals(5, game.boostTypes[0]);
        Host.place(role, game.actors[3].x, 96, 1);
        // Pickup 3 is kind 0, element 0's attack +5, raising 20 to 25.
        assertTrue("water attack + 5", Host.waitFor(() -> role.attacks[0] == 25, 2000));
        assertTrue("taken pickups are hidden", Host.waitFor(() -> (game.actors[3].flags & 0x10) != 0, 2000));
    }

    /** Taking one dropped item leaves a second drop lying after it in place. */
    @Test
    public void takingOneDropKeepsTheNext() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.freeze();
        int first = game.spawnDrop(1, 60, 96);
        int second = game.spawnDrop(2, 300, 96);
        Stage other = game.actors[second];
        role.x = game.actors[first].x;
        role.y = 96;
        GameCanvas.paused = false;
        // The two drops raise the count from 11 to 13, so 12 means only the first was taken.
        assertTrue(Host.waitFor(() -> game.actorCount == 12, 3000));
        assertTrue(other.kind > 0);
        assertEquals(2, other.defId);
        // x snaps to the centre of its 8-pixel cell: 300 / 8 = 37, and 37 * 8 + 4 = 300.
        assertEquals(300 / 8 * 8 + 4, other.x);
        // The 20 is the value of pickupDefs[2].
        assertEquals(20, other.maxHp);
    }

    /** A hazard tile hurts and knocks back. */
    @Test
    public void hazardHurts() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.place(role, 204, 96, 1);
        assertTrue(Host.waitFor(() -> role.hp == 96, 1000));
        assertTrue((role.flags & 0x800000) != 0);
        // Facing right, the player is pushed 16 px left, from 204 to 188, and loses 4 HP.
        assertEquals("knocked back, away from its facing", 188, role.x);
    }

    /** The blocks move across and up, and carry the player standing on them. */
    @Test
    public void movingBlocksCarry() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        // Rows 7 and 8 run scripts 4 and 5; the first block moves across, the second up.
        Stage across = game.actors[7];
        Stage lift = game.actors[8];
        assertTrue(Host.waitFor(() -> across.x == 484, 3000));
        Host.place(role, 484, 64, 1);
        assertTrue("carried across", Host.waitFor(() -> role.x > 530 && role.y == 64, 6000));
        assertTrue(Host.waitFor(() -> lift.y == 80, 8000));
        Host.place(role, lift.x, 80, 1);
        // The player ends above y 60, at the same y as the lift.
        assertTrue("lifted", Host.waitFor(() -> role.y < 60 && role.y == lift.y, 8000));
    }

    /** The pause menu: continue and equip (help and music are in MenuTest). */
    @Test
    public void pauseMenu() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.press(Host.FIRE);
        assertTrue(game.menuOpen && !game.titleMenu && GameCanvas.paused);
        // Six items here, against five on the title menu.
        assertEquals(6, game.menuItemCount);
        Host.press(Host.FIRE);
        assertTrue("continue", !game.menuOpen && !GameCanvas.paused && Host.state() == 20);
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("equip screen", 0x28, game.menuState);
        // Two DOWNs on the equip screen pick element 2; confirming sets it and closes the menu.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("element 2 taken", 2, role.element);
        assertTrue(!game.menuOpen);
    }
}
