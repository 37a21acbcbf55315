package eu.obvalix.nextel.sparql;

import com.hp.hpl.jena.query.QueryException;

/**
 * The interface that has to be implemented by SPARQL rewriters 
 */
public interface SparqlRewriter {
	
	/**
	 * Initializes the rewriter with its configuration.
	 * @param msg The configuration of the rewriter, given as a single string
	 */
	public void init(String msg);
	
	/**
	 * Receives a SPARQL query in a string and convert it and extracts the query from the string.
	 * If there is not any SPARQL query, the method returns null.
	 * If there is no rewrite action, i.e. expansion or resolution, the original query is returned.
	 * @param body The SPARQL query to be processed
	 * @param namespaces The namespaces and the temporal operator
	 * @return null if not query is detected, otherwise the query
	 * @throws QueryException if the query contains a wrong SPARQL request
	 */
	public String rewrite(String body, String ... namespaces)  throws QueryException;
	/**
	 * Takes a SPARQL query in a string and process it 
	 * The query has to be only the object and match the namespaces
	 * @param query The SPARQL query to be processed
	 * @param namespaces The namespaces and the temporal operator
	 * @return null if not query is detected, otherwise the query
	 * @throws QueryException if the query contains a wrong SPARQL request
	 */
	public String rewriteQuery(String query, String ... namespaces) throws QueryException;

}
