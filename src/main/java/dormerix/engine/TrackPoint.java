package dormerix.engine;

/**
 * A point or a direction in the road's plane; distance is the road centre's lateral offset
 * that the scan asks for.
 */
public final class TrackPoint
{
	public long x;
	public long y;
	public long distance;

	/**
	 * Makes the vector 4096 long.
	 */
	final void normalize()
	{
		// Each square is divided by 4096 before the sum, so larger components fit in a long.
		long length = MathUtil.sqrt( x * x / 4096L + y * y / 4096L );
		// A zero vector is left as it is instead of dividing by zero.
		if ( length > 0 )
		{
			x = x * 4096L / length;
			y = y * 4096L / length;
		}
	}

	/**
	 * The heading of the vector, degrees << 12, from 0 up to 360 << 12.
	 */
	static long getHeading( TrackPoint p )
	{
		double ax = Math.abs( (double) p.x );
		double ay = Math.abs( (double) p.y );
		if ( ax == 0 && ay == 0 )
		{
			// A zero vector has no direction, so it gets heading 0.
			return 0;
		}
		// atan of the smaller over the larger side, within a quarter of a degree
		double a = Math.min( ax, ay ) / Math.max( ax, ay );
		// For a = 0.5 this gives 26.41 degrees, where atan gives 26.57.
		double degrees = a * ( 45.0 + 15.64 * ( 1.0 - a ) );
		if ( ay > ax )
		{
			degrees = 90.0 - degrees;
		}
		if ( p.x < 0 )
		{
			degrees = 180.0 - degrees;
		}
		if ( p.y < 0 )
		{
			degrees = 360.0 - degrees;
		}
		// The modulo turns a full 360 into 0, so 360 << 12 itself is never returned.
		return (long) ( degrees * 4096.0 ) % ( 360L << 12 );
	}
}
