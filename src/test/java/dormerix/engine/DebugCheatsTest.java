/*
 * Types key sequences as presses and releases on a fresh race. It checks the cheat codes' effects
 * on Config, Unlocks and the painted frame.
 */
package dormerix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dormerix.app.Host;
import org.junit.Before;
import org.junit.Test;

public class DebugCheatsTest
{
	@Before
	public void race() throws Exception
	{
		Host.race( 0, 0, 0 );
	}

	/**
	 * Each character is sent as its char code, which for digits, '*' and '#' matches MIDP's
	 * KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND.
	 */
	private static void type( String keys )
	{
		for ( int i = 0; i < keys.length(); i++ )
		{
			Host.key( keys.charAt( i ), true );
			Host.key( keys.charAt( i ), false );
		}
	}

	@Test
	public void threeDigitsMakeACodeThatHashRunsStarClearsAndAFourthDigitStartsOver()
	{
		int score = Config.score;
		type( "*300#" );
		assertEquals( score + 5000, Config.score );
		// The star clears the 3 typed before it, so "00" alone is no code and the score stays the
		// same.
		type( "3*00#" );
		assertEquals( score + 5000, Config.score );
		// The fourth digit starts the code over, so "5553" restarts at 3 and "300" counts again.
		type( "*555300#" );
		assertEquals( score + 10000, Config.score );
		type( "*790#" );
		assertEquals( 8, Config.maxGear );
		type( "789#" );
		assertEquals( 5, Config.maxGear );
		type( "888#" );
		for ( int i = 0; i < Unlocks.levels.length; i++ )
		{
			assertTrue( Unlocks.levels[i] );
		}
	}

	private static boolean shows( int color, int x0, int y0, int x1, int y1 )
	{
		// Each Host.pixel call paints a whole frame, so every box scanned here is kept small.
		for ( int y = y0; y < y1; y++ )
		{
			for ( int x = x0; x < x1; x++ )
			{
				if ( Host.pixel( x, y ) == color )
				{
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void codes999And777ShowTheScreenSizeAndTheMemoryBarUntilTypedAgain()
	{
		// Both codes turn a display on; typing them again turns each one off, as the second half
		// checks.
		type( "*999#777#" );
		Host.frames( 1 );
		assertTrue( shows( 0xFF7070, 0, 110, 40, 140 ) );
		assertTrue( shows( 0xFF4040, 0, 0, 2, 8 ) );
		type( "999#777#" );
		Host.frames( 1 );
		assertFalse( shows( 0xFF7070, 0, 110, 40, 140 ) );
		assertFalse( shows( 0x40F040, 0, 0, 240, 8 ) || shows( 0xFF4040, 0, 0, 240, 8 ) );
	}
}
