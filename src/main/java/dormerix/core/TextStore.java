/*
 * Reads a language's texts on its first request and caches them per language; getString returns
 * the key itself when no text matches.
 */
package dormerix.core;

import java.io.InputStream;
import java.util.Hashtable;

import dormerix.system.Resources;

/**
 * The game's texts, read from /texts/<language>.txt: one "KEY=text" a line.
 */
public final class TextStore
{
	private final Hashtable languages = new Hashtable();

	public String getString( String language, String key )
	{
		Hashtable texts = (Hashtable) languages.get( language );
		if ( texts == null )
		{
			// The table is cached even when the file fails and it stays empty, so a missing file
			// is tried only once.
			texts = read( "/texts/" + language + ".txt" );
			languages.put( language, texts );
		}
		String text = (String) texts.get( key );
		return text != null ? text : key;
	}

	private static Hashtable read( String path )
	{
		Hashtable texts = new Hashtable();
		StringBuffer line = new StringBuffer();
		try
		{
			InputStream in = Resources.openStream( path );
			int c = 0;
			// A null stream ends the loop before any read.
			while ( in != null && c >= 0 )
			{
				c = in.read();
				// End of stream also ends the last line, so a file without a final newline keeps
				// its last entry.
				if ( c == '\n' || c < 0 )
				{
					String text = line.toString().trim();
					int eq = text.indexOf( '=' );
					// Skips lines with no '=' or an empty key; "GO=Start" gives key "GO" and text
					// "Start".
					if ( eq > 0 )
					{
						texts.put( text.substring( 0, eq ), text.substring( eq + 1 ) );
					}
					line.setLength( 0 );
				}
				else
				{
					line.append( (char) c );
				}
			}
		}
		catch ( Exception e )
		{
			Logger.log( 16, "texts " + path + " not read" );
		}
		return texts;
	}
}
