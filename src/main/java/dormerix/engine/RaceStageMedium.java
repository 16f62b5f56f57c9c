/*
 * Medium stage: a rock every 350 world units, alternating road sides.
 */
package dormerix.engine;

final class RaceStageMedium extends RaceStage
{
	RaceStageMedium()
	{
		super( "/gameplay/rock.png", 350 );
	}
}
