package dormerix.system;

import dormerix.core.GameConfig;

/**
 * What the user interface measures of the screen and the font.
 */
public final class SystemUi
{
	public static final ScreenInfo screenInfo = new ScreenInfo();
	public static final FontInfo fontInfo = new FontInfo();

	public static final class ScreenInfo
	{
		/**
		 * Lays the soft keys out for the screen.
		 */
		public void init()
		{
			GameConfig.updateLayout();
		}
	}

	public static final class FontInfo
	{
		private int baseline;

		public void init()
		{
			// Read once; call init again after the font changes.
			baseline = GameConfig.font.font.getBaselinePosition();
		}

		public int getBaseline()
		{
			return baseline;
		}
	}
}
