package dormerix.graphics;

import java.util.Hashtable;

/**
 * Loads the game's pictures; plain pictures are kept until unloadAll.
 */
public final class ImageLoader
{
	private static Hashtable loaded = new Hashtable();

	/**
	 * The picture at path, or null where there is none.
	 */
	public static GameImage load( String path )
	{
		// Only this overload caches. A missing picture is not cached, so each call tries it again.
		GameImage image = (GameImage) loaded.get( path );
		if ( image == null )
		{
			image = load( path, 0, 0, null, null );
			if ( image != null )
			{
				loaded.put( path, image );
			}
		}
		return image;
	}

	/**
	 * The picture at path; with mipmaps, frames of the sizes widths[i] x heights[i],
	 * each made from the picture's own level or from the picture itself.
	 */
	public static GameImage load( String path, int cachePixels, int mipmaps, int[] widths, int[] heights )
	{
		GameImage image = new GameImage();
		image.path = path;
		// A 0 from GameImage.load means failure, and then nothing is returned but null.
		if ( image.load( path, cachePixels, mipmaps, widths ) == 0 )
		{
			return null;
		}
		if ( image.frames != null )
		{
			for ( int i = 0; i < image.frames.length; i++ )
			{
				// widths and heights need at least as many entries as there are frames.
				image.frames[i] = Graphics.scale( image.frames[i], widths[i], heights[i] );
			}
		}
		image.loaded = true;
		return image;
	}

	public static void preload( String path )
	{
		load( path );
	}

	public static void unloadAll()
	{
		// Pictures from the five-argument load were never cached, so this leaves them alone.
		loaded.clear();
	}
}
