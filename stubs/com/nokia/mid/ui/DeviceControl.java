/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibrator is a
 * device: this one only keeps the time at which its vibration would stop.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static long vibraEnd;

	public static void startVibra( int freq, long duration )
	{
		vibraEnd = System.currentTimeMillis() + duration;
	}
}
