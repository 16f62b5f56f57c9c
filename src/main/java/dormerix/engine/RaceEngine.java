/*
 * Runs a pseudo-3D race: it projects screen rows onto a road model, keeps cars and a chase camera
 * on that road, and draws sky, horizon, road rows and cars each frame. The calls are meant to go
 * in this order: the constructor, createTrack (which builds m_Track, read by loadLevel and its
 * environment setup), loadLevel, createCars (loadLevel drops any existing cars), start, and then
 * update once per frame with frameDelta already set. In update the cars advance, the camera
 * follows the player, the cars are sorted by distance and passed to the road model, and the screen
 * rows are scanned bottom-up into sprites. The rows are then drawn far to near, with each queued
 * car or object painted just before the first row nearer than it. Most distances and angles are
 * fixed point, with 4096 as one unit.
 */
package dormerix.engine;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import dormerix.core.GameConfig;
import dormerix.core.RandomUtil;
import dormerix.profile.NameStrings;
import dormerix.graphics.GameImage;
import dormerix.graphics.Graphics;
import dormerix.graphics.ImageLoader;
import dormerix.system.SystemContext;

public final class RaceEngine
{
	/**
	 * Starts as UNDEFINED and becomes START_ROUTINE in start. It becomes ON_FINISH in update once
	 * the player's stage reaches 2. loadLevel, createCars and applyCarInput set it back to
	 * UNDEFINED.
	 */
	int gameState = ENGINE2D_STATE_UNDEFINED;
	
	public final int getGameState()
	{
		return gameState;
	}
	
	//
	
	public static final int ENGINE2D_STATE_UNDEFINED = 0;
	public static final int ENGINE2D_STATE_START_ROUTINE = 1;
	public static final int ENGINE2D_STATE_ON_FINISH = 2;
	
	/**
	 * Packed 0xRRGGBB values, indexed by environment id minus one, modulo the length.
	 * loadRoadEnvironment splits each one into the renderer's start channels, and groundColors
	 * gives its end channels.
	 */
	private static int roadColors[] = { 9212504, 5864065, 7692378, 11247148, 8484438, 5728384, 5932373, 6717313, 9861474 };
	private static int groundColors[] = { 5409920, 6049131, 5198914, 2196017, 4411959, 5455194, 3625800, 4275537, 4808760 };
	
	/**
	 * Three rows of twelve entries, matching the twelve slots of resultTimes. Each entry is lower
	 * than the matching slowestRivalTimes entry, and each row is 10000 below the row before it.
	 */
	public static final int fastestRivalTimes[][] =
	{
		{ 138000, 142000, 124000, 123000, 135000, 133000 , 149000 , 129000 , 140000 , 142000 , 146000 , 149000 },
		{ 128000, 132000, 114000, 113000, 125000, 123000 , 139000 , 119000 , 130000 , 132000 , 136000 , 139000  },
		{ 118000, 122000, 104000, 103000, 115000, 113000 , 129000 , 109000 , 120000 , 122000 , 126000 , 129000  }
	};
	
	public static final int slowestRivalTimes[][] =
	{
		{ 190000, 185000, 155000, 150000, 162000, 160000 , 172000 , 175000 , 155000 , 160000 , 162000 , 160000 },
		{ 180000, 175000, 145000, 140000, 152000, 150000 , 162000 , 165000 , 145000 , 150000 , 152000 , 150000  },
		{ 170000, 165000, 135000, 130000, 142000, 140000 , 152000 , 155000 , 135000 , 140000 , 142000 , 140000  }
	};
	
	/**
	 * Static switches for whole stages of update: horizon drawing, the row scan, drawing of events
	 * and rows, and the camera update.
	 */
	private static boolean showHorizon		= true;
	private static boolean scanTrack		= true;
	private static boolean processEvents 	= true;
	private static boolean moveCamera		= true;
	
	// ---------------------------------------------------------
	
	private int levelId = -1;
	
	/**
	 * Vertical shift subtracted from every drawn y. createTrack sets it to 21.
	 */
	public int cameraY = 0;
	/**
	 * Camera distance along the road. update puts it 102400 (25 units) behind the player's
	 * progress and wraps it into the road length.
	 */
	private long cameraX = 12288;
	private long cameraSpeed = 0;
	/**
	 * Visible depth in units. Events whose z lies outside 0 to lengthScale << 12 are not drawn,
	 * and z divided by this value picks the animation frame.
	 */
	private int lengthScale = 900;
	
	/**
	 * Screen projection tables built by createTrack. loadLevel and loadRoadEnvironment read it, so
	 * createTrack must run first.
	 */
	Track m_Track = null;
	RoadModel m_RoadModel = null;
	private Mission m_Mission = null;
	public RoadRenderer m_RoadRenderer = null;
	
	private Camera m_Camera = null;
	
	private GameImage backgroundImage = null;
	private GameImage horizonImage = null;
	private GameImage roadTextureImage = null;

	/**
	 * Index 0 is always the player, since every createCars variant marks cars[0] as human
	 * controlled.
	 */
	int numCars;
	private Car cars[];
	
	public long frameDelta;
	public long elapsedTime;
		
	private CarState tmpOldCar = null;
	private CarState tmpNewCar = null;

	private long cameraHeading;
	
	/**
	 * Indexed by level id. It has fifteen entries, like m_EventIDs, so loadLevel accepts only
	 * levels 0 to 14.
	 */
	private static int cameraModes[] = { 1, 0, 1, 1, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0 };
	
