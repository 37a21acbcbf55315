package es.torlalin.libs;

/**
 * Directives for this project.
 */
public interface Directives 
{
	/**
	 * Debugging flag.
	 */
	public static final boolean DEBUG = false;
}
