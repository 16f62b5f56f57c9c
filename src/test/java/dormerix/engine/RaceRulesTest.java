/*
 * Drives races through Host, then moves the player's car by hand and runs a few frames, checking
 * one rule at a time. The rules are checkpoints and the finish, hazards, bends, drag-race speed
 * steps, speed traps, steering hints and the road projection. Progress, speed and curvature are
 * fixed point with 12 fractional bits, so n << 12 is n units and 4096 is one.
 */
package dormerix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dormerix.app.Host;
import org.junit.Test;

public class RaceRulesTest
{
	private Car player;
	private RoadModel road;

	/**
	 * Runs the countdown and 40 more frames, so the car is already moving when a test moves it.
	 */
	private void race( int mode, int level ) throws Exception
	{
		Host.race( mode, level, 0 );
		Host.countdown();
		Host.frames( 40 );
		player = RaceManager.raceEngine.getPlayer();
		road = RaceManager.raceEngine.getRoad();
	}

	/**
	 * Both fields get the same value, so the next frame starts from this point rather than from
	 * the old position.
	 */
	private void moveTo( long progress )
	{
		player.progress = progress;
		player.lastProgress = progress;
	}

	@Test
	public void aCheckpointStartsTheBonusGaugeAndTheLastOneFinishesTheRace() throws Exception
	{
		race( 0, 0 );
		// segmentIndex is set to the checkpoint the car is placed one unit before; checkpoints are
		// stored in whole units, hence the shift.
		road.segmentIndex = 1;
		moveTo( ( (long) road.checkpoints[1] << 12 ) - 4096 );
		Host.frames( 2 );
		assertEquals( 2, road.segmentIndex );
		assertTrue( player.checkpointTime > 0 );
		// two seconds since the last checkpoint against its bonus: time in hand
		assertTrue( player.lapTime < 0 );
		assertEquals( 1, RaceManager.raceEngine.getGameState() );

		// Crossing the last checkpoint finishes the race: car stage 2 and game state 2.
		int last = road.checkpoints.length - 1;
		road.segmentIndex = last;
		moveTo( ( (long) road.checkpoints[last] << 12 ) - 4096 );
		Host.frames( 2 );
		assertEquals( 2, player.getStage() );
		assertEquals( 2, RaceManager.raceEngine.getGameState() );
		// The lap time should equal 1000 * elapsedTime / 4096 within 100, e.g. elapsedTime 40960
		// gives 10000.
		assertEquals( (int) ( 1000L * RaceManager.raceEngine.elapsedTime / 4096L ), player.getLastLapTime(), 100 );
	}

	@Test
	public void aHazardOnTheCarsSideSlowsItAndMakesItBounceOneOnTheOtherSideDoesNot() throws Exception
	{
		race( 0, 0 );
		// left becomes the first entry not above zero and right the first not below. Negative
		// entries are taken as left-side hazards, whose position is the entry negated.
		int left = 0;
		while ( road.hazards[left] > 0 )
		{
			left++;
		}
		int right = 0;
		while ( road.hazards[right] < 0 )
		{
			right++;
		}
		// Key 52 (the 4 key) held for 30 frames moves the car left of -1300 lateral, onto the left
		// side.
		Host.key( 52, true );
		Host.frames( 30 );
		Host.key( 52, false );
		assertTrue( player.getLateral() < -1300 );

		road.hazardIndex = right;
		// Placed half a unit before the right-side hazard, the car passes it keeping over 80% of
		// its speed, while the index moves on.
		moveTo( ( (long) road.hazards[right] << 12 ) - 2048 );
		long speed = player.speed;
		Host.frames( 1 );
		assertEquals( right + 1, road.hazardIndex );
		assertTrue( player.speed > speed * 8 / 10 );

		road.hazardIndex = left;
		moveTo( ( (long) -road.hazards[left] << 12 ) - 2048 );
		speed = player.speed;
		Host.frames( 1 );
		assertEquals( left + 1, road.hazardIndex );
		// The left-side hazard cuts the speed to at most 45% and sets a penalty.
		assertTrue( player.speed <= speed * 45 / 100 );
		assertTrue( player.penalty > 0 );
	}

