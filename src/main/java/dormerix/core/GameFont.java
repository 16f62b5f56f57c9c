package dormerix.core;

import javax.microedition.lcdui.Font;

/**
 * The game's text font: the device's bold system font.
 */
public final class GameFont
{
	public final Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );

	public int lineHeight()
	{
		return font.getHeight();
	}

	/**
	 * Text in the form the font draws: the system font draws every character as it is.
	 */
	public String format( String text )
	{
		// Returns the text unchanged, so callers can draw its result directly.
		return text;
	}
}
