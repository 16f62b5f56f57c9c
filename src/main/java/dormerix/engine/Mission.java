package dormerix.engine;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The race on a road, read after the road from the same level data: the checkpoints (position and
 * bonus seconds), the hazards (position, negative on the left edge) and the two speed traps.
 */
final class Mission
{
	int[] checkpoints;
	int[] bonusTimes;
	int[] hazards;
	int[] speedTraps = new int[2];

	final void deserialize( DataInputStream in ) throws IOException
	{
		// The field order must match the level data: count, then position and bonus pairs, hazard
		// count, hazards, then the two speed traps.
		int count = RoadModel.readNumber( in );
		checkpoints = new int[ count ];
		bonusTimes = new int[ count ];
		for ( int i = 0; i < count; i++ )
		{
			checkpoints[i] = RoadModel.readNumber( in );
			bonusTimes[i] = RoadModel.readNumber( in );
		}
		// Positions are whole world units; RoadModel shifts them << 12, and a hazard's sign picks
		// the road's edge.
		hazards = new int[ RoadModel.readNumber( in ) ];
		for ( int i = 0; i < hazards.length; i++ )
		{
			hazards[i] = RoadModel.readNumber( in );
		}
		speedTraps[0] = RoadModel.readNumber( in );
		speedTraps[1] = RoadModel.readNumber( in );
	}
}
