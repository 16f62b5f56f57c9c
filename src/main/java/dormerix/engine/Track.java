package dormerix.engine;

/**
 * The screen's view of the road. A point at depth z ahead of the camera stands
 * screenY * z / (horizon + z) rows above the bottom of the screen: depth 0 is the bottom row,
 * the horizon screenY rows up. Depths are << 12, rows counted from the bottom.
 */
final class Track
{
	int width;
	int height;
	int screenY;
	int horizon;
	// the number of road rows
	int distance;
	// pixels for a world unit at scale 4096, << 12
	long segmentLength;
	long[] rowDepths;
	long[] rowScales;
	int[] segmentTypes;
	long viewOffset = 0;

	private TrackNode node;

	/**
	 * The depth seen on each road row.
	 */
	final void computeRows()
	{
		rowDepths = new long[ distance ];
		for ( int row = 0; row < distance; row++ )
		{
			// Row must stay below screenY. With screenY 100 and horizon 200, row 50 has depth 200
			// << 12.
			rowDepths[ row ] = ( (long) row << 12 ) * horizon / ( screenY - row );
		}
	}

	/**
	 * The perspective scale of each road row: 4096 at the bottom, smaller far away.
	 */
	final void computeScales()
	{
		rowScales = new long[ distance ];
		for ( int row = 0; row < distance; row++ )
		{
			rowScales[ row ] = getScale( rowDepths[ row ] );
		}
	}

	final void setNode( TrackNode node )
	{
		this.node = node;
	}

	final TrackNode getNode()
	{
		return node;
	}

	/**
	 * The row where depth lands.
	 */
	final int getRow( long depth )
	{
		// Depth horizon << 12 lands halfway up, at screenY / 2.
		return (int) ( screenY * depth / ( 4096L * horizon + depth ) );
	}

	/**
	 * The perspective scale at depth.
	 */
	final long getScale( long depth )
	{
		// 4096 at depth 0, 2048 at depth horizon << 12.
		return 4096L * 4096L * horizon / ( 4096L * horizon + depth );
	}

	/**
	 * The lateral offset x as seen at depth z.
	 */
	final long getLateralOffset( long x, long z )
	{
		return x * getScale( z ) / 4096L;
	}
}
