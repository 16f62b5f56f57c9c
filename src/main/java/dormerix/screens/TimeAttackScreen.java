/*
 * Builds the single line with the player's last lap time, formatted by TextUtil, once on entry;
 * render draws it each frame.
 */
package dormerix.screens;

import dormerix.core.GameConfig;
import dormerix.core.TextUtil;
import dormerix.engine.RaceManager;
import dormerix.screen.BaseScreen;
import dormerix.system.SystemContext;

/**
 * The drag race's end: the player's time.
 */
public final class TimeAttackScreen extends BaseScreen
{
	String[] lines;

	public int enter()
	{
		lines = new String[] { GameConfig.textStore.getString( SystemContext.language, "ID_TIME" ) + " "
				+ TextUtil.formatTime( RaceManager.raceEngine.getPlayer().getLastLapTime() ) };
		return 1;
	}

	public void render()
	{
		drawLines( lines );
	}
}
