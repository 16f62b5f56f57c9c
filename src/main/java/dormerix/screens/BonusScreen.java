/*
 * Tests the player's last lap time against the gold, silver and bronze limits in that order, so
 * the first limit it is strictly under gives the award. The text lines are built once in enter,
 * and render draws them every frame.
 */
package dormerix.screens;

import dormerix.core.GameConfig;
import dormerix.core.TextUtil;
import dormerix.engine.RaceManager;
import dormerix.screen.BaseScreen;
import dormerix.system.SystemContext;

/**
 * The award race's end: the award that the player's time earned against the level's times, or none.
 */
public final class BonusScreen extends BaseScreen
{
	String[] lines;

	public int enter()
	{
		// Three entries per track, one for each game mode: track 2 in mode 1 reads index 7.
		int index = RaceManager.m_nSelectedTrack * 3 + RaceManager.m_nGameMode;
		int time = RaceManager.raceEngine.getPlayer().getLastLapTime();
		String award = "ID_NO_AWARD";
		// A time equal to a limit misses that award and falls through to the next test.
		if ( time < RaceManager.goldTimes[index] )
		{
			award = "ID_GOLD_AWARD";
		}
		else if ( time < RaceManager.silverTimes[index] )
		{
			award = "ID_SILVER_AWARD";
		}
		else if ( time < RaceManager.bronzeTimes[index] )
		{
			award = "ID_BRONZE_AWARD";
		}
		lines = new String[] {
			GameConfig.textStore.getString( SystemContext.language, award ),
			GameConfig.textStore.getString( SystemContext.language, "ID_TIME" ) + " " + TextUtil.formatTime( time ) };
		return 1;
	}

	public void render()
	{
		drawLines( lines );
	}
}
