package dormerix.engine;

/**
 * The skid marks that the player's car leaves; the car makes them at the start of a race.
 */
final class SkidMarks
{
}
