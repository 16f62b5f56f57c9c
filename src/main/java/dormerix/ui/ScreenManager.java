package dormerix.ui;

import dormerix.screen.BaseScreen;

public final class ScreenManager
{
	// the screen that the canvas shows
	public static BaseScreen current;

	public static void setScreen( BaseScreen screen )
	{
		if ( current != null )
		{
			// The old screen is released before the new one enters. screen must not be null.
			current.release();
		}
		current = screen;
		screen.enter();
	}
}
