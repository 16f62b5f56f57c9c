/*
 * Runs whole races through Host for up to the given seconds of game time, countdown included, and
 * checks the end screen each mode leads to. Mode 0 leads to ResultScreen, mode 1 to
 * TimeAttackScreen and mode 2 to BonusScreen, and each screen's text lines are checked. It also
 * compares two difficulties, and drag races with and without shifting.
 */
package dormerix.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dormerix.app.Host;
import dormerix.core.TextUtil;
import dormerix.engine.Car;
import dormerix.engine.RaceEngine;
import dormerix.engine.RaceManager;
import dormerix.ui.ScreenManager;
import org.junit.Test;

public class RaceEndTest
{
	private static Car player()
	{
		return RaceManager.raceEngine.getPlayer();
	}

	@Test
	public void aCircuitRaceEndsOnTheResultWithThePlaceAmongTheTwelveTimes() throws Exception
	{
		Host.race( 0, 0, 0 );
		// 400 seconds allow at most 8000 frames of 50 ms before giving up on the screen change.
		Host.untilRaceEnds( 400 );
		ResultScreen result = (ResultScreen) ScreenManager.current;
		int[] times = RaceManager.raceEngine.resultTimes;
		assertEquals( player().getLastLapTime(), times[0] );
		assertTrue( times[0] > 100000 );
		int place = 1;
		for ( int i = 1; i < 12; i++ )
		{
			// Counts the same way as ResultScreen.enter, so ties with the player do not lower the
			// place.
			place += times[i] < times[0] ? 1 : 0;
		}
		assertEquals( "PLACE " + place + " / 12", result.lines[0] );
		assertEquals( "TIME " + TextUtil.formatTime( times[0] ), result.lines[1] );
	}

	@Test
	public void aHarderDifficultyMakesThePlayerSlowerAndTheRivalsFaster() throws Exception
	{
		Host.race( 0, 2, 0 );
		Host.untilRaceEnds( 400 );
		int easy = player().getLastLapTime();
		// The same track at difficulty 2 should give a slower player time than at difficulty 0.
		Host.race( 0, 2, 2 );
		Host.untilRaceEnds( 400 );
		int[] times = RaceManager.raceEngine.resultTimes;
		assertTrue( times[0] > easy );
		for ( int i = 1; i < 12; i++ )
		{
			// Each rival time should lie between the [2][2] entries of the two tables, with one
			// less allowed at the fast end.
			assertTrue( times[i] >= RaceEngine.fastestRivalTimes[2][2] - 1 && times[i] <= RaceEngine.slowestRivalTimes[2][2] );
		}
	}

	@Test
	public void aDragRaceShiftedAtEachGearUpBeatsTheComputersCarAndEndsOnThePlayersTime() throws Exception
	{
		Host.race( 1, 3, 0 );
		Host.countdown();
		// the boost key held shifts up at each step
		Host.key( 50, true );
		while ( player().getStage() != 2 )
		{
			Host.frames( 1 );
		}
		// When the player finishes, the computer's car is still at stage 1 and has covered less
		// distance.
		assertEquals( 1, RaceManager.raceEngine.getCar( 1 ).getStage() );
		assertTrue( player().getTotalDist() > RaceManager.raceEngine.getCar( 1 ).getTotalDist() );
		Host.untilRaceEnds( 10 );
		Host.key( 50, false );
		TimeAttackScreen end = (TimeAttackScreen) ScreenManager.current;
		assertEquals( "TIME " + TextUtil.formatTime( player().getLastLapTime() ), end.lines[0] );
	}

	@Test
	public void aDragRaceWithoutShiftingIsLostToTheComputersCar() throws Exception
	{
		Host.race( 1, 0, 0 );
		Host.countdown();
		// Without the boost key the computer's car reaches stage 2 while the player's is still at
		// stage 1.
		while ( RaceManager.raceEngine.getCar( 1 ).getStage() != 2 )
		{
			Host.frames( 1 );
		}
		assertEquals( 1, player().getStage() );
	}

	@Test
	public void anAwardRaceEndsOnTheAwardThatItsTimeEarned() throws Exception
	{
		Host.race( 2, 0, 0 );
		Host.untilRaceEnds( 400 );
		// Index 2 is track 0 times 3 plus mode 2.
		assertTrue( player().getLastLapTime() < RaceManager.goldTimes[2] );
		assertEquals( "GOLD AWARD", ( (BonusScreen) ScreenManager.current ).lines[0] );

		Host.race( 2, 0, 0 );
		Host.countdown();
		// Key 56 (the 8 key) brakes, as StartTest shows; 1200 frames hold it for 60 seconds,
		// pushing the time past the bronze limit.
		Host.key( 56, true );
		Host.frames( 20 * 60 );
		Host.key( 56, false );
		Host.untilRaceEnds( 400 );
		assertTrue( player().getLastLapTime() > RaceManager.bronzeTimes[2] );
		assertEquals( "NO AWARD", ( (BonusScreen) ScreenManager.current ).lines[0] );
	}
}
