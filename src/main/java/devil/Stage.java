/*
 * Mutable record for one object in a stage: position and hitbox edges, hit points, movement, jump
 * and dash values, timers, a script cursor, and an int flags word built from the bit masks
 * declared here. The constructor gives each instance its own Actor for animation, plus fixed
 * arrays of four attack chances and five attack values; drop always has two entries.
 */
package devil;

class Stage
{
	int attackState;
	
	short[] script;
	
	short x;
	
	byte segments;
	
	Actor actor;
	
	short y;
	short halfWidth;
	short jumpHeight;
	
	/**
	 * Each int mask below is a distinct single bit, and together the 24 masks fill bits 0 to 23,
	 * so any of them can be OR-ed in together and tested alone with &.
	 */
	int flags;
	
	byte[] attackChances;
	
	short targetX;
	short targetY;
	short kind;
	
	byte facing;
	
	short jumpRise;
	short boxLeft;
	
	byte scriptCountdown;
	byte targetIndex;
	
	byte[] drop = new byte[2];
	
	short boxRight;
	short hp;
	short maxHp;
	
	/**
	 * As a byte, this can index at most the first 128 entries of script.
	 */
	byte scriptPos;
	
	short respawnTimer;
	
	byte moveSpeed;
	
	short lifeTimer;
	
	int stunTimer;
	
	/**
	 * Bit masks meant to be combined in flags; each name tells the state or kind it marks, or,
	 * where no code shows that, the mask's decimal value.
	 */
	public static final int NO_GRAVITY = 0x40;
	
	public static final int ATTACKING = 0x10000;
	
	public static final int DEAD = 0x200000;
	
	public static final int ALWAYS_ANIMATED = 0x80;
	
	public static final int BOSS = 0x8000;
	
	public static final int UNLOCKS_DOORS = 0x400;
	
	public static final byte MODE_3 = 3;
	
	public static final byte MODE_0 = 0;
	
	public static final byte MODE_1 = 1;
	
	public static final byte MODE_2 = 2;
	
	public static final int DOOR = 0x1000;
	
	public static final int AIRBORNE = 0x400000;
	
	public static final int ENEMY = 0x2;
	
	public static final int DYING = 0x100000;
	
	public static final int STUNNED = 0x800000;
	
	public static final byte KIND_DROP = 101;
	
	public static final int HIDDEN = 0x10;
	
	public static final int FLAG_256 = 0x100;
	
	public static final int FLAG_32 = 0x20;
	
	public static final int PICKUP = 0x8;
	
	public static final int DESCENDING = 0x20000;
	
	public static final int RISING = 0x40000;
	
	public static final int REMOVE_WHEN_HIDDEN = 0x200;
	
	public static final int LOCKED = 0x4000;
	
	public static final int BLOCKER = 0x800;
	
	public static final byte MODE_6 = 6;
	
	public static final byte MODE_8 = 8;
	
	public static final byte MODE_4 = 4;
	
	public static final byte MODE_12 = 12;
	
	public static final int FLAG_4 = 0x4;
	
	public static final int PLAYER = 0x1;
	
	public static final int FLAG_8192 = 0x2000;
	
	public static final int MOVING = 0x80000;
	
	short[] attacks;
	
	byte dashPhase;
	
	short startX;
	short startY;
	short reach;
	
	int extraFlags;
	
	byte moveSteps;
	byte stepCount;
	
	short gridW;
	short element;
	
	byte scriptRate;
	
	short nTiles;
	
	byte dashSpeed;
	
	short respawnDelay;
	short lifetime;
	short minX;
	short maxX;
	short boxTop;
	short boxBottom;
	short defId;
	short scriptId;
	
	Stage() {
    	attackChances = new byte[4];
    	attacks = new short[5];
    	actor = new Actor();
    }
}