	@Test
	public void aRightBendLowersTheSpeedTheCarDrivesFor() throws Exception
	{
		race( 0, 0 );
		TrackPoint pos = new TrackPoint();
		TrackPoint dir = new TrackPoint();
		long bend = 0;
		// locate returns the curvature at a progress; the search steps 64 units for the first bend
		// of at least 2000, and from 500 units for the first straight with 0.
		while ( road.locate( bend, 0, null, pos, dir ) < 2000 )
		{
			bend += 64L << 12;
		}
		long straight = 500L << 12;
		while ( road.locate( straight, 0, null, pos, dir ) != 0 )
		{
			straight += 64L << 12;
		}
		moveTo( straight );
		player.speed = 400L << 12;
		Host.frames( 10 );
		// At speed 400 the car speeds up on the straight but drops below 360 within ten frames in
		// the bend.
		assertTrue( player.speed > 400L << 12 );

		moveTo( bend );
		player.speed = 400L << 12;
		Host.frames( 10 );
		assertTrue( player.speed < 360L << 12 );
	}

	@Test
	public void inTheDragRaceTheSpeedStopsBelowEachStepUntilTheBoostKeyShiftsUp() throws Exception
	{
		race( 1, 0 );
		assertTrue( player.isAtSpeedStep() );
		long held = player.speed;
		Host.frames( 20 );
		assertEquals( held, player.speed );
		// One frame of key 50 (the 2 key) shifts up: speed passes the held step, then stops at the
		// next one within 40 frames.
		Host.key( 50, true );
		Host.frames( 1 );
		Host.key( 50, false );
		assertTrue( player.speed > held && !player.isAtSpeedStep() );
		Host.frames( 40 );
		assertTrue( player.isAtSpeedStep() && player.speed > held );
	}

	@Test
	public void aSpeedTrapPassedFasterThan350TakesFifteenPoints() throws Exception
	{
		race( 0, 0 );
		int points = RaceManager.startFlag;
		// checkpointPos is already in fixed point, unlike checkpoints; passing at 300 costs
		// nothing, and at 400 it costs 15.
		moveTo( road.checkpointPos[0] - 4096 );
		player.speed = 300L << 12;
		Host.frames( 1 );
		assertEquals( points, RaceManager.startFlag );
		moveTo( road.checkpointPos[1] - 4096 );
		player.speed = 400L << 12;
		Host.frames( 1 );
		assertEquals( points - 15, RaceManager.startFlag );
	}

	@Test
	public void theHintOfABendComesAheadOfItAndPointsItsWay() throws Exception
	{
		race( 0, 0 );
		TrackPoint pos = new TrackPoint();
		TrackPoint dir = new TrackPoint();
		int hints = 0;
		// The scan stops 600 units before the end, so the look-ahead 560 units past p stays on the
		// road.
		for ( long p = 0; p < road.length - ( 600L << 12 ); p += 16L << 12 )
		{
			int hint = road.getSteerHint( p, p + ( 16L << 12 ) );
			if ( hint != 0 )
			{
				hints++;
				long curvature = road.locate( p + ( 560L << 12 ), 0, null, pos, dir );
				// A hint points to the curvature 560 units ahead: positive for at least 1024,
				// negative for at most -1024, with size 2 beyond 2048.
				assertTrue( hint > 0 ? curvature >= 1024 : curvature <= -1024 );
				assertEquals( Math.abs( curvature ) > 2048 ? 2 : 1, Math.abs( hint ) );
			}
		}
		assertTrue( hints > 5 );
	}

	@Test
	public void theRoadRowsOfAFlatRoadLieAtTheProjectionsDepths() throws Exception
	{
		race( 0, 10 );
		Track track = RaceManager.raceEngine.m_Track;
		assertEquals( 4096, track.rowScales[0] );
		for ( int row = 1; row < track.distance; row++ )
		{
			// getRow maps a depth one unit past a row's depth back to that row, and scales fall
			// strictly with each row.
			assertEquals( row, track.getRow( track.rowDepths[row] + 4096 ) );
			assertTrue( track.rowScales[row] < track.rowScales[row - 1] );
			// Projecting row units straight ahead from the track's node lands within one unit of
			// the stored row depth.
			long depth = road.projectDistance( (long) row << 12, 0, (long) row << 12, 0, track.getNode() );
			assertEquals( track.rowDepths[row], depth, 4096 );
		}
		// past the road's rows the scan sees no road
		assertTrue( road.projectDistance( 0, 0, (long) track.distance << 12, 0, track.getNode() ) < 0 );
	}
}
