package devil;

/**
 * Plain data holder with byte-sized position and size, so coordinates must stay within -128..127.
 */
class Entity
{
	byte x;
	byte y;
	byte	width, height;

	byte frame;
	byte dir;        
	byte moveSpeed;
	Stage state;
	byte hp;

	int attack;
	int timer;

}
