package dormerix.core;

import java.util.Hashtable;

/**
 * The game's settings and the device state that the canvas keeps current:
 * screen size, touch screen, keys held and the clock of the frame.
 */
public final class GameConfig
{
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static boolean hasTouchScreen = false;
	public static int softKeyLayout = 0;
	/**
	 * Default for the left-soft-key layout until updateLayout runs.
	 */
	public static int backKey = -7;
	public static boolean hideTexts = false;
	public static int pendingScreen = 0;

	// key codes held down, see KeyEvent for the codes
	public static Hashtable keyState = new Hashtable();

	public static GameFont font = new GameFont();
	public static TextStore textStore = new TextStore();

	private static long time = 0;
	private static Gauge gauge = new Gauge();

	// key codes: the number keys and the game actions of the other keys
	private static final int KEY_UP = 1;
	private static final int KEY_LEFT = 2;
	private static final int KEY_RIGHT = 5;
	private static final int KEY_DOWN = 6;

	/**
	 * Screen layout for the soft keys: 4 puts the back key on the right soft key, others on the left.
	 */
	public static void updateLayout()
	{
		// Layout 4 gives -7; any other value gives -6.
		backKey = ( softKeyLayout == 4 ) ? -7 : -6;
	}

	public static void setTime( long now )
	{
		time = now;
	}

	public static long currentTime()
	{
		return time;
	}

	private static boolean isDown( int keyCode )
	{
		// Keys are held as Integer objects; Hashtable finds them by equals, so a new Integer of
		// the same code matches.
		return keyState.containsKey( new Integer( keyCode ) );
	}

	public static boolean isAccelDown()
	{
		// 50 is the code of the '2' key; 56, 52 and 54 below are '8', '4' and '6'.
		return isDown( 50 ) || isDown( KEY_UP );
	}

	public static boolean isBrakeDown()
	{
		return isDown( 56 ) || isDown( KEY_DOWN );
	}

	public static boolean isLeftDown()
	{
		return isDown( 52 ) || isDown( KEY_LEFT );
	}

	public static boolean isRightDown()
	{
		return isDown( 54 ) || isDown( KEY_RIGHT );
	}

	public static Gauge getGauge( int index )
	{
		// Index is ignored: every caller shares one gauge.
		return gauge;
	}
}
