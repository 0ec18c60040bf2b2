/*
 * Runs a small side-view action game on a MIDP Canvas: a background thread started by resume loops
 * roughly every 66 ms, calling update for input, tick for the game phase, then repainting. The
 * integer state picks the phase: 0 loading, 10 title menu, 18 level-name cover, 20 play, 200 door
 * transition, 300 save or load prompt, 1000 game over, 2000 continue prompt, 9999 ending. In play,
 * a fixed pool of 32 Stage actors is advanced by updateActors through respawn, death, jump,
 * gravity, script, attack and hurt handling, and updateContacts then resolves what touches the
 * player. The player's stats move between levels and the 32-byte save record through playerData.
 * The static storage, screen, sound and timer objects are shared state that every step reads.
 */
package devil;

import app.engine.LzssStore;
import app.engine.ScreenPainter;
import app.engine.SoundEngine;
import app.engine.TickTimer;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Labels for elements 0 to 4 plus index 5 for HP, picked by boostTypes when drawBoostTexts
     * shows a stat increase, so a max-HP boost (kind 5) shows the last label.
     */
    final String[] elementNames;
    /**
     * Phase code read by update, tick and paint. The values used are 0, 10, 18, 20, 200, 300,
     * 1000, 2000 and 9999, and any other value makes tick do nothing.
     */
    private int state;
    /**
     * Interval handed to tickTimer.setIntervalMs in the constructor.
     */
    static final int TIMER_STEP = 15;
    /**
     * Menu sub-state: 0 waits for a long hold of key 5 before moving to 20, 20 is the item list,
     * 0x28 the equip page, 0x32 the help page, and 80, 81 and 85 the closing-bars slide that
     * starts a new game.
     */
    int menuState;
    /**
     * Key-repeat period passed to isRepeatEvery for up and down in the menu list; openMenu sets it
     * to 2 for both menu kinds.
     */
    int menuRepeat;
    int menuCursor;
    int menuItemCount;
    /**
     * slidePos grows by slideSpeed each frame until it reaches slideTarget, half the clip width,
     * and drawMenu fills that width with black from both sides, so the bars meet in the middle.
     */
    int slideTarget;
    int slideSpeed;
    int slidePos;
    /**
     * Working buffer for the "save" record; updateLoad fills and decodes it, using bytes 0 to 21.
     */
    byte[] saveBuffer;
    /**
     * The view bounds are the clip rectangle grown by 32 px on every side; drawActors skips an
     * actor whose drawing origin falls outside them.
     */
    int viewLeft;
    int viewRight;
    int viewTop;
    int viewBottom;
    StringBuffer textBuffer;
    public static final int LEVEL_COUNT = 8;
    /**
     * Packed white, computed in the static block once screen exists.
     */
    public static final int WHITE;
    public static final int SHOW_TIME = 1;
    /**
     * Shared frame counter for the select-box arrows, advanced by every drawSelectBox call.
     */
    static int arrowFrame;
    /**
     * Two-byte "cfg" record. Byte 0 is 1 when music is on; the initial {1, 0} is what the buffer
     * holds before the record is read.
     */
    byte[] config;
    /**
     * Each of these step fields drives one small state machine following the 0, 0x14, 0x50, 0x64
     * pattern described on startContinue.
     */
    int continueStep;
    int continueCursor;
    int endingStep;
    int equipStep;
    int equipCursor;
    int equipCount;
    Actor spriteCache;
    GameData levelData;
    static Script animator;
    private Devil midlet;
    static ImageCache assets;
    /**
     * The loading bar fills progressStep / progressTotal of its width; loadResources and
     * startLevel set and advance both.
     */
    int progressTotal;
    int progressStep;
    TileMap tiles;
    /**
     * After a door transition, a currentLevel at or above this value starts the ending instead of
     * the save prompt.
     */
    int maxLevel;
    int currentLevel;
    /**
     * Scratch array for drawDigits, least significant digit first, with room for 10 digits.
     */
    int[] digits;
    static ScreenPainter screen;

    /**
     * Four slots of floating text for stat boosts. A slot is free while its timer is 0 or less;
     * drawBoostTexts moves its y up 1 px and lowers the timer each frame it is drawn.
     */
    int[] boostValues;
    int[] boostTimers;
    int[] boostTypes;
    int[] boostX;
    int[] boostY;

    /**
     * Eight slots of floating HP-change numbers, used the same way as the boost slots; hitKinds
     * picks which digit image is drawn.
     */
    int[] hitValues;
    int[] hitX;
    int[] hitY;
    int[] hitTimers;
    byte[] hitKinds;

    static SoundEngine sound;
    static TickTimer tickTimer;
    static LzssStore storage;
    int lastGameAction;
    /**
     * Six pause-menu labels; index 3 is empty because drawMenu writes the current music label over
     * that row.
     */
    final String[] pauseMenuItems;
    final String[] soundMenuItems;
    /**
     * Pool of effects (sparks and projectiles). Only the first effectCount entries are live, and
     * updateEffects drops expired ones by shifting later entries down.
     */
    Entity[] effects;
    int effectCount;
    static final int DEFAULT_RANGE = 12;
    /**
     * The enemy whose HP bar drawPlayer shows at the bottom; updateHurt sets it while an enemy is
     * stunned and clears it when the stun ends or the enemy dies.
     */
    Stage hurtEnemy;
    /**
     * When the level's map id in levelDefs[level][1] equals this value, tick plays track 2 after
     * the intro, otherwise track 1.
     */
    static final int TILE_NONE = 6;
    /**
     * CLOSE and OPEN are the mode arguments of the start*, set*, openMenu and enterDoor helpers;
     * any value other than CLOSE opens.
     */
    static final int CLOSE = 8;
    int maxEffects;
    static final int MAX_ACTORS = 32;
    /**
     * Used as the player's moveSpeed in spawnActor and as the base animation column of an attack
     * in triggerAttack.
     */
    static final int FLAG_SIX = 6;
    /**
     * Holds the player's Stage plus the stats copied across levels and into the save record;
     * resetPlayerData replaces it.
     */
    Player2 playerData;
    /**
     * Fixed pool of MAX_ACTORS Stage objects. Slots 0 to actorCount-1 are live, and removeActor
     * parks the removed object in the freed slot at the end so no object is lost.
     */
    Stage[] actors;
    int actorCount;
    static final int OPEN = 1;
    int gameOverStep;
    /**
     * While true, tick and the play branches of update do nothing; the pause menu sets it and the
     * menu still runs because update checks menuOpen first.
     */
    public static boolean paused;
    /**
     * Once true, the run loop ends and paint draws nothing.
     */
    public static boolean exiting;
    public static boolean threadStarted = false;
    boolean loaded;
    /**
     * True for the prompt after a door (ask to save and continue), false for the load prompt from
     * a menu.
     */
    boolean saving;
    /**
     * Menu pages redraw their frame and text only when this is set, then clear it and keep
     * redrawing just the select box.
     */
    boolean redrawNeeded;
    boolean musicOn;
    boolean menuOpen;
    boolean titleMenu;
    /**
     * The door being entered; updateDoor shrinks it and reads its entrance record.
     */
    Stage enteredDoor;
    Random random = new Random();
    /**
     * Fields decoded from the save record; drawSaveMenu shows them and updateLoad copies them into
     * playerData on load.
     */
    short[] savedAttacks;
    int saveStep;
    short savedDoor;
    short savedHp;
    short savedMaxHp;
    short savedLevel;
    int saveCursor;
    short savedElement;
    /**
     * introX is the width of the black bars drawn by drawCover; updateIntro shrinks it from half
     * the clip width to 0.
     */
    int introStep;
    int introTarget;
    int introSpeed;
    int introX;
    /**
     * doorStep drives updateDoor; the fade fields are set at its first step and read by drawFade.
     */
    int doorStep;
    int fadeCenterX;
    int fadeSpeed;
    int fadeWidth;

    static {
        exiting = false;
        paused = false;
        // The engine objects are static, created once when the class loads and shared by every
        // canvas instance.
        storage = new LzssStore();
        screen = new ScreenPainter();
        tickTimer = new TickTimer();
        assets = new ImageCache();
        animator = new Script();
        // WHITE is computed here, after screen has been created above, because packRgb is an
        // instance method of the painter.
        WHITE = screen.packRgb(255, 255, 255);
        arrowFrame = 0;
    }

    /**
     * Sets every field's starting value, sizes the painter and centres a 128x128 clip on the
     * canvas, builds the sound engine, reads the music setting, registers the two commands, starts
     * the timer and links assets and tiles to storage. The music flag must be read before
     * sound.setEnabled uses it.
     */
    public GameCanvas(Devil devil) {
        state = 0;
        textBuffer = new StringBuffer(32);
        config = new byte[]{1, 0};
        progressTotal = 10;
        progressStep = 0;
        loaded = false;
        musicOn = true;
        menuOpen = false;
        pauseMenuItems = new String[]{
            "繼續遊戲", "裝備武器",
            "遊戲說明", "",
            "讀取進度", "離    開"
        };
        soundMenuItems = new String[]{
            "音樂 (ON)",
            "音樂 (OFF)"
        };
        spriteCache = new Actor();
        actorCount = 0;
        actors = new Stage[MAX_ACTORS];
        hurtEnemy = null;
        playerData = new Player2();
        maxEffects = 32;
        effectCount = 0;
        effects = new Entity[maxEffects];
        currentLevel = 0;
        maxLevel = 6;
        digits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        hitValues = new int[8];
        hitX = new int[8];
        hitY = new int[8];
        hitTimers = new int[8];
        hitKinds = new byte[8];
        boostValues = new int[4];
        boostTypes = new int[4];
        boostX = new int[4];
        boostY = new int[4];
        boostTimers = new int[4];
        elementNames = new String[]{
            "水", "火",
            "風", "土",
            "電", "HP"
        };
        introStep = 0;
        doorStep = 0;
        fadeSpeed = 10;
        fadeWidth = 0;
        fadeCenterX = screen.clipWidth / 2;
        enteredDoor = null;
        gameOverStep = 0;
        endingStep = 0;
        continueStep = 0;
        continueCursor = 0;
        titleMenu = true;
        menuState = 0;
        menuItemCount = 5;
        menuCursor = 0;
        menuRepeat = 1;
        redrawNeeded = false;
        slideSpeed = 10;
        slidePos = 0;
        slideTarget = screen.clipWidth / 2;
        equipStep = 0;
        equipCursor = 0;
        equipCount = 5;
        saveStep = 0;
        saving = true;
        saveCursor = 0;
        saveBuffer = new byte[32];
        savedAttacks = new short[5];
        midlet = devil;

        // The painter is initialised with the canvas size before the clip is set from the same
        // size.
        screen.init(getWidth(), getHeight(), true);
        // Centres a 128x128 play area, for example at (24, 40) on a 176x208 canvas.
        screen.setClip((getWidth() - 128) / 2, (getHeight() - 128) / 2, 128, 128);

        try {
            // Maps sound ids to tracks: ids 0 to 4 and 10 map to the same number and the other
            // entries hold -1; setTrackIds receives all 20 entries.
            int trackIndex[] = {
                0, 1, 2, 3, 4, -1, -1, -1, -1, -1,
                10, -1, -1, -1, -1, -1, -1, -1, -1, -1
            };
            sound = SoundEngine.create(2);
            sound.setTrackIds(trackIndex, 20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        storage.resetSlots();
        // The record is opened with the config buffer, read into it and closed again, so config
        // holds the stored bytes after this sequence.
        storage.openStore("cfg", config, config.length);
        storage.readRecord(config, config.length);
        storage.closeStore();
        // Only the value 1 turns music on; anything else stored means off.
        if (config[0] == 1) {
            musicOn = true;
        } else {
            musicOn = false;
        }
        sound.stopCurrent();
        sound.setEnabled(musicOn);
        // The OK and Cancel commands reach commandAction, which turns them into key flags.
        addCommand(storage.okCommand);
        addCommand(storage.cancelCommand);
        setCommandListener(this);

        tickTimer.reset();
        tickTimer.setIntervalMs(TIMER_STEP);

        assets.init(storage);
        tiles.setSource(storage);

        animator.setData(levelData.animations);
        // State 0 makes the first tick call loadResources.
        state = 0;
    }

    /**
     * Per-frame input step, called by run before tick. An open menu takes all input and returns;
     * otherwise nothing happens while paused or still loading.
     */
    public void update() {
        if (menuOpen) {
            updateMenuSelection();
            updateSlide();
            return;
        }
        if (paused) {
            return;
        }
        if (state == 0) {
            return;
        }
        // In play, key 1 or fire opens the pause menu for this frame instead of moving the player.
        if (state == 20) {
            if (storage.isSingleTap(1) || storage.isSingleTap(LzssStore.KEY_FIRE)) {
                openMenu(OPEN, false);
                return;
            }
            handleInput();
            return;
        }
        // State 300 steps updateLoad here and again in tick, so its state machine can advance two
        // steps in one frame.
        if (state == 300) {
            updateLoad();
        } else if (state == 2000) {
            updateContinueKeys();
        }
    }

    /**
     * loadResources clears the tile and image caches on every call and returns early once loaded,
     * so this amounts to clearing caches and starting level 0 with the spawn position.
     */
    public void enterGame() {
        loadResources();
        startLevel(0, 0);
    }

    /**
     * Advances the current phase one frame and chooses the next phase; skipped entirely while
     * paused.
     */
    public void tick() {
        if (paused) {
            return;
        }
        switch (state) {
            case 0:
                // The first call does all the blocking loading, so the title menu opens on the
                // same frame it finishes.
                loadResources();
                if (isLoaded()) {
                    openMenu(OPEN, true);
                    state = 10;
                }
                break;
            case 10:
                // Waits until the title menu has been closed, which the New Game slide does after
                // loading level 0, then shows the level cover.
                if (!menuOpen) {
                    startIntro(OPEN);
                    state = 18;
                }
                break;
            case 18:
                if (updateIntro()) {
                    // levelDefs column 1 is the map id, also passed to tiles.loadMap in
                    // prepareLevel.
                    if (levelData.levelDefs[currentLevel][1] == TILE_NONE) {
                        sound.play(2, 0);
                    } else {
                        sound.play(1, 0);
                    }
                    state = 20;
                }
                break;
            case 20:
                // Actors move first, then contacts are checked against their new positions, then
                // effects move.
                updateActors();
                updateContacts();
                updateEffects();
                break;
            case 200:
                // When the door sequence ends, the player's live stats are copied into playerData
                // so the next level and the save record can restore them.
                if (updateDoor()) {
                    Stage role = playerData.stage;
                    playerData.level = (short) currentLevel;
                    // With no door, doorId 0 is stored, which selects entrance record 0 when the
                    // level restarts after saving.
                    if (enteredDoor == null) {
                        playerData.doorId = 0;
                    } else {
                        playerData.doorId = enteredDoor.defId;
                    }
                    playerData.hp = role.hp;
                    playerData.maxHp = role.maxHp;
                    playerData.element = role.element;
                    for (int i = 0; i < 5; i++) {
                        playerData.attacks[i] = role.attacks[i];
                    }
                    // currentLevel was already set by updateDoor from the door's entrance record.
                    if (currentLevel >= maxLevel) {
                        startEnding(OPEN);
                        state = 9999;
                    } else {
                        // Opens the save prompt in saving mode; after it, updateLoad starts the
                        // new level.
                        setSaveMode(OPEN, true);
                        state = 300;
                    }
                }
                break;
            case 300:
                updateLoad();
                break;
            case 1000:
                if (updateGameOver()) {
                    startContinue(OPEN);
                    state = 2000;
                }
                break;
            case 2000:
                updateContinue();
                break;
            case 9999:
                // After the ending, title music plays and state 0 returns to the title menu;
                // loadResources returns early there because loaded is already true.
                if (updateEnding()) {
                    sound.play(0, 0);
                    state = 0;
                }
                break;
            default:
                break;
        }
    }

    public void refresh() {
        repaint();
    }

    /**
     * The effect object itself is stored, not copied. When all maxEffects slots are in use, the
     * new effect is dropped without notice.
     */
    void addEffect(Entity s) {
        if (effectCount >= maxEffects) {
            return;
        }
        effects[effectCount] = s;
        effectCount++;
    }

    /**
     * Spawns a drop at pixel (x, y) using pickup definition id. Returns -1 for id 0 or an id
     * outside pickupDefs.
     */
    int spawnDrop(int id, int x, int y) {
        // Builds a 14-byte unit record in the spawn-table layout: kind, definition id, cell
        // position, width 1, the animation row from pickupDefs column 3, a respawn delay of 5 (75
        // frames) and flag bytes 8 and 2, which spawnActor combines into 0x208.
        if (id <= 0 || id >= levelData.pickupDefs.length) {
            return -1;
        }
        byte[] unit = new byte[]{0, 0, 0, 0, 0, 1, 0, 0x15, 0, 0, 0, 0, 8, 2};
        unit[1] = Stage.KIND_DROP;
        unit[2] = (byte) id;
        // Pixel positions become half-tile cells here and spawnActor turns them back into pixels:
        // x 100 with halfTile 16 is cell 6, which becomes x 104, the cell centre.
        unit[3] = (byte) (x / tiles.halfTile);
        unit[4] = (byte) (y / tiles.halfTile);
        unit[7] = levelData.pickupDefs[id][3];
        unit[8] = 5;
        return spawnActor(unit);
    }

    /**
     * Fills the next free pool slot from a spawn record: [0] spawn id, [1] kind, [2] definition
     * id, [3] and [4] cell x and y, [5] width, [6] facing, [7] animation row, [8] respawn delay,
     * [9] script rate, [10] speed, [11] script id, [12] and [13] the low and high flag bytes. The
     * slot is taken as it is, so it must already have been cleared by resetActor. Returns the slot
     * index, or -1 for a null record or a full pool.
     */
    int spawnActor(byte[] unit) {
        if (unit == null) {
            return -1;
        }
        if (actorCount >= MAX_ACTORS) {
            return -1;
        }
        Stage role = actors[actorCount];
        animator.reset(role.actor);
        role.kind = unit[1];
        role.defId = unit[2];
        role.x = (short) storage.unsignedByte(unit[3]);
        role.y = (short) storage.unsignedByte(unit[4]);
        int i = storage.unsignedByte(unit[5]);
        // Width byte times half a halfTile: width 2 with halfTile 16 gives halfWidth 16 and
        // segments 1. A width of 0 leaves halfWidth for the frame-based fallback further down.
        role.halfWidth = (short) (i * tiles.halfTile / 2);
        role.segments = (byte) (unit[5] / 2);
        role.facing = unit[6];
        role.actor.row = unit[7];
        role.actor.col = 0;
        // Respawn delay is stored in units of 15 frames: 5 becomes 75.
        role.respawnTimer = role.respawnDelay = (short) (storage.unsignedByte(unit[8]) * 15);
        role.scriptCountdown = role.scriptRate = unit[9];
        // The record's own speed is used only when either of the two lowest flag bits is set;
        // otherwise the actor moves one halfTile per step.
        if ((unit[12] & 3) != 0) {
            role.moveSpeed = unit[10];
        } else {
            role.moveSpeed = (byte) tiles.halfTile;
        }
        role.scriptId = unit[11];
        role.flags = storage.unsignedByte(unit[12]);
        i = storage.unsignedByte(unit[13]);
        // The shift happens before the mask, so byte 13 becomes flag bits 8 to 15 on top of the
        // low byte.
        role.flags |= i << 8 & 0xff00;
        // Cell coordinates become pixels: x at the cell centre, y at its top edge. startX and startY keep
        // the spawn point for respawn.
        role.startX = role.x = (short) (role.x * tiles.halfTile + tiles.halfTile / 2);
        role.startY = role.y = (short) (role.y * tiles.halfTile);
        // Actors with a definition that are neither flag 0x1000 nor flag 8 take their stats from
        // unitDefs: [1] HP, [2] element, [3..7] attacks, [8] jump height, [9] patrol range, [10]
        // reach, each of those three in half-tile cells, [11] lifetime, [12] grid width, [13..16]
        // attack chances, and [17] and [18] drop id and drop chance.
        if (role.defId != 0 && (role.flags & 0x1008) == 0) {
            role.hp = role.maxHp = levelData.unitDefs[actors[actorCount].defId][1];
            role.element = levelData.unitDefs[actors[actorCount].defId][2];
            for (int k = 0; k < 5; k++) {
                role.attacks[k] = levelData.unitDefs[actors[actorCount].defId][k + 3];
            }
            short jumpHeight = levelData.unitDefs[role.defId][8];
            role.jumpHeight = (short) (jumpHeight * tiles.halfTile);
            role.jumpRise = 0;
            short range = levelData.unitDefs[role.defId][9];
            // Example: startX 104, range 3 and halfTile 16 give patrol bounds 56 to 152.
            role.minX = (short) (role.startX - range * tiles.halfTile);
            role.maxX = (short) (role.startX + range * tiles.halfTile);
            short reach = levelData.unitDefs[role.defId][10];
            role.reach = (short) (reach * tiles.halfTile);
            role.lifeTimer = role.lifetime = levelData.unitDefs[role.defId][11];
            role.gridW = role.nTiles = levelData.unitDefs[role.defId][12];
            for (int k = 0; k < 4; k++) {
                role.attackChances[k] = (byte) levelData.unitDefs[role.defId][k + 13];
            }
            role.drop[0] = (byte) levelData.unitDefs[role.defId][17];
            role.drop[1] = (byte) levelData.unitDefs[role.defId][18];
        } else if (role.defId != 0 && (role.flags & Stage.PICKUP) != 0) {
            role.lifetime = 0;
            role.lifeTimer = 0;
            role.element = levelData.pickupDefs[actors[actorCount].defId][1];
            if (role.element == 5) {
                role.maxHp = levelData.pickupDefs[actors[actorCount].defId][2];
            } else if (role.element == 6) {
                role.hp = levelData.pickupDefs[actors[actorCount].defId][2];
            } else {
                role.attacks[role.element] = levelData.pickupDefs[actors[actorCount].defId][2];
            }
        }
        // Column 0 plus facing selects the facing variant of the first animation, and step loads
        // its frame so frameWidth is valid for the fallback below.
        role.actor.col += role.facing;
        animator.step(role.actor);
        if (role.halfWidth == 0) {
            role.halfWidth = (short) (role.actor.frameWidth >> 1);
        }
        // The actor with the player flag becomes playerData.stage, and its speed is forced to 6
        // whatever the record held.
        if ((role.flags & Stage.PLAYER) != 0) {
            playerData.stage = role;
            playerData.stage.moveSpeed = FLAG_SIX;
        }
        actorCount++;
        return actorCount - 1;
    }

    /**
     * Adds amount to max HP (kind >= 5, clamped to 1..9999) or to element attack kind (clamped to 0..9999).
     * The change shows as floating text in the first of 4 free slots; if none is free it is not
     * shown.
     */
    void applyBoost(Stage role, int kind, int amount) {
        // The new maxHp does not raise current HP.
        sound.play(7, 1);
        if (kind >= 5) {
            role.maxHp += amount;
            if (role.maxHp <= 0) {
                role.maxHp = 1;
            }
            if (role.maxHp >= 9999) {
                role.maxHp = 9999;
            }
        } else {
            role.attacks[kind] += amount;
            if (role.attacks[kind] < 0) {
                role.attacks[kind] = 0;
            }
            if (role.attacks[kind] >= 9999) {
                role.attacks[kind] = 9999;
            }
        }
        for (int k = 0; k < 4; k++) {
            if (boostTimers[k] <= 0) {
                boostValues[k] = amount;
                boostTypes[k] = kind;
                // The text starts at the role's position plus the player sprite's offsets and
                // stays up for 5 drawn frames.
                boostX[k] = role.x + playerData.stage.actor.offsetX;
                boostY[k] = role.y + playerData.stage.actor.offsetY;
                boostTimers[k] = 5;
                break;
            }
        }
    }

    /**
     * Adds amount to current HP, clamped to 0..max HP, and shows the number in the first of 8 free
     * slots. Kind 1 draws the player's digits with the other digit image.
     */
    void applyHp(Stage role, int amount) {
        // Example: hp 10 with amount -15 ends at 0; hp 95 with amount +20 and maxHp 100 ends at
        // 100. The number shown is the requested amount, not the clamped change.
        sound.play(7, 1);
        role.hp += amount;
        if (role.hp < 0) {
            role.hp = 0;
        }
        if (role.hp >= role.maxHp) {
            role.hp = role.maxHp;
        }
        for (int j = 0; j < 8; j++) {
            if (hitTimers[j] <= 0) {
                hitValues[j] = amount;
                hitX[j] = role.x;
                hitY[j] = role.y + playerData.stage.actor.offsetY;
                // Shown for 5 drawn frames, rising 1 px each.
                hitTimers[j] = 5;
                hitKinds[j] = 0;
                if ((role.flags & Stage.PLAYER) != 0) {
                    hitKinds[j] = 1;
                }
                break;
            }
        }
    }

    /**
     * The start* and set* helpers share one step pattern: 0 starts, 0x14 runs, 0x50 closes, 0x64
     * finishes. Passing CLOSE skips to the close step.
     */
    void startContinue(int mode) {
        // Opening clears doorStep rather than continueStep; continueStep is already 0 here because
        // updateContinue resets it before reporting completion.
        if (mode == CLOSE) {
            continueStep = 0x50;
            return;
        }
        continueCursor = 0;
        doorStep = 0;
    }

    void startEnding(int mode) {
        if (mode == CLOSE) {
            endingStep = 0x50;
            return;
        }
        sound.play(3, 1);
        endingStep = 0;
    }

    void startEquip(int mode) {
        if (mode == CLOSE) {
            equipStep = 0x50;
            return;
        }
        equipCursor = 0;
        equipStep = 0;
        redrawNeeded = true;
    }

    void startGameOver(int mode) {
        if (mode == CLOSE) {
            gameOverStep = 0x50;
            return;
        }
        sound.play(4, 1);
        gameOverStep = 0;
    }

    /**
     * title true opens the title menu (5 items, music restarts); false opens the in-game pause menu
     * (6 items) and pauses play. CLOSE closes the menu.
     */
    void openMenu(int mode, boolean title) {
        // Closing also clears paused, which resumes tick after the pause menu.
        if (mode == CLOSE) {
            paused = false;
            menuOpen = false;
            return;
        }
        titleMenu = title;
        menuOpen = true;
        if (titleMenu) {
            sound.play(0, 0);
            menuState = 20;
            menuItemCount = 5;
            menuRepeat = 2;
        } else {
            // The pause menu stops play through the static paused flag; title-menu music is
            // restarted instead.
            paused = true;
            menuState = 20;
            menuItemCount = 6;
            menuRepeat = 2;
        }
        // The cursor returns to the first item on every open.
        menuCursor = 0;
        redrawNeeded = true;
    }

    /**
     * Starts an attack unless one is already running. state becomes the first AI state, so 10 is a
     * melee swing and 0 picks one at random.
     */
    void triggerAttack(Stage role, int state) {
        if ((role.flags & Stage.ATTACKING) != 0) {
            return;
        }
        // The ATTACKING flag is what blocks both handleInput and runScript until updateAttack
        // clears it.
        role.flags |= Stage.ATTACKING;
        role.actor.col = FLAG_SIX + role.facing;
        animator.step(role.actor);
        role.attackState = state;
        if ((role.flags & Stage.PLAYER) != 0) {
            sound.play(7, 1);
            // The player also gets a separate overlay animation on row 2, column element*2 +
            // facing (element 3 facing right gives 7), which drawPlayer draws while the attack
            // lasts.
            animator.reset(playerData.actor);
            playerData.actor.row = 2;
            playerData.actor.col = (role.element << 1) + role.facing;
            animator.step(playerData.actor);
        } else {
            sound.play(12, 1);
        }
    }

    /**
     * Ignored while rising, falling or already airborne (0x460000). height is the jump height in
     * pixels.
     */
    void startJump(Stage role, int height) {
        if ((role.flags & 0x460000) != 0) {
            return;
        }
        // Clears flag bits 0x480000 before rising starts, so a jump never begins in a leftover
        // falling state.
        role.flags &= storage.complement(0x480000);
        role.flags |= Stage.RISING;
        role.jumpRise = 0;
        role.jumpHeight = (short) height;
        // Taking facing mod 2 lets straight-up jumps (facing 2 or 3) use the same jump columns 4
        // or 5.
        role.actor.col = 4 + role.facing % 2;
        animator.step(role.actor);
    }

    void setSaveMode(int mode, boolean save) {
        if (mode == CLOSE) {
            saveStep = 0x50;
            return;
        }
        // saving decides both the prompt text and what updateLoad does when the prompt finishes.
        saving = save;
        saveStep = 0;
    }

    void startIntro(int mode) {
        if (mode == CLOSE) {
            introStep = 0x50;
            return;
        }
        sound.play(2, 1);
        introStep = 0;
    }

    void enterDoor(int mode, Stage door) {
        if (mode == CLOSE) {
            doorStep = 0x50;
            return;
        }
        sound.play(3, 1);
        // The door is kept for updateDoor, which shrinks it and reads its target level.
        enteredDoor = door;
        doorStep = 0;
    }

    /**
     * Soft-key commands are written into the same key-flag table that keyPressed uses, as key
     * codes -63 and -62 with value 3.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == storage.okCommand) {
            storage.setFlag(-63, (byte) 3);
        } else if (command == storage.cancelCommand) {
            storage.setFlag(-62, (byte) 3);
        }
    }

    // Element strength of attacker against target: 130% when strong, 70% when weak.
    int damageFor(Stage attacker, Stage target) {
        if (attacker == null || target == null) {
            System.out.println("role == null");
            return 0;
        }
        // Only elements 0 to 4 have an attack value; anything else deals 0 after printing a
        // message.
        if (attacker.element < 0 || attacker.element >= 5) {
            System.out.println("err role.narb = " + attacker.element);
            return 0;
        }
        int damage = attacker.attacks[attacker.element];
        // Enemy attacks skip the element table and deal their raw attack value.
        if ((attacker.flags & Stage.ENEMY) != 0) {
            return damage;
        }
        // Each target element is strong against one attacker element and weak to another: with
        // attack 50, electricity (4) against water (0) deals 65 and fire (1) against water deals
        // 35. Integer division truncates, so 7 at 70% is 4. Target element 5 or more gets no
        // change.
        if (target.element == 0) {
            if (attacker.element == 4) {
                damage = damage * 130 / 100;
            } else if (attacker.element == 1) {
                damage = damage * 70 / 100;
            }
        } else if (target.element == 1) {
            if (attacker.element == 0) {
                damage = damage * 130 / 100;
            } else if (attacker.element == 3) {
                damage = damage * 70 / 100;
            }
        } else if (target.element == 2) {
            if (attacker.element == 3) {
                damage = damage * 130 / 100;
            } else if (attacker.element == 4) {
                damage = damage * 70 / 100;
            }
        } else if (target.element == 3) {
            if (attacker.element == 2) {
                damage = damage * 130 / 100;
            } else if (attacker.element == 0) {
                damage = damage * 70 / 100;
            }
        } else if (target.element == 4) {
            if (attacker.element == 1) {
                damage = damage * 130 / 100;
            } else if (attacker.element == 2) {
                damage = damage * 70 / 100;
            }
        }
        return damage;
    }

    /**
     * Reads left and right to choose Yes or No; fire only moves to the close step, and
     * updateContinue acts on the choice.
     */
    void updateContinueKeys() {
        switch (continueStep) {
            case 0x14:
                if (storage.isRepeatEvery(LzssStore.KEY_LEFT, 1) || storage.isRepeatEvery(LzssStore.KEY_NUM4, 1)) {
                    continueCursor = 0;
                }
                if (storage.isRepeatEvery(LzssStore.KEY_RIGHT, 1) || storage.isRepeatEvery(LzssStore.KEY_NUM6, 1)) {
                    continueCursor = 1;
                }
                if (storage.isSingleTap(LzssStore.KEY_FIRE) || storage.isSingleTap(1) || storage.isSingleTap(LzssStore.KEY_FIRE)) {
                    continueStep = 0x50;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called each frame from tick in state 2000. The 0x50 and 0x64 steps add two frames before the
     * choice takes effect.
     */
    boolean updateContinue() {
        switch (continueStep) {
            case 0:
                continueStep = 0x14;
                break;
            case 0x50:
                continueStep = 0x64;
                break;
            case 0x64:
                continueStep = 0;
                // Yes restarts the current level at entrance 0, which refills HP to the carried
                // maximum on levels after the first; No goes back to the title.
                if (continueCursor == 0) {
                    startLevel(currentLevel, 0);
                    state = 18;
                } else {
                    sound.play(0, 0);
                    state = 0;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    void drawContinueMenu() {
        // The frame is 10 by 6 cells of 12 px, 120x72, centred in the clip.
        int x = screen.clipWidth - 120 >> 1;
        int y = screen.clipHeight - 72 >> 1;
        drawFrame(x, y, 10, 6, 0);
        screen.drawOutlineText("Continue ?", x + 35, y + 15, screen.packRgb(253, 250, 5), screen.packRgb(253, 120, 1));
        x += 25;
        y += 40;
        screen.drawText("Yes    /    No", x, y, WHITE);
        // The chosen word is drawn again over the plain line in highlight colours.
        if (continueCursor == 0) {
            screen.drawShadowText("Yes", x, y, screen.packRgb(253, 250, 5), screen.packRgb(253, 120, 1));
        } else {
            screen.drawShadowText("No", x + screen.textWidth("Yes    /    "), y, screen.packRgb(253, 250, 5), screen.packRgb(253, 120, 1));
        }
    }

    /**
     * Later actors shift down one slot, keeping their order; an index below 0 is ignored.
     */
    void removeActor(int index) {
        if (index < 0) {
            return;
        }
        Stage removed = actors[index];
        for (int j = index; j < actorCount - 1; j++) {
            actors[j] = actors[j + 1];
        }
        actorCount--;
        // The removed actor is reset and parked in the slot freed at the end.
        actors[actorCount] = removed;
        resetActor(removed);
    }

    /**
     * Ends the game: setting exiting stops the run loop and painting, the music flag is written to
     * the "cfg" record, and sound, timer and painter are released. threadStarted is cleared so a
     * later resume would start a new thread.
     */
    public void saveConfig() {
        exiting = true;
        assets.clearAll();
        storage.openStore("cfg", config, config.length);
        if (musicOn) {
            config[0] = 1;
        } else {
            config[0] = 0;
        }
        storage.writeRecord(config, config.length);
        storage.closeStore();
        storage.clearInitialized();
        tickTimer.pause();
        sound.stopCurrent();
        screen.dispose();
        threadStarted = false;
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    /**
     * Starts the game thread on the first resume only; later calls just clear paused.
     */
    public void resume() {
        paused = false;
        if (!threadStarted) {
            threadStarted = true;
            startThread();
            repaint();
        }
    }

    /**
     * Waits 5 seconds on the timer for the ending text, then two more steps before reporting done.
     */
    boolean updateEnding() {
        switch (endingStep) {
            case 0:
                tickTimer.start(5000);
                endingStep = 0x14;
                break;
            case 0x14:
                if (!tickTimer.isActive()) {
                    endingStep = 0x50;
                }
                break;
            case 0x50:
                endingStep = 0x64;
                break;
            case 0x64:
                return true;
            default:
                break;
        }
        return false;
    }

    void drawEnding() {
        String s = "THE END...";
        screen.drawOutlineText(s, screen.clipWidth - screen.textWidth(s) >> 1, screen.clipHeight >> 1, screen.packRgb(255, 0, 0), screen.packRgb(200, 200, 0));
    }

    /**
     * Up and down move the cursor over the five elements with a repeat period of 2 and stop at
     * both ends. Confirming equips that element and closes the whole menu, which resumes play.
     */
    void updateEquip() {
        Stage role = playerData.stage;
        if (role == null) {
            return;
        }
        if (storage.isRepeatEvery(LzssStore.KEY_UP, 2) || storage.isRepeatEvery(LzssStore.KEY_NUM2, 2)) {
            equipCursor--;
            if (equipCursor <= 0) {
                equipCursor = 0;
            }
            redrawNeeded = true;
        }
        if (storage.isRepeatEvery(LzssStore.KEY_DOWN, 2) || storage.isRepeatEvery(LzssStore.KEY_NUM8, 2)) {
            equipCursor++;
            if (equipCursor >= equipCount) {
                equipCursor = equipCount - 1;
            }
            redrawNeeded = true;
        }
        if (storage.isSingleTap(LzssStore.KEY_FIRE) || storage.isSingleTap(1) || storage.isSingleTap(LzssStore.KEY_FIRE) || storage.isRepeatTriple(LzssStore.KEY_NUM5)) {
            role.element = (short) equipCursor;
            openMenu(CLOSE, false);
        }
    }

    /**
     * The 11x11 cell frame is 132x132. Each line shows one element's damage value 15 px apart
     * starting 30 px down, and the equipped element is yellow with " E" appended; the select box
     * follows the same 15 px spacing.
     */
    void drawEquip() {
        Stage role = playerData.stage;
        if (role == null) {
            return;
        }
        int x = screen.clipWidth - 132 >> 1;
        int y = screen.clipHeight - 132 >> 1;
        int boxX = x + 15;
        // The text is drawn only when flagged, so later frames just redraw the moving select box
        // over it.
        if (redrawNeeded) {
            drawFrame(x, y, 11, 11, 0);
            textBuffer.delete(0, 32);
            textBuffer.append("生命值: ");
            textBuffer.append(role.hp);
            textBuffer.append(" / ");
            textBuffer.append(role.maxHp);
            screen.drawShadowText(textBuffer.toString(), x + 10, y + 10, screen.packRgb(255, 255, 0), 0);
            x += 15;
            textBuffer.delete(0, 32);
            textBuffer.append("水傷害力: ");
            textBuffer.append(role.attacks[0]);
            int color = WHITE;
            if (role.element == 0) {
                color = screen.packRgb(255, 255, 0);
                textBuffer.append("  E");
            }
            screen.drawText(textBuffer.toString(), x, y + 30, color);
            textBuffer.delete(0, 32);
            textBuffer.append("火傷害力: ");
            textBuffer.append(role.attacks[1]);
            color = WHITE;
            if (role.element == 1) {
                color = screen.packRgb(255, 255, 0);
                textBuffer.append("  E");
            }
            screen.drawText(textBuffer.toString(), x, y + 45, color);
            textBuffer.delete(0, 32);
            textBuffer.append("風傷害力: ");
            textBuffer.append(role.attacks[2]);
            color = WHITE;
            if (role.element == 2) {
                color = screen.packRgb(255, 255, 0);
                textBuffer.append("  E");
            }
            screen.drawText(textBuffer.toString(), x, y + 60, color);
            textBuffer.delete(0, 32);
            textBuffer.append("土傷害力: ");
            textBuffer.append(role.attacks[3]);
            color = WHITE;
            if (role.element == 3) {
                color = screen.packRgb(255, 255, 0);
                textBuffer.append("  E");
            }
            screen.drawText(textBuffer.toString(), x, y + 75, color);
            textBuffer.delete(0, 32);
            textBuffer.append("電傷害力: ");
            textBuffer.append(role.attacks[4]);
            color = WHITE;
            if (role.element == 4) {
                color = screen.packRgb(255, 255, 0);
                textBuffer.append("  E");
            }
            screen.drawText(textBuffer.toString(), x, y + 90, color);
        }
        redrawNeeded = false;
        drawSelectBox(boxX, y + 30 + equipCursor * 15, 95, 15);
    }

    /**
     * Creates one Entity per slot, then clears them; must run before resetEffects, which touches
     * every slot.
     */
    void initEffects() {
        for (int i = maxEffects - 1; i >= 0; i--) {
            effects[i] = new Entity();
        }
        resetEffects();
    }

    void resetEffects() {
        for (int i = maxEffects - 1; i >= 0; i--) {
            effects[i].imageId = 0;
            effects[i].frame = 0;
            effects[i].frameWidth = 0;
            effects[i].frameHeight = 0;
            effects[i].radius = 0;
            effects[i].life = 0;
            effects[i].dx = 0;
            effects[i].dy = 0;
            effects[i].x = 0;
            effects[i].y = 0;
            effects[i].owner = null;
        }
        effectCount = 0;
    }

    /**
     * Each frame lowers every effect's life and moves those still above 0. An effect with life 15
     * moves on 14 frames, stays put at 0 (still drawn), and is removed when life falls below 0.
     */
    void updateEffects() {
        if (effectCount <= 0) {
            return;
        }
        for (int i = 0; i < effectCount; i++) {
            effects[i].life--;
            if (effects[i].life > 0) {
                effects[i].x += effects[i].dx;
                effects[i].y += effects[i].dy;
            }
        }
        // Each pass removes the highest-index expired effect and shifts later ones down; passes
        // repeat until one finds nothing or removes index 0.
        int i;
        do {
            for (i = effectCount - 1; i >= 0; i--) {
                if (effects[i].life < 0) {
                    for (int j = i; j < effectCount - 1; j++) {
                        effects[j] = effects[j + 1];
                    }
                    effectCount--;
                    break;
                }
            }
        } while (i > 0);
    }

    /**
     * Loads the level and places the player at the given entrance. Entrance 0 keeps the spawn
     * position. The progress bar runs from 2 to 8 as image groups load.
     */
    void startLevel(int level, int entrance) {
        // Changing level frees memory and pauses 100 ms before loading; restarting the same level
        // skips that.
        if (level != currentLevel) {
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }
        paused = false;
        currentLevel = level;
        prepareLevel(level);
        resetEffects();
        resetTarget(level);
        // Six image groups follow, each advancing the bar one step and requesting a repaint, from
        // 2 to 8.
        progressTotal = 8;
        progressStep = 2;
        repaint();
        assets.getImage(21);
        assets.getImage(23);
        progressStep++;
        repaint();
        assets.getImage(24);
        assets.getImage(25);
        progressStep++;
        repaint();
        assets.getImage(29);
        assets.getImage(43);
        progressStep++;
        repaint();
        assets.getImage(45);
        assets.getImage(51);
        progressStep++;
        repaint();
        assets.getImage(52);
        assets.getImage(11);
        progressStep++;
        repaint();
        assets.getImage(12);
        assets.getImage(82);
        assets.getImage(85);
        progressStep++;
        repaint();
        Stage role = playerData.stage;
        // An entrance record holds cell x, cell y and facing, converted to pixels the same way as
        // in spawnActor. Carried stats are restored only once playerData has a non-zero maxHp, so
        // the first level keeps the spawn stats.
        if (entrance != 0) {
            role.x = (short) storage.unsignedByte(levelData.entrances[entrance][0]);
            role.y = (short) storage.unsignedByte(levelData.entrances[entrance][1]);
            role.facing = levelData.entrances[entrance][2];
            role.startX = role.x = (short) (role.x * tiles.halfTile + tiles.halfTile / 2);
            role.startY = role.y = (short) (role.y * tiles.halfTile);
            if (playerData.maxHp != 0) {
                role.hp = playerData.hp;
                role.maxHp = playerData.maxHp;
                role.element = playerData.element;
                // Also loads the image numbered 85 plus the equipped element.
                assets.getImage(85 + role.element);
                for (int l = 0; l < 5; l++) {
                    role.attacks[l] = playerData.attacks[l];
                }
            }
        } else if (level > 0 && playerData.maxHp != 0) {
            role.hp = playerData.hp = playerData.maxHp;
            role.maxHp = playerData.maxHp;
            role.element = playerData.element;
            assets.getImage(85 + role.element);
            for (int l = 0; l < 5; l++) {
                role.attacks[l] = playerData.attacks[l];
            }
        }
        // Scrolls the map so the view follows the player's new position.
        tiles.clampView(playerData.stage.x, playerData.stage.y);
    }

    /**
     * Shows the player's death column 12 and animates it for 1 second on the timer, then two more
     * steps before tick opens the continue prompt.
     */
    boolean updateGameOver() {
        switch (gameOverStep) {
            case 0:
                playerData.stage.actor.col = 12;
                tickTimer.start(1000);
                gameOverStep = 0x14;
                break;
            case 0x14:
                animator.step(playerData.stage.actor);
                if (!tickTimer.isActive()) {
                    gameOverStep = 0x50;
                }
                break;
            case 0x50:
                gameOverStep = 0x64;
                break;
            case 0x64:
                gameOverStep = 0;
                return true;
            default:
                break;
        }
        return false;
    }

    void drawGameOver() {
        Image image = assets.getImage(6);
        if (image != null) {
            int x = screen.clipWidth - image.getWidth() >> 1;
            int y = screen.clipHeight - image.getHeight() >> 1;
            screen.drawImage(image, x, y);
        }
    }

    /**
     * Returns the highest-index effect whose square of side 2*radius around its centre overlaps
     * the actor, or -1 for a null or stunned actor. Expired effects are not filtered out here;
     * updateContacts checks life itself.
     */
    int findEffectAt(Stage role) {
        if (role == null) {
            return -1;
        }
        if ((role.flags & Stage.STUNNED) != 0) {
            return -1;
        }
        for (int i = effectCount - 1; i >= 0; i--) {
            Entity entity = effects[i];
            if (overlaps(entity.x - entity.radius, entity.y - entity.radius, entity.x + entity.radius, entity.y + entity.radius, role)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first live actor whose box overlaps role, skipping hidden actors and those with
     * any flag bit in 0x300010; role itself is excluded inside intersects.
     */
    int findTouching(Stage role) {
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].extraFlags & 1) == 0 && (actors[i].flags & 0x300010) == 0 && intersects(role, actors[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds an opponent whose box lies wholly inside the rectangle (x1, y1)-(x2, y2). With role null
     * any actor qualifies; otherwise it must be on the other side (bit 2), visible and not a door,
     * pickup or dying.
     */
    int findActorInRect(Stage role, int x1, int y1, int x2, int y2) {
        for (int n = actorCount - 1; n >= 0; n--) {
            Stage other = actors[n];
            if ((role == null || role != other && (role.flags & Stage.ENEMY) != (other.flags & Stage.ENEMY))
                    && (other.flags & 0xc) == 0 && (other.extraFlags & 1) == 0
                    && (other.flags & 0x3110) == 0) {
                int right = other.x + other.actor.offsetX;
                int bottom = other.y + other.actor.offsetY;
                int left = other.x - other.actor.offsetX;
                int top = other.y;
                if (left > x1 && top > y1 && right < x2 && bottom < y2) {
                    return n;
                }
            }
        }
        return -1;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The actor's box runs from x - halfWidth to x + halfWidth and from y - frameHeight up to the
     * feet at y. Boxes that only share an edge do not overlap: a rectangle ending at x 92 misses
     * an actor whose left edge is 92.
     */
    boolean overlaps(int x1, int y1, int x2, int y2, Stage role) {
        int left = role.x - role.halfWidth;
        int top = role.y - role.actor.frameHeight;
        int right = role.x + role.halfWidth;
        int bottom = role.y;
        if (right <= x1) {
            return false;
        }
        if (bottom <= y1) {
            return false;
        }
        if (left >= x2) {
            return false;
        }
        if (top >= y2) {
            return false;
        }
        return true;
    }

    /**
     * Door-type actors (0x1000) span frameHeight times segments downward from y, so a stacked door
     * collides over its full height.
     */
    boolean intersects(Stage role, Stage other) {
        // Edges that only touch do not count as intersecting, as in overlaps.
        if (role == other) {
            return false;
        }
        int left;
        int top;
        int right;
        int bottom;
        if ((role.flags & Stage.DOOR) != 0) {
            left = role.x + role.actor.offsetX;
            top = role.y;
            right = role.x - role.actor.offsetX;
            bottom = role.y + role.actor.frameHeight * role.segments;
        } else {
            left = role.x + role.actor.offsetX;
            top = role.y + role.actor.offsetY;
            right = role.x - role.actor.offsetX;
            bottom = role.y;
        }
        int otherLeft;
        int otherTop;
        int otherRight;
        int otherBottom;
        if ((other.flags & Stage.DOOR) != 0) {
            otherLeft = other.x + other.actor.offsetX;
            otherTop = other.y;
            otherRight = other.x - other.actor.offsetX;
            otherBottom = other.y + other.actor.frameHeight * other.segments;
        } else {
            otherLeft = other.x - other.halfWidth;
            otherTop = other.y + other.actor.offsetY;
            otherRight = other.x + other.halfWidth;
            otherBottom = other.y;
        }
        if (otherRight <= left) {
            return false;
        }
        if (otherBottom <= top) {
            return false;
        }
        if (otherLeft >= right) {
            return false;
        }
        if (otherTop >= bottom) {
            return false;
        }
        return true;
    }

    /**
     * Tests only the actor's anchor point (x, y), strictly inside, so an actor standing exactly on
     * the box edge is not carried.
     */
    boolean inside(int x1, int y1, int x2, int y2, Stage role) {
        short x = role.x;
        short y = role.y;
        if (x > x1 && y > y1 && x < x2 && y < y2) {
            return true;
        }
        return false;
    }

    /**
     * Positive key codes are stored as they are; other codes are translated through getGameAction,
     * and an action of 0 is ignored.
     */
    public void keyPressed(int keyCode) {
        if (keyCode > 0) {
            storage.setFlag(keyCode, LzssStore.PRESSED);
        } else {
            lastGameAction = getGameAction(keyCode);
            if (lastGameAction > 0) {
                storage.setFlag(lastGameAction, LzssStore.PRESSED);
            }
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode > 0) {
            storage.setFlag(keyCode, LzssStore.RELEASED);
        } else {
            lastGameAction = getGameAction(keyCode);
            if (lastGameAction > 0) {
                storage.setFlag(lastGameAction, LzssStore.RELEASED);
            }
        }
    }

    /**
     * The caches are cleared on every call. The first call shows the splash for 800 ms, reads the
     * sizes of images 99 down to 1 while advancing the bar, then builds the player data, actor
     * pool and effect pool, reaching 100 of 102 bar steps.
     */
    void loadResources() {
        tiles.clearAll();
        assets.clearAll();
        if (loaded) {
            return;
        }
        int imageCount = 99;
        progressTotal = 3 + imageCount;
        repaint();
        try {
            Thread.sleep(800L);
        } catch (Exception exception) {
        }
        for (int k = imageCount; k > 0; k--) {
            assets.loadSize(k);
            progressStep++;
            repaint();
        }
        System.gc();
        resetPlayerData();
        initActors();
        initEffects();
        progressStep++;
        repaint();
        loaded = true;
    }

    /**
     * Spawns the actors whose record starts with level id spawnId. A null record ends the table early.
     */
    void spawnLevel(int spawnId) {
        // A spawn id of 0 or less leaves the pool and actorCount as they are.
        if (spawnId <= 0) {
            return;
        }
        actorCount = 0;
        // Actors are spawned in table order and spawning stops once the pool is full.
        for (int k = 0; k < levelData.spawnTable.length && actorCount < MAX_ACTORS; k++) {
            if (levelData.spawnTable[k] == null) {
                break;
            }
            if (spawnId == levelData.spawnTable[k][0]) {
                spawnActor(levelData.spawnTable[k]);
            }
        }
    }

    /**
     * Turning music off stops the current track; turning it on resumes it. redrawNeeded makes the
     * menu show the new label.
     */
    void toggleMusic() {
        if (musicOn) {
            musicOn = false;
            sound.stopCurrent();
            sound.setEnabled(false);
        } else {
            musicOn = true;
            sound.setEnabled(true);
            sound.resume();
        }
        redrawNeeded = true;
    }

    /**
     * Handles menu keys for the current menuState; the menu draws what this leaves behind, and
     * updateSlide runs after it on the same frame.
     */
    void updateMenuSelection() {
        if (menuState == 0) {
            if (storage.isHeldLong(5)) {
                menuState = 0x14;
            }
        } else if (menuState == 0x28) {
            updateEquip();
        } else if (menuState == 0x32) {
            if (!storage.isRepeatEvery(1, 5) && !storage.isRepeatEvery(LzssStore.KEY_FIRE, 5) && !storage.isRepeatEvery(LzssStore.KEY_UP, 5)
                    && !storage.isRepeatEvery(LzssStore.KEY_DOWN, 5) && !storage.isRepeatEvery(LzssStore.KEY_FIRE, 5)) {
                return;
            }
            levelData.helpPage++;
            if (levelData.helpPage >= 1) {
                levelData.helpPage = 1 - 1;
                if (!tickTimer.isActive()) {
                    levelData.helpPage = 0;
                    tickTimer.start(2);
                    menuState = 20;
                    redrawNeeded = true;
                }
            }
        } else {
            // Cursor moves with repeat period menuRepeat and stops at the first and last item.
            if (storage.isRepeatEvery(LzssStore.KEY_UP, menuRepeat) || storage.isRepeatEvery(LzssStore.KEY_NUM2, menuRepeat)) {
                menuCursor--;
                if (menuCursor <= 0) {
                    menuCursor = 0;
                }
                redrawNeeded = true;
            }
            if (storage.isRepeatEvery(LzssStore.KEY_DOWN, menuRepeat) || storage.isRepeatEvery(LzssStore.KEY_NUM8, menuRepeat)) {
                menuCursor++;
                if (menuCursor >= menuItemCount) {
                    menuCursor = menuItemCount - 1;
                }
                redrawNeeded = true;
            }
            // An item is chosen only on a single tap of fire, key 1 or key 5.
            if (!storage.isSingleTap(LzssStore.KEY_FIRE) && !storage.isSingleTap(1) && !storage.isSingleTap(LzssStore.KEY_FIRE) && !storage.isSingleTap(LzssStore.KEY_NUM5)) {
                return;
            }

            sound.play(10, 1);
            // Title items: 0 New Game (starts the slide at 80), 1 help, 2 music toggle, 3 load, 4
            // quit. Pause items shift by one: 0 resume, 1 equip, 2 help, 3 music, 4 load, 5 quit.
            if (titleMenu) {
                if (menuCursor == 0) {
                    menuState = 0x50;
                } else if (menuCursor == 1) {
                    menuState = 0x32;
                } else if (menuCursor == 2) {
                    toggleMusic();
                } else if (menuCursor == 3) {
                    setSaveMode(OPEN, false);
                    openMenu(CLOSE, false);
                    state = 300;
                } else if (menuCursor == 4 && !exiting) {
                    midlet.quit();
                }
            } else if (menuCursor == 0) {
                openMenu(CLOSE, false);
                // Resuming starts a 5 ms timer on the shared tick timer.
                tickTimer.start(5);
            } else if (menuCursor == 1) {
                startEquip(OPEN);
                menuState = 0x28;
            } else if (menuCursor == 2) {
                menuState = 0x32;
            } else if (menuCursor == 3) {
                toggleMusic();
            } else if (menuCursor == 4) {
                setSaveMode(OPEN, false);
                openMenu(CLOSE, false);
                state = 300;
            } else if (menuCursor == 5 && !exiting) {
                midlet.quit();
            }
        }
    }

    /**
     * Closes two black bars 10 px per frame: with a 128 px clip the target is 64, reached after 7
     * frames (10, 20 ... 60, then clamped to 64). Step 85 then loads and starts level 0 inside
     * this frame and closes the menu.
     */
    void updateSlide() {
        switch (menuState) {
            case 80:
                slideSpeed = 10;
                slidePos = 0;
                slideTarget = screen.clipWidth / 2;
                menuState = 81;
                break;
            case 81:
                slidePos += slideSpeed;
                if (slidePos >= slideTarget) {
                    slidePos = slideTarget;
                    menuState = 85;
                }
                break;
            case 85:
                enterGame();
                if (isLoaded()) {
                    openMenu(CLOSE, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the page for menuState: equip page, help page, closing bars (80 to 84) or the title
     * screen (85 to 89), nothing below 20, then the title or pause list.
     */
    void drawMenu() {
        if (menuState == 0x28) {
            drawEquip();
            return;
        }
        if (menuState == 0x32) {
            if (titleMenu) {
                Image image = assets.getImage(3);
                if (image != null) {
                    screen.drawImage(image, 0, 0);
                }
            }
            int x = (screen.clipWidth - 132) / 2;
            int y = (screen.clipHeight - 132) / 2;
            drawFrame(x, y, 11, 11, 0);
            int firstLine = 8 * levelData.helpPage;
            for (int line = 0; line < 8 && line + firstLine < 8; line++) {
                screen.drawText(levelData.helpLines[line + firstLine], x + 5, y + 5 + line * 0xe, WHITE);
            }
            screen.drawText(levelData.helpTitles[levelData.helpPage], x + 5, y + 5, screen.packRgb(255, 0, 0));
            return;
        }
        if (menuState >= 80 && menuState < 90) {
            if (menuState < 85) {
                screen.fillRect(0, 0, slidePos, screen.clipHeight, 0);
                screen.fillRect(screen.clipWidth - slidePos, 0, screen.clipWidth, screen.clipHeight, 0);
            } else {
                drawTitle();
            }
            return;
        }
        if (menuState < 20) {
            return;
        }
        // The title menu shows only the selected item, centred at y 85, between the two bobbing
        // arrows; item 2 shows the current music label instead.
        if (titleMenu) {
            screen.fillRect(0, 0, screen.clipWidth, screen.clipHeight, 0);
            Image logo = assets.getImage(3);
            if (logo != null) {
                screen.drawImage(logo, screen.clipWidth - logo.getWidth() >> 1, 10);
            }
            Image banner = assets.getImage(4);
            if (banner != null) {
                screen.drawImage(banner, (screen.clipWidth - banner.getWidth()) / 2, 0x73);
            }
            String titleItems[] = {
                "新的遊戲",
                "遊戲說明", "", "讀取進度", "離    開"
            };
            String musicItems[] = {
                "音樂 (ON)",
                "音樂 (OFF)"
            };
            int itemY = 0x55;
            int itemWidth;
            int itemX;
            if (menuCursor == 2) {
                if (musicOn) {
                    itemWidth = screen.textWidth(musicItems[0]);
                    itemX = screen.clipWidth - itemWidth >> 1;
                    screen.drawText(musicItems[0], itemX, itemY, WHITE);
                } else {
                    itemWidth = screen.textWidth(musicItems[1]);
                    itemX = screen.clipWidth - itemWidth >> 1;
                    screen.drawText(musicItems[1], itemX, itemY, WHITE);
                }
            } else {
                itemWidth = screen.textWidth(titleItems[menuCursor]);
                itemX = screen.clipWidth - itemWidth >> 1;
                screen.drawText(titleItems[menuCursor], itemX, itemY, WHITE);
            }
            drawSelectBox(itemX, itemY, itemWidth, screen.fontHeight);
        } else {
            // The pause list draws six rows 18 px apart in a 10x10 cell frame, with the music
            // label written over the empty row 3.
            int frameX = screen.clipWidth - 120 >> 1;
            int frameY = screen.clipHeight - 120 >> 1;
            int textX = frameX + 30;
            int textY = frameY + 10;
            if (redrawNeeded) {
                drawFrame(frameX, frameY, 10, 10, 0);
                int x = textX;
                int y = textY;
                for (int item = 0; item < menuItemCount; item++) {
                    screen.drawText(pauseMenuItems[item], x, y, WHITE);
                    if (item == 3) {
                        if (musicOn) {
                            screen.drawText(soundMenuItems[0], x, y, WHITE);
                        } else {
                            screen.drawText(soundMenuItems[1], x, y, WHITE);
                        }
                    }
                    y += 0x12;
                }
            }
            redrawNeeded = false;
            int cursorWidth;
            // For the music row the box width uses the "OFF" label so it fits either label.
            if (menuCursor == 3) {
                cursorWidth = screen.textWidth(soundMenuItems[1]);
            } else {
                cursorWidth = screen.textWidth(pauseMenuItems[menuCursor]);
            }
            drawSelectBox(textX, textY + menuCursor * 0x12, cursorWidth, screen.fontHeight);
        }
    }

    /**
     * Empties the image cache and actor pool, loads the level map (levelDefs column 1) with 16 px
     * tiles and a 128x116 viewport centred vertically, sets the culling bounds, and spawns the
     * actors for levelDefs column 2.
     */
    void prepareLevel(int level) {
        assets.clearAll();
        clearActors();
        tiles.loadMap(levelData.levelDefs[level][1]);
        tiles.setTileSize(16);
        tiles.setViewport(0, (screen.screenHeight - 116) / 2, 128, 116);
        viewLeft = screen.offsetX - 32;
        viewTop = screen.offsetY - 32;
        viewRight = screen.offsetX + screen.clipWidth + 32;
        viewBottom = screen.offsetY + screen.clipHeight + 32;
        spawnLevel(levelData.levelDefs[level][2]);
    }

    /**
     * Draws one of menu, save prompt, continue prompt or world as the base, then the overlay for
     * the cover, door, game-over or ending phase on top; before loading finishes only the title or
     * progress screen is drawn.
     */
    public void paint(Graphics graphics) {
        if (exiting) {
            return;
        }
        screen.beginPaint(graphics);
        if (loaded) {
            if (menuOpen) {
                drawMenu();
            } else if (state == 300) {
                drawSaveMenu();
            } else if (state == 2000) {
                drawContinueMenu();
            } else {
                drawWorld(0, 0);
            }
            if (state == 18) {
                drawCover();
            } else if (state == 200) {
                drawFade();
            } else if (state == 1000) {
                drawGameOver();
            } else if (state == 9999) {
                drawEnding();
            }
        } else {
            drawTitle();
        }
        screen.flush();
    }

    void resetPlayerData() {
        playerData = new Player2();
        playerData.hp = 0;
        playerData.maxHp = 0;
        playerData.element = 0;
        playerData.attacks[0] = 0;
        playerData.attacks[1] = 0;
        playerData.attacks[2] = 0;
        playerData.attacks[3] = 0;
        playerData.attacks[4] = 0;
    }

    /**
     * Player input while in play. Nothing is read during an attack or long hit-stun. Jumps start
     * only on the ground: straight up, left (facing 0), right (1), or up keeping the facing (facing
     * plus 2).
     */
    void handleInput() {
        // Horizontal moves cost one press to turn and move only while already facing that way, by
        // moveSpeed on the ground or a full halfTile while falling. Example: moveSpeed 6 and
        // halfTile 16 give 6 px on the ground, 16 px while falling, both cut short by clampMove.
        Stage role = playerData.stage;
        if ((role.flags & Stage.ATTACKING) != 0) {
            return;
        }
        if ((role.flags & Stage.STUNNED) != 0 && role.stunTimer >= 10) {
            return;
        }
        // Only on the ground: the movement bits 0x90000 are cleared before the jump keys are read.
        if ((role.flags & 0x460000) == 0) {
            role.flags &= storage.complement(0x90000);
            if (storage.isEvenRepeat(LzssStore.KEY_UP)) {
                startJump(role, role.jumpHeight);
                return;
            }
            if (storage.isEvenRepeat(LzssStore.KEY_NUM1)) {
                role.facing = 0;
                startJump(role, role.jumpHeight);
                return;
            }
            if (storage.isEvenRepeat(LzssStore.KEY_NUM2)) {
                // Adding 2 marks a straight-up jump; updateJump drifts such jumps sideways by 0
                // and reduces facing mod 2 on landing.
                role.facing += 2;
                startJump(role, role.jumpHeight);
                return;
            }
            if (storage.isEvenRepeat(LzssStore.KEY_NUM3)) {
                role.facing = 1;
                startJump(role, role.jumpHeight);
                return;
            }
        }
        // The attack key works in the air too, before the rising and descending check below.
        if (storage.isRepeatEvery(LzssStore.KEY_NUM5, 2) || storage.isRepeatEvery(LzssStore.KEY_DOWN, 2)) {
            triggerAttack(role, 10);
            return;
        }
        // No walking while rising or descending through a jump.
        if ((role.flags & 0x60000) != 0) {
            return;
        }
        role.flags &= storage.complement(0x90000);
        if (storage.hasCount(LzssStore.KEY_LEFT) || storage.hasCount(LzssStore.KEY_NUM4)) {
            role.flags |= Stage.MOVING;
            if (role.facing != 0) {
                role.facing = 0;
            } else {
                int dx = role.moveSpeed;
                if ((role.flags & Stage.AIRBORNE) != 0) {
                    dx = tiles.halfTile;
                }
                dx = clampMove(role, -dx);
                role.x += dx;
            }
            role.actor.col = 2 + role.facing;
            animator.step(role.actor);
        }
        if (storage.hasCount(LzssStore.KEY_RIGHT) || storage.hasCount(LzssStore.KEY_NUM6)) {
            role.flags |= Stage.MOVING;
            if (role.facing != 1) {
                role.facing = 1;
            } else {
                int dx = role.moveSpeed;
                if ((role.flags & Stage.AIRBORNE) != 0) {
                    dx = tiles.halfTile;
                }
                dx = clampMove(role, dx);
                role.x += dx;
            }
            role.actor.col = 2 + role.facing;
            animator.step(role.actor);
        }
        // With neither direction held this frame, the idle column for the current facing is shown.
        if ((role.flags & Stage.MOVING) == 0) {
            role.flags &= storage.complement(Stage.MOVING);
            role.actor.col = 0 + role.facing;
            animator.step(role.actor);
        }
    }

    /**
     * Clears the shown enemy HP bar and the player's attack target when a level starts.
     */
    void resetTarget(int level) {
        hurtEnemy = null;
        if (playerData.stage != null) {
            playerData.stage.targetIndex = -1;
        }
    }

    /**
     * The player is checked against the first touching actor, then against effects, then against
     * hazard tiles, and the view follows the player. Each damaging case stuns for 12 frames and
     * pushes the player 16 px away from the way they face, limited by walls.
     */
    void updateContacts() {
        Stage role = playerData.stage;
        int i;
        if ((i = findTouching(role)) >= 0) {
            Stage other = actors[i];
            if ((other.flags & Stage.ENEMY) != 0 && (role.flags & Stage.STUNNED) == 0 && (role.flags & Stage.ATTACKING) == 0) {
                // Touch damage is a tenth of the enemy's attack, at least 1: attack 35 deals 3,
                // attack 5 deals 1. Touch hurts only while the player is neither stunned nor
                // attacking.
                int j = damageFor(other, role) / 10;
                if (j <= 0) {
                    j = 1;
                }
                applyHp(role, -j);
                role.flags |= Stage.STUNNED;
                role.stunTimer = 12;
                role.actor.col = 8 + role.facing % 2;
                animator.step(role.actor);
                j = role.facing == 0 ? 16 : -16;
                j = clampMove(role, j);
                role.x += j;
                sound.play(8, 1);
            } else if ((other.flags & Stage.PICKUP) != 0 && (other.flags & Stage.DYING) == 0) {
                // A pickup with definition id 0 does nothing. The pickup's hp, maxHp and element
                // fields, set by spawnActor, are tried in that order to decide between heal,
                // max-HP boost and attack boost.
                if (other.defId > 0) {
                    other.flags |= Stage.DYING;
                    other.actor.col = 8;
                    animator.step(other.actor);
                    // The respawn timer restarts so a pickup with a respawn delay comes back
                    // later.
                    other.respawnTimer = other.respawnDelay;
                    if (other.hp != 0) {
                        applyHp(role, other.hp);
                    } else if (other.maxHp != 0) {
                        applyBoost(role, 5, other.maxHp);
                    } else if (other.element < 5) {
                        applyBoost(role, other.element, other.attacks[other.element]);
                    }
                }
            } else if ((other.flags & Stage.DOOR) != 0 && (other.flags & Stage.LOCKED) == 0) {
                // Entrance column 3 holds the target level plus one; 0 marks a door that leads
                // nowhere, and locked doors are skipped until clearLockFlags runs.
                if (levelData.entrances[other.defId][3] > 0) {
                    enterDoor(OPEN, other);
                    state = 200;
                    return;
                }
            }
        }
        i = findEffectAt(role);
        // A live effect hurts with the shooter's full damageFor value, with no division, and turns
        // into a short hit spark with life 2.
        if (i >= 0 && effects[i].life >= 1 && (role.flags & Stage.STUNNED) == 0) {
            effects[i].imageId = 82;
            effects[i].frame = 2;
            effects[i].life = 2;
            applyHp(role, -damageFor(effects[i].owner, role));
            role.flags |= Stage.STUNNED;
            role.stunTimer = 12;
            role.actor.col = 8 + role.facing % 2;
            animator.step(role.actor);
            i = role.facing == 0 ? 16 : -16;
            i = clampMove(role, i);
            role.x += i;
            sound.play(8, 1);
        }
        // Bit 4 of the tile at the feet or one half-tile below marks a hazard that costs 4 HP per
        // hit, repeating whenever the stun has worn off.
        if ((tiles.getCollision(role.x, role.y) & 4) == 0
                && (tiles.getCollision(role.x, role.y + tiles.halfTile) & 4) == 0) {
            tiles.clampView(role.x, role.y);
            return;
        }
        if ((role.flags & Stage.STUNNED) == 0) {
            applyHp(role, -4);
            role.flags |= Stage.STUNNED;
            role.stunTimer = 12;
            role.actor.col = 8 + role.facing % 2;
            animator.step(role.actor);
            i = role.facing == 0 ? 16 : -16;
            i = clampMove(role, i);
            role.x += i;
            sound.play(8, 1);
        }
        tiles.clampView(role.x, role.y);
    }

    /**
     * Returns 0..bound-1 by taking the absolute remainder. bound <= 0 is treated as 1, so it returns 0.
     */
    public int randomInt(int bound) {
        if (bound <= 0) {
            bound = 1;
        }
        // Example: nextInt gives -7 and bound is 5, so -7 % 5 is -2, returned as 2.
        int value = random.nextInt() % bound;
        if (value < 0) {
            value = 0 - value;
        }
        return value;
    }

    // Runs the actor's behaviour script until an opcode ends this step.
    boolean runScript(Stage role) {
        // scriptCountdown counts down from scriptRate, so the script advances once every scriptRate frames.
        role.scriptCountdown--;
        if (role.scriptCountdown > 0) {
            return false;
        }
        role.scriptCountdown = role.scriptRate;
        if ((role.flags & Stage.ATTACKING) != 0) {
            return false;
        }
        if ((role.flags & Stage.STUNNED) != 0) {
            return false;
        }
        // The script is picked lazily from scriptId on the first run. resetActor clears it so a
        // reused slot picks again.
        if (role.script == null) {
            role.script = levelData.scripts[role.scriptId];
            role.scriptPos = 0;
        }
        if (role.scriptPos >= role.script.length) {
            role.scriptPos = 0;
            return false;
        }
        // Opcodes that set running to 0 end the step after themselves; opcode 12 without a jump
        // and the setup opcodes 31 and 33 fall through to the next opcode in the same step.
        int running = 1;
        while (true) {
            if (running == 0) {
                return true;
            }
            // An unknown opcode continues without advancing scriptPos, so the loop spins on it
            // forever. Scripts must hold only the listed opcodes.
            switch (role.script[role.scriptPos]) {
                // Opcode 11 with a chance argument: walk one halfTile if the cell at the new x on
                // row y has none of bits 1, 2 or 8, and turn around after 5 steps taken. Nothing
                // happens while falling.
                case 11:
                    if ((role.flags & Stage.AIRBORNE) == 0) {
                        if (role.stepCount >= 5) {
                            role.stepCount = 0;
                            role.facing++;
                            role.facing %= 2;
                        }
                        int dx;
                        if (role.facing == 0) {
                            dx = clampMove(role, -tiles.halfTile);
                        } else {
                            dx = clampMove(role, tiles.halfTile);
                        }
                        int cell = tiles.getCollision(role.x + dx, role.y);
                        if ((cell & (1 | 2 | 8)) == 0) {
                            short chance = role.script[role.scriptPos + 1];
                            if (randomInt(100) < chance) {
                                role.stepCount++;
                                role.x += dx;
                            }
                        }
                    }
                    role.scriptPos += 2;
                    running = 0;
                    continue;
                // Opcode 12 with a chance argument: when the cell ahead and one halfTile lower is
                // free, or the move is blocked, roll the chance to jump; a jump ends the step.
                case 12:
                    if ((role.flags & 0x60000) == 0) {
                        if (role.stepCount >= 5) {
                            role.stepCount = 0;
                            role.facing++;
                            role.facing %= 2;
                        }
                        int dx;
                        if (role.facing == 0) {
                            dx = clampMove(role, -role.moveSpeed);
                        } else {
                            dx = clampMove(role, role.moveSpeed);
                        }
                        int cell = tiles.getCollision(role.x + dx, role.y + tiles.halfTile);
                        if ((cell & (1 | 2 | 8)) == 0 || dx == 0) {
                            short chance = role.script[role.scriptPos + 1];
                            if (randomInt(100) < chance) {
                                role.stepCount++;
                                startJump(role, role.jumpHeight);
                                role.scriptPos += 2;
                                running = 0;
                                continue;
                            }
                        }
                    }
                    role.scriptPos += 2;
                    continue;
                // Opcode 21, one byte: patrol at moveSpeed, turning back at a wall (dx 0) or where
                // the floor ahead has none of bits 1, 2 or 8, and staying inside the patrol
                // bounds.
                case 21:
                    role.scriptPos++;
                    running = 0;
                    if ((role.flags & 0x460000) == 0) {
                        byte speed = role.moveSpeed;
                        int dx;
                        if (role.facing == 0) {
                            dx = clampMove(role, -speed);
                        } else {
                            dx = clampMove(role, speed);
                        }
                        if (dx == 0) {
                            role.facing++;
                            role.facing %= 2;
                            role.actor.col = 2 + role.facing;
                            animator.step(role.actor);
                            continue;
                        }
                        int cell = tiles.getCollision(role.x + dx, role.y);
                        if ((cell & (1 | 2 | 8)) == 0) {
                            role.facing++;
                            role.facing %= 2;
                            role.actor.col = 2 + role.facing;
                            animator.step(role.actor);
                            continue;
                        }
                        role.x += dx;
                        // minX and maxX are the patrol bounds set at spawn as the spawn x plus or
                        // minus range times halfTile. Crossing one undoes the step and faces back
                        // inward. A zero bound disables the check.
                        if (role.minX != 0 && role.maxX != 0) {
                            if (role.x < role.minX) {
                                role.x += -dx;
                                role.facing = 1;
                            } else if (role.x > role.maxX) {
                                role.x += -dx;
                                role.facing = 0;
                            }
                        }
                        role.actor.col = 2 + role.facing;
                        animator.step(role.actor);
                    }
                    continue;
                // Opcode 22 with range x, range y in half-tile cells and a chance: jump when the
                // player's box overlaps the box of that range around this actor.
                case 22: {
                    Stage player = playerData.stage;
                    int rangeX = role.script[role.scriptPos + 1] * tiles.halfTile;
                    int rangeY = role.script[role.scriptPos + 2] * tiles.halfTile;
                    if (overlaps(role.x - rangeX, role.y - rangeY, role.x + rangeX, role.y + rangeY, player)) {
                        short chance = role.script[role.scriptPos + 3];
                        if (randomInt(100) < chance) {
                            startJump(role, role.jumpHeight);
                        }
                    }
                    role.scriptPos += 4;
                    running = 0;
                    continue;
                }
                // Opcode 31 sets up a horizontal move to the given cell and falls through to
                // opcode 32, which performs it.
                case 31:
                    if ((role.flags & Stage.MOVING) == 0) {
                        short target = role.script[role.scriptPos + 1];
                        role.targetX = (short) (target * tiles.halfTile);
                        role.targetY = role.y;
                        // Number of moveSpeed-sized steps to the target cell, truncated. Example:
                        // target 10 cells at halfTile 16 is 160; from x 96 with moveSpeed 4 that is
                        // 16 steps.
                        role.moveSteps = (byte) ((role.targetX - role.x) / role.moveSpeed);
                        setPushBox(role);
                        role.flags |= Stage.MOVING;
                    }
                    role.scriptPos += 2;
                    continue;
                // Opcode 32 moves one moveSpeed step per script run and stays on this opcode until
                // moveSteps reaches 0. A blocker lifts its blocking tiles, moves, marks them again
                // and shifts its push box, carrying every other visible actor whose anchor is
                // inside the box, limited by walls.
                case 32: {
                    if ((role.flags & Stage.BLOCKER) != 0) {
                        markBlocking(role, false);
                    }
                    int step = 0;
                    if (role.moveSteps == 0) {
                        role.flags &= storage.complement(Stage.MOVING);
                        role.scriptPos++;
                    } else {
                        if (role.moveSteps > 0) {
                            role.moveSteps--;
                            step = role.moveSpeed;
                        } else {
                            role.moveSteps++;
                            step = -role.moveSpeed;
                        }
                        role.x += step;
                    }
                    if ((role.flags & Stage.BLOCKER) != 0) {
                        markBlocking(role, true);
                        role.boxLeft += step;
                        role.boxRight += step;
                        for (int n = actorCount; n > 0; n--) {
                            Stage other = actors[actorCount - n];
                            if (other != role && (other.extraFlags & 1) == 0 && (other.flags & 0x2110) == 0
                                    && inside(role.boxLeft, role.boxTop, role.boxRight, role.boxBottom, other)) {
                                step = clampMove(other, step);
                                other.x += step;
                            }
                        }
                    }
                    running = 0;
                    continue;
                }
                // Opcode 33 is the vertical counterpart of 31, computing moveSteps from the target
                // row.
                case 33:
                    if ((role.flags & Stage.MOVING) == 0) {
                        short target = role.script[role.scriptPos + 1];
                        role.targetX = role.x;
                        role.targetY = (short) (target * tiles.halfTile);
                        role.moveSteps = (byte) ((role.targetY - role.y) / role.moveSpeed);
                        setPushBox(role);
                        role.flags |= Stage.MOVING;
                    }
                    role.scriptPos += 2;
                    continue;
                // Opcode 34 is the vertical counterpart of 32; carried actors move up or down by
                // the full step without a tile check.
                case 34: {
                    if ((role.flags & Stage.BLOCKER) != 0) {
                        markBlocking(role, false);
                    }
                    int step = 0;
                    if (role.moveSteps == 0) {
                        role.flags &= storage.complement(Stage.MOVING);
                        role.scriptPos++;
                    } else {
                        if (role.moveSteps > 0) {
                            role.moveSteps--;
                            step = role.moveSpeed;
                        } else {
                            role.moveSteps++;
                            step = -role.moveSpeed;
                        }
                        role.y += step;
                    }
                    if ((role.flags & Stage.BLOCKER) != 0) {
                        markBlocking(role, true);
                        role.boxTop += step;
                        role.boxBottom += step;
                        for (int n = actorCount; n > 0; n--) {
                            Stage other = actors[actorCount - n];
                            if (other != role && (other.extraFlags & 1) == 0 && (other.flags & 0x2110) == 0
                                    && inside(role.boxLeft, role.boxTop, role.boxRight, role.boxBottom, other)) {
                                other.y += step;
                            }
                        }
                    }
                    running = 0;
                    continue;
                }
                // Opcode 41 with range x, range y and a chance: when an opponent lies wholly
                // inside the range box, face it and start an attack in state 0, which updateAttack
                // uses to pick a move.
                case 41: {
                    int rangeX = role.script[role.scriptPos + 1] * tiles.halfTile;
                    int rangeY = role.script[role.scriptPos + 2] * tiles.halfTile;
                    int found;
                    if ((found = findActorInRect(role, role.x - rangeX, role.y - rangeY, role.x + rangeX, role.y + rangeY)) >= 0) {
                        short chance = role.script[role.scriptPos + 3];
                        if (randomInt(100) < chance) {
                            // targetIndex stores the target's actor index, which later AI states use to
                            // face and aim.
                            role.targetIndex = (byte) found;
                            if (role.x - actors[role.targetIndex].x < 0) {
                                role.facing = 1;
                            } else {
                                role.facing = 0;
                            }
                            triggerAttack(role, 0);
                        }
                    }
                    role.scriptPos += 4;
                    running = 0;
                    continue;
                }
                // Opcode 42 has the same arguments and effect as 41 but acts only while the
                // STUNNED flag is set.
                case 42:
                    if ((role.flags & Stage.STUNNED) != 0) {
                        int rangeX = role.script[role.scriptPos + 1] * tiles.halfTile;
                        int rangeY = role.script[role.scriptPos + 2] * tiles.halfTile;
                        int found;
                        if ((found = findActorInRect(role, role.x - rangeX, role.y - rangeY, role.x + rangeX, role.y + rangeY)) >= 0) {
                            short chance = role.script[role.scriptPos + 3];
                            if (randomInt(100) < chance) {
                                role.targetIndex = (byte) found;
                                if (role.x - actors[role.targetIndex].x < 0) {
                                    role.facing = 1;
                                } else {
                                    role.facing = 0;
                                }
                                triggerAttack(role, 0);
                            }
                        }
                    }
                    role.scriptPos += 4;
                    running = 0;
                    continue;
                // Opcode 255 restarts the script on the next step.
                case 255:
                    role.scriptPos = 0;
                    running = 0;
                    continue;
                default:
                    continue;
            }
        }
    }

    // Sets the area in which a moving block carries other actors along.
    void setPushBox(Stage role) {
        // Example: x 104, y 160, halfWidth 16, halfTile 16 give cell column 6, row 10 and half
        // width 1, so the box spans x 80 to 112 and y 128 to 192.
        int col = role.x / tiles.halfTile;
        int row = role.y / tiles.halfTile;
        int half = role.halfWidth / tiles.halfTile;
        role.boxLeft = (short) ((col - half) * tiles.halfTile);
        role.boxTop = (short) ((row - 2) * tiles.halfTile);
        role.boxRight = (short) ((col + half) * tiles.halfTile);
        role.boxBottom = (short) ((row + 2) * tiles.halfTile);
    }

    // Sets or clears the blocking bit (8) of the tiles under the actor.
    void markBlocking(Stage role, boolean set) {
        // Covers cells from col - half to col + half - 1 on the actor's row: col 6 with half 1
        // marks cells 5 and 6. clampVertical treats bit 8 as floor, so actors can stand on a
        // moving blocker.
        int col = role.x / tiles.halfTile;
        int row = role.y / tiles.halfTile;
        int half = role.halfWidth / tiles.halfTile;
        for (int t = col - half; t < col + half; t++) {
            int tile = tiles.getCell(t, row);
            if (set) {
                tile = tile | 8;
            } else {
                tile = tile & storage.complement(8);
            }
            tiles.setCell(t, row, tile);
        }
    }

    /**
     * Runs one step of the attack started by triggerAttack, driven by attackState. 0 picks a move
     * from attackChances (percent each), 10 is a melee swing, 20/21 a three-step dash, 30 fires
     * a projectile, 90/100 wait for the animation and end the attack. Returns false when no attack
     * is running.
     */
    boolean updateAttack(Stage role) {
        if ((role.flags & Stage.ATTACKING) == 0) {
            return false;
        }
        switch (role.attackState) {
            case 0: {
                // A state-0 attack without a target ends at once.
                if (role.targetIndex < 0) {
                    role.attackState = 100;
                    break;
                }
                int[] chances = {0, 0, 0, 0};
                for (int i = 0; i < 4; i++) {
                    chances[i] = role.attackChances[i];
                }
                // The rolls are made in turn, so chances 50, 50 and 0 give a melee swing half the
                // time, a dash a quarter of the time, and otherwise end the attack.
                if (chances[0] > 0 && randomInt(100) < chances[0]) {
                    role.attackState = 10;
                    break;
                }
                if (chances[1] > 0 && randomInt(100) < chances[1]) {
                    role.attackState = 20;
                    break;
                }
                if (chances[2] > 0 && randomInt(100) < chances[2]) {
                    role.attackState = 30;
                    break;
                }
                role.attackState = 100;
                break;
            }
            case 10: {
                animator.step(role.actor);
                int left;
                int top;
                int right;
                short bottom;
                int push;
                // The hit box spans reach pixels in front of the actor, in the facing
                // direction, and spans the actor's frame height.
                if (role.facing == 0) {
                    left = role.x - role.reach;
                    top = role.y - role.actor.frameHeight;
                    right = role.x;
                    bottom = role.y;
                    push = -16;
                } else {
                    left = role.x;
                    top = role.y - role.actor.frameHeight;
                    right = role.x + role.reach;
                    bottom = role.y;
                    push = 16;
                }
                // Hits at most one target per swing: the first live opponent overlapping the box,
                // skipping the attacker's own side when it is an enemy and actors with any flag in
                // 0x80011c.
                int n = actorCount;
                while (n > 0) {
                    Stage target = actors[actorCount - n];
                    if (target == role || (role.flags & Stage.ENEMY) != 0 && (target.flags & Stage.ENEMY) != 0 || (target.flags & 0x80011c) != 0
                            || (target.extraFlags & 1) != 0 || !overlaps(left, top, right, bottom, target)) {
                        n--;
                        continue;
                    }
                    role.targetIndex = (byte) n;
                    applyHp(target, -damageFor(role, target));
                    // The player stays stunned 12 frames, other actors 2; an attacking target
                    // keeps its attack pose.
                    target.flags |= Stage.STUNNED;
                    if ((target.flags & Stage.PLAYER) != 0) {
                        target.stunTimer = 12;
                    } else {
                        target.stunTimer = 2;
                    }
                    if ((target.flags & Stage.ATTACKING) == 0) {
                        target.actor.col = 8 + target.facing % 2;
                        animator.step(target.actor);
                    }
                    int moved = clampMove(target, push);
                    target.x += moved;
                    // A hit spark lives 2 frames at the target's mid height.
                    Entity spark = new Entity();
                    spark.x = target.x;
                    spark.y = target.y + (target.actor.offsetY >> 1);
                    spark.imageId = 82;
                    spark.frame = 2;
                    spark.frameWidth = 16;
                    spark.frameHeight = 16;
                    spark.owner = null;
                    spark.dx = 0;
                    spark.dy = 0;
                    spark.life = 2;
                    addEffect(spark);
                    break;
                }
                // Whether or not something was hit, the swing waits in state 90 for its animation
                // to finish.
                role.attackState = 90;
                break;
            }
            case 20:
                if (role.x - actors[role.targetIndex].x < 0) {
                    role.facing = 1;
                    // The dash moves three times moveSpeed per frame for 3 frames. Example: moveSpeed 4
                    // gives 12 px per frame, 36 px in all.
                    role.dashSpeed = (byte) (role.moveSpeed * 3);
                } else {
                    role.facing = 0;
                    role.dashSpeed = (byte) -(role.moveSpeed * 3);
                }
                role.dashPhase = 0;
                // moveSteps counts the three dash frames.
                role.moveSteps = 3;
                role.actor.col = 2 + role.facing;
                role.attackState = 21;
                break;
            case 21: {
                int moved = clampMove(role, role.dashSpeed);
                role.x += moved;
                animator.step(role.actor);
                role.moveSteps--;
                if (role.moveSteps <= 0) {
                    role.moveSteps = 0;
                    role.dashSpeed = 0;
                    role.attackState = 100;
                }
                break;
            }
            // The projectile flies one halfTile per frame toward the target for life 15, so with
            // halfTile 16 it covers 224 px over 14 moving frames. Its owner makes damageFor use
            // the shooter's stats.
            case 30: {
                Entity bolt = new Entity();
                if (role.x - actors[role.targetIndex].x < 0) {
                    bolt.x = role.x - role.actor.offsetX;
                    role.facing = 1;
                    bolt.dx = (byte) tiles.halfTile;
                } else {
                    bolt.x = role.x + role.actor.offsetX;
                    role.facing = 0;
                    bolt.dx = (byte) -tiles.halfTile;
                }
                bolt.y = role.y + role.actor.offsetY / 2;
                bolt.imageId = 82;
                bolt.frame = 1;
                bolt.frameWidth = 16;
                bolt.frameHeight = 16;
                bolt.owner = role;
                bolt.dy = 0;
                bolt.life = 15;
                addEffect(bolt);
                role.attackState = 90;
                break;
            }
            case 90:
            // State 90 waits for the animation's DONE flag; state 100 ends at once. Ending clears
            // the target and the attack flag and returns to the jump or idle column.
            case 100: {
                animator.step(role.actor);
                if (role.attackState == 90 && (role.actor.flags & Actor.DONE) == 0) {
                    break;
                }
                role.attackState = 0;
                role.targetIndex = -1;
                role.flags &= storage.complement(Stage.ATTACKING);
                if ((role.flags & 0x60000) != 0) {
                    role.actor.col = 4 + role.facing;
                } else {
                    role.actor.col = 0 + role.facing;
                }
                animator.step(role.actor);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Creates the 32 Stage objects once; later levels reuse them through resetActor.
     */
    void initActors() {
        for (int i = MAX_ACTORS - 1; i >= 0; i--) {
            actors[i] = new Stage();
        }
    }

    /**
     * Handles hidden (extraFlags bit 1) and dead (0x200000) actors that have a respawn delay in
     * respawnDelay. Returns true when this frame was spent on that.
     */
    boolean updateRespawn(Stage role) {
        // Only actors with a flag in 0xe and a non-zero respawn delay take part.
        if ((role.flags & 0xe) == 0) {
            return false;
        }
        if (role.respawnDelay == 0) {
            return false;
        }
        if ((role.flags & Stage.DEAD) != 0) {
            // Puts the actor back at its spawn point with its timers restored, non-pickups at full
            // HP, and the upper 16 flag bits and the animation's DONE flag cleared.
            if (role.respawnDelay > 0) {
                role.respawnTimer = role.respawnDelay;
                role.lifeTimer = role.lifetime;
                role.extraFlags &= storage.complement(1);
                role.flags &= storage.complement(0x200010);
                role.x = role.startX;
                role.y = role.startY;
                role.scriptPos = 0;
                if ((role.flags & Stage.PICKUP) == 0) {
                    role.hp = role.maxHp;
                }
                role.flags &= storage.complement(0xffff0000);
                role.actor.flags &= storage.complement(Actor.DONE);
                role.actor.col = 2;
                animator.step(role.actor);
            }
            return true;
        }
        if ((role.extraFlags & 1) != 0) {
            // Counts respawnTimer down while hidden. At zero the actor becomes dead-pending-respawn.
            role.respawnTimer--;
            if (role.respawnTimer <= 0) {
                role.extraFlags &= storage.complement(1);
                role.flags |= Stage.DEAD;
                role.actor.col = 0 + (role.facing & 1);
                animator.step(role.actor);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the actor down by up to moveSpeed pixels under gravity. Returns true while it is still
     * falling. Bit 0x400000 marks airborne.
     */
    boolean updateFalling(Stage role) {
        // Example: moveSpeed 6 with a floor 4 px below moves 4 px and keeps the current column;
        // the next frame the fall is 0, the airborne flag clears and the walk column returns.
        byte speed = role.moveSpeed;
        int fall = clampVertical(role, speed);
        if (fall <= 0) {
            if ((role.flags & Stage.AIRBORNE) != 0) {
                role.flags &= storage.complement(Stage.AIRBORNE);
                if ((role.flags & Stage.ATTACKING) == 0) {
                    role.actor.col = 2 + role.facing;
                }
                animator.step(role.actor);
            }
            return false;
        }
        role.flags |= Stage.AIRBORNE;
        // The falling animation column is set only for a full-speed fall.
        if (fall == speed) {
            if ((role.flags & Stage.ATTACKING) == 0) {
                role.actor.col = 4 + role.facing % 2;
            }
            animator.step(role.actor);
        }
        role.y += fall;
        return true;
    }

    /**
     * Returns true while stunned. HP is checked only here, which works because each damage path
     * shown sets STUNNED together with applyHp.
     */
    boolean updateHurt(Stage role) {
        if ((role.flags & Stage.STUNNED) == 0) {
            return false;
        }
        if ((role.flags & Stage.ENEMY) != 0) {
            hurtEnemy = role;
        }
        role.flags &= storage.complement(Stage.ATTACKING);
        // Being hit cancels any attack in progress.
        role.attackState = 0;
        role.stunTimer--;
        animator.step(role.actor);
        if (role.stunTimer <= 0) {
            if ((role.flags & Stage.ENEMY) != 0) {
                hurtEnemy = null;
            }
            role.stunTimer = 0;
            role.actor.col = 0 + role.facing % 2;
            animator.step(role.actor);
            role.flags &= storage.complement(Stage.STUNNED);
        }
        if (role.hp <= 0) {
            if ((role.flags & Stage.ENEMY) != 0) {
                hurtEnemy = null;
            }
            // Dying clears flags 0xa10000, including the stun, so the next frames go through
            // updateDeath.
            role.flags &= storage.complement(0xa10000);
            role.flags |= Stage.DYING;
            role.actor.col = 8;
            animator.step(role.actor);
            // The player's death starts the game-over wait. Other actors may drop item drop[0]
            // with a drop[1] percent chance.
            if ((role.flags & Stage.PLAYER) != 0) {
                startGameOver(OPEN);
                state = 1000;
            } else if (randomInt(100) < role.drop[1]) {
                spawnDrop(role.drop[0], role.x, role.y);
            }
        }
        return true;
    }

    /**
     * Advances a jump. Returns 0 when not jumping, 1 while in the air, 2 on reaching the peak and
     * 3 on landing. Rising (0x40000) climbs 8 px per frame until jumpRise reaches jumpHeight; descending
     * (0x20000) subtracts 8 per frame.
     */
    int updateJump(Stage role) {
        if ((role.flags & 0x60000) == 0) {
            return 0;
        }
        // Example: jumpHeight 48 takes 6 rising frames of 8 px and 6 descending frames.
        animator.step(role.actor);
        int step;
        if ((role.flags & Stage.RISING) != 0) {
            step = clampVertical(role, -8);
            // A ceiling cut the rise short, so jumpRise jumps to the height limit and the jump turns
            // over at once.
            if (step != -8) {
                role.jumpRise = role.jumpHeight;
            }
            role.y += step;
            role.jumpRise += -step;
            if (role.jumpRise >= role.jumpHeight) {
                role.jumpRise = role.jumpHeight;
                role.flags &= storage.complement(Stage.RISING);
                role.flags |= Stage.DESCENDING;
                return 2;
            }
        } else {
            step = clampVertical(role, 8);
            // When the floor stops the descent early, jumpRise is zeroed so the jump ends this
            // frame.
            if (step <= 0) {
                role.jumpRise = 0;
            }
            role.y += step;
            role.jumpRise -= 8;
            if (role.jumpRise <= 0) {
                role.jumpRise = 0;
                role.flags &= storage.complement(Stage.DESCENDING);
                // Landing hands over to updateFalling by setting the airborne flag; updateActors
                // calls it for any result other than 1.
                role.flags |= Stage.AIRBORNE;
                // facing 2 or 3 marks a straight-up jump. Reducing it mod 2 restores the facing on
                // landing.
                role.facing %= 2;
                if ((role.flags & Stage.ATTACKING) == 0) {
                    role.actor.col = 2;
                }
                animator.step(role.actor);
                return 3;
            }
        }
        // Sideways drift is 6 px per frame. facing values of 2 and up drift none.
        if (role.facing == 0) {
            step = clampMove(role, -6);
        } else if (role.facing == 1) {
            step = clampMove(role, 6);
        } else {
            step = 0;
        }
        role.x += step;
        return 1;
    }

    boolean updateDeath(Stage role) {
        if ((role.flags & 0xe) == 0) {
            return false;
        }
        // A dead actor is left to updateRespawn.
        if ((role.flags & Stage.DEAD) != 0) {
            return false;
        }
        if ((role.flags & Stage.DYING) != 0) {
            animator.step(role.actor);
            // When the death animation ends the actor is hidden (extraFlags bit 1, flags bit 16). A
            // dying blocker frees its tiles, a 0x400 actor releases locks, and a 0x8000 actor ends
            // the game.
            if ((role.actor.flags & Actor.DONE) != 0) {
                if ((role.flags & Stage.PLAYER) != 0) {
                    sound.play(8, 1);
                } else {
                    sound.play(13, 1);
                }
                role.lifeTimer = role.lifetime;
                role.flags &= storage.complement(Stage.DYING);
                role.flags |= Stage.HIDDEN;
                role.extraFlags |= 1;
                role.actor.col = 2;
                animator.step(role.actor);
                if ((role.flags & Stage.BLOCKER) != 0) {
                    markBlocking(role, false);
                }
                if ((role.flags & Stage.UNLOCKS_DOORS) != 0) {
                    clearLockFlags();
                }
                if ((role.flags & Stage.BOSS) != 0) {
                    startEnding(OPEN);
                    state = 9999;
                }
            }
            return true;
        }
        // lifetime is in frames. 0 means the actor lives forever. lifeTimer is the countdown.
        if (role.lifetime == 0) {
            return false;
        }
        // Example: lifetime 60 makes the actor start dying 60 updates after it appears or
        // respawns.
        role.lifeTimer--;
        if (role.lifeTimer <= 0) {
            role.flags |= Stage.DYING;
            role.actor.col = 8;
            animator.step(role.actor);
            return true;
        }
        return false;
    }

    /**
     * Resets every slot, live or not; spawnLevel resets actorCount.
     */
    void clearActors() {
        for (int i = MAX_ACTORS - 1; i >= 0; i--) {
            resetActor(actors[i]);
        }
    }

    /**
     * Walks live actors from the last slot down, running respawn, death, jump, gravity, script,
     * attack, hurt and extra animation in that order; respawn and death handling end that actor's
     * frame. Removals wait until after the loop so indices stay valid during it.
     */
    void updateActors() {
        int removeIndex = -1;
        for (int j = actorCount - 1; j >= 0; j--) {
            Stage role = actors[j];
            if (role.kind <= 0) {
                continue;
            }
            // An actor flagged to be removed once hidden is noted here and removed after the loop.
            if ((role.flags & Stage.REMOVE_WHEN_HIDDEN) != 0 && (role.flags & Stage.HIDDEN) != 0) {
                removeIndex = j;
            }
            if (updateRespawn(role)) {
                continue;
            }
            if (updateDeath(role)) {
                continue;
            }
            if ((role.extraFlags & 1) != 0) {
                continue;
            }
            if ((role.flags & Stage.HIDDEN) != 0) {
                continue;
            }
            // Gravity runs except during the middle of a jump (result 1), so it also runs on the
            // peak and landing frames.
            if (updateJump(role) != 1) {
                if ((role.flags & Stage.NO_GRAVITY) == 0) {
                    updateFalling(role);
                }
            }
            if (role.scriptId != 0) {
                runScript(role);
            }
            updateAttack(role);
            updateHurt(role);
            if ((role.flags & Stage.ALWAYS_ANIMATED) != 0) {
                animator.step(role.actor);
            }
        }

        // One removal per pass, then a fresh scan from the end, until no flagged hidden actor
        // remains.
        while (removeIndex >= 0) {
            removeActor(removeIndex);
            removeIndex = -1;
            for (int k = actorCount - 1; k >= 0; k--) {
                if ((actors[k].flags & Stage.REMOVE_WHEN_HIDDEN) != 0 && (actors[k].flags & Stage.HIDDEN) != 0) {
                    removeIndex = k;
                    break;
                }
            }
        }
    }

    /**
     * Returns how far the actor may really move horizontally by dx pixels. It tests the tile row
     * just above y and treats tile bit 1 as solid. The result is 0 when blocked at once, the
     * distance to the wall when one is crossed, or dx unchanged. The actor's halfWidth is
     * added so its edge, not its centre, stops at the wall.
     */
    int clampMove(Stage role, int dx) {
        int reach = role.halfWidth + Math.abs(dx);
        short x = role.x;
        short y = role.y;
        // The row checked is the one just above the feet.
        int row = (y - tiles.halfTile) / tiles.halfTile;
        if (dx <= 0) {
            // Example moving left: x 100, halfWidth 8 and dx -10 with halfTile 16 put both the
            // edge (92) and the target (82) in column 5, so only that cell is tested.
            int edgeCol = (x - role.halfWidth) / tiles.halfTile;
            int targetCol = (x - reach) / tiles.halfTile;
            if (edgeCol == targetCol) {
                if ((tiles.getCell(edgeCol, row) & 1) != 0) {
                    return 0;
                }
                return dx;
            }
            for (int col = edgeCol; col >= targetCol; col--) {
                if ((tiles.getCell(col, row) & 1) != 0) {
                    // Distance from the left edge to the solid column's right boundary. Zero or
                    // more means the actor already touches it.
                    int d = (col + 1) * tiles.halfTile - (x - role.halfWidth);
                    if (d >= 0) {
                        return 0;
                    }
                    return d;
                }
            }
            return dx;
        }
        // Example moving right: x 100, halfWidth 8, dx 20 scan columns 6 to 8; a solid column 7
        // allows 112 - 108 = 4 px.
        int edgeCol = (x + role.halfWidth) / tiles.halfTile;
        int targetCol = (x + reach) / tiles.halfTile;
        if (edgeCol == targetCol) {
            if ((tiles.getCell(edgeCol, row) & 1) != 0) {
                return 0;
            }
            return dx;
        }
        for (int col = edgeCol; col <= targetCol; col++) {
            if ((tiles.getCell(col, row) & 1) != 0) {
                int d = col * tiles.halfTile - (x + role.halfWidth);
                if (d <= 0) {
                    return 0;
                }
                return d;
            }
        }
        return dx;
    }

    /**
     * Vertical counterpart of clampMove. For dy >= 0 (down) it checks the feet column and stops on
     * tile bits 1, 2 or 8, so platforms and moving blocks carry weight. For dy < 0 (up) it checks
     * from the head, at y plus offsetY, and only bit 1 stops it. It returns the allowed distance,
     * never past the boundary.
     */
    int clampVertical(Stage role, int dy) {
        // Example downward: y 155, dy 8, halfTile 16 scan rows 9 and 10; a floor in row 10 allows
        // 160 - 155 = 5 px. An actor exactly at y 160 tests row 10 first and gets 0.
        if (dy >= 0) {
            int col = role.x;
            int row = role.y;
            col /= tiles.halfTile;
            row /= tiles.halfTile;
            int r = row;
            int lastRow = role.y + dy;
            lastRow /= tiles.halfTile;
            if (r != lastRow) {
                for (r = row; r <= lastRow; r++) {
                    if ((tiles.getCell(col, r) & 1) != 0
                            ? true : (tiles.getCell(col, r) & 2) != 0
                            ? true : (tiles.getCell(col, r) & 8) != 0) {
                        dy = r * tiles.halfTile - role.y;
                        if (dy <= 0) {
                            dy = 0;
                        }
                        break;
                    }
                }
            } else if ((tiles.getCell(col, r) & 1) != 0
                    ? true : (tiles.getCell(col, r) & 2) != 0
                    ? true : (tiles.getCell(col, r) & 8) != 0) {
                dy = 0;
            }
        } else {
            // Upward, the head is at y plus offsetY and a ceiling row stops it at that row's lower
            // edge.
            int col = role.x;
            int headY = role.y + role.actor.offsetY;
            col /= tiles.halfTile;
            int headRow = headY / tiles.halfTile;
            int r = headRow;
            int lastRow = headY + dy;
            lastRow /= tiles.halfTile;
            if (r != lastRow) {
                for (r = headRow; r >= lastRow; r--) {
                    if ((tiles.getCell(col, r) & 1) != 0) {
                        dy = (r + 1) * tiles.halfTile - headY;
                        if (dy >= 0) {
                            dy = 0;
                        }
                        break;
                    }
                }
            } else if ((tiles.getCell(col, r) & 1) != 0) {
                dy = 0;
            }
        }
        return dy;
    }

    /**
     * Clears the fields spawnActor reads or overwrites and resets the animation, so a reused slot
     * starts clean; the script is cleared so runScript picks it again.
     */
    void resetActor(Stage role) {
        role.kind = 0;
        role.defId = 0;
        role.scriptId = 0;
        role.flags = 0;
        role.extraFlags = 0;
        role.script = null;
        role.scriptPos = 0;
        role.x = 0;
        role.y = 0;
        role.facing = 0;
        role.moveSpeed = 0;
        role.halfWidth = 0;
        role.jumpHeight = 0;
        role.jumpRise = 0;
        role.scriptRate = 0;
        role.scriptCountdown = 0;
        role.respawnDelay = 0;
        role.respawnTimer = 0;
        role.hp = 0;
        role.maxHp = 0;
        role.element = 0;
        for (int i = 0; i < 5; i++) {
            role.attacks[i] = 0;
        }
        role.stunTimer = 0;
        role.moveSteps = 0;
        role.stepCount = 0;
        role.dashSpeed = 0;
        role.dashPhase = 0;
        role.targetIndex = 0;
        animator.reset(role.actor);
    }

    /**
     * Each frame takes at least 66 ms: work that takes 20 ms is followed by a 46 ms sleep, about
     * 15 frames a second. Game work is skipped while the painter is still drawing.
     */
    public void run() {
        while (!exiting) {
            long start = System.currentTimeMillis();
            tickTimer.tick();
            if (!screen.isPainting()) {
                // Key states are advanced with the timer's current time before update reads them,
                // and one-shot key flags are cleared after the frame.
                storage.updateAllSlots(tickTimer.getNow());
                update();
                tick();
                refresh();
                storage.clearFlagged();
            }
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed < 66L) {
                try {
                    Thread.sleep(66L - elapsed);
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Runs the save and load prompt: 0 clears the buffer and image cache, 10 waits one frame so
     * the loading text shows, 11 reads and decodes the record, 20 takes Yes or No, 50 to 60 saves
     * or reports an empty slot, and 80 or 100 leaves the prompt.
     */
    boolean updateLoad() {
        if (playerData == null) {
            return false;
        }
        switch (saveStep) {
            case 0:
                for (int i = 0; i < 32; i++) {
                    saveBuffer[i] = 0;
                }
                assets.clearAll();
                saveStep = 10;
                break;

            case 10:
                saveStep = 11;
                break;

            case 11:
                storage.openStore("save", saveBuffer, saveBuffer.length);
                storage.readRecord(saveBuffer, saveBuffer.length);
                storage.closeStore();
                // The save record is little-endian 16-bit fields: [2] level, [4] door, [6] HP, [8]
                // max HP, [10] element, [12..21] five attack values.
                savedLevel = (short) ((storage.unsignedByte(saveBuffer[3]) << 8) + storage.unsignedByte(saveBuffer[2]));
                savedDoor = (short) ((storage.unsignedByte(saveBuffer[5]) << 8) + storage.unsignedByte(saveBuffer[4]));
                savedHp = (short) ((storage.unsignedByte(saveBuffer[7]) << 8) + storage.unsignedByte(saveBuffer[6]));
                savedMaxHp = (short) ((storage.unsignedByte(saveBuffer[9]) << 8) + storage.unsignedByte(saveBuffer[8]));
                savedElement = (short) ((storage.unsignedByte(saveBuffer[11]) << 8) + storage.unsignedByte(saveBuffer[10]));
                for (int j = 0; j < 5; j++) {
                    savedAttacks[j] = (short) ((storage.unsignedByte(saveBuffer[13 + j * 2]) << 8) + storage.unsignedByte(saveBuffer[12 + j * 2]));
                }
                saveStep = 20;
                break;

            case 20:
                if (storage.isRepeatEvery(LzssStore.KEY_LEFT, 1) || storage.isRepeatEvery(LzssStore.KEY_NUM4, 1)) {
                    saveCursor = 0;
                }
                if (storage.isRepeatEvery(LzssStore.KEY_RIGHT, 1) || storage.isRepeatEvery(LzssStore.KEY_NUM6, 1)) {
                    saveCursor = 1;
                }
                if (storage.isSingleTap(LzssStore.KEY_FIRE) || storage.isSingleTap(1) || storage.isSingleTap(LzssStore.KEY_FIRE)) {
                    if (saveCursor == 0) {
                        saveStep = 50;
                    } else {
                        saveStep = 80;
                    }
                }
                break;

            case 50:
                // A load from an empty slot, which has maxHp 0, shows the no-save message for 1.5
                // seconds before leaving.
                if (savedMaxHp == 0 && !saving) {
                    tickTimer.start(1500);
                    saveStep = 60;
                    break;
                }
                if (saving) {
                    saveStep = 51;
                } else {
                    saveStep = 80;
                }
                break;

            case 51:
                // Bytes 0 and 1 are written as 1 and 0 ahead of the fields.
                saveBuffer[0] = 1;
                saveBuffer[1] = 0;
                saveBuffer[2] = (byte) (playerData.level & 0xff);
                saveBuffer[3] = (byte) (playerData.level >> 8 & 0xff);
                saveBuffer[4] = (byte) (playerData.doorId & 0xff);
                saveBuffer[5] = (byte) (playerData.doorId >> 8 & 0xff);
                saveBuffer[6] = (byte) (playerData.hp & 0xff);
                saveBuffer[7] = (byte) (playerData.hp >> 8 & 0xff);
                saveBuffer[8] = (byte) (playerData.maxHp & 0xff);
                saveBuffer[9] = (byte) (playerData.maxHp >> 8 & 0xff);
                saveBuffer[10] = (byte) (playerData.element & 0xff);
                saveBuffer[11] = (byte) (playerData.element >> 8 & 0xff);
                for (int k = 0; k < 5; k++) {
                    saveBuffer[12 + k * 2] = (byte) (playerData.attacks[k] & 0xff);
                    saveBuffer[13 + k * 2] = (byte) (playerData.attacks[k] >> 8 & 0xff);
                }
                storage.openStore("save", saveBuffer, saveBuffer.length);
                storage.writeRecord(saveBuffer, saveBuffer.length);
                storage.closeStore();
                saveStep = 80;
                break;

            case 60:
                if (!tickTimer.isActive()) {
                    saveStep = 80;
                }
                break;

            case 80:
            case 100:
                // In saving mode the next level starts at the entrance given by column 4 of the
                // door's entrance record, whether or not the player chose to save.
                if (saving) {
                    startLevel(currentLevel, levelData.entrances[playerData.doorId][4]);
                    startIntro(OPEN);
                    state = 18;
                    return true;
                }
                // Declining a load, or an empty slot, returns to the title menu if it opened the
                // prompt, otherwise to play.
                if (saveCursor != 0 || savedMaxHp == 0) {
                    if (titleMenu) {
                        openMenu(OPEN, true);
                        state = 10;
                        return true;
                    }
                    state = 20;
                    return true;
                }
                playerData.level = savedLevel;
                playerData.doorId = savedDoor;
                playerData.hp = savedHp;
                playerData.maxHp = savedMaxHp;
                playerData.element = savedElement;
                for (int l = 0; l < 5; l++) {
                    playerData.attacks[l] = savedAttacks[l];
                }
                startLevel(playerData.level, levelData.entrances[playerData.doorId][4]);
                startIntro(OPEN);
                state = 18;
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Shows the reading text before step 20, the saving text from 50 to 59, the empty-slot text at
     * 60, and nothing from 80 on. Otherwise the upper frame asks the question with Yes and No and
     * a lower frame shows the saved level name and HP, or "Empty".
     */
    void drawSaveMenu() {
        int x = screen.clipWidth - 120 >> 1;
        int y = 8;
        drawFrame(x, y, 10, 5, 0);
        if (saveStep < 20) {
            screen.drawOutlineText("資料讀取中...", screen.clipWidth - screen.textWidth("資料讀取中...") >> 1, y + 15, screen.packRgb(255, 0, 0), 0);
            return;
        }
        if (saveStep >= 50 && saveStep < 60) {
            screen.drawOutlineText("資料儲存中...", screen.clipWidth - screen.textWidth("資料儲存中...") >> 1, y + 15, screen.packRgb(255, 0, 0), 0);
            return;
        }
        if (saveStep == 60) {
            screen.drawOutlineText("沒有存檔資料...", screen.clipWidth - screen.textWidth("沒有存檔資料...") >> 1, y + 15, screen.packRgb(255, 0, 0), 0);
            return;
        }
        if (saveStep >= 80) {
            return;
        }
        int lowerY = 0x44;
        drawFrame(x, lowerY, 10, 5, 0);
        if (saving) {
            screen.drawOutlineText("是否儲存進度", screen.clipWidth - screen.textWidth("是否儲存進度") >> 1, y + 10, screen.packRgb(255, 255, 0), 0);
        } else {
            screen.drawOutlineText("是否讀取進度", screen.clipWidth - screen.textWidth("是否讀取進度") >> 1, y + 10, screen.packRgb(255, 255, 0), 0);
        }
        if (savedMaxHp == 0) {
            screen.drawShadowText("Empty", screen.clipWidth - screen.textWidth("Empty") >> 1, lowerY + 20, WHITE, 0);
        } else {
            // levelDefs column 0 indexes levelNames.
            short nameIndex = levelData.levelDefs[savedLevel][0];
            textBuffer.delete(0, 32);
            textBuffer.append(levelData.levelNames[nameIndex]);
            screen.drawShadowText(textBuffer.toString(), x + 10, lowerY + 15, WHITE, 0);
            textBuffer.delete(0, 32);
            textBuffer.append("HP: ");
            textBuffer.append(savedHp);
            textBuffer.append(" / ");
            textBuffer.append(savedMaxHp);
            screen.drawShadowText(textBuffer.toString(), x + 10, lowerY + 30, WHITE, 0);
        }
        int yesX = screen.clipWidth - screen.textWidth("Yes   /   NO") >> 1;
        screen.drawShadowText("Yes   /   No", yesX, y + 30, WHITE, 0);
        if (saveCursor == 0) {
            screen.drawShadowText("Yes", yesX, y + 30, screen.packRgb(255, 255, 0), 0);
        } else {
            screen.drawShadowText("No", yesX + screen.textWidth("Yes   /   "), y + 30, screen.packRgb(255, 255, 0), 0);
        }
    }

    void drawSpriteAt(Actor s, int x, int y) {
        if (s == null) {
            return;
        }
        Image image = assets.getImage(s.imageId);
        if (image == null) {
            return;
        }
        screen.drawImageRegion(image, s.frame, s.frameWidth, s.frameHeight, x + s.offsetX, y + s.offsetY);
    }

    void drawBoostTexts(int x, int y) {
        for (int k = 3; k >= 0; k--) {
            if (boostTimers[k] <= 0) {
                continue;
            }
            textBuffer.delete(0, 32);
            // The label is the element name, or HP for kind 5, followed by the word for increase
            // and the amount, placed in screen space by subtracting the scroll.
            textBuffer.append(elementNames[boostTypes[k]]);
            textBuffer.append(" 上升");
            textBuffer.append(boostValues[k]);
            screen.drawShadowText(textBuffer.toString(),
                    x + boostX[k] - tiles.scrollX, y + boostY[k] - tiles.scrollY,
                    screen.packRgb(255, 255, 0), screen.packRgb(0, 0, 0));
            boostY[k]--;
            boostTimers[k]--;
        }
    }

    void drawHitNumbers(int x, int y) {
        for (int k = 7; k >= 0; k--) {
            if (hitTimers[k] <= 0) {
                continue;
            }
            drawDigits(x + hitX[k] - tiles.scrollX,
                    y + hitY[k] - tiles.scrollY,
                    hitValues[k], hitKinds[k]);
            hitY[k]--;
            hitTimers[k]--;
        }
    }

    void drawSelectBox(int x, int y, int width, int height) {
        Image image = assets.getImage(16);
        if (image == null) {
            return;
        }
        // The arrows, frames 0 and 1 of a 16x16 strip, sit just outside both sides of the box,
        // vertically centred as for 10 px text.
        int arrowY = y + (height - 10 >> 1);
        screen.drawImageRegion(image, 0, 16, 16, x - 16 - (arrowFrame >> 1), arrowY);
        screen.drawImageRegion(image, 1, 16, 16, x + width + (arrowFrame >> 1), arrowY);
        arrowFrame++;
        // arrowFrame cycles 0..4, so the arrows bob outward by 0-2 px.
        arrowFrame %= 5;
    }

    // Draws a window of columns x rows 12-pixel cells: corners, edges, then the filled middle.
    void drawFrame(int left, int top, int columns, int rows, int style) {
        Image image = assets.getImage(15);
        if (image == null) {
            return;
        }
        // Frames 0 to 8 of image 15 are used as corners (0, 2, 6, 8), edges (1, 3, 5, 7) and fill
        // (4); 10 columns make a 120 px wide window.
        int right = (columns - 1) * 12;
        int bottom = (rows - 1) * 12;
        screen.drawImageRegion(image, 0, 12, 12, left, top);
        screen.drawImageRegion(image, 2, 12, 12, left + right, top);
        screen.drawImageRegion(image, 6, 12, 12, left, top + bottom);
        screen.drawImageRegion(image, 8, 12, 12, left + right, top + bottom);
        int x = left + 12;
        for (int n = 1; n < columns - 1; n++) {
            screen.drawImageRegion(image, 1, 12, 12, x, top);
            x += 12;
        }
        int y = top + 12;
        for (int n = 1; n < rows - 1; n++) {
            screen.drawImageRegion(image, 3, 12, 12, left, y);
            y += 12;
        }
        y = top + 12;
        for (int n = 1; n < rows - 1; n++) {
            screen.drawImageRegion(image, 5, 12, 12, left + right, y);
            y += 12;
        }
        x = left + 12;
        for (int n = 1; n < columns - 1; n++) {
            screen.drawImageRegion(image, 7, 12, 12, x, top + bottom);
            x += 12;
        }
        y = top + 12;
        for (int row = 1; row < rows - 1; row++) {
            x = left + 12;
            for (int col = 1; col < columns - 1; col++) {
                screen.drawImageRegion(image, 4, 12, 12, x, y);
                x += 12;
            }
            y += 12;
        }
    }

    /**
     * Stacks count copies of the frame downward, matching the height intersects uses for doors, so
     * a door shrunk by updateDoor draws shorter.
     */
    void drawSpriteRepeat(Actor s, int x, int y, int count) {
        Image image = assets.getImage(s.imageId);
        if (image == null) {
            return;
        }
        int dy = 0;
        for (int n = 0; n < count; n++) {
            screen.drawImageRegion(image, s.frame,
                    s.frameWidth, s.frameHeight,
                    x, y + dy);
            dy += s.frameHeight;
        }
    }

    void drawEffects(int x, int y) {
        for (int k = effectCount - 1; k >= 0; k--) {
            // Effects with life 0 are still drawn, shifted 6 px up and left and offset by the
            // scroll.
            if (effects[k].life >= 0) {
                int left = x - 6 - tiles.scrollX;
                int top = y - 6 - tiles.scrollY;
                Image image = assets.getImage(effects[k].imageId);
                if (image != null) {
                    screen.drawImageRegion(image, effects[k].frame, effects[k].frameWidth, effects[k].frameHeight, effects[k].x + left, effects[k].y + top);
                }
            }
        }
    }

    void drawHpBar(Stage role, int x, int y) {
        if (role == null) {
            return;
        }
        screen.fillRect(x, y, x + 40, y + 4, WHITE);
        // The fill is 40 * hp / (maxHp + 1) wide; the +1 keeps maxHp 0 from dividing by zero.
        // Example: hp 50, maxHp 99 gives 20 px.
        screen.fillRect(x + 1, y + 1, x + 40 * role.hp / (role.maxHp + 1) - 1, y + 4 - 1, screen.packRgb(255, 0, 0));
    }

    /**
     * Before the bar passes step 2 a white splash with image 2 is shown; after that a black
     * loading screen with a 120 px bar, where step 51 of 102 fills 60 px.
     */
    void drawTitle() {
        if (progressStep < 2) {
            screen.fillRect(0, 0, screen.clipWidth, screen.clipHeight, WHITE);
            Image image = assets.getImage(2);
            if (image != null) {
                screen.drawImage(image, (screen.clipWidth - image.getWidth()) / 2, (screen.clipHeight - image.getHeight()) / 3);
                screen.drawText("www.studio.example", (screen.clipWidth - screen.textWidth("www.studio.example")) / 2, (screen.clipHeight - image.getHeight()) / 3 + image.getHeight(), screen.packRgb(0, 0, 0));
            }
            return;
        }
        screen.fillRect(0, 0, screen.clipWidth, screen.clipHeight, 0);
        Image image1 = assets.getImage(1);
        if (image1 != null) {
            screen.drawImage(image1, (screen.clipWidth - image1.getWidth()) / 2, (screen.clipHeight - image1.getHeight()) / 4);
        }
        screen.drawOutlineText("晨光遊戲工房", (screen.clipWidth - screen.textWidth("晨光遊戲工房")) / 2, (screen.clipHeight - 40) / 4 + 40, WHITE, screen.packRgb(255, 0, 0));
        screen.drawOutlineText("games.example", (screen.clipWidth - screen.textWidth("games.example")) / 2, (screen.clipHeight - 40) / 4 + 40 + 15, WHITE, screen.packRgb(255, 0, 0));
        int barX = (screen.clipWidth - 120) / 2;
        int barY = screen.clipHeight - 28;

        screen.fillRect(barX - 1, barY - 1, barX + 120 + 1, barY + 6 + 1, screen.packRgb(0, 0, 0));
        screen.fillRect(barX, barY, barX + 120, barY + 6, screen.packRgb(255, 255, 0));
        screen.fillRect(barX + 1, barY + 1, barX + 120 * progressStep / progressTotal - 1, barY + 6 - 1, screen.packRgb(255, 0, 0));
    }

    /**
     * Layers in order: map, actors and effects shifted 6 px down to match the map viewport,
     * floating numbers and texts, black bands over the top 12 rows and the rows from 116, then the
     * player's attack overlay and HUD on top.
     */
    void drawWorld(int x, int y) {
        tiles.drawMapLayer(screen.graphics, x, y);
        drawActors(x, y + 6);
        drawEffects(x, y + 6);
        drawHitNumbers(x, y);
        drawBoostTexts(x, y);
        screen.fillRect(0, 0, screen.screenWidth, 12, 0);
        screen.fillRect(0, 116, screen.screenWidth, 128, 0);
        drawPlayer(x, y);
    }

    /**
     * Draws |value| with 8x10 digit frames, most significant digit first, and frame 10 as a minus
     * sign. Example: 305 is split into 5, 0, 3 and drawn as "3 0 5". At most 10 digits.
     */
    void drawDigits(int x, int y, int value, int kind) {
        int sign = 0;
        int count = 0;
        if (value < 0) {
            value = -value;
            sign = -1;
        }
        for (int n = 0; n < 10; n++) {
            digits[count] = value % 10;
            value /= 10;
            count++;
            if (value == 0) {
                break;
            }
        }
        Image image = assets.getImage(11 + kind);
        if (image == null) {
            return;
        }
        if (sign < 0) {
            // The minus sign goes 8 px left of x so the digits keep their place.
            screen.drawImageRegion(image, 10, 8, 10, x - 8, y);
        }
        int pos = 0;
        for (int d = count - 1; d >= 0; d--) {
            screen.drawImageRegion(image, digits[d], 8, 10, x + (pos << 3), y);
            pos++;
        }
    }

    void drawPlayer(int x, int y) {
        Stage role = playerData.stage;
        if (role == null) {
            return;
        }
        // The attack overlay animates only while the attack flag is set, at the player's position
        // plus the overlay's offsets.
        if ((role.flags & Stage.ATTACKING) != 0) {
            animator.step(playerData.actor);
            Image image = assets.getImage(playerData.actor.imageId);
            if (image != null) {
                screen.drawImageRegion(image, playerData.actor.frame,
                        playerData.actor.frameWidth, playerData.actor.frameHeight,
                        x + role.x + playerData.actor.offsetX - tiles.scrollX,
                        y + role.y + playerData.actor.offsetY - tiles.scrollY);
            }
        }
        // HUD: the player's HP bar top left, the last hurt enemy's bar at the bottom (skipped when
        // null), and the element icon frame at (110, 2).
        drawHpBar(role, 2, 4);
        drawHpBar(hurtEnemy, 80, 120);
        Image image = assets.getImage(18);
        screen.drawImageRegion(image, role.element, 12, 12, 110, 2);
    }

    void drawActors(int x, int y) {
        int originX = x - tiles.scrollX;
        int originY = y - tiles.scrollY;
        for (int n = actorCount; n > 0; n--) {
            Stage role = actors[actorCount - n];
            if ((role.extraFlags & 1) != 0) {
                continue;
            }
            // Hidden actors and those with flag bits 0x110 are not drawn, and neither are actors
            // culled by the view bounds.
            if ((role.flags & 0x110) != 0) {
                continue;
            }
            int screenX = originX + role.x + role.actor.offsetX;
            int screenY = originY + role.y + role.actor.offsetY;
            if (screenX < viewLeft || screenY < viewTop || screenX > viewRight || screenY > viewBottom) {
                continue;
            }
            if ((role.flags & Stage.DOOR) != 0) {
                drawSpriteRepeat(role.actor, screenX, screenY, role.segments);
            } else {
                drawSprite(role.actor, screenX, screenY);
            }
        }
    }

    void drawSprite(Actor s, int x, int y) {
        if (s == null) {
            return;
        }
        Image image = assets.getImage(s.imageId);
        if (image == null) {
            return;
        }
        screen.drawImageRegion(image, s.frame, s.frameWidth, s.frameHeight, x, y);
    }

    /**
     * The bars start at half the clip width and shrink 10 px per frame: 64 reaches 0 after 7
     * frames. The level name then stays for 1.5 seconds on the timer before two closing steps.
     */
    boolean updateIntro() {
        switch (introStep) {
            case 0:
                introSpeed = 10;
                introX = screen.clipWidth / 2;
                introTarget = screen.clipWidth / 2;
                introStep = 15;
                break;
            case 15:
                introX -= introSpeed;
                if (introX <= 0) {
                    introX = 0;
                    tickTimer.start(1500);
                    introStep = 20;
                }
                break;
            case 20:
                if (!tickTimer.isActive()) {
                    introStep = 80;
                }
                break;
            case 80:
                introStep = 100;
                break;
            case 100:
                introStep = 0;
                return true;
            default:
                break;
        }
        return false;
    }

    void drawCover() {
        screen.fillRect(0, 0, introX, screen.clipHeight, 0);
        screen.fillRect(screen.clipWidth - introX, 0, screen.clipWidth, screen.clipHeight, 0);
        if (introStep < 80) {
            short nameIndex = levelData.levelDefs[currentLevel][0];
            int width = screen.textWidth(levelData.levelNames[nameIndex]);
            int x = (screen.clipWidth - width) / 2 - 8;
            int y = (screen.clipHeight - 36) / 3;
            // The name box is the text width in 12 px cells plus two cells for the edges.
            drawFrame(x, y, width / 12 + 2, 3, 0);
            screen.drawShadowText(levelData.levelNames[nameIndex], x + 10, y + 10, screen.packRgb(253, 250, 5), screen.packRgb(253, 120, 1));
        }
    }

    /**
     * The thread runs run until exiting is set.
     */
    synchronized void startThread() {
        new Thread(this).start();
    }

    synchronized void stopAll() {
    }

    /**
     * The door loses one segment per frame, so it visibly sinks; once none are left, currentLevel
     * becomes its entrance column 3 minus 1, for example 4 giving level 3.
     */
    boolean updateDoor() {
        switch (doorStep) {
            case 0:
                fadeSpeed = 10;
                fadeWidth = 0;
                fadeCenterX = screen.clipWidth / 2;
                doorStep = 10;
                break;
            case 10:
                enteredDoor.segments--;
                if (enteredDoor.segments <= 0) {
                    currentLevel = levelData.entrances[enteredDoor.defId][3] - 1;
                    doorStep = 80;
                }
                break;
            case 80:
                doorStep = 100;
                break;
            case 100:
                doorStep = 0;
                return true;
            default:
                break;
        }
        return false;
    }

    void drawFade() {
        if (doorStep == 50) {
            screen.fillRect(0, 0, fadeWidth, screen.clipHeight, 0);
            screen.fillRect(screen.clipWidth - fadeWidth, 0, screen.clipWidth, screen.clipHeight, 0);
        }
    }

    /**
     * Unlocks every live actor, so locked doors can be entered in updateContacts.
     */
    void clearLockFlags() {
        for (int i = 0; i < actorCount; i++) {
            actors[i].flags &= storage.complement(Stage.LOCKED);
        }
    }
}
