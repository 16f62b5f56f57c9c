package dormerix.system;

public final class SystemContext
{
	// the language of the texts, see TextStore
	public static String language = "en";
}
