package dormerix.engine;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import dormerix.core.Logger;
import dormerix.system.Resources;

/**
 * The state that the game's menus keep for the race: the car's wear and the sounds.
 */
final class MenuState
{
	// the car's wear, 0-100: a worn car reaches lower speeds
	private int level = 0;
	private Player player;

	final int getLevel()
	{
		return level;
	}

	/**
	 * Plays /sounds/crash<index>.wav, stopping the sound before it.
	 */
	final void playSound( int index )
	{
		try
		{
			if ( player != null )
			{
				// Closing the player before makes one sound play at a time and frees what it held.
				player.close();
			}
			player = Manager.createPlayer( Resources.openStream( "/sounds/crash" + index + ".wav" ), "audio/x-wav" );
			player.start();
		}
		catch ( Exception e )
		{
			// A failed sound is only logged; the race goes on.
			Logger.log( 8, "sound " + index + ": " + e );
		}
	}
}
