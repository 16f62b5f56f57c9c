package dormerix.core;

/**
 * A touch: action 1 is the pointer going down, 0 going up.
 */
public final class PointerEvent
{
	public final int action;
	/**
	 * Pixels of the canvas, as the device reports them.
	 */
	public final int x;
	public final int y;

	public PointerEvent( int action, int x, int y )
	{
		this.action = action;
		this.x = x;
		this.y = y;
	}
}
