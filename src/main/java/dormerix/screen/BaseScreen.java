package dormerix.screen;

import dormerix.core.GameConfig;
import dormerix.core.KeyEvent;
import dormerix.core.PointerEvent;
import dormerix.core.TextUtil;
import dormerix.graphics.Graphics;

/**
 * A screen of the game: the canvas enters it, loads it, lays its buttons out,
 * then each frame ticks and renders it and hands it the keys and the pointer.
 */
public abstract class BaseScreen
{
	// the back button is held down
	public static boolean backPressed = false;

	/**
	 * The defaults return 1, as every enter shown here does.
	 */
	public int enter()
	{
		return 1;
	}

	public int load( String resourcePath )
	{
		return 1;
	}

	public int layoutButtons()
	{
		return 1;
	}

	public void tick( long timeDelta )
	{
	}

	public abstract void render();

	public void onPointer( PointerEvent pointerEvent )
	{
	}

	public void onKey( KeyEvent keyEvent )
	{
	}

	public int release()
	{
		return 1;
	}

	/**
	 * Clears the screen and draws the lines one under another, centred.
	 */
	protected static void drawLines( String[] lines )
	{
		// The whole screen is filled first, so nothing of the last frame shows through.
		Graphics.fillRect( 0x202040, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight );
		// Lines are two line heights apart. For height 320, line height 16 and two lines: (320 -
		// 64) / 2 = 128, then 160.
		int y = ( GameConfig.screenHeight - lines.length * GameConfig.font.lineHeight() * 2 ) / 2;
		for ( int i = 0; i < lines.length; i++ )
		{
			TextUtil.drawText( lines[i], GameConfig.screenWidth / 2, y, 17, 0 );
			y += GameConfig.font.lineHeight() * 2;
		}
	}
}
