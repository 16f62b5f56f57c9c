package dormerix.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import dormerix.graphics.GameImage;

/**
 * The road of a level: a line in a plane, read as sections (length, curvature, rise) and kept
 * as a node every NODE_LENGTH; the checkpoints, hazards and speed traps of its mission; the objects
 * beside it; and the camera's view of it for each frame.
 * Progress, positions and heights are world units << 12; headings degrees << 12.
 */
final class RoadModel
{
	/**
	 * 64 world units between nodes.
	 */
	static final long NODE_LENGTH = 64L << 12;
	// heading change over a node at curvature 4096: 6.4 degrees << 12
	private static final long NODE_TURN = 26214L;
	// world units of a lateral offset of 4096
	private static final long LATERAL_SCALE = 128L;
	private static final long VIEW_DISTANCE = 900L << 12;
	// how far ahead of a bend its hint shows
	private static final long HINT_AHEAD = 500L << 12;
	private static final int BEND = 1024;

	static int lastTrackIndex = -1;

	TrackNode startNode;
	long length;
	// what the engine draws this frame, in camera space
	Vector events = new Vector();
	int[] checkpoints;
	int[] checkpointBonus;
	long[] checkpointPos = new long[2];
	int[] hazards;
	int segmentIndex;
	int hazardIndex;
	final Border cameraBorder = new Border();
	int startFinishState;
	int finishState;
	long maxProgress;

	private TrackNode[] nodes;
	private int[] sectionStarts;
	private int[] sectionCurves;
	private final Vector objectPlaces = new Vector();
	private final Vector objectViews = new Vector();
	private final TrackPoint place = new TrackPoint();
	private final TrackPoint direction = new TrackPoint();
	private final PathPoint camera = new PathPoint();

	// the camera of the frame
	private static long cameraX;
	private static long cameraY;
	private static long cameraHeight;
	private static long cameraDirX;
	private static long cameraDirY;
	// where in its node the last seek landed, 0..4096
	private static long seekFraction;

	static final class Border
	{
		long left;
		long right;
	}

	/**
	 * The next whole number of the level data; '#' starts a comment to the end of the line.
	 */
	static int readNumber( DataInputStream in ) throws IOException
	{
		int c = in.read();
		// A '#' runs to the newline, which the loop then skips as whitespace.
		while ( c == '#' || c == ' ' || c == '\t' || c == '\r' || c == '\n' )
		{
			if ( c == '#' )
			{
				while ( c >= 0 && c != '\n' )
				{
					c = in.read();
				}
			}
			else
			{
				c = in.read();
			}
		}
		// Only a leading '-' counts. The character after the digits is consumed, and no digits or
		// end of stream gives 0.
		boolean negative = c == '-';
		if ( negative )
		{
			c = in.read();
		}
		int value = 0;
		while ( c >= '0' && c <= '9' )
		{
			value = value * 10 + c - '0';
			c = in.read();
		}
		return negative ? -value : value;
	}

