package dormerix.engine;

import dormerix.screen.BaseScreen;

/**
 * The state of a race that the race screen starts from.
 */
final class RaceState
{
	/**
	 * Lets go of every button and of the pause.
	 */
	static void reset()
	{
		TouchControlScreen.accelPressed = false;
		TouchControlScreen.brakePressed = false;
		TouchControlScreen.leftPressed = false;
		TouchControlScreen.rightPressed = false;
		BaseScreen.backPressed = false;
		// A button held when the last race ended does not carry into the new one.
		RaceManager.paused = false;
	}

	/**
	 * The player's points that the speed traps take.
	 */
	static void init()
	{
		RaceManager.startFlag = 100;
	}
}
