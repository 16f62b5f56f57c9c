/*
 * Hard stage: a pole every 150 world units, alternating road sides.
 */
package dormerix.engine;

final class RaceStageHard extends RaceStage
{
	RaceStageHard()
	{
		super( "/gameplay/pole.png", 150 );
	}
}
