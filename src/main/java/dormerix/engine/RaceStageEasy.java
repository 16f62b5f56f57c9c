/*
 * Easy stage: a tree every 250 world units, alternating road sides.
 */
package dormerix.engine;

final class RaceStageEasy extends RaceStage
{
	RaceStageEasy()
	{
		super( "/gameplay/tree.png", 250 );
	}
}
