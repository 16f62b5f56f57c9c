/*
 * Prints a line to standard output, tagged with its level in brackets.
 */
package dormerix.core;

public final class Logger
{
	public static void log( int level, String text )
	{
		System.out.println( "[" + level + "] " + text );
	}
}
