package dormerix.engine;

import dormerix.core.GameConfig;
import dormerix.graphics.GameImage;
import dormerix.graphics.Graphics;
import dormerix.graphics.ImageLoader;

/**
 * The sky's moving layer: in mode 1 the clouds drift across the top of the view.
 */
final class Camera
{
	int mode = 0;
	// pixels a minute, and the clouds' height on a 320 rows high screen
	private int speed;
	private int top;
	private long offset = 0;

	final void init( int speed, int top )
	{
		this.speed = speed;
		this.top = top;
	}

	final void update( long frameDelta )
	{
		// offset holds pixels << 12; each millisecond adds speed / 60 of it.
		offset += speed * frameDelta / 60L;
	}

	final void draw()
	{
		GameImage clouds = ImageLoader.load( "/gameplay/clouds.png" );
		if ( mode == 1 && clouds != null )
		{
			int width = clouds.getWidth();
			// Starts left of the screen by the scroll modulo the image width, so tiles cover from
			// x 0: width 100 and a scroll of 250 give -50.
			for ( int x = -(int) ( ( offset >> 12 ) % width ); x < GameConfig.screenWidth; x += width )
			{
				// top is scaled from a 320-row screen, so 40 becomes 80 on 640 rows; 20 is TOP |
				// LEFT.
				Graphics.drawImage( clouds, x, top * GameConfig.screenHeight / 320, 20 );
			}
		}
	}
}
