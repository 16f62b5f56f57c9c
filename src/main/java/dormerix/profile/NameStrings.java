/*
 * Holds the player's shown name, "YOU" until another value is set.
 */
package dormerix.profile;

public final class NameStrings
{
	public static String playerName = "YOU";
}
