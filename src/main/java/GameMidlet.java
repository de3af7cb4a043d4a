/*
 * Entry point for the game: the constructor loads the sounds and keeps a static instance, startApp
 * shows a new MainCanvas, and exitGame saves the sound settings before telling the platform to
 * destroy the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet{

    public static GameMidlet instance;
    private MainCanvas screen;

    public static boolean isDestroyed = false;
    public static boolean flowToggle;

    public GameMidlet()
	{
	
	SoundManager.init(this);
        instance = this;
   }

    public void startApp(){
		
	screen = new MainCanvas();
	Display.getDisplay(this).setCurrent(screen);
		
	
    }

    public void pauseApp(){
	}

    public void destroyApp( boolean unconditional ){
	}
	
	public static void exitGame()
	{
		HighScoreStore.saveSettings();

		instance.destroyApp( true );

		instance.notifyDestroyed();
		instance = null;
	}

}
