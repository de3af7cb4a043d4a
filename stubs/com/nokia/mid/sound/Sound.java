/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device: this
 * one makes no sound and only keeps whether it is playing.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	public boolean playing;

	public Sound( byte[] data, int type )
	{
	}

	public void setGain( int gain )
	{
	}

	public void play( int loop )
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}
