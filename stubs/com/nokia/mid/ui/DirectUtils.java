/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it hands on to MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics( Graphics g )
	{
		return new DirectGraphics( g );
	}

	public static Image createImage( byte[] data, int offset, int length )
	{
		return Image.createImage( data, offset, length );
	}
}