	/**
	 * Reads the road: the number of sections, then for each its length, curvature (-4096..4096,
	 * positive bends right) and rise over its length, in world units.
	 */
	final void deserialize( DataInputStream in ) throws IOException
	{
		int count = readNumber( in );
		int[] lengths = new int[ count ];
		int[] rises = new int[ count ];
		sectionStarts = new int[ count ];
		sectionCurves = new int[ count ];
		int total = 0;
		for ( int i = 0; i < count; i++ )
		{
			sectionStarts[i] = total;
			lengths[i] = readNumber( in );
			sectionCurves[i] = readNumber( in );
			rises[i] = readNumber( in );
			total += lengths[i];
		}
		// One node every 64 units plus one at the end: 1000 units give 15 + 1 = 16 nodes.
		nodes = new TrackNode[ (int) ( ( (long) total << 12 ) / NODE_LENGTH ) + 1 ];
		// Length leaves out the last node, so 1000 units give 960. Wrapped progress therefore
		// never reaches it, and every node that nodeAt returns has a next.
		length = ( nodes.length - 1 ) * NODE_LENGTH;
		int section = 0;
		long sectionHeight = 0;
		for ( int i = 0; i < nodes.length; i++ )
		{
			TrackNode node = new TrackNode();
			node.progress = i * NODE_LENGTH;
			long at = node.progress >> 12;
			// Sections are passed once a node reaches their end; the last section takes every
			// remaining node.
			while ( section < count - 1 && at >= sectionStarts[ section ] + lengths[ section ] )
			{
				sectionHeight += rises[ section ];
				section++;
			}
			node.curvature = sectionCurves[ section ];
			// Height is interpolated in the section: a rise of 100 over 400 units, 100 units in,
			// adds 25.
			node.height = ( sectionHeight << 12 ) + ( (long) rises[ section ] << 12 ) * ( at - sectionStarts[ section ] ) / lengths[ section ];
			if ( i > 0 )
			{
				TrackNode last = nodes[ i - 1 ];
				// Turn comes from the previous node's curvature: 4096 turns 6.4 degrees, 2048
				// turns 3.2.
				node.heading = last.heading + last.curvature * NODE_TURN / 4096L;
				// Steps along the mean of the two headings, which follows the bend better than the
				// earlier heading alone.
				double a = Math.toRadians( ( last.heading + node.heading ) / 2 / 4096.0 );
				node.x = last.x + (long) ( Math.cos( a ) * NODE_LENGTH );
				node.y = last.y + (long) ( Math.sin( a ) * NODE_LENGTH );
				// The last node's next stays null; seek uses this to find the road's end.
				last.next = node;
			}
			nodes[i] = node;
		}
		startNode = nodes[0];
	}

	final void createCheckPoints( Mission mission )
	{
		checkpoints = mission.checkpoints;
		checkpointBonus = mission.bonusTimes;
		hazards = new int[ mission.hazards.length + 1 ];
		System.arraycopy( mission.hazards, 0, hazards, 0, mission.hazards.length );
		// the car reads the next hazard every frame: the last is one that no car passes
		hazards[ mission.hazards.length ] = Integer.MAX_VALUE;
		checkpointPos[0] = (long) mission.speedTraps[0] << 12;
		checkpointPos[1] = (long) mission.speedTraps[1] << 12;
	}

	/**
	 * Makes the road ready for a race from checkpoint and hazard index, with no objects yet.
	 */
	final void loadTrack( int index )
	{
		objectPlaces.removeAllElements();
		objectViews.removeAllElements();
		segmentIndex = index;
		// Checkpoints and hazards both start from the same index.
		hazardIndex = index;
	}

	final void release()
	{
		loadTrack( 0 );
		events.removeAllElements();
		nodes = null;
		startNode = null;
	}

	/**
	 * Puts an object beside the road at progress, lateral offset as a car's.
	 */
	final void addObject( long progress, long lateral, GameImage sprite, int flags )
	{
		PathPoint at = new PathPoint();
		locatePath( progress, lateral, null, at, direction );
		CarState view = new CarState();
		view.sprite = sprite;
		view.flags = flags;
		objectPlaces.addElement( at );
		objectViews.addElement( view );
	}

	private long wrap( long progress )
	{
		long p = progress % length;
		// Java's % keeps the sign, so -10 becomes length - 10.
		return p < 0 ? p + length : p;
	}

	private TrackNode nodeAt( long wrapped )
	{
		return nodes[ (int) ( wrapped / NODE_LENGTH ) ];
	}

