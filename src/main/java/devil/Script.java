/*
 * Runs small bytecode animation scripts kept in a row-by-column table of byte arrays, with one
 * step call per tick for each Actor. step selects the script at the actor's row and col and
 * restarts the actor whenever either value changes. It then counts down any pending delay before
 * decoding opcodes that set image, frame and offset until one of them ends the tick. setData must
 * run before step.
 */
package devil;

class Script {
	
	void setData(byte [][][] data){
		this.data = data;
	}
	void clearData(){
		data = null;
	}
	boolean step(Actor a){
		try {
			// Row 0 or below means no script, and step returns false.
			if(a.row <= 0)
				return false;
			if(a.row >= data.length)
				return false;
			if(a.col >= data[a.row].length)
				return false;
			// Any change of row or col clears all actor state through reset, keeping only the new
			// position, so the new script starts from pc 0.
			if(a.row != a.lastRow || a.col != a.lastCol){
				int row = a.row;
				int col = a.col;
				reset(a);
				a.row = row;
				a.col = col;
			}
			
			a.lastRow = a.row;
			a.lastCol = a.col;
			
			if(a.script == null)
			{
				a.script = data[a.row][a.col];
				if(a.script == null){
					a.pc = 0;
					return false;
				}
				else
					a.pc = 0;
			}
			
			if(a.delayCounter > 0)
			{
				a.delayCounter--;
				return true;
			}
	
			boolean running = true;
			while(running && a.pc < a.script.length && a.pc >= 0)
			{
				byte code = a.script[a.pc];
				if(code == OP_LOOP)
				{
					a.pc = 0;
					running = false;
					continue;
				}
				
				// WAIT ends each step at itself until the delay has run out, then sets DONE.
				if(code == OP_WAIT)
				{
					if(a.delayCounter > 0)
						break;
					a.flags |= Actor.DONE;
					running = false;
					continue;
				}
				
				// Every decoded opcode reloads the countdown from the current delay, so after a
				// DELAY of 3 the next three step calls return early before decoding resumes.
				a.delayCounter = a.delay;
				
				switch (code) {
						case OP_DELAY:
							a.delay = a.script[a.pc + 1];
							a.delayCounter = a.delay;
							a.pc += 2;
							running = false;
							break;
						case OP_IMAGE:
							a.imageId = a.script[a.pc + 1];
							a.pc += 2;
							break;
						case OP_FRAME:
							a.frame = a.script[a.pc + 1];
							a.frameWidth = a.script[a.pc + 2];
							a.frameHeight = a.script[a.pc + 3];
							a.pc += 4;
							break;
						case OP_OFFSET:
							a.offsetX = a.script[a.pc + 1];
							a.offsetY = a.script[a.pc + 2];
							a.pc += 3;
							break;
						case OP_SKIP:
							a.pc++;
							running = false;
							break;
						// An unknown byte sends the script back to pc 0 and ends this step.
						default:
							a.pc = 0;
							running = false;
							break;
				}
			}
			
			return true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return true;
	}
	void reset(Actor a){
		a.row = 0;
		a.col = 0;
		a.flags = 0;
		a.frame = 0;
		a.imageId = 0;
		a.frameWidth = 0;
		a.frameHeight = 0;
		a.waitTicks = 0;
		a.counter = 0;
		a.offsetX = 0;
		a.offsetY = 0;
		a.delay = 0;
		a.delayCounter = 0;
		a.lastRow = 0;
		a.lastCol = 0;
		a.script = null;
		a.pc = 0;
	}	
	byte [][][] data;
	
	public static final byte OP_OFFSET		 = 6;
	public static final byte OP_SKIP			 = 127;
	
	public static final byte OP_FRAME 		 = 3;
	public static final byte OP_IMAGE			 = 4;
	public static final byte OP_WAIT			 = 113;
	
	public static final byte OP_LOOP			 = 119;
	public static final byte OP_DELAY			 = 5;
}
