package devil;

/**
 * Game object record with position, bounds, combat values and an Actor for its script.
 */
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
	
	byte scriptPos;
	
	short respawnTimer;
	
	byte moveSpeed;
	
	short lifeTimer;
	
	int stunTimer;
	
	/**
	 * Bit masks meant to be combined in flags or extraFlags; each name is the mask's decimal
	 * value.
	 */
	public static final int FLAG_64 = 0x40;
	
	public static final int FLAG_65536 = 0x10000;
	
	public static final int FLAG_2097152 = 0x200000;
	
	public static final int FLAG_128 = 0x80;
	
	public static final int FLAG_32768 = 0x8000;
	
	public static final int FLAG_1024 = 0x400;
	
	public static final byte MODE_3 = 3;
	
	public static final byte MODE_0 = 0;
	
	public static final byte MODE_1 = 1;
	
	public static final byte MODE_2 = 2;
	
	public static final int FLAG_4096 = 0x1000;
	
	public static final int FLAG_4194304 = 0x400000;
	
	public static final int FLAG_2 = 0x2;
	
	public static final int FLAG_1048576 = 0x100000;
	
	public static final int FLAG_8388608 = 0x800000;
	
	public static final byte KEY_CODE = 101;
	
	public static final int FLAG_16 = 0x10;
	
	public static final int FLAG_256 = 0x100;
	
	public static final int FLAG_32 = 0x20;
	
	public static final int FLAG_8 = 0x8;
	
	public static final int FLAG_131072 = 0x20000;
	
	public static final int FLAG_262144 = 0x40000;
	
	public static final int FLAG_512 = 0x200;
	
	public static final int FLAG_16384 = 0x4000;
	
	public static final int FLAG_2048 = 0x800;
	
	public static final byte MODE_6 = 6;
	
	public static final byte MODE_8 = 8;
	
	/**
	 * MODE_8B and MODE_8C equal MODE_8, as MODE_0B equals MODE_0 and MODE_2B equals MODE_2, so
	 * comparing against them cannot tell those modes apart.
	 */
	public static final byte MODE_8B = 8;
	
	public static final byte MODE_8C = 8;
	
	public static final byte MODE_4 = 4;
	
	public static final byte MODE_0B = 0;
	
	public static final byte MODE_12 = 12;
	
	public static final byte MODE_2B = 2;
	
	public static final int FLAG_4 = 0x4;
	
	public static final int FLAG_1 = 0x1;
	
	/**
	 * Same value as FLAG_1, and FLAG_65536B matches FLAG_65536.
	 */
	public static final int FLAG_1B = 1;
	
	public static final int FLAG_65536B = 0x10000;
	
	public static final int FLAG_8192 = 0x2000;
	
	public static final int FLAG_524288 = 0x80000;
	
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
	
	/**
	 * Every Stage owns its own cell buffers and Actor, so scripted state is never shared between
	 * stages.
	 */
	Stage() {
    	attackChances = new byte[4];
    	attacks = new short[5];
    	actor = new Actor();
    }
}