	// event (environment) id for each level
	private static int [] m_EventIDs = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 4, 4, 4, 5, 5, 5 };

	/**
	 * Nine images in three groups of three, as the file names show, reloaded each time the road
	 * environment changes.
	 */
	public GameImage dust[] = null;
	private int tick = 0;
	
	/**
	 * Slot 0 holds the player's last lap and slots 1 to 11 hold generated rival times. See
	 * setRivalTimes.
	 */
	public int resultTimes[] = new int [12];
	
	private int[] debrisBuffer = null;
	
	/**
	 * Number of valid sprites entries from the latest row scan. The horizon strip reads it before
	 * the scan overwrites it.
	 */
	private int spriteCount = 0;
	/**
	 * One entry per scanned screen row. The objects themselves are created in loadRoadEnvironment,
	 * and a scan fills at most 301 of the 320.
	 */
	private Sprite sprites[] = new Sprite[320];
	
	private GameImage roadTextures[] = new GameImage[9];
	
	/**
	 * Scratch objects reused on every frame instead of being allocated inside update.
	 */
	private TrackPoint m_SamplePoint  = new TrackPoint();
	private PathPoint m_PathPoint = new PathPoint();
	private TrackPoint m_SamplePointCC = new TrackPoint();
	
	/**
	 * Sized for six cars. They are filled by the distance sort in update.
	 */
	private CarState sortedCars[] = new CarState[6];
	private int sortedIndexes[] = new int[6];
	private Car remainingCars[] = new Car[6];
	private TrackPoint m_SamplePointLeaderCar = new TrackPoint();
	private TrackPoint m_CameraDir = new TrackPoint();
	/**
	 * Bounds of the event being drawn, as left, top, right and bottom in screen pixels.
	 */
	private int [] carScreenBounds = new int[4];
	
	//
	
	public final Car getPlayer()
	{
		return cars[0];
	}
	
	//
	
	final RoadModel getRoad()
	{
		return m_RoadModel;
	}
	
	//
	
	public final Car getCar( int index )
	{
		return cars[index];
	}
	
	// the only hint is the boost hint that RaceManager.initHints wraps and the HUD shows
	
	final int getHintCount()
	{
		return 1;
	}
	
	/**
	 * The engine acts as its own single hint. isActive and dismiss read and write the global
	 * GameConfig.hideTexts flag, so a dismissal lasts until other code clears that flag.
	 */
	final RaceEngine getHint( int index )
	{
		return this;
	}
	
	final boolean isActive()
	{
		return !GameConfig.hideTexts;
	}
	
	final void dismiss()
	{
		GameConfig.hideTexts = true;
	}
	
	//
	
	RaceEngine()
	{
		// The nine road textures and the camera set up here are shared by every level.
		// loadRoadEnvironment chooses one texture per level.
		backgroundImage = null;
		ImageLoader.preload( "/gameplay/clouds.png" );

		tmpOldCar = null;
		tmpNewCar = null;

		dust = null;
		
		//
		
		resultTimes = new int[12];

		//
		
		debrisBuffer = null;

		//
		
		spriteCount = 0;
    	sprites = new Sprite[320];

		//
		
		roadTextures[0] = ImageLoader.load( "/gameplay/Road1.png", 0, 0, null, null );
		roadTextures[1] = ImageLoader.load( "/gameplay/Road2.png", 0, 0, null, null );
		roadTextures[2] = ImageLoader.load( "/gameplay/Road3.png", 0, 0, null, null );
		roadTextures[3] = ImageLoader.load( "/gameplay/Road4.png", 0, 0, null, null );
		roadTextures[4] = ImageLoader.load( "/gameplay/Road5.png", 0, 0, null, null );
		roadTextures[5] = ImageLoader.load( "/gameplay/Road6.png", 0, 0, null, null );
		roadTextures[6] = ImageLoader.load( "/gameplay/Road7.png", 0, 0, null, null );
		roadTextures[7] = ImageLoader.load( "/gameplay/Road8.png", 0, 0, null, null );
		roadTextures[8] = ImageLoader.load( "/gameplay/Road9.png", 0, 0, null, null );

		//
		
		m_SamplePoint = new TrackPoint();
		m_PathPoint = new PathPoint();
		m_SamplePointCC = new TrackPoint();

		//
		
		this.sortedCars = new CarState[6];
		this.sortedIndexes = new int[6];
		this.remainingCars = new Car[6];
		this.m_SamplePointLeaderCar = new TrackPoint();
		this.m_CameraDir = new TrackPoint();

		//
		
		carScreenBounds = new int[4];
		m_Camera = new Camera();
		
		m_Camera.init( 180, 90 );
	}
	
	//
	
	public final void setRivalTimes( int fastest, int slowest )
	{
		// Slot 0 takes the player's last lap. Each rival slot i blends the two bounds with weight
		// a = i * 4096 / 12 toward fastest, so slot 1 (a = 341) lands near slowest and slot 11 (a
		// = 3754) lands near fastest.
		resultTimes[0] = cars[0].getLastLapTime();
		for( int i = 1; i < 12; i++ )
		{
			long a = i * 4096 / 12;
			// The jitter, nextInt(250) minus 500, is added before the division by 4096, so it can
			// only move the result by one. For example, with fastest 138000, slowest 190000 and i
			// = 6, the blend is exactly 164000 * 4096, and the negative jitter makes the truncated
			// result 163999.
			long jitter1 = RandomUtil.nextInt( 250 ) - 500L;
			long jitter2 = RandomUtil.nextInt( 250 ) - 500L;
			
			resultTimes[ i ] = (int) ( fastest * a + slowest * ( 4096L - a ) + jitter1 );
			resultTimes[ i ] /= 4096;
			resultTimes[ i ] = (int) ( fastest * a + slowest * ( 4096L - a ) + jitter2 );
			resultTimes[ i ] /= 4096;
		}
	}
	
	//
	
	public final void clearDebris()
	{
		debrisBuffer = new int[0];
	}
	
	//
	
	private void loadRoadEnvironment( int index )
	{
		int g = 0;
		int r = 0;
		
		// The renderer, sprites and dust are rebuilt only when no renderer exists or the
		// environment id has changed. Otherwise the current setup is kept.
		if ( m_RoadRenderer == null || m_RoadRenderer.environmentId != index )
		{
			
			dust = new GameImage[9];

			dust[0] = ImageLoader.load( "/gameplay/dust1_1.png" , 0 , 0 , null , null );
			dust[1] = ImageLoader.load( "/gameplay/dust1_2.png" , 0 , 0 , null , null );
			dust[2] = ImageLoader.load( "/gameplay/dust1_3.png" , 0 , 0 , null , null );
			
			dust[3] = ImageLoader.load( "/gameplay/s_right_1.png" , 0 , 0 , null , null );
			dust[4] = ImageLoader.load( "/gameplay/s_right_2.png" , 0 , 0 , null , null );
			dust[5] = ImageLoader.load( "/gameplay/s_right_3.png" , 0 , 0 , null , null );
			
			dust[6] = ImageLoader.load( "/gameplay/s_left_1.png" , 0 , 0 , null , null );
			dust[7] = ImageLoader.load( "/gameplay/s_left_2.png" , 0 , 0 , null , null );
			dust[8] = ImageLoader.load( "/gameplay/s_left_3.png" , 0 , 0 , null , null );
			
			for ( int i = 0; i < 320; i++ )
			{
				sprites[i] = new Sprite( this );
			}

			m_RoadRenderer = new RoadRenderer();
			
			m_RoadRenderer.renderMode = 0;
			
			System.out.println( "Prepare road env = " + index );
			
			// The road texture follows the level id modulo 9, while the colours follow the
			// environment id.
			int textureIndex = levelId % roadTextures.length;
			
			roadTextureImage = roadTextures[ textureIndex ];
			
			//

			{
				m_RoadRenderer.renderMode = 1;
				{
					m_RoadRenderer.environmentId = index;
					
					// Environment 4 reads roadColors[3] and groundColors[3]. The road colour is
					// split into the start channels and the ground colour into the end channels.
					r = roadColors[ ( index - 1 ) % roadColors.length ];
					g = groundColors[ ( index - 1 ) % groundColors.length ];
					
					m_RoadRenderer.redStart = ( ( r >> 16 )  & 0xff);
					m_RoadRenderer.greenStart = ( ( r >> 8 ) & 0xff);
					m_RoadRenderer.blueStart = ( ( r >> 0 ) & 0xff);
					
					m_RoadRenderer.redEnd = ( ( g >> 16 )  & 0xff);
					m_RoadRenderer.greenEnd = ( ( g >> 8 ) & 0xff);
					m_RoadRenderer.blueEnd = ( ( g >> 0 ) & 0xff);					
	
					if ( roadTextureImage != null )
					{
						m_RoadRenderer.captureSource( roadTextureImage.image );
					}
					
					// The road is built 380 units deep. After the shift, k equals 380 *
					// segmentLength / 4096, so a segmentLength of 4096 gives k = 380.
					long distance = 380L * m_Track.segmentLength;
					
					int k 	= (int)( ( distance ) >> 12 );
					
					m_RoadRenderer.build( k, m_Track.rowScales, m_Track.distance );
				}
				
			}
		}
	}
	
	//
	
	public final void loadLevel( DataInputStream dis , int level )
	{
		// The level must lie between 0 and 14, since it indexes m_EventIDs and later cameraModes.
		levelId = level;
		
		int eventId = m_EventIDs[ level ];
		
		System.out.println( "Level ID = " + levelId + " Ev ID =  " + eventId );
		
		backgroundImage = null;
		horizonImage = null;
		roadTextureImage = null;
		
		// The old player car releases its segment and the car array is dropped, so createCars has
		// to run again before start.
		if ( cars != null && cars[0] != null )
		{
			cars[0].clearSegment();
			cars[0] = null;			
			cars = null;
		}
		
		int trackIndex = level;
		
		// Game mode 1 always uses track index 10, whatever the level.
		if ( RaceManager.m_nGameMode == 1 )
		{
			trackIndex = 10;
		}
		
		// The stream is read only when the track index differs from RoadModel.lastTrackIndex. In
		// that case the environment is also prepared. Otherwise the loaded road model is reused
		// and dis is left unread.
		if ( trackIndex != RoadModel.lastTrackIndex )
		{
			if ( m_RoadModel != null )
			{
				m_RoadModel.release();
				m_RoadModel	= null;
			}
			
			m_RoadModel = new RoadModel();
			
			if ( m_Mission == null )
			{
				m_Mission = new Mission();
			}
			
			// The mission must be read before createCheckPoints, which takes it as input. An
			// exception at any step is caught and loading carries on.
			try
			{
				System.out.println( "m_Track.deSerialize(dis) start..." );
				m_RoadModel.deserialize( dis );
				
				System.out.println( "m_Mission.deSerialize(dis) start..." );
				m_Mission.deserialize( dis );
				
				System.out.println( "m_Track.CreateCheckPointsFromMissionParams start..." );
				m_RoadModel.createCheckPoints( m_Mission );
			}
			catch ( Exception ex )
			{
				
			}
			
			loadRoadEnvironment( eventId );
		}
		
		// Load horizon
		
		// (1 2 3) => 1, (4 5 6) => 2, others => 3
		int hId;
		
		{
			if ( eventId <= 3 )
			{
				hId = 1;
			}
			else if ( eventId <= 6 )
			{
				hId = 2;				
			}
			else
			{
				hId = 3;
			}
		}
		
		GameImage backgroundSrc = null;
		// The background keeps its source width and is stretched to the full screen height.
		if ((backgroundSrc = ImageLoader.load( "/gameplay/BackGround" + eventId + ".png" , 0 , 0 , null , null )) != null)
		{
			backgroundImage = new GameImage();
			backgroundImage.width	= backgroundSrc.image.getWidth();
			backgroundImage.height	= GameConfig.screenHeight;
			backgroundImage.anchor	= backgroundImage.anchor;
			backgroundImage.image	= Graphics.scale( backgroundSrc.image, backgroundImage.width, backgroundImage.height );
		}
		
		ImageLoader.load( "/gameplay/Horiz1Texture" + hId + ".png" , 0 , 0 , null , null );
		horizonImage = ImageLoader.load( "/gameplay/Horiz2Texture" + hId + ".png" , 0 , 0 , null , null );

		//
		
		cameraX = 4096;
		cameraSpeed = 0;
		
		m_Track.setNode( null );
		
		// The camera may move at most 25 * 0x4000 = 409600, that is 100 units, to either side.
		m_RoadModel.cameraBorder.left = -25 * 0x4000;
		m_RoadModel.cameraBorder.right =  25 * 0x4000;
		
		//
		
		m_Track.setNode( m_RoadModel.startNode );
			
		//
		
		gameState = ENGINE2D_STATE_UNDEFINED;
		
		m_RoadModel.startFinishState = 0;
		
		m_RoadModel.finishState = 0;
		
		// 4096000 is 1000 units.
		m_RoadModel.maxProgress = 4096000L;
		
		//
		
		m_Camera.mode = cameraModes[ levelId ];
		
		//
		
		elapsedTime = 0;	
	}
	
	//
	
	public final void start()
	{
		// The cars array must already exist, since this loop reads numCars entries. elapsedTime
		// restarts so that race time counts from here.
		for( int i = 0; i < numCars; i++ )
		{
			cars[i].beginRace();
		}
		
		gameState = ENGINE2D_STATE_START_ROUTINE;
		
		elapsedTime = 0;
	}
	
	//
	
	public final long getTrackHeight()
	{
		// Finds the screen row of the farthest visible depth and returns the road scale there. For
		// example, with screenY 100, horizon 300 and lscal 900 << 12, the row is 409600 * 3686400
		// / 4915200 / 4096 = 75. A row at or past track.distance returns -4096.
		Track track			= m_Track;
		long lscal			= lengthScale << 12;
		
		long dist		= lscal;
		long screenY	= ( 0 + track.screenY ) * 4096;
		
		screenY *= dist;
		screenY /= ( 4096 * track.horizon + dist );

		int arrId 	= (int)( screenY / 4096L );
		
		if ( arrId >= track.distance )
		{
			return -4096;
		}
		
		return track.segmentLength * track.rowScales[ arrId ] / 4096L;
	}
	
	//
	
	public final void createTrack( int width, int height, int distance, int screenY, int horizon, long storageSegmentLength , int segLengthInM )
	{
		// The new Track replaces m_Track at once. The row and scale tables are computed before any
		// lookups use them.
		Track track = new Track();
		
		m_Track = track;
		
		track.width = width;
		track.height 	= height;
		track.screenY	= screenY;
		track.horizon	= horizon;
		track.distance = distance;
		track.segmentLength	= storageSegmentLength;
		
		track.computeRows();
		track.computeScales();

		
		//
		
		int r, g, b;
		
		// The segment types fill bands from the far end at about 10, 16, 25, 40, 55, 70 and 85
		// percent, so every index gets a type. With distance 100, indices 99 to 91 get type 0, 90
		// to 85 type 1, 84 to 75 type 2, 74 to 61 type 3, 60 to 45 type 4, 44 to 31 type 5, 30 to
		// 15 type 6 and 14 to 0 type 7.
		track.segmentTypes = new int[distance];
		
		// segment types are filled from the far end towards the start
		r = distance - (int) ( distance * 409L / 4096L );
		
		for ( int i = distance - 1; i >= r; i-- )
		{
			track.segmentTypes[i] = 0;
		}
		
		g = distance - (int) ( distance * 655L / 4096L );
		
		for ( int i = r - 1; i >= g; i-- )
		{
			track.segmentTypes[i] = 1;
		}

		b = distance - (int) ( ( (long) distance << 10 ) / 4096L );
		
		for ( int i = g - 1; i >= b; i-- )
		{
			track.segmentTypes[i] = 2;
		}
		
		r = distance - (int) ( distance * 1638L / 4096L );
		
		for ( int i = b - 1; i >= r; i-- )
		{
			track.segmentTypes[i] = 3;
		}
		
		g = distance - (int) ( distance * 2253L / 4096L );
		
		for ( int i = r - 1; i >= g; i-- )
		{
			track.segmentTypes[i] = 4;
		}
		
		b = distance - (int) ( distance * 2867L / 4096L );
		
		for ( int i = g - 1; i >= b; i-- )
		{
			track.segmentTypes[i] = 5;
		}
		
		r = distance - (int) ( distance * 3482L / 4096L );
		
		for ( int i = b - 1; i >= r; i-- )
		{
			track.segmentTypes[i] = 6;
		}
		
		for ( int i = r - 1; i >= 0; i-- )
		{
			track.segmentTypes[i] = 7;
		}
		
		// Set camera position at the drawing start
		
		cameraX = 4096;
		cameraSpeed = 0;
		
		m_Track.setNode( null );
		
		cameraY = 21;
	}
	
	//
	
	public final void applyCarInput( int packedControls )
	{
		// Every car receives packedControls through setLapCount. The state is then reset to
		// UNDEFINED, so update stops checking for the finish until start runs again.
		for ( int i = 0; i < numCars; i++ )
		{
			cars[i].setLapCount( packedControls );
		}
		
		gameState = ENGINE2D_STATE_UNDEFINED;
	}

	/**
	 * Centres the image on cx with its bottom edge on bottomY, and passes flags through as the
	 * transform. For example, a 40 by 30 image at cx 100 and bottomY 200 is drawn with its
	 * top-left corner at (80, 170).
	 */
	private static void drawCenteredImage( Image image, int cx, int bottomY, int flags )
	{
		int dx = cx - image.getWidth() / 2;
		int dy = bottomY - image.getHeight();
		Graphics.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), flags, dx, dy, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP );
	}

	final void update()
	{
		elapsedTime += frameDelta;
		
		// Cars must move before the camera reads the player's progress below.
		for ( int i = 0; i < numCars; i++ )
		{
			cars[i].update();
		}
		
		//
		
		// check if finished
		if ( gameState == ENGINE2D_STATE_START_ROUTINE )
		{
			// The check runs only from START_ROUTINE, so the change to ON_FINISH happens once per
			// race.
			if ( cars[ 0 ].getStage() == 2 )
			{
				gameState = ENGINE2D_STATE_ON_FINISH;

				System.out.println("Change state to ENGINE2D_STATE_ON_FINISH");
			}
		}
		
		cameraX = cars[ 0 ].getProgress() - 102400L;
		
		cameraSpeed = cars[ 0 ].speed;
		
		// Finds the player's path point so the lateral offset there can be copied into the
		// player's view.
		m_RoadModel.locatePath( cars[ 0 ].getProgress() , 0L , null , m_PathPoint , m_SamplePoint );

		cars[ 0 ].getView().offset = m_PathPoint.offset;
		
		
		// Wraps the camera into the road length, and resets the node to the start when it passes
		// the end. For example, a cameraX of -100 becomes length - 100.
		if ( cameraX > m_RoadModel.length )
		{
			cameraX -= m_RoadModel.length;
			
			m_Track.setNode( m_RoadModel.startNode );
		}
		else if ( cameraX < 0 )
		{
			cameraX = m_RoadModel.length + cameraX;
		}
				
		//
		
		for ( int i = 0; i < numCars; i++ )
		{
			// Works on a copy of the cars so the sort can clear the cars it has picked. Each pass
			// takes the largest total distance and fills slots from the end. A car at or below
			// -4096 is never picked, so the loop stops and leaves the older entries in the
			// remaining slots.
			remainingCars[ i ] = cars[ i ];
		}
		
		// order cars by distance, farthest last
		for ( int i = 0; i < numCars; i++ )
		{
			int maxIndex = -1;
			long maxDist = -4096;
			
			for ( int k = 0; k < numCars; k++ )
			{
				if ( remainingCars[ k ]!= null )
				{
					if ( remainingCars[ k ].getTotalDist() > maxDist )
					{
						maxIndex = k;
						maxDist	= remainingCars[ k ].getTotalDist();
					}
				}
			}
			
			if ( maxIndex >= 0 )
			{
				sortedCars[ numCars - 1 - i ] = remainingCars[maxIndex].getView();
				sortedIndexes[ numCars - 1 - i ]	= maxIndex;
				remainingCars [ maxIndex ] = null;
			}
			else
			{
				break;
			}
		}
		
		
		// Passes the sorted views to the road model, which fills m_CameraDir and returns the node
		// where the row scan starts.
		TrackNode frameNode = m_RoadModel.prepareFrame( cameraX, cameraSpeed, null, m_Track.viewOffset, m_CameraDir, sortedCars, numCars );

		
		m_Track.setNode( frameNode );
		
		
		cameraHeading = TrackPoint.getHeading( m_CameraDir );
    			
		// sky
		
		if ( backgroundImage != null )
		{
			// Tiles the sky across the width, using width / imageWidth + 1 copies. A width of 240
			// with a 100-pixel image draws three copies covering 300 pixels.
			int width = backgroundImage.image.getWidth();
			int tx = 0;
			int offset = m_Track.width / width;
			
			for ( int i = 0; i <= offset; i++ )
			{
				Graphics.drawImage( backgroundImage , tx, 0 - cameraY , javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP );
				tx += width;
			}
		}
		else
		{
			// With no background, two solid fills are drawn: one band as tall as distance at the
			// bottom, and the sky colour above it.
			Graphics.fillRect( 0xFFFFFFFF , 0,  m_Track.height - m_Track.distance - cameraY, m_Track.width, m_Track.distance );
			Graphics.fillRect( 0xFF8FAFFF, 0,  - cameraY, m_Track.width, m_Track.height - m_Track.distance );
		}
		
		if ( showHorizon && horizonImage != null )
		{
			int stripHeight = m_Track.distance;
			
			// uses the row count of the previous frame
			if ( spriteCount < stripHeight )
			{
				stripHeight = spriteCount;
			}
						
			{
				int baseline = ( m_Track.height - stripHeight - horizonImage.getHeight() ) + 3;
				
				m_RoadRenderer.horizonY = m_Track.height - baseline - horizonImage.getHeight() ;
			}
			
			GameImage horizonImg = horizonImage;

			// screenX always starts at 0, and the do-while draws at least one tile before stepping
			// across the full track width.
			int endX = m_Track.width;
			int screenX = 0;
			int step = horizonImg.getWidth();
			
			screenX = 0;
			screenX %= step;
			
			if( screenX > 0 )
			{
				screenX = -screenX;
			}
			
			do
			{
				Graphics.drawImage( horizonImg, screenX, 0, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP );
				screenX += step;
			}
			while ( screenX < endX );
		
		}
		
		//
		
		spriteCount = 0;
		
		{
			TrackNode node = m_Track.getNode();
			
			// lastRow keeps the rows in rising order, and skipCount counts rows where this and the
			// previous distance were both negative. On the eleventh such row the scan stops.
			int lastRow = -1;
			int skipCount = 0;
			long lastYCoordinate = -4096;
			
			spriteCount = 0;
			
			if ( scanTrack )
			{
				// scan the screen rows from the bottom up and project each onto the track
				for ( int i = 0; i <= 300; i++ )
				{
					// Screen rows are taken from the bottom upward, up to 301 of them.
					int screenRow = m_Track.height - 1 - i;
					
					long screenY	= i << 12;
					long r2	= m_Track.horizon << 12;
					long t2 = i - m_Track.screenY << 12;

					// Normalises the vector (horizon, i - screenY) to unit length. Its two parts
					// are then scaled by viewOffset into the offsets used for projection.
					long screenRatio = MathUtil.sqrt( r2 * r2 / 4096L + t2 * t2 / 4096L );
					
					long trackX = ( r2 << 12 ) / screenRatio;
					long trackY = ( t2 << 12 ) / screenRatio;
					
					long offsetX = (long)( trackX * ( m_Track.viewOffset / 4096.0F ) );
					long offsetZ = (long)( trackY * ( m_Track.viewOffset / 4096.0F ) );
					
					// distance / progress
					long distance = m_RoadModel.projectDistance( screenY , 0L , offsetZ + screenY , offsetX , node );
					
					if ( distance < 0 && lastYCoordinate < 0 && ++skipCount > 10 )
					{
						break;
					}
					
					lastYCoordinate = distance;
					
					// The scan ends when the road model cannot place the distance on a node, or
					// when the row would run backwards.
					TrackNode nextNode = RoadModel.locate( distance , node , m_SamplePointCC );
					
					if ( nextNode == null )
					{
						break;
					}
					
					long sampleDistance = m_SamplePointCC.distance;
					node = nextNode;
					
					int row = m_Track.getRow( distance );
					
					if ( row < lastRow )
					{
						break;
					}
					
					lastRow = row;
					
					int startX = (int)( m_Track.getLateralOffset( sampleDistance, distance ) * m_Track.segmentLength / 16777216L );
					
					// The fog value repeats every 256 units along the road. For example, a total
					// of 300 units gives 300 % 256 = 44.
					long fogStep = ( cameraX + distance ) / 4096L % 256L;
					
					sprites[ spriteCount ].distance = distance;
					sprites[ spriteCount ].row = row;
					sprites[ spriteCount ].x = startX + m_Track.width / 2;
					sprites[ spriteCount ].y = screenRow - cameraY;
					sprites[ spriteCount ].fog = fogStep;
											
					spriteCount ++;
				}
			}
		}
		
		// The topmost scanned row sets the renderer's horizon, which is kept at least a third of
		// the screen height down. A screen height of 320 gives a minimum of 106.
		int horizonY = ( GameConfig.screenHeight - cameraY ) - sprites[spriteCount-1].y;
		if ( horizonY < GameConfig.screenHeight / 3 )
		{
			horizonY = GameConfig.screenHeight / 3;
		}
		
		m_RoadRenderer.horizonY = horizonY;
		
		
		// Every frame starts from the default frame count. Objects switch it to objectFrameCount
		// while they are drawn.
		GameImage.frameCount = GameImage.defaultFrameCount;
		
		if ( processEvents )
		{
			// Rows are drawn from the farthest down to the nearest, so nearer rows cover farther
			// ones.
			for( int y = spriteCount - 1; y >= 0; y-- )
			{
				int queueSize = m_RoadModel.events.size();
				
				// The queue is walked from its end so that removeElementAt does not shift entries
				// that are still to be visited. An event is handled at the first row whose
				// distance is not greater than its z.
				for( int i2 = queueSize - 1; i2 >= 0; i2-- )
				{
					CarState state = (CarState)m_RoadModel.events.elementAt( i2 );
					
					if ( state.z >= 0 && state.z <= ( lengthScale << 12 ) )
					{
						if ( !( state.z < sprites[ y ].distance ) )
						{					
							// compute object position & scale
							{
								Track track			= m_Track;
								
								// The bottom edge is the row projected from z, in the same way as
								// getTrackHeight. Scale comes from the distance sqrt(y^2 + z^2).
								// Width gives the half-width, height the top edge, and y lifts
								// both edges.
								carScreenBounds[3] = (int)( ( 0 + track.screenY ) * 4096 * state.z / ( 4096 * track.horizon + state.z ) / 4096L );
								
								long scale			= track.getScale( MathUtil.sqrt( state.y * state.y / 4096L + state.z * state.z / 4096L ) );
								
								long widthRatio = state.width * ( scale / 2L ) / 4096L;
								long heightOffset = state.height * scale / 4096L;
								long heightOffset2 = state.y * scale / 4096L;
								
								widthRatio = widthRatio * track.segmentLength / 4096L;
								heightOffset = heightOffset * track.segmentLength / 4096L;
								
								carScreenBounds[1] = carScreenBounds[3] + (int)( heightOffset / 4096L );
								carScreenBounds[1] = (int)( carScreenBounds[1] + heightOffset2 / 4096L );
								carScreenBounds[3] = (int)( carScreenBounds[3] + heightOffset2 / 4096L );
								
								long trackX = track.getLateralOffset( state.x, state.z );
								
								int screenX = (int)( trackX * track.segmentLength / 4096L / 4096L );
								
								carScreenBounds[0] = screenX - (int) widthRatio / 4096;
								carScreenBounds[2] = screenX + (int) widthRatio / 4096;
								
								// Projected heights count upward from the bottom, so they are
								// turned into screen y, and x is centred on the track width.
								carScreenBounds[1] = m_Track.height - carScreenBounds[1];
								carScreenBounds[3] = m_Track.height - carScreenBounds[3];
																
								carScreenBounds[0] += ( m_Track.width / 2 );
								carScreenBounds[2] += ( m_Track.width / 2 );
							}
							
							// An event lying fully off screen, or whose centre is off screen, is
							// removed from the queue without being drawn.
							if ( carScreenBounds[0] > m_Track.width || carScreenBounds[2] < 0 )
							{
								m_RoadModel.events.removeElementAt( i2 );
								continue;
							}
							
							int centerX = 0;
							
							centerX = ( carScreenBounds[0] + carScreenBounds[2] ) / 2;
							
							if ( centerX > m_Track.width || centerX < 0 )
							{
								m_RoadModel.events.removeElementAt( i2 );
								continue;
							}
							
							int yCoord = carScreenBounds[3];
							
							// An event with a positive delay is not drawn, but it is still removed
							// at the end of this block.
							if ( state.delay <= 0 )
							{
								if ( state.type == 0 )
								{
									int imgIndex = 0;
									
									GameImage.frameCount = GameImage.objectFrameCount;
									
									if ( state.sprite != null )
									{								
										// Nearer objects get later frames. With four frames and z
										// at half of lengthScale << 12, the index is 4 * 2048 /
										// 4096 = 2, so frame 4 - 1 - 2 = 1 is drawn.
										imgIndex = GameImage.frameCount * (int)( state.z / lengthScale ) / 4096;
										
										if ( imgIndex >= GameImage.frameCount )
										{
											imgIndex = GameImage.frameCount - 1;
										}
										
										if ( imgIndex < 0 )
										{
											imgIndex = 0;
										}
										
										imgIndex = (GameImage.frameCount - 1 - imgIndex);
										
										drawCenteredImage( state.sprite.frames[imgIndex], centerX, yCoord - cameraY, state.flags );
									}
								}
								else
								{
									int imgIndex = 0;
					
									GameImage.frameCount = GameImage.defaultFrameCount;
									
									// Adding 150 << 12 measures the car as if it were 150 units
									// farther away before the frame is chosen. The index is then
									// clamped and reversed as for objects.
									imgIndex = GameImage.frameCount * (int)( ( state.z + (4096 * 150) ) / lengthScale ) / 4096;
									
									if ( imgIndex >= GameImage.frameCount )
									{
										imgIndex = GameImage.frameCount - 1;
									}
									
									if ( imgIndex < 0 )
									{
										imgIndex = 0;
									}
									
									imgIndex = (GameImage.frameCount - 1 - imgIndex);
									
									//
									
									int carIndex = 0;
									
									// Event type 1 is the player car 0, and type k is cars[k - 1].
									carIndex = ( state.type - 1 );								
									
									int carSpriteIndex = 3;
									int carFlip = 0;
									
									// Headings use 4096 per degree, so 737280 is 180 degrees. A
									// relative heading of 200 << 12 wraps to -160 << 12.
									long relHeading = TrackPoint.getHeading( cars[carIndex].offset ) - cameraHeading;
									
									// wrap the relative heading around the circle
									if ( relHeading > 737280L )
									{
										relHeading -= 1474560L;
									}
									else if ( relHeading < -737280L )
									{
										relHeading += 1474560L;
									}
									
									// Rival cars use sprite 0 past 35 degrees, sprite 1 past 20
									// degrees, and sprite 2 past a raw value of 10, which is not
									// shifted. Sprite 3 faces straight ahead. A positive angle
									// also sets the flip. At the finish only the sprite becomes 3,
									// and the flip stays as chosen.
									if ( state.type > 1 )
									{
										if ( relHeading > 35 << 12 )
										{
											carSpriteIndex = 0;
											carFlip = 2;
										}
										else if ( relHeading > 20 << 12 )
										{
											carSpriteIndex = 1;
											carFlip = 2;
										}
										else if ( relHeading > 10 )
										{
											carSpriteIndex = 2;
											carFlip = 2;
										}
										else if ( relHeading < -(35 << 12 ) )
										{
											carSpriteIndex =  0;
										}
										else if ( relHeading < -(20 << 12) )
										{
											carSpriteIndex =  1;
										}
										else if ( relHeading < -10 )
										{
											carSpriteIndex =  2;
										}
										else
										{
											carSpriteIndex = 3;
											carFlip = 0;
										}
																	
										if ( gameState == ENGINE2D_STATE_ON_FINISH )
										{
											carSpriteIndex = 3;
										}
									}
									else // local car index = 1
									{
										// During a drift the player uses sprite 1 once the drift
										// value reaches 600, and sprite 2 below that. turnFrame
										// keeps the result, with a negative sign for left. After
										// the drift, turnFrame steps from ±1 to ±2 and then to 3,
										// so the sprite eases back through 2 and 3.
										if ( cars[carIndex].isDriftingRight() > 0 )
										{
											if ( cars[carIndex].driftRight < 600 )
												carSpriteIndex = 2;
											else carSpriteIndex = 1;
											
											cars[carIndex].turnFrame = carSpriteIndex;
										}
										else if ( cars[carIndex].isDriftingLeft() > 0 )
										{
											if ( cars[carIndex].driftLeft < 600 )
												carSpriteIndex = 2;
											else carSpriteIndex = 1;
											
											carFlip = 2;
											cars[carIndex].turnFrame = - carSpriteIndex;
										}
										else if ( cars[carIndex].turnFrame == 1 )
										{
											carSpriteIndex = 2;
											cars[carIndex].turnFrame = 2;
										}
										else if ( cars[carIndex].turnFrame == -1 )
										{
											carSpriteIndex = 2;
											cars[carIndex].turnFrame = -2;
											
											carFlip = 2;
											
										}	
										else if ( cars[carIndex].turnFrame == 2 )
										{
											carSpriteIndex = 3;
											cars[carIndex].turnFrame = 3;
										}
										else if ( cars[carIndex].turnFrame == -2 )
										{
											carSpriteIndex = 3;
											cars[carIndex].turnFrame = 3;
											carFlip = 2;
										}
									}
									
									
									// A nonzero penalty raises the car sprite by that many pixels.
									int penalty = 0;
									
									if ( ( penalty = cars[carIndex].penalty ) != 0 )
									{
										System.out.println( "JJJ = " + penalty );
									}
									
									// While the player boosts, sprite 0 replaces the turn sprite,
									// and it is flipped when the boost direction is positive.
									if ( state.type == 1 )
									{
										if( cars[ 0 ].getBoostDir() != 0 )
										{
											carSpriteIndex = 0;
											carFlip = ( cars[ 0 ].getBoostDir() > 0 ) ? 2 : 0;
										}									
	
										cars[carIndex].drawCar( centerX, yCoord - cameraY );
										
										drawCenteredImage( cars[carIndex].sprites[carSpriteIndex].frames[imgIndex], centerX, yCoord - cameraY - penalty , carFlip );
									}
									else
									{
										cars[carIndex].drawCar( centerX, yCoord - cameraY );
										
										drawCenteredImage( cars[carIndex].sprites[carSpriteIndex].frames[imgIndex], centerX, yCoord - cameraY - penalty , carFlip );
									}
								}			
							}
							
							// Every event that reached this point is removed, drawn or not, so it
							// is handled at most once per frame.
							m_RoadModel.events.removeElementAt( i2 );
						}
					}
				}
				
				// The row is drawn after the events that lie beyond it, so it covers any part of
				// them that it overlaps.
				m_RoadRenderer.drawRow( sprites[ y ].row, sprites[ y ].distance, sprites[ y ].x, sprites[ y ].y, sprites[ y ].fog );
			}
		}
		
		GameImage.frameCount = GameImage.defaultFrameCount;
		
		// The camera is updated and drawn last, over the road and the cars.
		if ( moveCamera && m_Camera != null )
		{
			m_Camera.update( frameDelta );
			m_Camera.draw();
		}
	}
	
	//
	
	public final void createCars( int numCars )
	{
		//
		
		this.numCars = numCars;
		
		// Per-car start values: distance shift, lateral shift, speed and angle delta, filled by
		// one of the createCars variants below.
		long shifts[]			= new long[ numCars ];
		long shiftsL[]			= new long[ numCars ];
		long speeds[]			= new long[ numCars ];
		long angleDeltas[]		= new long[ numCars ];
		String shortCarNames[]	= new String[numCars];
		
		shortCarNames[ 0 ] = NameStrings.playerName;
		
		if ( numCars > 1 )
		{
			shortCarNames[ 1 ] = GameConfig.textStore.getString( SystemContext.language , "ID_SHORT_NAME_1_1" );
		}
		
		if ( numCars > 8 )
		{
			for ( int i = 2; i < numCars; i++ )
			{
				shortCarNames[ i ] = GameConfig.textStore.getString( SystemContext.language , "ID_SHORT_NAME_1_" + ( i + 1 ) );
			}
		}
		
		// The car count picks the layout: 1, 2 and 6 have fixed tables, and any other count uses
		// the formula in createCars_Debug4.
		if ( numCars == 1 )
		{
			createCars_Debug( shifts, shiftsL, speeds, angleDeltas );
		}
		else if ( numCars == 2 )
		{
			createCars_Debug2( shifts, shiftsL, speeds, angleDeltas );
		}
		else if ( numCars == 6 )
		{
			createCars_Debug3( shifts, shiftsL, speeds, angleDeltas );
		}
		else
		{
			createCars_Debug4( shifts, shiftsL, speeds, angleDeltas );
		}
		
		// Car i, from the third car onward, takes the text key ID_SHORT_NAME_1_ with i + 1
		// appended, so cars[2] uses suffix 3.
		for ( int i = 2; i < numCars; i++ )
		{
			shortCarNames[ i ] = GameConfig.textStore.getString( SystemContext.language , "ID_SHORT_NAME_1_" + ( i + 1 ) );
		}
		
		// Each car is reset with its start values and label. The car objects must already exist,
		// which each variant ensures.
		for ( int i = 0; i < this.numCars; i++ )
		{
			cars[i].reset( shifts[i], shiftsL[i], speeds[i], angleDeltas[i] );
			cars[i].setLabel( shortCarNames[i] );
			
			System.out.println( "Name " + shortCarNames[i] );
		}
		
		gameState = ENGINE2D_STATE_UNDEFINED;
	}
	
	//
	
	private void createCars_Debug4( long shifts[], long shiftsL[], long speeds[], long angleDeltas[] )
	{
		// Cars are spaced 50 units apart, with lateral offsets of +0.5 for even indexes and -0.5
		// for odd ones (2048). Speeds cycle through 400, 450 and 500, and angle deltas through 80,
		// 90 and 100.
		tmpOldCar = null;
		
				
		for ( int i = 0; i < numCars; i++ )
		{						
			shifts[i] = ( ( 50 * (i) ) ) << 12;
			shiftsL[i] = ( ( (i % 2 == 0) ? 5 : -5 ) << 12 ) / 10;
			speeds[i] = ( 400 + ( i % 3 ) * 50 ) << 12;
			angleDeltas[i] = ( 80 + ( i % 3 ) * 10 ) << 12;
		}
		
		// car physical parameters
		
		cars = new Car[ numCars ];
		
		for ( int i = 0; i < numCars; i++ )
		{
			cars[i] = new Car( i );
		}
		
		for ( int i = 0; i < numCars; i++ )
		{
			// Each car receives the shared car array so it can see the others.
			cars[i].setOthers( numCars, cars );
		}
		
		// The player's shift becomes 50 * numCars, without the 12-bit shift, so four cars give
		// 200.
		shifts[0] = 50 * numCars;
		
		cars[0].setHumanControlled( 1 );
	}
	
	/**
	 * Creates the player car only.
	 */
	private void createCars_Debug( long shifts[], long shiftsL[], long speeds[], long angleDeltas[] )
	{
		// A single car never gets setOthers, since there are no other cars.
		tmpOldCar = null;
		
		numCars	= 1;
		
		shifts[0] = 400 << 12;
		shiftsL[0] = 0;
		speeds[0] = 450 << 12;
		angleDeltas[0] = 80 << 12;
				
		cars = new Car[ numCars ];
		
		for ( int i = 0; i < numCars; i++ )
		{
			cars[i] = new Car( i );
		}
		
		cars[0].setHumanControlled( 1 );
	}
	
	/**
	 * Creates the player and one bot.
	 */
	private void createCars_Debug2( long shifts[], long shiftsL[], long speeds[], long angleDeltas[] )
	{
		tmpOldCar = null;
		
		shifts[0] = 400 << 12;
		shifts[1] = 400 << 12;
		
		// 1 << 11 is 0.5, so the two cars start side by side at 400 units.
		shiftsL[0] = 1 << 11;
		shiftsL[1] = -( 1 << 11 );
		
		speeds[0] = 450 << 12;
		speeds[1] = 420 << 12;
		
		angleDeltas[0] = 80 << 12;
		angleDeltas[1] = 90 << 12;
		
		// car physical parameters
		
		cars = new Car[ numCars ];
		
		for ( int i = 0; i < numCars; i++ )
		{
			cars[i] = new Car( i );
		}
		
		for ( int i = 0; i < numCars; i++ )
		{
			cars[i].setOthers( numCars, cars );
		}
		
		cars[0].setHumanControlled( 1 );
	}
	
	//
	
	private void createCars_Debug3( long shifts[], long shiftsL[], long speeds[], long angleDeltas[] )
	{
		tmpOldCar = null;
		
		// Start distances in units, shifted into fixed point below. Car 3, for example, starts at
		// 300 << 12 = 1228800.
		int carPosition[] = new int[]{ 250, 260, 300, 300, 350, 350 };
		
		for ( int i = 0; i < numCars; i++ )
		{
			shifts[i] = carPosition[i] << 12;
		}
		
		for ( int i = 0; i < numCars; i++ )
		{
			// Lateral offsets are -0.5 for even indexes and +0.5 for odd ones, the reverse of
			// createCars_Debug4.
			shiftsL[i] = ( ( (i & 1) == 0 ? -5 : 5 ) << 12 ) / 10;
		}
		
		// Set players and bots speed and angle delta
		
		speeds[0]	= 450 << 12;
		speeds[1]	= 550 << 12;
		speeds[2]	= 500 << 12;
		speeds[3]	= 520 << 12;
		speeds[4]	= 450 << 12;
		speeds[5]	= 350 << 12;
		
		angleDeltas[0] = 80 << 12;
		angleDeltas[1] = 90 << 12;
		angleDeltas[2] = 115 << 12;
		angleDeltas[3] = 120 << 12;
		angleDeltas[4] = 110 << 12;
		angleDeltas[5] = 105 << 12;
		
		// car physical parameters
		
		cars = new Car[ numCars ];
		
		for ( int i = 0; i < numCars; i++ )
		{
			cars[i] = new Car( i );
		}
		
		for ( int i = 0; i < numCars; i++ )
		{
			cars[i].setOthers( numCars, cars );
		}
		
		cars[0].setHumanControlled( 1 );
	}
}
