package eu.obvalix.nextel.sparql;

import java.util.Scanner;

/**
 * Example: reads a SPARQL query from standard input, rewrites it for the
 * role URIs given as arguments and prints the rewritten query.
 */
public class RewriteExample {

	public static void main(String[] roles) throws Exception {
		// The \A delimiter makes next() return all of standard input at once. Empty input throws
		// NoSuchElementException.
		String query = new Scanner(System.in).useDelimiter("\\A").next();
		System.out.println(SparqlRewriterFactory.getSparqlRewriter().rewrite(query, roles));
	}
}
