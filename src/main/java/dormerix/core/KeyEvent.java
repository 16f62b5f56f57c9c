package dormerix.core;

/**
 * A key pressed or released. keyCode is the device's code for the number keys,
 * '*', '#' and the soft keys, and the game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8)
 * for the other keys.
 */
public final class KeyEvent
{
	public final boolean pressed;
	/**
	 * Already mapped by RaceCanvas: a negative device code with a game action arrives as that
	 * action.
	 */
	public final int keyCode;

	public KeyEvent( boolean pressed, int keyCode )
	{
		this.pressed = pressed;
		this.keyCode = keyCode;
	}
}
