/*
 * Keeps one shared random generator: init replaces it, and setSeed makes its sequence repeatable.
 */
package dormerix.core;

import java.util.Random;

public final class RandomUtil
{
	private static Random random = new Random();

	public static void init()
	{
		random = new Random();
	}

	public static void setSeed( int seed )
	{
		random.setSeed( seed );
	}

	/**
	 * A number from 0 to n - 1.
	 */
	public static int nextInt( int n )
	{
		// Clearing the sign bit keeps the remainder non-negative.
		return ( random.nextInt() & 0x7fffffff ) % n;
	}
}
