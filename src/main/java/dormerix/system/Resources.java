package dormerix.system;

import java.io.InputStream;

public final class Resources
{
	/**
	 * The resource at path in the MIDlet's jar, or null where there is none.
	 */
	public static InputStream openStream( String path )
	{
		// A leading slash reads from the jar's root, not this package.
		return Resources.class.getResourceAsStream( path );
	}
}
