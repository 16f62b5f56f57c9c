/*
 * Loads each picture once, when the class is first used, through the uncached load overload.
 * unloadAll therefore leaves them loaded, and a missing file leaves null.
 */
package dormerix.system;

import dormerix.graphics.GameImage;
import dormerix.graphics.ImageLoader;

/**
 * Pictures that every screen can show.
 */
public final class SystemImages
{
	public static final GameImage backButton = ImageLoader.load( "/system/back.png", 0, 0, null, null );
	public static final GameImage backButtonPressed = ImageLoader.load( "/system/back_pressed.png", 0, 0, null, null );
	public static final GameImage centerMarker = ImageLoader.load( "/system/center.png", 0, 0, null, null );
}
