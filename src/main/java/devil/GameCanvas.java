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

    final String[] elementNames;
    private int state;
    static final int TIMER_STEP = 15;
    int menuState;
    int menuStep;
    int menuCursor;
    int menuItemCount;
    int slideTarget;
    int slideSpeed;
    int slidePos;
    byte[] saveBuffer;
    int viewLeft;
    int viewRight;
    int viewTop;
    int viewBottom;
    StringBuffer textBuffer;
    public static final int LEVEL_COUNT = 8;
    public static final int WHITE;
    public static final int SHOW_TIME = 1;
    static int bannerFrame;
    byte[] config;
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
    int progressTotal;
    int progressStep;
    TileMap tiles;
    int maxLevel;
    int currentLevel;
    int[] digits;
    static ScreenPainter screen;

    int[] boostValues;
    int[] boostTimers;
    int[] boostTypes;
    int[] boostX;
    int[] boostY;

    int[] hitValues;
    int[] hitX;
    int[] hitY;
    int[] hitTimers;
    byte[] hitKinds;

    static SoundEngine sound;
    static TickTimer tickTimer;
    static LzssStore storage;
    int lastGameAction;
    final String[] pauseMenuItems;
    final String[] soundMenuItems;
    Entity[] effects;
    int effectCount;
    static final int DEFAULT_RANGE = 12;
    Stage selectedActor;
    static final int TILE_NONE = 6;
    static final int CLOSE = 8;
    int maxEffects;
    static final int MAX_ACTORS = 32;
    static final int FLAG_SIX = 6;
    Player2 playerData;
    Stage[] actors;
    int actorCount;
    static final int OPEN = 1;
    int gameOverStep;
    public static boolean paused;
    public static boolean exiting;
    public static boolean threadStarted = false;
    boolean loaded;
    boolean saving;
    boolean redrawNeeded;
    boolean musicOn;
    boolean menuOpen;
    boolean titleMenu;
    Stage enteredDoor;
    Random random = new Random();
    short[] savedAttacks;
    int saveStep;
    short savedDoor;
    short savedHp;
    short savedMaxHp;
    short savedLevel;
    int saveCursor;
    short savedElement;
    int introStep;
    int introTarget;
    int introSpeed;
    int introX;
    int doorStep;
    int fadeCenterX;
    int fadeSpeed;
    int fadeWidth;

    static {
        exiting = false;
        paused = false;
        storage = new LzssStore();
        screen = new ScreenPainter();
        tickTimer = new TickTimer();
        assets = new ImageCache();
        animator = new Script();
        WHITE = screen.packRgb(255, 255, 255);
        bannerFrame = 0;
    }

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
        selectedActor = null;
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
        menuStep = 1;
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

        // The playfield is a 128x128 clip centred on the screen.
        screen.init(getWidth(), getHeight(), true);
        screen.setClip((getWidth() - 128) / 2, (getHeight() - 128) / 2, 128, 128);

        try {
            // Index 5-9 and 11-19 hold -1, which marks no track.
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
        storage.openStore("cfg", config, config.length);
        storage.readRecord(config, config.length);
        storage.closeStore();
        // Byte 0 of the "cfg" record is the music flag: 1 is on.
        if (config[0] == 1) {
            musicOn = true;
        } else {
            musicOn = false;
        }
        sound.stopCurrent();
        sound.setEnabled(musicOn);
        addCommand(storage.okCommand);
        addCommand(storage.cancelCommand);
        setCommandListener(this);

        tickTimer.reset();
        tickTimer.setIntervalMs(TIMER_STEP);

        assets.init(storage);
        tiles.setSource(storage);

        animator.setData(levelData.worldData);
        state = 0;
    }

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
        if (state == 20) {
            if (storage.isSingleTap(1) || storage.isSingleTap(LzssStore.KEY_FIRE)) {
                openMenu(OPEN, false);
                return;
            }
            handleInput();
            return;
        }
        if (state == 300) {
            updateLoad();
        } else if (state == 2000) {
            updateContinueKeys();
        }
    }

    public void enterGame() {
        loadResources();
        startLevel(0, 0);
    }

    public void tick() {
        if (paused) {
            return;
        }
        switch (state) {
            case 0:
                loadResources();
                if (isLoaded()) {
                    openMenu(OPEN, true);
                    state = 10;
                }
                break;
            case 10:
                if (!menuOpen) {
                    startIntro(OPEN);
                    state = 18;
                }
                break;
            case 18:
                if (updateIntro()) {
                    if (levelData.stageTable[currentLevel][1] == TILE_NONE) {
                        sound.play(2, 0);
                    } else {
                        sound.play(1, 0);
                    }
                    state = 20;
                }
                break;
            case 20:
                updateActors();
                updateContacts();
                updateEffects();
                break;
            // Leaving through a door copies the player's stats into playerData so the next level
            // and the save can restore them. Past the last level the ending starts instead.
            case 200:
                if (updateDoor()) {
                    Stage role = playerData.stage;
                    playerData.level = (short) currentLevel;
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
                    if (currentLevel >= maxLevel) {
                        startEnding(OPEN);
                        state = 9999;
                    } else {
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

    void addEffect(Entity s) {
        if (effectCount >= maxEffects) {
            return;
        }
        effects[effectCount] = s;
        effectCount++;
    }

    /**
     * Spawns a drop at pixel (xp, wp) using weapon definition i. Returns -1 for id 0 or an id
     * outside weaponDefs.
     */
    int spawnDrop(int i, int xp, int wp) {
        if (i <= 0 || i >= levelData.weaponDefs.length) {
            return -1;
        }
        byte[] unit = new byte[]{0, 0, 0, 0, 0, 1, 0, 0x15, 0, 0, 0, 0, 8, 2};
        unit[1] = Stage.KIND_DROP;
        unit[2] = (byte) i;
        // Pixels become cell indices, as spawnActor expects cells.
        unit[3] = (byte) (xp / tiles.halfTile);
        unit[4] = (byte) (wp / tiles.halfTile);
        unit[7] = levelData.weaponDefs[i][3];
        unit[8] = 5;
        return spawnActor(unit);
    }

    /**
     * Builds actor actorCount from a 14-byte spawn record: [1] type, [2] definition id, [3]/[4]
     * cell x/y, [5] width, [6] facing, [7] animation, [8] respawn delay in 15-frame units, [9]
     * script speed, [10] move speed, [11] script id, [12]/[13] flags low/high. Returns the new
     * index, or -1 when the record is null or all 32 slots are taken.
     */
    int spawnActor(byte[] unit) {
        if (unit == null) {
            return -1;
        }
        if (actorCount >= MAX_ACTORS) {
            return -1;
        }
        Stage stage1 = actors[actorCount];
        animator.reset(stage1.actor);
        stage1.kind = (short) unit[1];
        stage1.defId = (short) unit[2];
        stage1.x = (short) storage.unsignedByte(unit[3]);
        stage1.y = (short) storage.unsignedByte(unit[4]);
        int i = storage.unsignedByte(unit[5]);
        // Width in cells becomes a half width in pixels. Example: 2 cells at halfTile 16 is 16 px
        // either side.
        stage1.halfWidth = (short) (i * tiles.halfTile / 2);
        stage1.segments = (byte) (unit[5] / 2);
        stage1.facing = unit[6];
        stage1.actor.row = unit[7];
        stage1.actor.col = 0;
        // Example: a delay byte of 4 gives 60 frames, about 4 s at 15 frames per second.
        stage1.respawnTimer = stage1.respawnDelay = (short) (storage.unsignedByte(unit[8]) * 15);
        stage1.scriptCountdown = stage1.scriptRate = unit[9];
        if ((unit[12] & 3) != 0) {
            stage1.moveSpeed = unit[10];
        } else {
            stage1.moveSpeed = (byte) tiles.halfTile;
        }
        stage1.scriptId = (short) unit[11];
        stage1.flags = storage.unsignedByte(unit[12]);
        i = storage.unsignedByte(unit[13]);
        stage1.flags |= i << 8 & 0xff00;
        // Cell coordinates become pixels: x at the cell centre, y at its top edge. startX and startY keep
        // the spawn point for respawn.
        stage1.startX = stage1.x = (short) (stage1.x * tiles.halfTile + tiles.halfTile / 2);
        stage1.startY = stage1.y = (short) (stage1.y * tiles.halfTile);
        // Combatants (not doors 0x1000 or pickups 8) take HP, element, attack values, jump height,
        // patrol range, reach, lifetime and attack chances from unitDefs by id.
        if (stage1.defId != 0 && (stage1.flags & 0x1008) == 0) {
            stage1.hp = stage1.maxHp = levelData.unitDefs[actors[actorCount].defId][1];
            stage1.element = levelData.unitDefs[actors[actorCount].defId][2];
            for (int k = 0; k < 5; k++) {
                stage1.attacks[k] = levelData.unitDefs[actors[actorCount].defId][k + 3];
            }
            short jumpHeight = levelData.unitDefs[stage1.defId][8];
            stage1.jumpHeight = (short) (jumpHeight * tiles.halfTile);
            stage1.jumpRise = 0;
            short range = levelData.unitDefs[stage1.defId][9];
            stage1.minX = (short) (stage1.startX - range * tiles.halfTile);
            stage1.maxX = (short) (stage1.startX + range * tiles.halfTile);
            short reach = levelData.unitDefs[stage1.defId][10];
            stage1.reach = (short) (reach * tiles.halfTile);
            stage1.lifeTimer = stage1.lifetime = levelData.unitDefs[stage1.defId][11];
            stage1.gridW = stage1.nTiles = levelData.unitDefs[stage1.defId][12];
            for (int k = 0; k < 4; k++) {
                stage1.attackChances[k] = (byte) levelData.unitDefs[stage1.defId][k + 13];
            }
            stage1.drop[0] = (byte) levelData.unitDefs[stage1.defId][17];
            stage1.drop[1] = (byte) levelData.unitDefs[stage1.defId][18];
        } else if (stage1.defId != 0 && (stage1.flags & Stage.PICKUP) != 0) {
            stage1.lifetime = 0;
            stage1.lifeTimer = 0;
            stage1.element = (short) levelData.weaponDefs[actors[actorCount].defId][1];
            if (stage1.element == 5) {
                stage1.maxHp = (short) levelData.weaponDefs[actors[actorCount].defId][2];
            } else if (stage1.element == 6) {
                stage1.hp = (short) levelData.weaponDefs[actors[actorCount].defId][2];
            } else {
                stage1.attacks[stage1.element] = (short) levelData.weaponDefs[actors[actorCount].defId][2];
            }
        }
        stage1.actor.col += stage1.facing;
        animator.step(stage1.actor);
        // With no width given, half the frame width is used.
        if (stage1.halfWidth == 0) {
            stage1.halfWidth = (short) (stage1.actor.frameWidth >> 1);
        }
        // The actor flagged 1 becomes the player.
        if ((stage1.flags & Stage.PLAYER) != 0) {
            playerData.stage = stage1;
            playerData.stage.moveSpeed = FLAG_SIX;
        }
        actorCount++;
        return actorCount - 1;
    }

    /**
     * Adds i to max HP (j >= 5, clamped to 1..9999) or to element attack j (clamped to 0..9999).
     * The change shows as floating text in the first of 4 free slots; if none is free it is not
     * shown.
     */
    void applyBoost(Stage stage1, int j, int i) {
        sound.play(7, 1);
        if (j >= 5) {
            stage1.maxHp += i;
            if (stage1.maxHp <= 0) {
                stage1.maxHp = 1;
            }
            if (stage1.maxHp >= 9999) {
                stage1.maxHp = 9999;
            }
        } else {
            stage1.attacks[j] += i;
            if (stage1.attacks[j] < 0) {
                stage1.attacks[j] = 0;
            }
            if (stage1.attacks[j] >= 9999) {
                stage1.attacks[j] = 9999;
            }
        }
        for (int k = 0; k < 4; k++) {
            if (boostTimers[k] <= 0) {
                boostValues[k] = i;
                boostTypes[k] = j;
                boostX[k] = stage1.x + playerData.stage.actor.offsetX;
                boostY[k] = stage1.y + playerData.stage.actor.offsetY;
                boostTimers[k] = 5;
                break;
            }
        }
    }

    /**
     * Adds i to current HP, clamped to 0..max HP, and shows the number in the first of 8 free
     * slots. Kind 1 draws the player's digits with the other digit image.
     */
    void applyHp(Stage stage1, int i) {
        sound.play(7, 1);
        stage1.hp += i;
        if (stage1.hp < 0) {
            stage1.hp = 0;
        }
        if (stage1.hp >= stage1.maxHp) {
            stage1.hp = stage1.maxHp;
        }
        for (int j = 0; j < 8; j++) {
            if (hitTimers[j] <= 0) {
                hitValues[j] = i;
                hitX[j] = stage1.x;
                hitY[j] = stage1.y + playerData.stage.actor.offsetY;
                hitTimers[j] = 5;
                hitKinds[j] = 0;
                if ((stage1.flags & Stage.PLAYER) != 0) {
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
    void startContinue(int i) {
        if (i == CLOSE) {
            continueStep = 0x50;
            return;
        }
        continueCursor = 0;
        doorStep = 0;
    }

    void startEnding(int i) {
        if (i == CLOSE) {
            endingStep = 0x50;
            return;
        }
        sound.play(3, 1);
        endingStep = 0;
    }

    void startEquip(int i) {
        if (i == CLOSE) {
            equipStep = 0x50;
            return;
        }
        equipCursor = 0;
        equipStep = 0;
        redrawNeeded = true;
    }

    void startGameOver(int i) {
        if (i == CLOSE) {
            gameOverStep = 0x50;
            return;
        }
        sound.play(4, 1);
        gameOverStep = 0;
    }

    /**
     * flag true opens the title menu (5 items, music restarts); false opens the in-game pause menu
     * (6 items) and pauses play. CLOSE closes the menu.
     */
    void openMenu(int i, boolean flag) {
        if (i == CLOSE) {
            paused = false;
            menuOpen = false;
            return;
        }
        titleMenu = flag;
        menuOpen = true;
        if (titleMenu) {
            sound.play(0, 0);
            menuState = 20;
            menuItemCount = 5;
            menuStep = 2;
        } else {
            paused = true;
            menuState = 20;
            menuItemCount = 6;
            menuStep = 2;
        }
        menuCursor = 0;
        redrawNeeded = true;
    }

    /**
     * Starts an attack unless one is already running. i becomes the first AI state, so 10 is a
     * melee swing and 0 picks one at random.
     */
    void triggerAttack(Stage stage1, int i) {
        if ((stage1.flags & Stage.ATTACKING) != 0) {
            return;
        }
        stage1.flags |= Stage.ATTACKING;
        stage1.actor.col = FLAG_SIX + stage1.facing;
        animator.step(stage1.actor);
        stage1.attackState = i;
        if ((stage1.flags & Stage.PLAYER) != 0) {
            sound.play(7, 1);
            animator.reset(playerData.actor);
            playerData.actor.row = 2;
            playerData.actor.col = (stage1.element << 1) + stage1.facing;
            animator.step(playerData.actor);
        } else {
            sound.play(12, 1);
        }
    }

    /**
     * Ignored while rising, falling or already airborne (0x460000). i is the jump height in
     * pixels.
     */
    void startJump(Stage stage1, int i) {
        if ((stage1.flags & 0x460000) != 0) {
            return;
        }
        stage1.flags &= storage.complement(0x480000);
        stage1.flags |= Stage.RISING;
        stage1.jumpRise = 0;
        stage1.jumpHeight = (short) i;
        stage1.actor.col = 4 + stage1.facing % 2;
        animator.step(stage1.actor);
    }

    void setSaveMode(int i, boolean flag) {
        if (i == CLOSE) {
            saveStep = 0x50;
            return;
        }
        saving = flag;
        saveStep = 0;
    }

    void startIntro(int i) {
        if (i == CLOSE) {
            introStep = 0x50;
            return;
        }
        sound.play(2, 1);
        introStep = 0;
    }

    void enterDoor(int i, Stage stage1) {
        if (i == CLOSE) {
            doorStep = 0x50;
            return;
        }
        sound.play(3, 1);
        enteredDoor = stage1;
        doorStep = 0;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == storage.okCommand) {
            storage.setFlag(-63, (byte) 3);
        } else if (command == storage.cancelCommand) {
            storage.setFlag(-62, (byte) 3);
        }
    }

    // Element strength of stage1 against stage2: 130% when strong, 70% when weak.
    int damageFor(Stage stage1, Stage stage2) {
        if (stage1 == null || stage2 == null) {
            System.out.println("role == null");
            return 0;
        }
        if (stage1.element < 0 || stage1.element >= 5) {
            System.out.println("err role.narb = " + stage1.element);
            return 0;
        }
        int j = stage1.attacks[stage1.element];
        if ((stage1.flags & Stage.ENEMY) != 0) {
            return j;
        }
        if (stage2.element == 0) {
            if (stage1.element == 4) {
                j = j * 130 / 100;
            } else if (stage1.element == 1) {
                j = j * 70 / 100;
            }
        } else if (stage2.element == 1) {
            if (stage1.element == 0) {
                j = j * 130 / 100;
            } else if (stage1.element == 3) {
                j = j * 70 / 100;
            }
        } else if (stage2.element == 2) {
            if (stage1.element == 3) {
                j = j * 130 / 100;
            } else if (stage1.element == 4) {
                j = j * 70 / 100;
            }
        } else if (stage2.element == 3) {
            if (stage1.element == 2) {
                j = j * 130 / 100;
            } else if (stage1.element == 0) {
                j = j * 70 / 100;
            }
        } else if (stage2.element == 4) {
            if (stage1.element == 1) {
                j = j * 130 / 100;
            } else if (stage1.element == 2) {
                j = j * 70 / 100;
            }
        }
        return j;
    }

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
        int i = screen.clipWidth - 120 >> 1;
        int j = screen.clipHeight - 72 >> 1;
        drawFrame(i, j, 10, 6, 0);
        screen.drawOutlineText("Continue ?", i + 35, j + 15, screen.packRgb(253, 250, 5), screen.packRgb(253, 120, 1));
        i += 25;
        j += 40;
        screen.drawText("Yes    /    No", i, j, WHITE);
        if (continueCursor == 0) {
            screen.drawShadowText("Yes", i, j, screen.packRgb(253, 250, 5), screen.packRgb(253, 120, 1));
        } else {
            screen.drawShadowText("No", i + screen.textWidth("Yes    /    "), j, screen.packRgb(253, 250, 5), screen.packRgb(253, 120, 1));
        }
    }

    void removeActor(int i) {
        if (i < 0) {
            return;
        }
        Stage removed = actors[i];
        for (int j = i; j < actorCount - 1; j++) {
            actors[j] = actors[j + 1];
        }
        actorCount--;
        // The removed actor is reset and parked in the slot freed at the end.
        actors[actorCount] = removed;
        resetActor(removed);
    }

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

    public void resume() {
        paused = false;
        if (!threadStarted) {
            threadStarted = true;
            startThread();
            repaint();
        }
    }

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
            role.element = (short) (byte) equipCursor;
            openMenu(CLOSE, false);
        }
    }

    void drawEquip() {
        Stage role = playerData.stage;
        if (role == null) {
            return;
        }
        int i = screen.clipWidth - 132 >> 1;
        int j = screen.clipHeight - 132 >> 1;
        int k = i + 15;
        if (redrawNeeded) {
            drawFrame(i, j, 11, 11, 0);
            textBuffer.delete(0, 32);
            textBuffer.append("生命值: ");
            textBuffer.append(role.hp);
            textBuffer.append(" / ");
            textBuffer.append(role.maxHp);
            screen.drawShadowText(textBuffer.toString(), i + 10, j + 10, screen.packRgb(255, 255, 0), 0);
            i += 15;
            textBuffer.delete(0, 32);
            textBuffer.append("水傷害力: ");
            textBuffer.append(role.attacks[0]);
            int l = WHITE;
            if (role.element == 0) {
                l = screen.packRgb(255, 255, 0);
                textBuffer.append("  E");
            }
            screen.drawText(textBuffer.toString(), i, j + 30, l);
            textBuffer.delete(0, 32);
            textBuffer.append("火傷害力: ");
            textBuffer.append(role.attacks[1]);
            l = WHITE;
            if (role.element == 1) {
                l = screen.packRgb(255, 255, 0);
                textBuffer.append("  E");
            }
            screen.drawText(textBuffer.toString(), i, j + 45, l);
            textBuffer.delete(0, 32);
            textBuffer.append("風傷害力: ");
            textBuffer.append(role.attacks[2]);
            l = WHITE;
            if (role.element == 2) {
                l = screen.packRgb(255, 255, 0);
                textBuffer.append("  E");
            }
            screen.drawText(textBuffer.toString(), i, j + 60, l);
            textBuffer.delete(0, 32);
            textBuffer.append("土傷害力: ");
            textBuffer.append(role.attacks[3]);
            l = WHITE;
            if (role.element == 3) {
                l = screen.packRgb(255, 255, 0);
                textBuffer.append("  E");
            }
            screen.drawText(textBuffer.toString(), i, j + 75, l);
            textBuffer.delete(0, 32);
            textBuffer.append("電傷害力: ");
            textBuffer.append(role.attacks[4]);
            l = WHITE;
            if (role.element == 4) {
                l = screen.packRgb(255, 255, 0);
                textBuffer.append("  E");
            }
            screen.drawText(textBuffer.toString(), i, j + 90, l);
        }
        redrawNeeded = false;
        drawSelectBox(k, j + 30 + equipCursor * 15, 95, 15);
    }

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
     * Ages every effect, moves the live ones, then drops those with life below 0. Each pass
     * removes one entry and the scan repeats until a pass finds none.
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
     * Loads level i and places the player at entrance j of levelTable. Entrance 0 keeps the spawn
     * position. The progress bar runs from 2 to 8 as image groups load.
     */
    void startLevel(int i, int j) {
        // Frees the old level's memory before loading a different one.
        if (i != currentLevel) {
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }
        paused = false;
        currentLevel = i;
        prepareLevel(i);
        resetEffects();
        resetTarget(i);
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
        if (j != 0) {
            role.x = (short) storage.unsignedByte(levelData.levelTable[j][0]);
            role.y = (short) storage.unsignedByte(levelData.levelTable[j][1]);
            role.facing = levelData.levelTable[j][2];
            role.startX = role.x = (short) (role.x * tiles.halfTile + tiles.halfTile / 2);
            role.startY = role.y = (short) (role.y * tiles.halfTile);
            // maxHp 0 means no carried player stats yet, so the spawn defaults stay.
            if (playerData.maxHp != 0) {
                role.hp = playerData.hp;
                role.maxHp = playerData.maxHp;
                role.element = playerData.element;
                assets.getImage(85 + role.element);
                for (int l = 0; l < 5; l++) {
                    role.attacks[l] = playerData.attacks[l];
                }
            }
        } else if (i > 0 && playerData.maxHp != 0) {
            // Starting a later level from its first entrance refills HP to max.
            role.hp = playerData.hp = playerData.maxHp;
            role.maxHp = playerData.maxHp;
            role.element = playerData.element;
            assets.getImage(85 + role.element);
            for (int l = 0; l < 5; l++) {
                role.attacks[l] = playerData.attacks[l];
            }
        }
        tiles.clampView(playerData.stage.x, playerData.stage.y);
    }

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

    /**
     * Draws the image centred in the clip area.
     */
    void drawGameOver() {
        Image image = assets.getImage(6);
        if (image != null) {
            int i = screen.clipWidth - image.getWidth() >> 1;
            int j = screen.clipHeight - image.getHeight() >> 1;
            screen.drawImage(image, i, j);
        }
    }

    /**
     * Index of the topmost effect overlapping the actor, or -1. Stunned actors are never hit.
     */
    int findEffectAt(Stage stage1) {
        if (stage1 == null) {
            return -1;
        }
        if ((stage1.flags & Stage.STUNNED) != 0) {
            return -1;
        }
        for (int i = effectCount - 1; i >= 0; i--) {
            Entity entity = effects[i];
            if (overlaps(entity.x - entity.radius, entity.y - entity.radius, entity.x + entity.radius, entity.y + entity.radius, stage1)) {
                return i;
            }
        }
        return -1;
    }

    int findTouching(Stage stage1) {
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].extraFlags & 1) == 0 && (actors[i].flags & 0x300010) == 0 && intersects(stage1, actors[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds an opponent whose box lies wholly inside the rectangle (i, j)-(k, l). With stage1 null
     * any actor qualifies; otherwise it must be on the other side (bit 2), visible and not a door,
     * pickup or dying.
     */
    int findActorInRect(Stage stage1, int i, int j, int k, int l) {
        for (int i1 = actorCount - 1; i1 >= 0; i1--) {
            Stage stage2 = actors[i1];
            if ((stage1 == null || stage1 != stage2 && (stage1.flags & Stage.ENEMY) != (stage2.flags & Stage.ENEMY))
                    && (stage2.flags & 0xc) == 0 && (stage2.extraFlags & 1) == 0
                    && (stage2.flags & 0x3110) == 0) {
                int right = stage2.x + stage2.actor.offsetX;
                int bottom = stage2.y + stage2.actor.offsetY;
                int left = stage2.x - stage2.actor.offsetX;
                int top = stage2.y;
                if (left > i && top > j && right < k && bottom < l) {
                    return i1;
                }
            }
        }
        return -1;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Half-open rectangle test: touching edges do not overlap.
     */
    boolean overlaps(int i, int j, int k, int l, Stage stage1) {
        int left = stage1.x - stage1.halfWidth;
        int top = stage1.y - stage1.actor.frameHeight;
        int right = stage1.x + stage1.halfWidth;
        int bottom = stage1.y;
        if (right <= i) {
            return false;
        }
        if (bottom <= j) {
            return false;
        }
        if (left >= k) {
            return false;
        }
        if (top >= l) {
            return false;
        }
        return true;
    }

    /**
     * Door-type actors (0x1000) span frameHeight times segments downward from y, so a stacked door
     * collides over its full height.
     */
    boolean intersects(Stage stage1, Stage stage2) {
        if (stage1 == stage2) {
            return false;
        }
        int word0;
        int word1;
        int word2;
        int word3;
        if ((stage1.flags & Stage.DOOR) != 0) {
            word0 = stage1.x + stage1.actor.offsetX;
            word1 = stage1.y;
            word2 = stage1.x - stage1.actor.offsetX;
            word3 = stage1.y + stage1.actor.frameHeight * stage1.segments;
        } else {
            word0 = stage1.x + stage1.actor.offsetX;
            word1 = stage1.y + stage1.actor.offsetY;
            word2 = stage1.x - stage1.actor.offsetX;
            word3 = stage1.y;
        }
        int word4;
        int word5;
        int word6;
        int word7;
        if ((stage2.flags & Stage.DOOR) != 0) {
            word4 = stage2.x + stage2.actor.offsetX;
            word5 = stage2.y;
            word6 = stage2.x - stage2.actor.offsetX;
            word7 = stage2.y + stage2.actor.frameHeight * stage2.segments;
        } else {
            word4 = stage2.x - stage2.halfWidth;
            word5 = stage2.y + stage2.actor.offsetY;
            word6 = stage2.x + stage2.halfWidth;
            word7 = stage2.y;
        }
        if (word6 <= word0) {
            return false;
        }
        if (word7 <= word1) {
            return false;
        }
        if (word4 >= word2) {
            return false;
        }
        if (word5 >= word3) {
            return false;
        }
        return true;
    }

    boolean inside(int i, int j, int k, int l, Stage stage1) {
        short word0 = stage1.x;
        short word1 = stage1.y;
        if (word0 > i && word1 > j && word0 < k && word1 < l) {
            return true;
        }
        return false;
    }

    /**
     * Positive codes are characters stored as they are. Negative codes are mapped through
     * getGameAction first.
     */
    public void keyPressed(int i) {
        if (i > 0) {
            storage.setFlag(i, LzssStore.PRESSED);
        } else {
            lastGameAction = getGameAction(i);
            if (lastGameAction > 0) {
                storage.setFlag(lastGameAction, LzssStore.PRESSED);
            }
        }
    }

    public void keyReleased(int i) {
        if (i > 0) {
            storage.setFlag(i, LzssStore.RELEASED);
        } else {
            lastGameAction = getGameAction(i);
            if (lastGameAction > 0) {
                storage.setFlag(lastGameAction, LzssStore.RELEASED);
            }
        }
    }

    /**
     * Loads all assets once. progressTotal is 99 image sizes plus the final setup step, so the bar
     * fills as the images load.
     */
    void loadResources() {
        tiles.clearAll();
        assets.clearAll();
        if (loaded) {
            return;
        }
        int i = 3;
        int j = 99;
        i += j;
        progressTotal = i;
        repaint();
        try {
            Thread.sleep(800L);
        } catch (Exception exception) {
        }
        for (int k = j; k > 0; k--) {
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
     * Spawns the actors whose record starts with level id i. A null record ends the table early.
     */
    void spawnLevel(int i) {
        if (i <= 0) {
            return;
        }
        actorCount = 0;
        for (int k = 0; k < levelData.spawnTable.length && actorCount < MAX_ACTORS; k++) {
            if (levelData.spawnTable[k] == null) {
                break;
            }
            if (i == levelData.spawnTable[k][0]) {
                spawnActor(levelData.spawnTable[k]);
            }
        }
    }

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
     * menuState 0x28 is element selection, 0x32 the help pages, 80-85 the slide-in start, and 20
     * and up the item list.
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
            levelData.levelPage++;
            // Only one help page exists, so any key leaves help after one page.
            if (levelData.levelPage >= 1) {
                levelData.levelPage = 1 - 1;
                if (!tickTimer.isActive()) {
                    levelData.levelPage = 0;
                    tickTimer.start(2);
                    menuState = 20;
                    redrawNeeded = true;
                }
            }
        } else {
            if (storage.isRepeatEvery(LzssStore.KEY_UP, menuStep) || storage.isRepeatEvery(LzssStore.KEY_NUM2, menuStep)) {
                menuCursor--;
                if (menuCursor <= 0) {
                    menuCursor = 0;
                }
                redrawNeeded = true;
            }
            if (storage.isRepeatEvery(LzssStore.KEY_DOWN, menuStep) || storage.isRepeatEvery(LzssStore.KEY_NUM8, menuStep)) {
                menuCursor++;
                if (menuCursor >= menuItemCount) {
                    menuCursor = menuItemCount - 1;
                }
                redrawNeeded = true;
            }
            // The item list acts only on a confirm key.
            if (!storage.isSingleTap(LzssStore.KEY_FIRE) && !storage.isSingleTap(1) && !storage.isSingleTap(LzssStore.KEY_FIRE) && !storage.isSingleTap(LzssStore.KEY_NUM5)) {
                return;
            }

            sound.play(10, 1);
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
     * Slides two black panels in from the sides at 10 px per frame to half the screen width, then
     * starts the game.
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
            int i = (screen.clipWidth - 132) / 2;
            int j = (screen.clipHeight - 132) / 2;
            drawFrame(i, j, 11, 11, 0);
            int k = 8 * levelData.levelPage;
            for (int j1 = 0; j1 < 8 && j1 + k < 8; j1++) {
                screen.drawText(levelData.pageIds[j1 + k], i + 5, j + 5 + j1 * 0xe, WHITE);
            }
            screen.drawText(levelData.pageNames[levelData.levelPage], i + 5, j + 5, screen.packRgb(255, 0, 0));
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
        if (titleMenu) {
            screen.fillRect(0, 0, screen.clipWidth, screen.clipHeight, 0);
            Image image1 = assets.getImage(3);
            if (image1 != null) {
                screen.drawImage(image1, screen.clipWidth - image1.getWidth() >> 1, 10);
            }
            Image image2 = assets.getImage(4);
            if (image2 != null) {
                screen.drawImage(image2, (screen.clipWidth - image2.getWidth()) / 2, 0x73);
            }
            String as1[] = {
                "新的遊戲",
                "遊戲說明", "", "讀取進度", "離    開"
            };
            String as2[] = {
                "音樂 (ON)",
                "音樂 (OFF)"
            };
            int l1 = 0x55;
            int i2;
            int k1;
            if (menuCursor == 2) {
                if (musicOn) {
                    i2 = screen.textWidth(as2[0]);
                    k1 = screen.clipWidth - i2 >> 1;
                    screen.drawText(as2[0], k1, l1, WHITE);
                } else {
                    i2 = screen.textWidth(as2[1]);
                    k1 = screen.clipWidth - i2 >> 1;
                    screen.drawText(as2[1], k1, l1, WHITE);
                }
            } else {
                i2 = screen.textWidth(as1[menuCursor]);
                k1 = screen.clipWidth - i2 >> 1;
                screen.drawText(as1[menuCursor], k1, l1, WHITE);
            }
            drawSelectBox(k1, l1, i2, screen.fontHeight);
        } else {
            int l = screen.clipWidth - 120 >> 1;
            int j2 = screen.clipHeight - 120 >> 1;
            int k2 = l + 30;
            int i3 = j2 + 10;
            if (redrawNeeded) {
                drawFrame(l, j2, 10, 10, 0);
                int l2 = k2;
                int j3 = i3;
                for (int i1 = 0; i1 < menuItemCount; i1++) {
                    screen.drawText(pauseMenuItems[i1], l2, j3, WHITE);
                    if (i1 == 3) {
                        if (musicOn) {
                            screen.drawText(soundMenuItems[0], l2, j3, WHITE);
                        } else {
                            screen.drawText(soundMenuItems[1], l2, j3, WHITE);
                        }
                    }
                    j3 += 0x12;
                }
            }
            redrawNeeded = false;
            int k3;
            if (menuCursor == 3) {
                k3 = screen.textWidth(soundMenuItems[1]);
            } else {
                k3 = screen.textWidth(pauseMenuItems[menuCursor]);
            }
            drawSelectBox(k2, i3 + menuCursor * 0x12, k3, screen.fontHeight);
        }
    }

    void prepareLevel(int i) {
        assets.clearAll();
        clearActors();
        tiles.loadMap(levelData.stageTable[i][1]);
        tiles.setTileSize(16);
        tiles.setViewport(0, (screen.screenHeight - 116) / 2, 128, 116);
        viewLeft = screen.offsetX - 32;
        viewTop = screen.offsetY - 32;
        viewRight = screen.offsetX + screen.clipWidth + 32;
        viewBottom = screen.offsetY + screen.clipHeight + 32;
        spawnLevel(levelData.stageTable[i][2]);
    }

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
        Stage role = playerData.stage;
        if ((role.flags & Stage.ATTACKING) != 0) {
            return;
        }
        if ((role.flags & Stage.STUNNED) != 0 && role.stunTimer >= 10) {
            return;
        }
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
        if (storage.isRepeatEvery(LzssStore.KEY_NUM5, 2) || storage.isRepeatEvery(LzssStore.KEY_DOWN, 2)) {
            triggerAttack(role, 10);
            return;
        }
        if ((role.flags & 0x60000) != 0) {
            return;
        }
        role.flags &= storage.complement(0x90000);
        if (storage.hasCount(LzssStore.KEY_LEFT) || storage.hasCount(LzssStore.KEY_NUM4)) {
            role.flags |= Stage.MOVING;
            // The first press of a direction only turns the player; following presses move.
            if (role.facing != 0) {
                role.facing = 0;
            } else {
                int i = role.moveSpeed;
                // In the air the player moves a fixed halfTile per frame instead of its walk
                // speed.
                if ((role.flags & Stage.AIRBORNE) != 0) {
                    i = tiles.halfTile;
                }
                i = clampMove(role, -i);
                role.x += i;
            }
            role.actor.col = 2 + role.facing;
            animator.step(role.actor);
        }
        if (storage.hasCount(LzssStore.KEY_RIGHT) || storage.hasCount(LzssStore.KEY_NUM6)) {
            role.flags |= Stage.MOVING;
            if (role.facing != 1) {
                role.facing = 1;
            } else {
                int j = role.moveSpeed;
                if ((role.flags & Stage.AIRBORNE) != 0) {
                    j = tiles.halfTile;
                }
                j = clampMove(role, j);
                role.x += j;
            }
            role.actor.col = 2 + role.facing;
            animator.step(role.actor);
        }
        // No direction held this frame, so the idle pose is shown.
        if ((role.flags & Stage.MOVING) == 0) {
            role.flags &= storage.complement(Stage.MOVING);
            role.actor.col = 0 + role.facing;
            animator.step(role.actor);
        }
    }

    void resetTarget(int i) {
        selectedActor = null;
        if (playerData.stage != null) {
            playerData.stage.targetIndex = -1;
        }
    }

    void updateContacts() {
        Stage role = playerData.stage;
        int i;
        // Contact with a touching actor: an enemy (2) hurts the player unless the player is
        // stunned or attacking, a pickup (8) is used once, and a door (0x1000) with a destination
        // starts the level change.
        if ((i = findTouching(role)) >= 0) {
            Stage role1 = actors[i];
            if ((role1.flags & Stage.ENEMY) != 0 && (role.flags & Stage.STUNNED) == 0 && (role.flags & Stage.ATTACKING) == 0) {
                // Contact damage is a tenth of the attack, at least 1. Example: 45 gives 4.
                int j = damageFor(role1, role) / 10;
                if (j <= 0) {
                    j = 1;
                }
                applyHp(role, -j);
                role.flags |= Stage.STUNNED;
                role.stunTimer = 12;
                role.actor.col = 8 + role.facing % 2;
                animator.step(role.actor);
                // Knocks the player 16 px away from the way it faces, clamped by walls.
                j = role.facing == 0 ? 16 : -16;
                j = clampMove(role, j);
                role.x += j;
                sound.play(8, 1);
            } else if ((role1.flags & Stage.PICKUP) != 0 && (role1.flags & Stage.DYING) == 0) {
                if (role1.defId > 0) {
                    role1.flags |= Stage.DYING;
                    role1.actor.col = 8;
                    animator.step(role1.actor);
                    role1.respawnTimer = role1.respawnDelay;
                    if (role1.hp != 0) {
                        applyHp(role, role1.hp);
                    } else if (role1.maxHp != 0) {
                        applyBoost(role, 5, role1.maxHp);
                    } else if (role1.element < 5) {
                        applyBoost(role, role1.element, role1.attacks[role1.element]);
                    }
                }
            } else if ((role1.flags & Stage.DOOR) != 0 && (role1.flags & Stage.LOCKED) == 0) {
                if (levelData.levelTable[role1.defId][3] > 0) {
                    enterDoor(OPEN, role1);
                    state = 200;
                    return;
                }
            }
        }
        i = findEffectAt(role);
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
        // Tile bit 4 at the feet or one cell below hurts 4 HP and knocks the player back, once per
        // stun period.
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
     * Returns 0..i-1 by taking the absolute remainder. i <= 0 is treated as 1, so it returns 0.
     */
    public int randomInt(int i) {
        if (i <= 0) {
            i = 1;
        }
        int j = random.nextInt() % i;
        if (j < 0) {
            j = 0 - j;
        }
        return j;
    }

    // Runs the actor's behaviour script until an opcode ends this step.
    boolean runScript(Stage stage1) {
        // scriptCountdown counts down from scriptRate, so the script advances once every scriptRate frames.
        stage1.scriptCountdown--;
        if (stage1.scriptCountdown > 0) {
            return false;
        }
        stage1.scriptCountdown = stage1.scriptRate;
        // Attacking (0x10000) and hit-stun (0x800000) actors keep their script position and resume
        // after.
        if ((stage1.flags & Stage.ATTACKING) != 0) {
            return false;
        }
        if ((stage1.flags & Stage.STUNNED) != 0) {
            return false;
        }
        // The script is picked lazily from scriptId on the first run. resetActor clears it so a
        // reused slot picks again.
        if (stage1.script == null) {
            stage1.script = levelData.scripts[stage1.scriptId];
            stage1.scriptPos = 0;
        }
        if (stage1.scriptPos >= stage1.script.length) {
            stage1.scriptPos = 0;
            return false;
        }
        int running = 1;
        while (true) {
            if (running == 0) {
                return true;
            }
            // An unknown opcode continues without advancing scriptPos, so the loop spins on it
            // forever. Scripts must hold only the listed opcodes.
            switch (stage1.script[stage1.scriptPos]) {
                case 11:
                    if ((stage1.flags & Stage.AIRBORNE) == 0) {
                        if (stage1.stepCount >= 5) {
                            stage1.stepCount = 0;
                            stage1.facing++;
                            stage1.facing %= 2;
                        }
                        int dx;
                        if (stage1.facing == 0) {
                            dx = clampMove(stage1, -tiles.halfTile);
                        } else {
                            dx = clampMove(stage1, tiles.halfTile);
                        }
                        int cell = tiles.getCollision(stage1.x + dx, stage1.y);
                        // Walks only onto a cell with none of the bits 1, 2 or 8 set. The second
                        // byte is the percent chance to step this frame.
                        if ((cell & (1 | 2 | 8)) == 0) {
                            short chance = stage1.script[stage1.scriptPos + 1];
                            if (randomInt(100) < chance) {
                                stage1.stepCount++;
                                stage1.x += dx;
                            }
                        }
                    }
                    stage1.scriptPos += 2;
                    running = 0;
                    continue;
                case 12:
                    if ((stage1.flags & 0x60000) == 0) {
                        // After 5 steps the direction flips, so walkers pace back and forth.
                        if (stage1.stepCount >= 5) {
                            stage1.stepCount = 0;
                            stage1.facing++;
                            stage1.facing %= 2;
                        }
                        int dx;
                        if (stage1.facing == 0) {
                            dx = clampMove(stage1, -stage1.moveSpeed);
                        } else {
                            dx = clampMove(stage1, stage1.moveSpeed);
                        }
                        int cell = tiles.getCollision(stage1.x + dx, stage1.y + tiles.halfTile);
                        // dx == 0 means a wall is directly ahead, so a jump is still allowed there
                        // to clear it.
                        if ((cell & (1 | 2 | 8)) == 0 || dx == 0) {
                            short chance = stage1.script[stage1.scriptPos + 1];
                            if (randomInt(100) < chance) {
                                stage1.stepCount++;
                                startJump(stage1, stage1.jumpHeight);
                                stage1.scriptPos += 2;
                                running = 0;
                                continue;
                            }
                        }
                    }
                    stage1.scriptPos += 2;
                    continue;
                case 21:
                    stage1.scriptPos++;
                    running = 0;
                    if ((stage1.flags & 0x460000) == 0) {
                        byte speed = stage1.moveSpeed;
                        int dx;
                        if (stage1.facing == 0) {
                            dx = clampMove(stage1, -speed);
                        } else {
                            dx = clampMove(stage1, speed);
                        }
                        // Blocked by a wall: turns around and does not move this step.
                        if (dx == 0) {
                            stage1.facing++;
                            stage1.facing %= 2;
                            stage1.actor.col = 2 + stage1.facing;
                            animator.step(stage1.actor);
                            continue;
                        }
                        int cell = tiles.getCollision(stage1.x + dx, stage1.y);
                        // A cell ahead with none of the bits 1, 2 or 8 set is also treated as an
                        // edge to turn back from.
                        if ((cell & (1 | 2 | 8)) == 0) {
                            stage1.facing++;
                            stage1.facing %= 2;
                            stage1.actor.col = 2 + stage1.facing;
                            animator.step(stage1.actor);
                            continue;
                        }
                        stage1.x += dx;
                        // minX and maxX are the patrol bounds set at spawn as the spawn x plus or
                        // minus range times halfTile. Crossing one undoes the step and faces back
                        // inward. A zero bound disables the check.
                        if (stage1.minX != 0 && stage1.maxX != 0) {
                            if (stage1.x < stage1.minX) {
                                stage1.x += -dx;
                                stage1.facing = 1;
                            } else if (stage1.x > stage1.maxX) {
                                stage1.x += -dx;
                                stage1.facing = 0;
                            }
                        }
                        stage1.actor.col = 2 + stage1.facing;
                        animator.step(stage1.actor);
                    }
                    continue;
                case 22: {
                    Stage role = playerData.stage;
                    int rangeX = stage1.script[stage1.scriptPos + 1] * tiles.halfTile;
                    int rangeY = stage1.script[stage1.scriptPos + 2] * tiles.halfTile;
                    if (overlaps(stage1.x - rangeX, stage1.y - rangeY, stage1.x + rangeX, stage1.y + rangeY, role)) {
                        short chance = stage1.script[stage1.scriptPos + 3];
                        if (randomInt(100) < chance) {
                            startJump(stage1, stage1.jumpHeight);
                        }
                    }
                    stage1.scriptPos += 4;
                    running = 0;
                    continue;
                }
                case 31:
                    if ((stage1.flags & Stage.MOVING) == 0) {
                        short target = stage1.script[stage1.scriptPos + 1];
                        stage1.targetX = (short) (target * tiles.halfTile);
                        stage1.targetY = stage1.y;
                        // Number of moveSpeed-sized steps to the target cell, truncated. Example:
                        // target 10 cells at halfTile 16 is 160; from x 96 with moveSpeed 4 that is
                        // 16 steps.
                        stage1.moveSteps = (byte) ((stage1.targetX - stage1.x) / stage1.moveSpeed);
                        setPushBox(stage1);
                        // Bit 0x80000 marks the move as set up so the following step opcode is not
                        // re-armed each frame.
                        stage1.flags |= Stage.MOVING;
                    }
                    stage1.scriptPos += 2;
                    continue;
                case 32: {
                    // The blocking bit is lifted from the old tiles before moving and set on the
                    // new ones after, so the tile map always matches the block's position.
                    if ((stage1.flags & Stage.BLOCKER) != 0) {
                        markBlocking(stage1, false);
                    }
                    int step = 0;
                    // When steps run out the move flag clears and the script moves past this
                    // opcode. Otherwise it stays here one step per frame.
                    if (stage1.moveSteps == 0) {
                        stage1.flags &= storage.complement(Stage.MOVING);
                        stage1.scriptPos++;
                    } else {
                        if (stage1.moveSteps > 0) {
                            stage1.moveSteps--;
                            step = stage1.moveSpeed;
                        } else {
                            stage1.moveSteps++;
                            step = -stage1.moveSpeed;
                        }
                        stage1.x += step;
                    }
                    if ((stage1.flags & Stage.BLOCKER) != 0) {
                        markBlocking(stage1, true);
                        stage1.boxLeft += step;
                        stage1.boxRight += step;
                        // Actors standing inside the push box are carried by the same step.
                        // Horizontally each is clamped against walls; vertically they move
                        // unclamped.
                        for (int n = actorCount; n > 0; n--) {
                            Stage other = actors[actorCount - n];
                            if (other != stage1 && (other.extraFlags & 1) == 0 && (other.flags & 0x2110) == 0
                                    && inside(stage1.boxLeft, stage1.boxTop, stage1.boxRight, stage1.boxBottom, other)) {
                                step = clampMove(other, step);
                                other.x += step;
                            }
                        }
                    }
                    running = 0;
                    continue;
                }
                case 33:
                    if ((stage1.flags & Stage.MOVING) == 0) {
                        short target = stage1.script[stage1.scriptPos + 1];
                        stage1.targetX = stage1.x;
                        stage1.targetY = (short) (target * tiles.halfTile);
                        stage1.moveSteps = (byte) ((stage1.targetY - stage1.y) / stage1.moveSpeed);
                        setPushBox(stage1);
                        stage1.flags |= Stage.MOVING;
                    }
                    stage1.scriptPos += 2;
                    continue;
                case 34: {
                    if ((stage1.flags & Stage.BLOCKER) != 0) {
                        markBlocking(stage1, false);
                    }
                    int step = 0;
                    if (stage1.moveSteps == 0) {
                        stage1.flags &= storage.complement(Stage.MOVING);
                        stage1.scriptPos++;
                    } else {
                        if (stage1.moveSteps > 0) {
                            stage1.moveSteps--;
                            step = stage1.moveSpeed;
                        } else {
                            stage1.moveSteps++;
                            step = -stage1.moveSpeed;
                        }
                        stage1.y += step;
                    }
                    if ((stage1.flags & Stage.BLOCKER) != 0) {
                        markBlocking(stage1, true);
                        stage1.boxTop += step;
                        stage1.boxBottom += step;
                        for (int n = actorCount; n > 0; n--) {
                            Stage other = actors[actorCount - n];
                            if (other != stage1 && (other.extraFlags & 1) == 0 && (other.flags & 0x2110) == 0
                                    && inside(stage1.boxLeft, stage1.boxTop, stage1.boxRight, stage1.boxBottom, other)) {
                                other.y += step;
                            }
                        }
                    }
                    running = 0;
                    continue;
                }
                case 41: {
                    int rangeX = stage1.script[stage1.scriptPos + 1] * tiles.halfTile;
                    int rangeY = stage1.script[stage1.scriptPos + 2] * tiles.halfTile;
                    int found;
                    if ((found = findActorInRect(stage1, stage1.x - rangeX, stage1.y - rangeY, stage1.x + rangeX, stage1.y + rangeY)) >= 0) {
                        short chance = stage1.script[stage1.scriptPos + 3];
                        if (randomInt(100) < chance) {
                            // targetIndex stores the target's actor index, which later AI states use to
                            // face and aim.
                            stage1.targetIndex = (byte) found;
                            if (stage1.x - actors[stage1.targetIndex].x < 0) {
                                stage1.facing = 1;
                            } else {
                                stage1.facing = 0;
                            }
                            triggerAttack(stage1, 0);
                        }
                    }
                    stage1.scriptPos += 4;
                    running = 0;
                    continue;
                }
                case 42:
                    // Opcode 42 only fires while the actor itself is in hit-stun (0x800000), as a
                    // counter-attack.
                    if ((stage1.flags & Stage.STUNNED) != 0) {
                        int rangeX = stage1.script[stage1.scriptPos + 1] * tiles.halfTile;
                        int rangeY = stage1.script[stage1.scriptPos + 2] * tiles.halfTile;
                        int found;
                        if ((found = findActorInRect(stage1, stage1.x - rangeX, stage1.y - rangeY, stage1.x + rangeX, stage1.y + rangeY)) >= 0) {
                            short chance = stage1.script[stage1.scriptPos + 3];
                            if (randomInt(100) < chance) {
                                stage1.targetIndex = (byte) found;
                                if (stage1.x - actors[stage1.targetIndex].x < 0) {
                                    stage1.facing = 1;
                                } else {
                                    stage1.facing = 0;
                                }
                                triggerAttack(stage1, 0);
                            }
                        }
                    }
                    stage1.scriptPos += 4;
                    running = 0;
                    continue;
                case 255:
                    stage1.scriptPos = 0;
                    running = 0;
                    continue;
                default:
                    continue;
            }
        }
    }

    // Sets the area in which a moving block carries other actors along.
    void setPushBox(Stage stage1) {
        int col = stage1.x / tiles.halfTile;
        int row = stage1.y / tiles.halfTile;
        int half = stage1.halfWidth / tiles.halfTile;
        stage1.boxLeft = (short) ((col - half) * tiles.halfTile);
        stage1.boxTop = (short) ((row - 2) * tiles.halfTile);
        stage1.boxRight = (short) ((col + half) * tiles.halfTile);
        stage1.boxBottom = (short) ((row + 2) * tiles.halfTile);
    }

    // Sets or clears the blocking bit (8) of the tiles under the actor.
    void markBlocking(Stage stage1, boolean set) {
        int col = stage1.x / tiles.halfTile;
        int row = stage1.y / tiles.halfTile;
        int half = stage1.halfWidth / tiles.halfTile;
        for (int t = col - half; t < col + half; t++) {
            int tile = tiles.getTile(t, row);
            if (set) {
                tile = tile | 8;
            } else {
                tile = tile & storage.complement(8);
            }
            tiles.setTile(t, row, tile);
        }
    }

    /**
     * Runs one step of the attack started by triggerAttack, driven by attackState. 0 picks a move
     * from attackChances (percent each), 10 is a melee swing, 20/21 a three-step dash, 30 fires
     * a projectile, 90/100 wait for the animation and end the attack. Returns false when no attack
     * is running.
     */
    boolean updateAttack(Stage a1) {
        if ((a1.flags & Stage.ATTACKING) == 0) {
            return false;
        }
        switch (a1.attackState) {
            case 0: {
                // No target index was recorded, so the attack ends without acting.
                if (a1.targetIndex < 0) {
                    a1.attackState = 100;
                    break;
                }
                int[] chances = {0, 0, 0, 0};
                for (int i = 0; i < 4; i++) {
                    chances[i] = a1.attackChances[i];
                }
                // The chances are tried in order, so a later one only runs when the earlier rolls
                // fail. If none succeeds the attack ends idle.
                if (chances[0] > 0 && randomInt(100) < chances[0]) {
                    a1.attackState = 10;
                    break;
                }
                if (chances[1] > 0 && randomInt(100) < chances[1]) {
                    a1.attackState = 20;
                    break;
                }
                if (chances[2] > 0 && randomInt(100) < chances[2]) {
                    a1.attackState = 30;
                    break;
                }
                a1.attackState = 100;
                break;
            }
            case 10: {
                animator.step(a1.actor);
                int left;
                int top;
                int right;
                short bottom;
                int push;
                // The hit box spans reach pixels in front of the actor, in the facing
                // direction, and spans the actor's frame height.
                if (a1.facing == 0) {
                    left = a1.x - a1.reach;
                    top = a1.y - a1.actor.frameHeight;
                    right = a1.x;
                    bottom = a1.y;
                    push = -16;
                } else {
                    left = a1.x;
                    top = a1.y - a1.actor.frameHeight;
                    right = a1.x + a1.reach;
                    bottom = a1.y;
                    push = 16;
                }
                int n = actorCount;
                while (n > 0) {
                    Stage target = actors[actorCount - n];
                    // Skips self, allies when both sides carry bit 2, targets already hurt, dying,
                    // dead or pickups (0x80011c), and hidden ones. Only the first valid target is
                    // struck.
                    if (target == a1 || (a1.flags & Stage.ENEMY) != 0 && (target.flags & Stage.ENEMY) != 0 || (target.flags & 0x80011c) != 0
                            || (target.extraFlags & 1) != 0 || !overlaps(left, top, right, bottom, target)) {
                        n--;
                        continue;
                    }
                    a1.targetIndex = (byte) n;
                    applyHp(target, -damageFor(a1, target));
                    target.flags |= Stage.STUNNED;
                    if ((target.flags & Stage.PLAYER) != 0) {
                        // The player gets 12 frames of hit-stun, other actors only 2.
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
                a1.attackState = 90;
                break;
            }
            case 20:
                if (a1.x - actors[a1.targetIndex].x < 0) {
                    a1.facing = 1;
                    // The dash moves three times moveSpeed per frame for 3 frames. Example: moveSpeed 4
                    // gives 12 px per frame, 36 px in all.
                    a1.dashSpeed = (byte) (a1.moveSpeed * 3);
                } else {
                    a1.facing = 0;
                    a1.dashSpeed = (byte) -(a1.moveSpeed * 3);
                }
                a1.dashPhase = 0;
                a1.moveSteps = 3;
                a1.actor.col = 2 + a1.facing;
                a1.attackState = 21;
                break;
            case 21: {
                int moved = clampMove(a1, a1.dashSpeed);
                a1.x += moved;
                animator.step(a1.actor);
                a1.moveSteps--;
                if (a1.moveSteps <= 0) {
                    a1.moveSteps = 0;
                    a1.dashSpeed = 0;
                    a1.attackState = 100;
                }
                break;
            }
            case 30: {
                Entity bolt = new Entity();
                if (a1.x - actors[a1.targetIndex].x < 0) {
                    bolt.x = a1.x - a1.actor.offsetX;
                    a1.facing = 1;
                    // The bolt moves halfTile per frame for 15 frames. owner lets damageFor use
                    // the shooter's element when it hits.
                    bolt.dx = (byte) tiles.halfTile;
                } else {
                    bolt.x = a1.x + a1.actor.offsetX;
                    a1.facing = 0;
                    bolt.dx = (byte) -tiles.halfTile;
                }
                bolt.y = a1.y + a1.actor.offsetY / 2;
                bolt.imageId = 82;
                bolt.frame = 1;
                bolt.frameWidth = 16;
                bolt.frameHeight = 16;
                bolt.owner = a1;
                bolt.dy = 0;
                bolt.life = 15;
                addEffect(bolt);
                a1.attackState = 90;
                break;
            }
            case 90:
            case 100: {
                animator.step(a1.actor);
                // State 90 waits for the animation-end flag. State 100 finishes at once.
                if (a1.attackState == 90 && (a1.actor.flags & Actor.DONE) == 0) {
                    break;
                }
                a1.attackState = 0;
                a1.targetIndex = -1;
                a1.flags &= storage.complement(Stage.ATTACKING);
                if ((a1.flags & 0x60000) != 0) {
                    a1.actor.col = 4 + a1.facing;
                } else {
                    a1.actor.col = 0 + a1.facing;
                }
                animator.step(a1.actor);
                break;
            }
            default:
                break;
        }
        return true;
    }

    void initActors() {
        for (int i = MAX_ACTORS - 1; i >= 0; i--) {
            actors[i] = new Stage();
        }
    }

    /**
     * Handles hidden (extraFlags bit 1) and dead (0x200000) actors that have a respawn delay in
     * respawnDelay. Returns true when this frame was spent on that.
     */
    boolean updateRespawn(Stage stage1) {
        if ((stage1.flags & 0xe) == 0) {
            return false;
        }
        if (stage1.respawnDelay == 0) {
            return false;
        }
        if ((stage1.flags & Stage.DEAD) != 0) {
            // Respawn: restores the spawn position, lifetime and (except for pickups) full HP, and
            // clears every state bit in the upper half.
            if (stage1.respawnDelay > 0) {
                stage1.respawnTimer = stage1.respawnDelay;
                stage1.lifeTimer = stage1.lifetime;
                stage1.extraFlags &= storage.complement(1);
                stage1.flags &= storage.complement(0x200010);
                stage1.x = stage1.startX;
                stage1.y = stage1.startY;
                stage1.scriptPos = 0;
                if ((stage1.flags & Stage.PICKUP) == 0) {
                    stage1.hp = stage1.maxHp;
                }
                stage1.flags &= storage.complement(0xffff0000);
                stage1.actor.flags &= storage.complement(Actor.DONE);
                stage1.actor.col = 2;
                animator.step(stage1.actor);
            }
            return true;
        }
        if ((stage1.extraFlags & 1) != 0) {
            // Counts respawnTimer down while hidden. At zero the actor becomes dead-pending-respawn.
            stage1.respawnTimer--;
            if (stage1.respawnTimer <= 0) {
                stage1.extraFlags &= storage.complement(1);
                stage1.flags |= Stage.DEAD;
                stage1.actor.col = 0 + (stage1.facing & 1);
                animator.step(stage1.actor);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the actor down by up to moveSpeed pixels under gravity. Returns true while it is still
     * falling. Bit 0x400000 marks airborne.
     */
    boolean updateFalling(Stage stage1) {
        byte speed = stage1.moveSpeed;
        int i = clampVertical(stage1, speed);
        if (i <= 0) {
            if ((stage1.flags & Stage.AIRBORNE) != 0) {
                stage1.flags &= storage.complement(Stage.AIRBORNE);
                if ((stage1.flags & Stage.ATTACKING) == 0) {
                    stage1.actor.col = 2 + stage1.facing;
                }
                animator.step(stage1.actor);
            }
            return false;
        }
        stage1.flags |= Stage.AIRBORNE;
        // The fall animation is set only for a full-speed drop, not for the last partial pixels
        // before landing.
        if (i == speed) {
            if ((stage1.flags & Stage.ATTACKING) == 0) {
                stage1.actor.col = 4 + stage1.facing % 2;
            }
            animator.step(stage1.actor);
        }
        stage1.y += i;
        return true;
    }

    /**
     * Counts down hit-stun (0x800000) and handles death at zero HP. While stunned, an actor on
     * side 2 is shown in the enemy HP bar.
     */
    boolean updateHurt(Stage stage1) {
        if ((stage1.flags & Stage.STUNNED) == 0) {
            return false;
        }
        if ((stage1.flags & Stage.ENEMY) != 0) {
            selectedActor = stage1;
        }
        // Being hit cancels any attack in progress.
        stage1.flags &= storage.complement(Stage.ATTACKING);
        stage1.attackState = 0;
        stage1.stunTimer--;
        animator.step(stage1.actor);
        if (stage1.stunTimer <= 0) {
            if ((stage1.flags & Stage.ENEMY) != 0) {
                selectedActor = null;
            }
            stage1.stunTimer = 0;
            stage1.actor.col = 0 + stage1.facing % 2;
            animator.step(stage1.actor);
            stage1.flags &= storage.complement(Stage.STUNNED);
        }
        if (stage1.hp <= 0) {
            if ((stage1.flags & Stage.ENEMY) != 0) {
                selectedActor = null;
            }
            stage1.flags &= storage.complement(0xa10000);
            stage1.flags |= Stage.DYING;
            stage1.actor.col = 8;
            animator.step(stage1.actor);
            // The player's death starts the game-over wait. Other actors may drop item drop[0]
            // with a drop[1] percent chance.
            if ((stage1.flags & Stage.PLAYER) != 0) {
                startGameOver(OPEN);
                state = 1000;
            } else if (randomInt(100) < stage1.drop[1]) {
                spawnDrop(stage1.drop[0], stage1.x, stage1.y);
            }
        }
        return true;
    }

    /**
     * Advances a jump. Returns 0 when not jumping, 1 while in the air, 2 on reaching the peak and
     * 3 on landing. Rising (0x40000) climbs 8 px per frame until jumpRise reaches jumpHeight; descending
     * (0x20000) subtracts 8 per frame.
     */
    int updateJump(Stage stage1) {
        if ((stage1.flags & 0x60000) == 0) {
            return 0;
        }
        animator.step(stage1.actor);
        int i;
        if ((stage1.flags & Stage.RISING) != 0) {
            i = clampVertical(stage1, -8);
            // A ceiling cut the rise short, so jumpRise jumps to the height limit and the jump turns
            // over at once.
            if (i != -8) {
                stage1.jumpRise = stage1.jumpHeight;
            }
            stage1.y += i;
            stage1.jumpRise += -i;
            if (stage1.jumpRise >= stage1.jumpHeight) {
                stage1.jumpRise = stage1.jumpHeight;
                stage1.flags &= storage.complement(Stage.RISING);
                stage1.flags |= Stage.DESCENDING;
                return 2;
            }
        } else {
            i = clampVertical(stage1, 8);
            if (i <= 0) {
                stage1.jumpRise = 0;
            }
            stage1.y += i;
            stage1.jumpRise -= 8;
            if (stage1.jumpRise <= 0) {
                stage1.jumpRise = 0;
                stage1.flags &= storage.complement(Stage.DESCENDING);
                stage1.flags |= Stage.AIRBORNE;
                // facing 2 or 3 marks a straight-up jump. Reducing it mod 2 restores the facing on
                // landing.
                stage1.facing %= 2;
                if ((stage1.flags & Stage.ATTACKING) == 0) {
                    stage1.actor.col = 2;
                }
                animator.step(stage1.actor);
                return 3;
            }
        }
        // Sideways drift is 6 px per frame. facing values of 2 and up drift none.
        if (stage1.facing == 0) {
            i = clampMove(stage1, -6);
        } else if (stage1.facing == 1) {
            i = clampMove(stage1, 6);
        } else {
            i = 0;
        }
        stage1.x += i;
        return 1;
    }

    /**
     * Handles dying (0x100000) and timed lifetime. Returns true when the actor does nothing else
     * this frame.
     */
    boolean updateDeath(Stage stage1) {
        if ((stage1.flags & 0xe) == 0) {
            return false;
        }
        if ((stage1.flags & Stage.DEAD) != 0) {
            return false;
        }
        if ((stage1.flags & Stage.DYING) != 0) {
            animator.step(stage1.actor);
            // When the death animation ends the actor is hidden (extraFlags bit 1, flags bit 16). A
            // dying blocker frees its tiles, a 0x400 actor releases locks, and a 0x8000 actor ends
            // the game.
            if ((stage1.actor.flags & Actor.DONE) != 0) {
                if ((stage1.flags & Stage.PLAYER) != 0) {
                    sound.play(8, 1);
                } else {
                    sound.play(13, 1);
                }
                stage1.lifeTimer = stage1.lifetime;
                stage1.flags &= storage.complement(Stage.DYING);
                stage1.flags |= Stage.HIDDEN;
                stage1.extraFlags |= 1;
                stage1.actor.col = 2;
                animator.step(stage1.actor);
                if ((stage1.flags & Stage.BLOCKER) != 0) {
                    markBlocking(stage1, false);
                }
                if ((stage1.flags & Stage.UNLOCKS_DOORS) != 0) {
                    clearLockFlags();
                }
                if ((stage1.flags & Stage.BOSS) != 0) {
                    startEnding(OPEN);
                    state = 9999;
                }
            }
            return true;
        }
        // lifetime is in frames. 0 means the actor lives forever. lifeTimer is the countdown.
        if (stage1.lifetime == 0) {
            return false;
        }
        stage1.lifeTimer--;
        if (stage1.lifeTimer <= 0) {
            stage1.flags |= Stage.DYING;
            stage1.actor.col = 8;
            animator.step(stage1.actor);
            return true;
        }
        return false;
    }

    void clearActors() {
        for (int i = MAX_ACTORS - 1; i >= 0; i--) {
            resetActor(actors[i]);
        }
    }

    void updateActors() {
        int i = -1;
        // Runs backwards. Removals are only recorded here and done after the loop, so indices stay
        // valid while iterating.
        for (int j = actorCount - 1; j >= 0; j--) {
            Stage role = actors[j];
            if (role.kind <= 0) {
                continue;
            }
            // Actors flagged 0x200 are removed once hidden (0x10).
            if ((role.flags & Stage.REMOVE_WHEN_HIDDEN) != 0 && (role.flags & Stage.HIDDEN) != 0) {
                i = j;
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
            // Gravity applies only when not mid-jump, and not to actors with bit 0x40.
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

        // Removes one flagged actor per pass and rescans, since each removal shifts the later
        // indices down.
        while (i >= 0) {
            removeActor(i);
            i = -1;
            for (int k = actorCount - 1; k >= 0; k--) {
                if ((actors[k].flags & Stage.REMOVE_WHEN_HIDDEN) != 0 && (actors[k].flags & Stage.HIDDEN) != 0) {
                    i = k;
                    break;
                }
            }
        }
    }

    /**
     * Returns how far the actor may really move horizontally by i pixels. It tests the tile row
     * just above y and treats tile bit 1 as solid. The result is 0 when blocked at once, the
     * distance to the wall when one is crossed, or i unchanged. The actor's halfWidth is
     * added so its edge, not its centre, stops at the wall.
     */
    int clampMove(Stage stage1, int i) {
        int j = stage1.halfWidth + Math.abs(i);
        short k = stage1.x;
        short l = stage1.y;
        int row = (l - tiles.halfTile) / tiles.halfTile;
        if (i <= 0) {
            int i1 = (k - stage1.halfWidth) / tiles.halfTile;
            int j1 = (k - j) / tiles.halfTile;
            // The edge stays in the same column, so only that one tile needs checking.
            if (i1 == j1) {
                if ((tiles.getTile(i1, row) & 1) != 0) {
                    return 0;
                }
                return i;
            }
            // Walks the columns from the current edge towards the target edge and stops at the
            // first solid tile.
            for (int l1 = i1; l1 >= j1; l1--) {
                if ((tiles.getTile(l1, row) & 1) != 0) {
                    // Distance from the left edge to the solid column's right boundary. Zero or
                    // more means the actor already touches it.
                    int d = (l1 + 1) * tiles.halfTile - (k - stage1.halfWidth);
                    if (d >= 0) {
                        return 0;
                    }
                    return d;
                }
            }
            return i;
        }
        int j2 = (k + stage1.halfWidth) / tiles.halfTile;
        int k2 = (k + j) / tiles.halfTile;
        if (j2 == k2) {
            if ((tiles.getTile(j2, row) & 1) != 0) {
                return 0;
            }
            return i;
        }
        for (int i3 = j2; i3 <= k2; i3++) {
            if ((tiles.getTile(i3, row) & 1) != 0) {
                // Distance from the right edge to the solid column's left boundary. Zero or less
                // means the actor already touches it.
                int d = i3 * tiles.halfTile - (k + stage1.halfWidth);
                if (d <= 0) {
                    return 0;
                }
                return d;
            }
        }
        return i;
    }

    /**
     * Vertical counterpart of clampMove. For i >= 0 (down) it checks the feet column and stops on
     * tile bits 1, 2 or 8, so platforms and moving blocks carry weight. For i < 0 (up) it checks
     * from the head, at y plus offsetY, and only bit 1 stops it. It returns the allowed distance,
     * never past the boundary.
     */
    int clampVertical(Stage stage1, int i) {
        if (i >= 0) {
            int j = stage1.x;
            int l = stage1.y;
            j /= tiles.halfTile;
            l /= tiles.halfTile;
            int j1 = l;
            int k1 = (int) stage1.y + i;
            k1 /= tiles.halfTile;
            if (j1 != k1) {
                for (j1 = l; j1 <= k1; j1++) {
                    if ((tiles.getTile(j, j1) & 1) != 0
                            ? true : (tiles.getTile(j, j1) & 2) != 0
                            ? true : (tiles.getTile(j, j1) & 8) != 0) {
                        // Snaps the move to the top of the first blocking row. The clamp to zero
                        // keeps an actor already inside that row from being pulled upward.
                        i = j1 * tiles.halfTile - stage1.y;
                        if (i <= 0) {
                            i = 0;
                        }
                        break;
                    }
                }
            } else if ((tiles.getTile(j, j1) & 1) != 0
                    ? true : (tiles.getTile(j, j1) & 2) != 0
                    ? true : (tiles.getTile(j, j1) & 8) != 0) {
                i = 0;
            }
        } else {
            int k = stage1.x;
            int i1 = stage1.y + stage1.actor.offsetY;
            k /= tiles.halfTile;
            int l1 = i1 / tiles.halfTile;
            int i2 = l1;
            int j2 = i1 + i;
            j2 /= tiles.halfTile;
            if (i2 != j2) {
                for (i2 = l1; i2 >= j2; i2--) {
                    if ((tiles.getTile(k, i2) & 1) != 0) {
                        // Distance to the bottom edge of the blocking row above. It is clamped to
                        // 0 so an upward move never turns into a downward one.
                        i = (i2 + 1) * tiles.halfTile - i1;
                        if (i >= 0) {
                            i = 0;
                        }
                        break;
                    }
                }
            } else if ((tiles.getTile(k, i2) & 1) != 0) {
                i = 0;
            }
        }
        return i;
    }

    void resetActor(Stage stage1) {
        stage1.kind = 0;
        stage1.defId = 0;
        stage1.scriptId = 0;
        stage1.flags = 0;
        stage1.extraFlags = 0;
        stage1.script = null;
        stage1.scriptPos = 0;
        stage1.x = 0;
        stage1.y = 0;
        stage1.facing = 0;
        stage1.moveSpeed = 0;
        stage1.halfWidth = 0;
        stage1.jumpHeight = 0;
        stage1.jumpRise = 0;
        stage1.scriptRate = 0;
        stage1.scriptCountdown = 0;
        stage1.respawnDelay = 0;
        stage1.respawnTimer = 0;
        stage1.hp = 0;
        stage1.maxHp = 0;
        stage1.element = 0;
        for (int i = 0; i < 5; i++) {
            stage1.attacks[i] = 0;
        }
        stage1.stunTimer = 0;
        stage1.moveSteps = 0;
        stage1.stepCount = 0;
        stage1.dashSpeed = 0;
        stage1.dashPhase = 0;
        stage1.targetIndex = 0;
        animator.reset(stage1.actor);
    }

    /**
     * Main loop: each pass ticks the timer, polls input, updates and repaints, then sleeps out the
     * rest of a 66 ms frame, so the game runs at about 15 frames per second. A slow frame just
     * runs late; it is never made up.
     */
    public void run() {
        while (!exiting) {
            long start = System.currentTimeMillis();
            tickTimer.tick();
            // Skips update and repaint while the previous paint is still running, so game state
            // never changes halfway through drawing.
            if (!screen.isPainting()) {
                storage.updateAllSlots(tickTimer.getNow());
                update();
                tick();
                refresh();
                // Input flags are cleared only after update() and tick() have both seen them, so
                // single taps are read once per frame by both.
                storage.clearFlagged();
            }
            long elapsed = System.currentTimeMillis() - start;
            // Example: a frame that took 20 ms sleeps 46 ms.
            if (elapsed < 66L) {
                try {
                    Thread.sleep(66L - elapsed);
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Save/load screen state machine: 0-11 read the save, 20 asks yes/no, 50/51 write if saving,
     * 60 shows "no data" for 1.5 s, 80/100 leave.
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
                // max HP, [10] element, [12..21] five attack values. savedLevel, savedDoor and
                // savedElement hold the level, door and element.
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
                // Loading with no save present (max HP 0) shows the message instead.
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
                if (saving) {
                    startLevel(currentLevel, levelData.levelTable[playerData.doorId][4]);
                    startIntro(OPEN);
                    state = 18;
                    return true;
                }
                // Declining, or finding no save, returns to the title menu or straight back to
                // play.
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
                startLevel(playerData.level, levelData.levelTable[playerData.doorId][4]);
                startIntro(OPEN);
                state = 18;
                return true;
            default:
                break;
        }
        return false;
    }

    void drawSaveMenu() {
        int i = screen.clipWidth - 120 >> 1;
        int j = 8;
        drawFrame(i, j, 10, 5, 0);
        if (saveStep < 20) {
            screen.drawOutlineText("資料讀取中...", screen.clipWidth - screen.textWidth("資料讀取中...") >> 1, j + 15, screen.packRgb(255, 0, 0), 0);
            return;
        }
        if (saveStep >= 50 && saveStep < 60) {
            screen.drawOutlineText("資料儲存中...", screen.clipWidth - screen.textWidth("資料儲存中...") >> 1, j + 15, screen.packRgb(255, 0, 0), 0);
            return;
        }
        if (saveStep == 60) {
            screen.drawOutlineText("沒有存檔資料...", screen.clipWidth - screen.textWidth("沒有存檔資料...") >> 1, j + 15, screen.packRgb(255, 0, 0), 0);
            return;
        }
        if (saveStep >= 80) {
            return;
        }
        int k = 0x44;
        drawFrame(i, k, 10, 5, 0);
        if (saving) {
            screen.drawOutlineText("是否儲存進度", screen.clipWidth - screen.textWidth("是否儲存進度") >> 1, j + 10, screen.packRgb(255, 255, 0), 0);
        } else {
            screen.drawOutlineText("是否讀取進度", screen.clipWidth - screen.textWidth("是否讀取進度") >> 1, j + 10, screen.packRgb(255, 255, 0), 0);
        }
        if (savedMaxHp == 0) {
            screen.drawShadowText("Empty", screen.clipWidth - screen.textWidth("Empty") >> 1, k + 20, WHITE, 0);
        } else {
            short word0 = levelData.stageTable[savedLevel][0];
            textBuffer.delete(0, 32);
            textBuffer.append(levelData.itemNames[word0]);
            screen.drawShadowText(textBuffer.toString(), i + 10, k + 15, WHITE, 0);
            textBuffer.delete(0, 32);
            textBuffer.append("HP: ");
            textBuffer.append(savedHp);
            textBuffer.append(" / ");
            textBuffer.append(savedMaxHp);
            screen.drawShadowText(textBuffer.toString(), i + 10, k + 30, WHITE, 0);
        }
        int l = screen.clipWidth - screen.textWidth("Yes   /   NO") >> 1;
        screen.drawShadowText("Yes   /   No", l, j + 30, WHITE, 0);
        if (saveCursor == 0) {
            screen.drawShadowText("Yes", l, j + 30, screen.packRgb(255, 255, 0), 0);
        } else {
            screen.drawShadowText("No", l + screen.textWidth("Yes   /   "), j + 30, screen.packRgb(255, 255, 0), 0);
        }
    }

    void drawSpriteAt(Actor s, int i, int j) {
        if (s == null) {
            return;
        }
        Image image = assets.getImage(s.imageId);
        if (image == null) {
            return;
        }
        screen.drawImageRegion(image, s.frame, s.frameWidth, s.frameHeight, i + s.offsetX, j + s.offsetY);
    }

    void drawBoostTexts(int i, int j) {
        for (int k = 3; k >= 0; k--) {
            if (boostTimers[k] <= 0) {
                continue;
            }
            textBuffer.delete(0, 32);
            textBuffer.append(elementNames[boostTypes[k]]);
            textBuffer.append(" 上升");
            textBuffer.append(boostValues[k]);
            int l = textBuffer.length() >> 1;
            screen.drawShadowText(textBuffer.toString(),
                    i + boostX[k] - tiles.scrollX, j + boostY[k] - tiles.scrollY,
                    screen.packRgb(255, 255, 0), screen.packRgb(0, 0, 0));
            boostY[k]--;
            boostTimers[k]--;
        }
    }

    void drawHitNumbers(int i, int j) {
        for (int k = 7; k >= 0; k--) {
            if (hitTimers[k] <= 0) {
                continue;
            }
            drawDigits(i + hitX[k] - tiles.scrollX,
                    j + hitY[k] - tiles.scrollY,
                    hitValues[k], hitKinds[k]);
            hitY[k]--;
            hitTimers[k]--;
        }
    }

    void drawSelectBox(int i, int j, int k, int l) {
        Image image = assets.getImage(16);
        if (image == null) {
            return;
        }
        // Vertically centres the 10 px pointer graphic on the row.
        int i1 = j + (l - 10 >> 1);
        screen.drawImageRegion(image, 0, 16, 16, i - 16 - (bannerFrame >> 1), i1);
        screen.drawImageRegion(image, 1, 16, 16, i + k + (bannerFrame >> 1), i1);
        bannerFrame++;
        // bannerFrame cycles 0..4, so the arrows bob outward by 0-2 px.
        bannerFrame %= 5;
    }

    // Draws a window of k x l 12-pixel cells: corners, edges, then the filled middle.
    void drawFrame(int i, int j, int k, int l, int i1) {
        Image image = assets.getImage(15);
        if (image == null) {
            return;
        }
        int right = (k - 1) * 12;
        int bottom = (l - 1) * 12;
        screen.drawImageRegion(image, 0, 12, 12, i, j);
        screen.drawImageRegion(image, 2, 12, 12, i + right, j);
        screen.drawImageRegion(image, 6, 12, 12, i, j + bottom);
        screen.drawImageRegion(image, 8, 12, 12, i + right, j + bottom);
        int x = i + 12;
        for (int n = 1; n < k - 1; n++) {
            screen.drawImageRegion(image, 1, 12, 12, x, j);
            x += 12;
        }
        int y = j + 12;
        for (int n = 1; n < l - 1; n++) {
            screen.drawImageRegion(image, 3, 12, 12, i, y);
            y += 12;
        }
        y = j + 12;
        for (int n = 1; n < l - 1; n++) {
            screen.drawImageRegion(image, 5, 12, 12, i + right, y);
            y += 12;
        }
        x = i + 12;
        for (int n = 1; n < k - 1; n++) {
            screen.drawImageRegion(image, 7, 12, 12, x, j + bottom);
            x += 12;
        }
        y = j + 12;
        for (int row = 1; row < l - 1; row++) {
            x = i + 12;
            for (int col = 1; col < k - 1; col++) {
                screen.drawImageRegion(image, 4, 12, 12, x, y);
                x += 12;
            }
            y += 12;
        }
    }

    void drawSpriteRepeat(Actor s, int i, int j, int k) {
        Image image = assets.getImage(s.imageId);
        if (image == null) {
            return;
        }
        int j1 = 0;
        for (int k1 = 0; k1 < k; k1++) {
            screen.drawImageRegion(image, s.frame,
                    s.frameWidth, s.frameHeight,
                    i, j + j1);
            j1 += s.frameHeight;
        }
    }

    void drawEffects(int i, int j) {
        for (int k = effectCount - 1; k >= 0; k--) {
            if (effects[k].life >= 0) {
                byte byte0 = effects[k].imageId;
                byte byte1 = effects[k].frame;
                byte byte2 = effects[k].frameWidth;
                byte byte3 = effects[k].frameHeight;
                int left = i - 6 - tiles.scrollX;
                int top = j - 6 - tiles.scrollY;
                Image image = assets.getImage(byte0);
                if (image != null) {
                    screen.drawImageRegion(image, byte1, byte2, byte3, effects[k].x + left, effects[k].y + top);
                }
            }
        }
    }

    /**
     * Bar 40 px wide. The +1 avoids division by zero. Example: HP 50 of 99 fills 20 px.
     */
    void drawHpBar(Stage stage1, int i, int j) {
        if (stage1 == null) {
            return;
        }
        screen.fillRect(i, j, i + 40, j + 4, WHITE);
        screen.fillRect(i + 1, j + 1, i + 40 * stage1.hp / (stage1.maxHp + 1) - 1, j + 4 - 1, screen.packRgb(255, 0, 0));
    }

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
        int i = (screen.clipWidth - 120) / 2;
        int j = screen.clipHeight - 28;

        screen.fillRect(i - 1, j - 1, i + 120 + 1, j + 6 + 1, screen.packRgb(0, 0, 0));
        screen.fillRect(i, j, i + 120, j + 6, screen.packRgb(255, 255, 0));
        // Example: step 51 of 102 fills 60 px of the 120 px bar.
        screen.fillRect(i + 1, j + 1, i + 120 * progressStep / progressTotal - 1, j + 6 - 1, screen.packRgb(255, 0, 0));
    }

    void drawWorld(int i, int j) {
        tiles.drawMapLayer(screen.graphics, i, j);
        drawActors(i, j + 6);
        drawEffects(i, j + 6);
        drawHitNumbers(i, j);
        drawBoostTexts(i, j);
        screen.fillRect(0, 0, screen.screenWidth, 12, 0);
        screen.fillRect(0, 116, screen.screenWidth, 128, 0);
        drawPlayer(i, j);
    }

    /**
     * Draws |k| with 8x10 digit frames, most significant digit first, and frame 10 as a minus
     * sign. Example: 305 is split into 5, 0, 3 and drawn as "3 0 5". At most 10 digits.
     */
    void drawDigits(int i, int j, int k, int l) {
        int i1 = 0;
        int j1 = 0;
        if (k < 0) {
            k = -k;
            i1 = -1;
        }
        for (int k1 = 0; k1 < 10; k1++) {
            digits[j1] = k % 10;
            k /= 10;
            j1++;
            if (k == 0) {
                break;
            }
        }
        Image image = assets.getImage(11 + l);
        if (image == null) {
            return;
        }
        if (i1 < 0) {
            screen.drawImageRegion(image, 10, 8, 10, i - 8, j);
        }
        int pos = 0;
        for (int l1 = j1 - 1; l1 >= 0; l1--) {
            screen.drawImageRegion(image, digits[l1], 8, 10, i + (pos << 3), j);
            pos++;
        }
    }

    void drawPlayer(int i, int j) {
        Stage role = playerData.stage;
        if (role == null) {
            return;
        }
        if ((role.flags & Stage.ATTACKING) != 0) {
            animator.step(playerData.actor);
            Image image = assets.getImage(playerData.actor.imageId);
            if (image != null) {
                screen.drawImageRegion(image, playerData.actor.frame,
                        playerData.actor.frameWidth, playerData.actor.frameHeight,
                        i + role.x + playerData.actor.offsetX - tiles.scrollX,
                        j + role.y + playerData.actor.offsetY - tiles.scrollY);
            }
        }
        drawHpBar(role, 2, 4);
        // The second bar shows the enemy currently being hit, or nothing when none is.
        drawHpBar(selectedActor, 80, 120);
        Image image = assets.getImage(18);
        screen.drawImageRegion(image, role.element, 12, 12, 110, 2);
    }

    void drawActors(int i, int j) {
        // Converts world positions to screen positions. Actors outside the view margin are not
        // drawn.
        int k = i - tiles.scrollX;
        int l = j - tiles.scrollY;
        for (int i1 = actorCount; i1 > 0; i1--) {
            Stage role = actors[actorCount - i1];
            if ((role.extraFlags & 1) != 0) {
                continue;
            }
            if ((role.flags & 0x110) != 0) {
                continue;
            }
            int l1 = k + role.x + role.actor.offsetX;
            int j2 = l + role.y + role.actor.offsetY;
            if (l1 < viewLeft || j2 < viewTop || l1 > viewRight || j2 > viewBottom) {
                continue;
            }
            if ((role.flags & Stage.DOOR) != 0) {
                drawSpriteRepeat(role.actor, l1, j2, role.segments);
            } else {
                drawSprite(role.actor, l1, j2);
            }
        }
    }

    void drawSprite(Actor s, int i, int j) {
        if (s == null) {
            return;
        }
        Image image = assets.getImage(s.imageId);
        if (image == null) {
            return;
        }
        screen.drawImageRegion(image, s.frame, s.frameWidth, s.frameHeight, i, j);
    }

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
            short word0 = levelData.stageTable[currentLevel][0];
            int i = screen.textWidth(levelData.itemNames[word0]);
            int j = (screen.clipWidth - i) / 2 - 8;
            int k = (screen.clipHeight - 36) / 3;
            drawFrame(j, k, i / 12 + 2, 3, 0);
            screen.drawShadowText(levelData.itemNames[word0], j + 10, k + 10, screen.packRgb(253, 250, 5), screen.packRgb(253, 120, 1));
        }
    }

    synchronized void startThread() {
        new Thread(this).start();
    }

    synchronized void stopAll() {
    }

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
                    currentLevel = levelData.levelTable[enteredDoor.defId][3] - 1;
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

    void clearLockFlags() {
        for (int i = 0; i < actorCount; i++) {
            actors[i].flags &= storage.complement(Stage.LOCKED);
        }
    }
}
