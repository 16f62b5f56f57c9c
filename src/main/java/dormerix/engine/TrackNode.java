package dormerix.engine;

/**
 * A node of the road: the road's centre, height and heading where the node starts.
 * Nodes follow each other every RoadModel.NODE_LENGTH; the last one has no next.
 */
final class TrackNode
{
	/**
	 * Where along the road the node starts; each next node starts RoadModel.NODE_LENGTH further
	 * on.
	 */
	long progress;
	long x;
	long y;
	long height;
	// degrees << 12, counted on from the start without wrapping
	long heading;
	int curvature;
	TrackNode next;
}
