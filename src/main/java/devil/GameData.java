package devil;

/**
 * The game's data: animation scripts, levels, entrances and doors, spawn records, unit and pickup
 * definitions, AI scripts and texts. All static; GameCanvas reads it through its levelData field.
 */
class GameData
{
	/** Animation scripts for Script: animations[row][col]; row 0 never runs. */
	static byte[][][] animations;

	/** Per level: {name index into levelNames, map id, spawn level id}. */
	static short[][] levelDefs = {
		{0, 1, 1},
		{1, 6, 2},
	};

	/** Entrances and doors: {x cell, y cell, facing, destination level + 1, entrance index}. */
	static byte[][] entrances = {
		{0, 0, 0, 0, 0},
		{90, 8, 0, 2, 2},
		{4, 12, 1, 0, 0},
		{42, 8, 0, 7, 0},
	};

	/**
	 * 14-byte spawn records: [0] spawn level id, [1] type, [2] definition id, [3]/[4] cell x/y,
	 * [5] width, [6] facing, [7] animation row, [8] respawn delay, [9] script speed, [10] move
	 * speed, [11] script id, [12]/[13] flags low/high.
	 */
	static byte[][] spawnTable = {
		{1, 1, 1, 4, 12, 2, 1, 1, 0, 1, 6, 0, 0x01, 0x00},
		{1, 1, 1, 12, 6, 0, 0, 8, 0, 1, 0, 0, 0x08, 0x00},
		{1, 1, 2, 31, 12, 0, 0, 9, 0, 1, 0, 0, 0x08, 0x00},
		{1, 1, 3, 33, 12, 0, 0, 10, 0, 1, 0, 0, 0x08, 0x00},
		{1, 1, 2, 40, 12, 2, 0, 3, 4, 1, 3, 1, 0x02, 0x00},
		{1, 1, 3, 50, 12, 2, 0, 4, 0, 2, 2, 2, 0x02, 0x00},
		{1, 1, 4, 56, 11, 2, 0, 5, 0, 3, 2, 3, 0x42, 0x00},
		{1, 1, 0, 62, 8, 4, 0, 12, 0, 3, 0, 4, 0x40, 0x08},
		{1, 1, 0, 76, 10, 4, 0, 12, 0, 4, 0, 5, 0x40, 0x08},
		{1, 1, 5, 84, 12, 2, 0, 6, 0, 1, 2, 1, 0x02, 0x04},
		{1, 1, 1, 90, 8, 4, 0, 11, 0, 1, 0, 0, 0x40, 0x50},
		{2, 1, 1, 4, 12, 2, 1, 1, 0, 1, 6, 0, 0x01, 0x00},
		{2, 1, 6, 24, 12, 4, 0, 7, 0, 1, 3, 6, 0x02, (byte) 0x80},
		{2, 1, 3, 42, 8, 4, 0, 11, 0, 1, 0, 0, 0x40, 0x10},
	};