	/**
	 * Writes the world position at progress and lateral offset into pos and the road's unit heading
	 * into dir; returns the road's curvature there, -4096..4096.
	 */
	final long locate( long progress, long lateral, TrackNode cursor, TrackPoint pos, TrackPoint dir )
	{
		long p = wrap( progress );
		TrackNode node = nodeAt( p );
		long f = p - node.progress;
		// Heading is interpolated between the node and the next; dir is a unit vector of length
		// 4096.
		double a = Math.toRadians( ( node.heading + ( node.next.heading - node.heading ) * f / NODE_LENGTH ) / 4096.0 );
		dir.x = (long) ( Math.cos( a ) * 4096.0 );
		dir.y = (long) ( Math.sin( a ) * 4096.0 );
		// A lateral of 4096 is 128 world units; 6400 is 200.
		long side = lateral * LATERAL_SCALE;
		// The offset runs along (-dir.y, dir.x), square to the heading.
		pos.x = node.x + ( node.next.x - node.x ) * f / NODE_LENGTH - dir.y * side / 4096L;
		pos.y = node.y + ( node.next.y - node.y ) * f / NODE_LENGTH + dir.x * side / 4096L;
		return node.curvature;
	}

	/**
	 * As locate, into a PathPoint: x and z in the plane, y the height, offset the progress in the lap.
	 */
	final TrackNode locatePath( long progress, long lateral, TrackNode cursor, PathPoint out, TrackPoint dir )
	{
		locate( progress, lateral, cursor, place, dir );
		long p = wrap( progress );
		TrackNode node = nodeAt( p );
		out.x = place.x;
		out.z = place.y;
		out.y = node.height + ( node.next.height - node.height ) * ( p - node.progress ) / NODE_LENGTH;
		out.offset = p;
		return node;
	}

	/**
	 * Places the camera at progress cameraProgress, writes its heading into dir and puts into events
	 * every object and car within sight, in camera space: z depth, x lateral, y height.
	 * Returns the camera's node.
	 */
	final TrackNode prepareFrame( long cameraProgress, long speed, TrackNode cursor, long viewOffset, TrackPoint dir, CarState[] cars, int carCount )
	{
		// The camera is on the road's centre line.
		locatePath( cameraProgress, 0L, null, camera, dir );
		cameraX = camera.x;
		cameraY = camera.z;
		cameraHeight = camera.y;
		cameraDirX = dir.x;
		cameraDirY = dir.y;
		events.removeAllElements();
		for ( int i = 0; i < objectViews.size(); i++ )
		{
			PathPoint at = (PathPoint) objectPlaces.elementAt( i );
			// Wrapping makes an object just behind the camera count as almost a lap ahead, so only
			// objects up to 900 units in front are kept.
			if ( wrap( at.offset - cameraProgress ) <= VIEW_DISTANCE )
			{
				CarState view = (CarState) objectViews.elementAt( i );
				// toCamera changes the view in place, so its world place is copied back in every
				// frame.
				view.x = at.x;
				view.y = at.y;
				view.z = at.z;
				toCamera( view );
				events.addElement( view );
			}
		}
		for ( int i = 0; i < carCount; i++ )
		{
			// Cars are changed in place too; their world position must be set again before every
			// call. Cars behind or past 900 units are dropped.
			toCamera( cars[i] );
			if ( cars[i].z >= 0 && cars[i].z <= VIEW_DISTANCE )
			{
				events.addElement( cars[i] );
			}
		}
		return nodeAt( wrap( cameraProgress ) );
	}

	private static void toCamera( CarState view )
	{
		long dx = view.x - cameraX;
		long dy = view.z - cameraY;
		// Dot products with the unit heading: z along the camera's view, x across it.
		view.z = ( dx * cameraDirX + dy * cameraDirY ) / 4096L;
		view.x = ( dy * cameraDirX - dx * cameraDirY ) / 4096L;
		view.y -= cameraHeight;
	}

	private static long depthOf( TrackNode node )
	{
		return ( ( node.x - cameraX ) * cameraDirX + ( node.y - cameraY ) * cameraDirY ) / 4096L;
	}

