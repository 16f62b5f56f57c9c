package dormerix.engine;

import dormerix.graphics.GameImage;
import dormerix.graphics.ImageLoader;

/**
 * Sets a level's road up for a race: posts along its edges, the stage's scenery beside it and a
 * marker on each hazard.
 */
abstract class RaceStage
{
	private final String scenery;
	private final int spacing;

	RaceStage( String scenery, int spacing )
	{
		this.scenery = scenery;
		this.spacing = spacing;
	}

	private static RoadModel road()
	{
		return RaceManager.raceEngine.m_RoadModel;
	}

	/**
	 * A picture of width x height world units with a frame for each quarter of the sight.
	 */
	private static GameImage load( String path, int width, int height )
	{
		Track track = RaceManager.raceEngine.m_Track;
		int frames = GameImage.objectFrameCount;
		int[] widths = new int[ frames ];
		int[] heights = new int[ frames ];
		for ( int i = 0; i < frames; i++ )
		{
			// Frame i is sized for depth (2(frames-i)-1)/(2 frames) of 900 units: with 4 frames,
			// frame 0 at 787.5 units is the smallest and frame 3 at 112.5 the largest.
			long scale = track.getScale( ( 2L * ( frames - i ) - 1 ) * ( 900L << 12 ) / ( 2 * frames ) ) * track.segmentLength / 4096L;
			// The added 1 keeps every frame at least one pixel.
			widths[i] = (int) ( width * scale / 4096L ) + 1;
			heights[i] = (int) ( height * scale / 4096L ) + 1;
		}
		return ImageLoader.load( path, 0, 1, widths, heights );
	}

	/**
	 * The picture every step along the road, on the right and the left side by turns.
	 */
	private static void place( GameImage sprite, int step, long lateral )
	{
		long side = lateral;
		// First object one step from the start, none at 0 or at the road's end.
		for ( long progress = (long) step << 12; progress < road().length; progress += (long) step << 12 )
		{
			road().addObject( progress, side, sprite, side < 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0 );
			// Sides alternate; the left side's objects are mirrored.
			side = -side;
		}
	}

	final void setupRoad()
	{
		// Lateral 6400 is 6400 * 128 / 4096 = 200 world units from the centre.
		place( load( "/gameplay/post.png", 6, 30 ), 100, 6400 );
	}

	final void setupScenery()
	{
		// Lateral 9600 puts scenery 300 world units out.
		place( load( scenery, 60, 90 ), spacing, 9600 );
	}

	final void setupObjects()
	{
		GameImage marker = load( "/gameplay/hazard.png", 60, 16 );
		// Stops before the last entry, the Integer.MAX_VALUE that createCheckPoints appends, so
		// this must run after it.
		for ( int i = 0; i < road().hazards.length - 1; i++ )
		{
			int hazard = road().hazards[i];
			// Lateral 2400 is 75 world units from the centre.
			road().addObject( (long) Math.abs( hazard ) << 12, hazard < 0 ? -2400 : 2400, marker, 0 );
		}
	}
}
