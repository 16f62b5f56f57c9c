package dormerix.engine;

final class MathUtil
{
	// the last root: the scan asks for roots of numbers that change little from row to row
	private static long lastRoot = 4096;

	static void reset()
	{
		lastRoot = 4096;
	}

	static long abs( long value )
	{
		return value < 0 ? -value : value;
	}

	/**
	 * The square root of a number << 12, itself << 12.
	 */
	static long sqrt( long value )
	{
		if ( value <= 0 )
		{
			return 0;
		}
		// Scaled so that the root comes out << 12: value 4 << 12 gives 2 << 12.
		long n = value * 4096L;
		long x = lastRoot;
		// One Newton step from any positive start lands at or above the root, so the loop below
		// can stop as soon as a step no longer falls.
		long y = ( x + n / x ) / 2;
		do
		{
			x = y;
			y = ( x + n / x ) / 2;
		}
		while ( y < x );
		// value > 0 makes n at least 4096, so the root is at least 64 and the next call never
		// divides by 0.
		lastRoot = x;
		return x;
	}
}
