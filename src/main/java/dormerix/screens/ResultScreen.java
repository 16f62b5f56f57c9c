/*
 * Places the player, whose time is entry 0 of resultTimes, by counting the other entries strictly
 * lower, so tied times share the better place. Both lines are built once on entry.
 */
package dormerix.screens;

import dormerix.core.GameConfig;
import dormerix.core.TextUtil;
import dormerix.engine.RaceManager;
import dormerix.screen.BaseScreen;
import dormerix.system.SystemContext;

/**
 * The circuit race's result: the player's place among the twelve times and the player's time.
 */
public final class ResultScreen extends BaseScreen
{
	String[] lines;

	public int enter()
	{
		int[] times = RaceManager.raceEngine.resultTimes;
		// Example: times {90, 80, 95, 85} give two lower times, so place 3 / 4.
		int place = 1;
		for ( int i = 1; i < times.length; i++ )
		{
			if ( times[i] < times[0] )
			{
				place++;
			}
		}
		lines = new String[] {
			GameConfig.textStore.getString( SystemContext.language, "ID_PLACE" ) + " " + place + " / " + times.length,
			GameConfig.textStore.getString( SystemContext.language, "ID_TIME" ) + " " + TextUtil.formatTime( times[0] ) };
		return 1;
	}

	public void render()
	{
		drawLines( lines );
	}
}
