package eu.obvalix.nextel.sparql;

import es.torlalin.libs.reflection.Reflection;

import java.io.InputStream;
import java.util.Properties;

/**
 * The class in charge of loading a SPARQL rewriter.
 * It is configured by a properties file named as this class followed by
 * the ".properties" extension.
 * The class of the rewriter is given in the property "Rewriter"
 * The rewriter is initialized with the value of the property "Properties"
 */
public class SparqlRewriterFactory {

	public static final long serialVersionUID = 1L;
	
	/**
	 * "Rewriter"
	 */
	private static final String P_SPARQL_REWRITER = "Rewriter";
	/**
	 * "Properties"
	 */
	private static final String P_PROPERTIES = "Properties";

	/**
	 * The name of this Class from properties file name
	 */
	private static final String SIMPLE_CLASS_NAME = SparqlRewriterFactory.class.getSimpleName();
	
	/** The loaded SPARQL rewriter */
	private static SparqlRewriter sparqlRewriter = null;
	
	static {
		try {
			Properties prop = new Properties();
			// A relative name is resolved against this class's package, so the file must sit
			// beside this class. A missing file yields a null stream and load fails.
			InputStream input = SparqlRewriterFactory.class.getResourceAsStream(SIMPLE_CLASS_NAME + ".properties");
			prop.load(input);
			sparqlRewriter = (SparqlRewriter) Reflection.instantiate(prop.getProperty(P_SPARQL_REWRITER));
			// The whole "Properties" value is passed as one string, or null when the key is
			// absent.
			sparqlRewriter.init(prop.getProperty(P_PROPERTIES));
			input.close();
		} catch (Exception e) {
			// Any failure leaves the class unusable; later uses of it fail with
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/** the singleton instance of this class */
	private static SparqlRewriterFactory instance = new SparqlRewriterFactory();
	
	/** 
	 * private constructor prevents non-singleton instance
	 */
	private SparqlRewriterFactory() {
	}
	
	/**
	 * Gets the singleton instance
	 * @return the singleton instance of this SparqlRewriterFactory.
	 */
	public static synchronized SparqlRewriterFactory getInstance() {
		return instance;
	}
	
	/**
	 * Gets the SPARQL rewriter loaded from the properties file
	 * @return The SPARQL query rewriter
	 * @throws IllegalAccessException 
	 */
	public static SparqlRewriter getSparqlRewriter() throws IllegalAccessException {
			// Every caller gets the same rewriter, built and initialised once when the class
			// loads.
			return sparqlRewriter;
	}

}
