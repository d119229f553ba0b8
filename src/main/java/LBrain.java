/*
 * Runs the game as a MIDlet. startApp_123456 creates the GameCanvas and shows it on the Display,
 * pauseApp hides it and pauses its sound, and destroyApp saves the game data before exiting.
 */
import com.movaya.M123456;

import javax.microedition.lcdui.Display;

public class LBrain extends M123456
{
	public Display display;
	GameCanvas game;
	boolean started = false;

	public void startApp_123456()
	{
		if(started) return;
		display = Display.getDisplay(this);
		game = new GameCanvas(display, this);
		display.setCurrent(game);
	}
	public void constructor_123456()
	{

	}

	protected final void startApp()
	{
		super.tryNBuy_123456();
	}


	public void pauseApp()
	{
		game.hideNotify();
		game.sound.pause();
	}
	
	public void destroyApp(boolean unconditional)
	{
		game.saveData();
		notifyDestroyed();
	}


}
