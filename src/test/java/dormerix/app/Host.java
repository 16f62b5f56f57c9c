package dormerix.app;

import dormerix.engine.Config;
import dormerix.engine.RaceManager;
import dormerix.ui.ScreenManager;

/**
 * Starts the MIDlet once, headless in MicroEmulator, as a player would; a test then stops its
 * frame loop and runs the frames itself, 50 ms of game time each.
 */
public final class Host
{
	static RaceCanvas canvas;
	static long time;
	// the game state that the MIDlet's own frame loop reached after it started
	static int stateReached;

	public static synchronized void start() throws Exception
	{
		if ( canvas == null )
		{
			String jad = Host.class.getResource( "/race.jad" ).getFile();
			// A 240 x 320 device, the size that the tests' pixel coordinates assume.
			org.microemu.app.Headless.main( new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
					RacerMidlet.class.getName(), "--propertiesjad", jad } );
			canvas = RacerMidlet.instance.canvas;
			// Gives the MIDlet's own loop up to 100 x 100 ms to reach state 1, the running race.
			for ( int i = 0; i < 100 && RaceManager.raceEngine.getGameState() != 1; i++ )
			{
				Thread.sleep( 100 );
			}
			stateReached = RaceManager.raceEngine.getGameState();
		}
	}

	/**
	 * A new race as the MIDlet starts it, with the MIDlet's frame loop stopped.
	 */
	public static void race( int mode, int level, int difficulty ) throws Exception
	{
		start();
		// The sleep lets the loop's last frame end, so from here only the test advances game time.
		canvas.running = false;
		Thread.sleep( 100 );
		RaceManager.m_nGameMode = mode;
		RaceManager.m_nSelectedTrack = level;
		Config.difficulty = difficulty;
		canvas.startRace();
		// Frames count on from now, each one 50 ms later than the last.
		time = System.currentTimeMillis();
	}

	public static void frames( int count )
	{
		for ( int i = 0; i < count; i++ )
		{
			canvas.frame( time += 50 );
		}
	}

	/**
	 * Runs the countdown: the race is on after it.
	 */
	public static void countdown()
	{
		// 61 frames of 50 ms, 3.05 s of game time.
		frames( 61 );
	}

	/**
	 * Runs frames until another screen than the race's shows, at most the given seconds of game time.
	 */
	public static void untilRaceEnds( int seconds )
	{
		Object screen = ScreenManager.current;
		// 20 frames of 50 ms make a second.
		for ( int i = 0; i < seconds * 20 && ScreenManager.current == screen; i++ )
		{
			frames( 1 );
		}
	}

	public static void key( int keyCode, boolean pressed )
	{
		if ( pressed )
		{
			canvas.keyPressed( keyCode );
		}
		else
		{
			canvas.keyReleased( keyCode );
		}
	}

	public static void pointer( int x, int y, boolean pressed )
	{
		if ( pressed )
		{
			canvas.pointerPressed( x, y );
		}
		else
		{
			canvas.pointerReleased( x, y );
		}
	}

	/**
	 * The colour of a pixel of the frame on the screen.
	 */
	public static int pixel( int x, int y )
	{
		int[] rgb = new int[1];
		// Paints a fresh frame at each call, so the pixel shows the state at that moment.
		javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage( 240, 320 );
		canvas.paint( frame.getGraphics() );
		frame.getRGB( rgb, 0, 1, x, y, 1, 1 );
		// Alpha is masked off so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}
}
