/*
 * Checks start-up through the shared Host: the state the MIDlet's own frame loop reached, the
 * screen shown and the 240-pixel touch setup. It then presses and releases keys and reads
 * GameConfig's held-key queries.
 */
package dormerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dormerix.core.GameConfig;
import dormerix.engine.TouchControlScreen;
import dormerix.ui.ScreenManager;
import org.junit.Test;

public class StartTest
{
	@Test
	public void theMidletShowsTheRaceScreenAndItsLoopRunsTheCountdownIntoTheRace() throws Exception
	{
		Host.start();
		// Host.start polls for up to ten seconds for state 1, so this fails if the loop never
		// reached it.
		assertEquals( 1, Host.stateReached );
		assertTrue( ScreenManager.current instanceof TouchControlScreen );
		assertEquals( 240, GameConfig.screenWidth );
		assertTrue( GameConfig.hasTouchScreen );
	}

	@Test
	public void keysHeldReachGameConfigAsNumberKeysOrGameActions() throws Exception
	{
		Host.race( 0, 0, 0 );
		Host.key( -1, true );
		assertTrue( GameConfig.isAccelDown() );
		// Each key is released before the next is pressed, so only that key's query should read
		// true.
		Host.key( -1, false );
		Host.key( 56, true );
		assertFalse( GameConfig.isAccelDown() );
		assertTrue( GameConfig.isBrakeDown() );
		Host.key( 56, false );
		Host.key( -3, true );
		assertTrue( GameConfig.isLeftDown() );
		Host.key( -3, false );
		assertFalse( GameConfig.isLeftDown() || GameConfig.isBrakeDown() );
	}
}
