package dormerix.engine;

/**
 * The levels open to the player; the first one is open from the start.
 */
final class Unlocks
{
	/**
	 * One flag per level, indexed by level number; twelve levels.
	 */
	static final boolean[] levels = { true, false, false, false, false, false, false, false, false, false, false, false };

	static void unlockAll()
	{
		for ( int i = 0; i < levels.length; i++ )
		{
			levels[i] = true;
		}
	}
}
