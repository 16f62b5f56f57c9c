package dormerix.engine;

/**
 * What the HUD counts of a race: its time and speed level.
 */
final class RaceStats
{
	static void reset()
	{
		RaceManager.duration = 0;
		// Speed level starts at 1, not 0.
		RaceManager.speedLevel = 1;
	}
}
