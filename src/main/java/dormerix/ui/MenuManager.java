package dormerix.ui;

import dormerix.screen.BaseScreen;

/**
 * The menu shown over the screen; it takes the keys and the pointer while it is shown.
 */
public final class MenuManager
{
	private static BaseScreen activeMenu;

	/**
	 * Shows the menu over the screen; null hides the menu that is shown.
	 */
	public static void showMenu( BaseScreen menu )
	{
		// Set before enter, so during enter getActiveMenu already returns the new menu. The old
		// menu is not released.
		activeMenu = menu;
		if ( menu != null )
		{
			menu.enter();
		}
	}

	public static BaseScreen getActiveMenu()
	{
		return activeMenu;
	}
}
