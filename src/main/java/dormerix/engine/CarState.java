package dormerix.engine;

import dormerix.graphics.GameImage;

/**
 * What the engine draws of a car or a roadside object: its place (the world's, then the camera's
 * once RoadModel.prepareFrame has placed it), its size, and type 0 for objects or the car's index + 1.
 */
final class CarState
{
	long x;
	long y;
	long z;
	long width;
	long height;
	int type;
	int delay;
	/**
	 * The sprite's transform; RaceStage sets TRANS_MIRROR on objects at a negative lateral offset.
	 */
	int flags;
	long offset;
	GameImage sprite;
}
