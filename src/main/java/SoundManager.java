/*
 * Loads tone sounds from a packaged resource once and plays them one at a time, gated by a
 * two-byte settings array that HighScoreStore persists. A new sound first stops the one last
 * played, and sound 2 also triggers vibration.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager
{

	static Sound []sounds;

	final static int CHANNEL_0=0;
	final static int CHANNEL_1=1;
	final static int CHANNEL_2=2;
	final static int CHANNEL_3=3;
	final static int CHANNEL_4=4;
	final static int CHANNEL_5=5;
	static public final int STATE_OFF = 0;
	static public final int STATE_ON = 1;


	// settings[0] switches sound, settings[1] switches vibration
	static byte settings[] = { STATE_ON, STATE_ON };

	static int currentSound = 0;


    public static int abortFlag;
	/**
	 * Resource layout: a short count, then for each sound a short length and that many tone bytes.
	 * On an exception it returns the array as filled so far, with later slots null.
	 */
	static Sound[] loadSounds(MIDlet midlet, String filename)
	{
		
		int abort = abortFlag;

		Sound []sounds = null;
		DataInputStream dis = null;
		byte []data = null;
		try
		{
			dis = new DataInputStream( midlet.getClass().getResourceAsStream( filename ) );
			
			short num = dis.readShort();
			sounds = new Sound[ num ];
			
			read:
			{
				for ( int i = 0; i < num; i++ )
				{
					short size = dis.readShort();
					data = new byte[ size ];
					dis.readFully( data, 0, size );
				
					sounds[i] = new Sound( data, Sound.FORMAT_TONE );
					sounds[i].setGain( 200 );

					data = null;
					System.gc();
					
					if(abort!=0)
						break read;
					
				}
			}
			dis.close();
		
			
			data = null;
			System.gc(); 
			
			try
			{
				Thread.sleep( 50 );
			} catch( Exception e ) {}

			System.gc();

		} catch( Exception e ) {
			try
			{
				dis.close();
			} catch( Exception e2 ) {}
		}

		return sounds;
	}



	public static void init( MIDlet midlet )
	{

 
		
		try
		{
			sounds = loadSounds( midlet, "/s" );
		}
		
		catch( Exception e ){}
	}

	

	public static void play( int index, boolean repeat )
	{
		
		if ( settings[0] == STATE_ON ){
			
				try
				{
					stop( currentSound );
					
					// The argument is a loop count, and 0 repeats without end.
					sounds[ index ].play( repeat ? 0 : 1 );
					
					currentSound = index;
					
				}
				
				catch( Exception e ) {}

		}
		

		// Vibration is outside the sound check, so it follows settings[1] even when sound is off.
		if ( index == 2 )
		{
			vibrate();
		}
	}



	public static void stop( int index )
	{
		try
		{
			sounds[ index ].stop();
		}
		catch( Exception e ) {}
	}



	public static void vibrate()
	{

		try
		{
			if ( settings[1] == STATE_ON )
				DeviceControl.startVibra( 50, 300 );
		}
		catch( Exception e ) {}
	}

}
