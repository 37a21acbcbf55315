package es.torlalin.libs.reflection;

/**
 * <p>Reflection utilities.</p>
 */
public class Reflection
{
	/**
	 * <p>Creates an instance of a class through its no-argument constructor.</p>
	 * @param className Fully qualified name of the class
	 * @return the new instance
	 * @throws Exception if the class can not be found or instantiated
	 */
	public static Object instantiate(String className) throws Exception
	{
		// getDeclaredConstructor() with no arguments needs a declared no-argument constructor and
		// throws NoSuchMethodException otherwise.
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
