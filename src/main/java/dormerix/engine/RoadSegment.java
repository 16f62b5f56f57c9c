package dormerix.engine;

import javax.microedition.lcdui.Image;

/**
 * One row of the road as the renderer draws it: its width and its texture lines, or its colour.
 */
final class RoadSegment
{
	int width;
	Image[] frames;
	int color;
}