	private static long lateralOf( TrackNode node )
	{
		return ( ( node.y - cameraY ) * cameraDirX - ( node.x - cameraX ) * cameraDirY ) / 4096L;
	}

	/**
	 * Moves the cursor on to the node whose stretch holds the depth; null past the road's end.
	 */
	private static TrackNode seek( long depth, TrackNode node )
	{
		// Walks forward only, so the cursor must start at or before the depth; depth is measured
		// straight along the camera's heading.
		while ( node.next != null && depthOf( node.next ) <= depth )
		{
			node = node.next;
		}
		if ( node.next == null )
		{
			return null;
		}
		long d0 = depthOf( node );
		long d1 = depthOf( node.next );
		// Fraction 0..4096 of the way to the next node; a stretch that does not go deeper gives 0.
		seekFraction = d1 > d0 ? ( depth - d0 ) * 4096L / ( d1 - d0 ) : 0;
		return node;
	}

	/**
	 * Moves the cursor to the depth and writes into point.distance the road centre's lateral offset
	 * there, seen from the camera; null past the road's end.
	 */
	static TrackNode locate( long distance, TrackNode node, TrackPoint point )
	{
		node = seek( distance, node );
		if ( node != null )
		{
			long from = lateralOf( node );
			point.distance = from + ( lateralOf( node.next ) - from ) * seekFraction / 4096L;
		}
		return node;
	}

	/**
	 * The depth of the road seen on a screen row (row << 12, from the bottom), the road's rise
	 * and fall taken in; negative where the row shows no road.
	 */
	final long projectDistance( long screenRow, long base, long row, long lateral, TrackNode node )
	{
		Track track = RaceManager.raceEngine.m_Track;
		long horizonRow = (long) track.screenY << 12;
		long depth = 0;
		long lift = 0;
		// The first pass takes the road as flat; each later pass moves the row by the road's
		// height at the depth found and projects again.
		for ( int i = 0; i < 3; i++ )
		{
			long flatRow = row - lift;
			if ( flatRow >= horizonRow )
			{
				// A row at or above the horizon shows no road.
				return -4096;
			}
			// Inverse of Track.getRow: depth = row * horizon / (screenY - row), giving depth <<
			// 12.
			depth = flatRow * track.horizon * 4096L / ( horizonRow - flatRow );
			TrackNode at = seek( depth, node );
			if ( at == null )
			{
				// Past the road's end, the flat depth stands.
				return depth;
			}
			// A positive lift, where the road is above the camera, lowers the row and brings the
			// depth nearer.
			long height = at.height + ( at.next.height - at.height ) * seekFraction / 4096L - cameraHeight;
			lift = height * track.getScale( depth ) / 4096L;
		}
		// Rows beyond the last road row count as no road.
		return track.getRow( depth ) < track.distance ? depth : -4096;
	}

	/**
	 * The hint for a bend whose hint point lies in (from, to]: 1 or 2 for an easy or a sharp bend
	 * to the right, -1 or -2 to the left; 0 for none.
	 */
	final int getSteerHint( long from, long to )
	{
		for ( int i = 1; i < sectionCurves.length; i++ )
		{
			int curve = sectionCurves[i];
			int before = sectionCurves[ i - 1 ];
			long at = ( (long) sectionStarts[i] << 12 ) - HINT_AHEAD;
			// Only where a bend starts: this section bends by 1024 or more, and the one before was
			// straighter or bent the other way. The hint point is 500 units before the section
			// starts. The first section never gets one, and the first match wins.
			if ( Math.abs( curve ) >= BEND && ( Math.abs( before ) < BEND || ( before > 0 ) != ( curve > 0 ) ) && from < at && at <= to )
			{
				// Over 2048 is sharp: 3000 gives 2, -1500 gives -1.
				return ( curve > 0 ? 1 : -1 ) * ( Math.abs( curve ) > 2 * BEND ? 2 : 1 );
			}
		}
		return 0;
	}
}
