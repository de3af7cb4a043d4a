/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: it draws on the MIDP
 * 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	private final Graphics g;

	DirectGraphics( Graphics g )
	{
		this.g = g;
	}

	/**
	 * Fills the triangle in the colour argbColor (its alpha byte is ignored), leaving the
	 * Graphics' own colour as it was.
	 */
	public void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3, int argbColor )
	{
		int color = g.getColor();
		g.setColor( argbColor & 0xFFFFFF );
		g.fillTriangle( x1, y1, x2, y2, x3, y3 );
		g.setColor( color );
	}
}
