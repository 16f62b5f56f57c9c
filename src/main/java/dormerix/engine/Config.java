package dormerix.engine;

/**
 * The game's settings and the player's standing.
 */
public final class Config
{
	// 0 easy, 1 medium, 2 hard
	public static int difficulty = 0;
	// the player's car model: /gameplay/car<index>_*.png
	public static int humanCarIndex = 1;
	// extra room the computer's cars keep, added to each move
	public static int spacing = 0;
	public static int maxGear = 5;
	public static int score = 0;

	/**
	 * Adds points as given, negative ones included, with no bound.
	 */
	public static void addScore( int points )
	{
		score += points;
	}
}
