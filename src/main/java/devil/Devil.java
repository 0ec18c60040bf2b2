/*
 * MIDlet that shows a single GameCanvas and passes lifecycle calls to it; destroyApp saves the
 * canvas config, and quit runs that before ending the MIDlet.
 */
package devil;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Devil extends MIDlet 
{
	Display	display;

	private GameCanvas   view;

	static Devil instance;

	public Devil()
	{
		// The static quit method reaches the running MIDlet only through this field.
		instance = this;
		
		view	= new GameCanvas(this);

		display	= Display.getDisplay(this);
		display.setCurrent(view);
	}
	
	public void destroyApp(boolean unconditional) 
	{
	    view.saveConfig();
	}
	
	public void pauseApp() 
	{
	    view.pause();
	}

	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		
		instance = null;
	}
	
	public void startApp() 
	{
	    view.resume();
	}
}
