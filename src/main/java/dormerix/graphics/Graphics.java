/*
 * Wraps the lcdui Graphics held in g behind static helpers, so screens draw without passing a
 * Graphics around; g must be set to the frame's Graphics before any helper runs. The helpers
 * forward straight to g, and those taking a colour set it first, where it stays for later calls.
 * scale is separate: it builds a resized copy of an image by nearest-pixel sampling.
 */
package dormerix.graphics;

import javax.microedition.lcdui.Image;

import dormerix.core.GameFont;

/**
 * Drawing on the lcdui Graphics of the frame that the canvas is drawing.
 */
public final class Graphics
{
	/**
	 * Every helper but scale dereferences this field, so a call made before it is set throws.
	 */
	public static javax.microedition.lcdui.Graphics g;

	public static void drawImage( GameImage image, int x, int y, int anchor )
	{
		drawImage( image.image, x, y, anchor );
	}

	public static void drawImage( Image image, int x, int y, int anchor )
	{
		g.drawImage( image, x, y, anchor );
	}

	public static void drawRegion( Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor )
	{
		g.drawRegion( image, srcX, srcY, width, height, transform, x, y, anchor );
	}

	/**
	 * Draws the part of the image from (srcX, srcY) of that size; nothing where it is empty.
	 */
	public static void drawClippedImage( GameImage image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor )
	{
		if ( width > 0 && height > 0 )
		{
			drawRegion( image.image, srcX, srcY, width, height, transform, x, y, anchor );
		}
	}

	/**
	 * The colour stays set on g afterwards, so a following four-argument fillRect draws in the
	 * same colour.
	 */
	public static void fillRect( int color, int x, int y, int width, int height )
	{
		g.setColor( color );
		g.fillRect( x, y, width, height );
	}

	public static void fillRect( int x, int y, int width, int height )
	{
		g.fillRect( x, y, width, height );
	}

	public static void drawLine( int color, int x1, int y1, int x2, int y2 )
	{
		g.setColor( color );
		g.drawLine( x1, y1, x2, y2 );
	}

	public static void setColor( int color )
	{
		g.setColor( color );
	}

	public static void setFont( GameFont font )
	{
		g.setFont( font.font );
	}

	public static void drawString( String text, int x, int y, int anchor )
	{
		g.drawString( text, x, y, anchor );
	}

	/**
	 * The image resized to width x height, nearest pixel.
	 */
	public static Image scale( Image image, int width, int height )
	{
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();
		int[] source = new int[ sourceWidth * sourceHeight ];
		image.getRGB( source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight );
		int[] pixels = new int[ width * height ];
		for ( int y = 0; y < height; y++ )
		{
			// Offset of the source row y * sourceHeight / height; multiplying before dividing
			// keeps integer precision, e.g. 10 source rows scaled to 5 read rows 0, 2, 4, 6 and 8.
			int row = y * sourceHeight / height * sourceWidth;
			for ( int x = 0; x < width; x++ )
			{
				// The column is picked the same way, so scaling up repeats source pixels and
				// scaling down skips them.
				pixels[ y * width + x ] = source[ row + x * sourceWidth / width ];
			}
		}
		// true keeps the alpha that getRGB read, so transparent pixels stay transparent.
		return Image.createRGBImage( pixels, width, height, true );
	}
}
