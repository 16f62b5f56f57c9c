package dormerix.core;

import java.util.Vector;

import dormerix.graphics.Graphics;

public final class TextUtil
{
	// text colours of the fonts: 0 the plain text, 1 the HUD's numbers
	private static final int[] FONT_COLORS = { 0xFFFFFF, 0xFFE040 };

	/**
	 * Draws a line of text; anchor as lcdui's, VCENTER allowed.
	 */
	public static void drawText( String text, int x, int y, int anchor, int font )
	{
		Graphics.setFont( GameConfig.font );
		if ( ( anchor & javax.microedition.lcdui.Graphics.VCENTER ) != 0 )
		{
			// lcdui's drawString rejects VCENTER, so the anchor becomes TOP moved up half a line.
			y -= GameConfig.font.lineHeight() / 2;
			anchor = ( anchor & ~javax.microedition.lcdui.Graphics.VCENTER ) | javax.microedition.lcdui.Graphics.TOP;
		}
		Graphics.setColor( FONT_COLORS[ font ] );
		Graphics.drawString( text, x, y, anchor );
	}

	/**
	 * Splits the text at each separator and wraps each part into lines no wider than width.
	 */
	public static Vector wrapText( String text, String separator, int width, int font )
	{
		Vector lines = new Vector();
		int start = 0;
		// Uses <= so text ending in the separator gives a last empty line; empty text gives one
		// empty line.
		while ( start <= text.length() )
		{
			int end = text.indexOf( separator, start );
			if ( end < 0 )
			{
				end = text.length();
			}
			String line = "";
			int word = start;
			while ( word < end )
			{
				int space = text.indexOf( ' ', word );
				// A space past end belongs to a later part, so the word stops at the separator.
				if ( space < 0 || space > end )
				{
					space = end;
				}
				String next = line.length() == 0 ? text.substring( word, space ) : line + " " + text.substring( word, space );
				// Breaks only when the line already holds a word, so a single word wider than
				// width stays on its own line, unbroken.
				if ( line.length() > 0 && GameConfig.font.font.stringWidth( next ) > width )
				{
					lines.addElement( line );
					next = text.substring( word, space );
				}
				line = next;
				word = space + 1;
			}
			lines.addElement( line );
			start = end + separator.length();
		}
		return lines;
	}

	/**
	 * Milliseconds as "minutes:seconds:hundredths", "01:02:50".
	 */
	public static String formatTime( int ms )
	{
		// 62500 ms gives 50 hundredths, 2 seconds and 1 minute: "01:02:50".
		int hundredths = ms / 10 % 100;
		int seconds = ms / 1000 % 60;
		// Minutes are not capped at 99, so 100 minutes or more shows three digits.
		int minutes = ms / 60000;
		return twoDigits( minutes ) + ":" + twoDigits( seconds ) + ":" + twoDigits( hundredths );
	}

	private static String twoDigits( int n )
	{
		return ( n < 10 ? "0" : "" ) + n;
	}
}
