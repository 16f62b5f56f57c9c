package dormerix.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import dormerix.engine.Config;
import dormerix.engine.RaceManager;

/**
 * Starts the race that the application properties choose: Race-Mode (0 circuit, 1 drag race,
 * 2 award race), Race-Level (0-11) and Race-Difficulty (0-2), each 0 where absent.
 */
public final class RacerMidlet extends MIDlet
{
	public static RacerMidlet instance;

	RaceCanvas canvas;

	protected void startApp()
	{
		// startApp can run again after a pause; only the first call sets up and starts the race.
		if ( canvas == null )
		{
			instance = this;
			RaceManager.m_nGameMode = property( "Race-Mode" );
			RaceManager.m_nSelectedTrack = property( "Race-Level" );
			Config.difficulty = property( "Race-Difficulty" );
			canvas = new RaceCanvas();
			Display.getDisplay( this ).setCurrent( canvas );
			canvas.startRace();
			new Thread( canvas ).start();
		}
	}

	private int property( String name )
	{
		String value = getAppProperty( name );
		// An absent property gives 0; a value that is not a whole number throws
		// NumberFormatException.
		return value == null ? 0 : Integer.parseInt( value.trim() );
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
		// Only stops the loop; the frame thread ends after the frame it is in.
		canvas.running = false;
	}

	/**
	 * Leaves the game.
	 */
	public void exit()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}