	/**
	 * By id: [1] HP, [2] element, [3..7] attack per element, [8] jump height, [9] patrol range,
	 * [10] reach, [11] lifetime, [12] grid, [13..16] melee, dash, projectile and unused chances,
	 * [17] drop item, [18] drop chance.
	 */
	static short[][] unitDefs = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 100, 0, 20, 20, 20, 20, 20, 5, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 40, 1, 8, 8, 8, 8, 8, 3, 4, 2, 0, 0, 60, 40, 0, 0, 1, 50},
		{0, 30, 2, 4, 4, 4, 4, 4, 4, 0, 2, 0, 0, 0, 0, 100, 0, 3, 100},
		{0, 20, 4, 5, 5, 5, 5, 5, 0, 0, 2, 0, 0, 100, 0, 0, 0, 2, 30},
		{0, 30, 3, 8, 8, 8, 8, 8, 3, 3, 2, 0, 0, 50, 50, 0, 0, 0, 0},
		{0, 150, 0, 12, 12, 12, 12, 12, 4, 10, 3, 0, 0, 40, 30, 30, 0, 0, 0},
	};

	/** Pickups by id: {-, kind (0..4 element attack, 5 max HP, 6 HP), value, animation row}. */
	static byte[][] pickupDefs = {
		{0, 0, 0, 0},
		{0, 6, 30, 8},
		{0, 5, 20, 9},
		{0, 0, 5, 10},
	};

	/** AI scripts by id, as runScript reads them; id 0 is no script. */
	static short[][] scripts = {
		{255},
		{21, 41, 5, 2, 40, 42, 5, 2, 50, 255},
		{12, 30, 22, 6, 2, 30, 41, 8, 2, 25, 255},
		{11, 60, 41, 3, 3, 30, 255},
		{31, 60, 32, 31, 70, 32, 255},
		{33, 4, 34, 33, 10, 34, 255},
		{21, 41, 6, 3, 60, 22, 4, 2, 10, 42, 3, 2, 50, 255},
	};

	static int helpPage;

	/**
	 * MenuTest expects exactly eight lines and one title, so change the test together with these.
	 */
	static String[] helpLines = {
		"",
		"4 / 6  左右移動",
		"1 / 3  向左 / 向右跳",
		"2  原地跳   上  向前跳",
		"5 / 下  攻擊",
		"確定  暫停選單",
		"拾取道具可強化能力",
		"擊倒魔王即可通關",
	};

	static String[] helpTitles = {"遊戲說明"};

	/**
	 * This is indexed by levelDefs[level][0], so it needs one name for each name index used there.
	 */
	static String[] levelNames = {"第一關 幽暗森林", "第二關 魔王城"};

	static
	{
		final byte C = Script.OP_IMAGE, T = Script.OP_FRAME, P = Script.OP_OFFSET;
		final byte D = Script.OP_DELAY, W = Script.OP_WAIT, L = Script.OP_LOOP;
		// One looping pose and one that ends in OP_WAIT per sprite: {image, width, height, y offset}.
		byte[][] sprites = {
			{21, 16, 16, -16}, {24, 16, 16, -16}, {25, 16, 16, -16}, {29, 16, 12, -12},
			{23, 16, 16, -16}, {43, 32, 32, -32}, {45, 12, 12, -12}, {46, 12, 12, -12},
			{47, 12, 12, -12}, {51, 16, 16, 0}, {52, 32, 8, 0},
		};
		// Thirteen rows: row 0 stays null, row 1 is the player, row 2 the weapon swing, rows 3 to
		// 12 the other ten sprites.
		animations = new byte[13][][];
		for (int k = 0; k < sprites.length; k++)
		{
			byte[] s = sprites[k];
			// The x offset centres the frame on the actor: width 16 gives -8, width 32 gives -16.
			// The cast is needed because the division yields an int.
			byte[] pose = {C, s[0], T, 0, s[1], s[2], P, (byte) (-s[1] / 2), s[3], D, 8, L};
			// This is the same frame as the pose, but it ends in OP_WAIT after delay 6, so it
			// plays once and holds instead of looping.
			byte[] end = {C, s[0], T, 0, s[1], s[2], P, (byte) (-s[1] / 2), s[3], D, 6, W};
			// The player's row needs 13 columns because LevelTest waits for column 12 at game
			// over. Every other row has 10.
			byte[][] row = new byte[k == 0 ? 13 : 10][];
			for (int col = 0; col < row.length; col++)
				row[col] = (col >= 6 && col <= 8) ? end : pose;
			// Sprite 0 goes to row 1, and the others start at row 3, leaving row 2 free for the
			// weapon.
			animations[k == 0 ? 1 : k + 2] = row;
		}
		// Row 2: the weapon swing, column (element << 1) + facing, image 85 + element.
		animations[2] = new byte[10][];
		// col >> 1 is the element (0..4) and col & 1 is the facing. For example, col 7 gives image
		// 88, facing 1 and x offset +8. Facing 0 draws at -24.
		for (int col = 0; col < 10; col++)
			animations[2][col] = new byte[] {C, (byte) (85 + (col >> 1)), T, 0, 16, 16,
				P, (byte) ((col & 1) == 0 ? -24 : 8), -10, D, 6, W};
	}
}
