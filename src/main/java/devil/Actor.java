package devil;

/**
 * Per-actor state for Script.step: the cell it runs, the script bytes, the program counter and the
 * delay timers.
 */
class Actor
{
    int row;
    int col;
    short pc;

	short waitTicks;
	short speed;
	short param3;
	short delay;
	short delayCounter;
	short counter;
	short param2;
	
    byte[] script;
	short param1;
    short param4;
    short param5;

    int lastRow;
    int lastCol;
    short flags;
    
    public static final short ONE = 1;
}
