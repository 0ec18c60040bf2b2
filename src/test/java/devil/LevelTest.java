/*
 * Drives level flows in the running MIDlet through Host: a locked door, the
 * door-to-save-to-next-level path, loading a save from the title, death with its Continue choice,
 * and both ways to the ending. Tests poll the game's state field (20 play, 200 in a door, 300 save
 * prompt, 1000 game over, 2000 continue, 9999 ending, 10 title). Actors follow the order of
 * spawnTable rows with the level's spawn level id, so in level 0 actors[9] is the keeper row and
 * actors[10] the door row.
 */
package devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Doors, saves, death and the ending. */
public class LevelTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.startAtTitle();
    }

    /** The locked door opens when its keeper (0x400) dies. */
    @Test
    public void keeperDeathUnlocksDoor() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Stage keeper = game.actors[9];
        Stage door = game.actors[10];
        // Row 9 of spawnTable has flags 0x0402, and row 10 has 0x5040, whose 0x4000 bit marks the
        // door locked.
        assertEquals(0x400, keeper.flags & 0x400);
        Host.place(role, door.x, 96, 1);
        Thread.sleep(500);
        // Half a second standing on the locked door must not leave play.
        assertEquals("locked", 20, Host.state());
        Host.strike(keeper);
        assertTrue(Host.waitFor(() -> (door.flags & 0x4000) == 0, 3000));
        Host.place(role, door.x, 96, 1);
        assertTrue("open", Host.waitFor(() -> Host.state() == 200, 2000));
    }

    /** Through the door, the save prompt writes the save, and level 2 starts with the stats. */
    @Test
    public void doorSavesAndStartsNextLevel() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Stage door = game.actors[10];
        Host.freeze();
        // Clearing the lock bit directly skips killing the keeper.
        door.flags &= ~0x4000;
        role.hp = 77;
        role.element = 3;
        role.attacks[3] = 31;
        GameCanvas.paused = false;
        Host.place(role, door.x, 96, 1);
        assertTrue(Host.waitFor(() -> Host.state() == 200, 2000));
        assertTrue("the door closes", Host.waitFor(() -> door.segments < 2, 2000));
        assertTrue("save prompt", Host.waitFor(() -> Host.state() == 300 && game.saveStep == 20, 5000));
        // LEFT picks Yes on the save prompt; FIRE confirms it.
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertTrue(Host.waitFor(() -> Host.state() == 20, 10000));
        assertEquals(1, game.currentLevel);
        // levelDefs[1] is {1, 6, 2}, so the second level plays on map 6.
        assertEquals(6, TileMap.currentMap);
        assertTrue("map 6 plays track 2", Host.waitFor(() -> Host.trackStarted(2), 3000));
        Stage next = Host.role();
        // Arrival cell x 4 in 8-pixel cells puts the player at the cell centre, 4 * 8 + 4 = 36.
        assertEquals("at the door's entrance", 4 * 8 + 4, next.x);
        assertEquals(77, next.hp);
        assertEquals(3, next.element);
        assertEquals(31, next.attacks[3]);
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] save = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        // Save fields sit at even offsets; element e's attack is at 12 + 2 * e, so attack 3 is at
        // 18 and attack 4 at 20.
        assertEquals("level", 1, save[2]);
        assertEquals("door", 1, save[4]);
        assertEquals("HP", 77, save[6]);
        // The max HP of 100 is the player's HP in unitDefs[1].
        assertEquals("max HP", 100, save[8]);
        assertEquals("element", 3, save[10]);
        assertEquals("attack 3", 31, save[18]);
    }

    /** Load from the title shows the saved level and HP; Yes starts at the saved entrance. */
    @Test
    public void loadStartsTheSavedLevel() throws Exception {
        byte[] save = new byte[32];
        save[0] = 1;
        save[2] = 1;
        save[4] = 1;
        save[6] = 55;
        save[8] = 120;
        save[10] = 4;
        save[20] = 44;
        RecordStore store = RecordStore.openRecordStore("save", true);
        // The last record is overwritten when there is one, otherwise one is added, so these bytes
        // become the latest save.
        if (store.getNextRecordID() > 1) {
            store.setRecord(store.getNextRecordID() - 1, save, 0, 32);
        } else {
            store.addRecord(save, 0, 32);
        }
        store.closeRecordStore();
        // Cursor 3 on the title menu is Load.
        Host.title(3);
        Host.press(Host.FIRE);
        assertTrue(Host.waitFor(() -> Host.state() == 300 && game.saveStep == 20, 5000));
        assertEquals(55, game.savedHp);
        assertEquals(120, game.savedMaxHp);
        // savedLevel 1 selects levelDefs[1], whose name index is 1.
        assertEquals("level name index", 1, game.levelData.levelDefs[game.savedLevel][0]);
        Host.press(Host.FIRE);
        assertTrue(Host.waitFor(() -> Host.state() == 20, 10000));
        assertEquals(1, game.currentLevel);
        assertEquals(4 * 8 + 4, Host.role().x);
        assertEquals(55, Host.role().hp);
        assertEquals(120, Host.role().maxHp);
        assertEquals(4, Host.role().element);
        assertEquals(44, Host.role().attacks[4]);
    }

    /** Death shows the game-over picture, then Continue: Yes restarts, No goes to the title. */
    @Test
    public void deathOffersContinue() throws Exception {
        Host.play(0, 0);
        Stage role = Host.role();
        Host.freeze();
        role.hp = 1;
        GameCanvas.paused = false;
        // At 1 HP, the hazard tile at x 204, which takes 4 HP in PlayTest, is enough to kill.
        Host.place(role, 204, 96, 1);
        assertTrue("game over", Host.waitFor(() -> Host.state() == 1000 && role.actor.col == 12, 2000));
        assertTrue("Continue ?", Host.waitFor(() -> Host.state() == 2000 && game.continueStep == 0x14, 5000));
        // FIRE alone takes the default Yes; the second death below moves to No with RIGHT first.
        Host.press(Host.FIRE);
        assertTrue("Yes restarts the level", Host.waitFor(() -> Host.state() == 20, 10000));
        assertEquals(0, game.currentLevel);
        Stage again = Host.role();
        // Restarting gives back the full 100 HP of unitDefs[1].
        assertEquals(100, again.hp);
        Host.freeze();
        again.hp = 1;
        GameCanvas.paused = false;
        Host.place(again, 204, 96, 1);
        assertTrue(Host.waitFor(() -> Host.state() == 2000 && game.continueStep == 0x14, 8000));
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertTrue("No goes to the title", Host.waitFor(() -> Host.state() == 10 && game.menuOpen && game.titleMenu, 8000));
    }

    /** The boss's death shows THE END, then the title. */
    @Test
    public void bossDeathEndsTheGame() throws Exception {
        Host.play(1, 2);
        // 0x8002 matches only the boss row of level 2 (flags low 0x02, high 0x80); its definition
        // 6 has 150 HP, which strike cuts to 1.
        Stage boss = Host.actor(0x8002);
        Host.strike(boss);
        assertTrue("THE END...", Host.waitFor(() -> Host.state() == 9999, 4000));
        assertTrue("then the title", Host.waitFor(() -> Host.state() == 10 && game.menuOpen && game.titleMenu, 10000));
    }

    /** A door past the last level ends the game too. */
    @Test
    public void doorPastLastLevelEndsTheGame() throws Exception {
        Host.play(1, 2);
        // 0x1040 matches level 2's door row; definition id 3 selects entrances[3], whose
        // destination 7 means level 6, past the two levels in levelDefs.
        Stage door = Host.actor(0x1040);
        Host.place(Host.role(), door.x, 96, 1);
        assertTrue("THE END...", Host.waitFor(() -> Host.state() == 9999, 4000));
        assertTrue(game.currentLevel >= game.maxLevel);
        assertTrue("then the title", Host.waitFor(() -> Host.state() == 10 && game.menuOpen, 10000));
    }
}
