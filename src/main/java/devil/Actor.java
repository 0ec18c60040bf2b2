/*
 * Animation state that Script.step advances: which script runs, its bytecode position, delay
 * countdowns and the frame values it sets.
 */
package devil;

class Actor
{
    int row;
    int col;
    short pc;

	short waitTicks;
	short frame;
	short frameHeight;
	short delay;
	short delayCounter;
	short counter;
	short imageId;
	
    byte[] script;
	short offsetX;
    short offsetY;
    short frameWidth;

    int lastRow;
    int lastCol;
    short flags;
    
    public static final short DONE = 1;
}
