package devil;

/**
 * Plain data holder for a short-lived effect: int pixel position, byte-sized frame, speed and
 * image values.
 */
class Entity
{
	int x;
	int y;
	byte	frameWidth, frameHeight;

	byte frame;
	byte dx;        
	byte dy;
	Stage owner;
	byte imageId;

	int radius;
	int life;

}
