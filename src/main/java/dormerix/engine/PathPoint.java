package dormerix.engine;

/**
 * A point on the road: x and z in the road's plane, y its height, offset its progress along the lap.
 */
final class PathPoint
{
	long x;
	long y;
	long z;
	/**
	 * Always wrapped into 0..road length by locatePath.
	 */
	long offset;
}
