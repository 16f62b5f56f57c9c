package dormerix.engine;

/**
 * One road row of the scan: its depth, the renderer's row, the screen position of the road's centre
 * and the texture step.
 */
final class Sprite
{
	long distance;
	int row;
	int x;
	int y;
	long fog;

	/**
	 * Every field starts at 0.
	 */
	Sprite( RaceEngine engine )
	{
	}
}
