/*
 * Finds the on-screen buttons by their colours in the painted frame, taps them through Host's
 * pointer calls and reads TouchControlScreen's flags. It also checks the pause menu and that no
 * buttons exist without a touch screen. Each test starts one frame after the countdown.
 */
package dormerix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dormerix.app.Host;
import dormerix.core.GameConfig;
import dormerix.screens.PauseMenu;
import dormerix.ui.MenuManager;
import dormerix.ui.ScreenManager;
import org.junit.Before;
import org.junit.Test;

public class TouchTest
{
	// the placeholder colours of the steering and the accelerator buttons
	private static final int STEER = 0x4646A0;
	private static final int ACCEL = 0x3CA03C;

	@Before
	public void race() throws Exception
	{
		Host.race( 0, 0, 0 );
		Host.countdown();
		Host.frames( 1 );
	}

	/**
	 * The middle row of the first run of the colour down the screen's column x, or -1.
	 */
	private static int find( int x, int color )
	{
		int first = -1;
		for ( int y = 0; y < 320; y++ )
		{
			if ( Host.pixel( x, y ) == color )
			{
				// Keeps the row where the run began; a later row of another colour ends the run.
				first = first < 0 ? y : first;
			}
			else if ( first >= 0 )
			{
				return ( first + y ) / 2;
			}
		}
		// A run reaching the bottom edge returns its first row, not its middle; no run gives -1.
		return first;
	}

	/**
	 * Presses only; each test releases explicitly, since one release lets go of every button.
	 */
	private static void tap( int x, int y )
	{
		Host.pointer( x, y, true );
	}

	@Test
	public void eachButtonHoldsItsFlagWhilePressedAndReleaseLetsGoOfAll() throws Exception
	{
		int steerY = find( 5, STEER );
		tap( 5, steerY );
		assertTrue( TouchControlScreen.leftPressed );
		Host.frames( 10 );
		assertTrue( RaceManager.raceEngine.getPlayer().getLateral() < 0 );
		// A second press while left is held sets right, and one release clears both flags.
		tap( 235, steerY );
		assertTrue( TouchControlScreen.rightPressed );
		Host.pointer( 235, steerY, false );
		assertFalse( TouchControlScreen.leftPressed || TouchControlScreen.rightPressed );

		tap( 5, 315 );
		assertTrue( TouchControlScreen.brakePressed );
		Host.pointer( 5, 315, false );
		int accelY = -1;
		// The accelerator may not be drawn right after the brake, so the column is polled for up
		// to ten frames.
		for ( int i = 0; i < 10 && accelY < 0; i++ )
		{
			Host.frames( 1 );
			accelY = find( 235, ACCEL );
		}
		tap( 235, accelY );
		assertTrue( TouchControlScreen.accelPressed );
		Host.pointer( 235, accelY, false );
		assertFalse( TouchControlScreen.accelPressed || TouchControlScreen.brakePressed );
	}

	@Test
	public void theBackButtonAndTheBackKeyOpenThePauseMenuUnderWhichTheRaceStandsStill() throws Exception
	{
		// Pressing the back button in the bottom-right corner opens nothing; only the release
		// opens the pause menu.
		tap( 235, 315 );
		assertNull( MenuManager.getActiveMenu() );
		Host.pointer( 235, 315, false );
		assertTrue( MenuManager.getActiveMenu() instanceof PauseMenu );
		int duration = RaceManager.duration;
		long progress = RaceManager.raceEngine.getPlayer().getProgress();
		Host.frames( 20 );
		assertEquals( duration, RaceManager.duration );
		assertEquals( progress, RaceManager.raceEngine.getPlayer().getProgress() );

		// FIRE on the first item goes on with the race
		Host.key( -5, true );
		assertNull( MenuManager.getActiveMenu() );
		Host.frames( 20 );
		// Twenty frames of 50 ms are one second, so duration, counted in milliseconds, rises by
		// 1000 once the race goes on.
		assertEquals( duration + 1000, RaceManager.duration );

		Host.key( GameConfig.backKey, true );
		Host.key( GameConfig.backKey, false );
		assertTrue( MenuManager.getActiveMenu() instanceof PauseMenu );
		assertTrue( RaceManager.paused );
		// Key 53 (the 5 key) chooses the selected first item, which clears the pause.
		Host.key( 53, true );
		assertFalse( RaceManager.paused );
	}

	@Test
	public void withoutATouchScreenNoButtonsAreLaidOutOrDrawn() throws Exception
	{
		int steerY = find( 5, STEER );
		assertTrue( steerY > 0 );
		// Laying out with the flag off removes the buttons; the flag is restored at once, and the
		// removal stays until the next layout.
		GameConfig.hasTouchScreen = false;
		( (TouchControlScreen) ScreenManager.current ).layoutButtons();
		Host.frames( 1 );
		GameConfig.hasTouchScreen = true;
		assertTrue( Host.pixel( 5, steerY ) != STEER );
		tap( 5, steerY );
		assertFalse( TouchControlScreen.leftPressed );
	}
}
