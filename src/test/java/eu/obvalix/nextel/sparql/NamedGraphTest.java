/*
 * Covers two helpers for GRAPH blocks: NamedGraphFinder, a visitor that reports whether a parsed
 * pattern holds any GRAPH, and NamedGraphsEraser, which takes GRAPH wrappers out of a Query in
 * place while keeping their inner patterns.
 */
package eu.obvalix.nextel.sparql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import org.junit.Test;

public class NamedGraphTest {

	/**
	 * The finder is fed the whole WHERE pattern through visit and is asked for its result only
	 * afterwards.
	 */
	private static boolean containsANamedGraph(String query) {
		NamedGraphFinder finder = new NamedGraphFinder();
		QueryFactory.create(query).getQueryPattern().visit(finder);
		return finder.containsANamedGraph();
	}

	@Test
	public void finderFindsNestedGraphsOnly() {
		assertTrue(containsANamedGraph("SELECT ?s WHERE { ?s ?p ?o OPTIONAL { GRAPH ?g { ?s ?q ?v } } }"));
		assertTrue(containsANamedGraph("SELECT ?s WHERE { ?s ?p ?o { SELECT ?x WHERE { GRAPH <urn:g> { ?x ?y ?z } } } }"));
		assertFalse(containsANamedGraph("SELECT ?s WHERE { ?s ?p ?o OPTIONAL { ?s ?q ?v } }"));
	}

	@Test
	public void eraserTakesOutEveryGraphAndKeepsItsPatterns() {
		Query query = QueryFactory.create("SELECT ?s WHERE { GRAPH ?g { ?s ?p ?o } "
				+ "OPTIONAL { GRAPH <urn:g> { ?s ?q ?v } } { SELECT ?x WHERE { GRAPH ?h { ?x ?y ?z } } } }");
		// erase changes the given query itself. OPTIONAL and the sub-SELECT stay, and only the
		// GRAPH wrappers, whether named by a variable or an IRI, are gone.
		new NamedGraphsEraser().erase(query);
		assertEquals(QueryFactory.create("SELECT ?s WHERE { ?s ?p ?o OPTIONAL { ?s ?q ?v } { SELECT ?x WHERE { ?x ?y ?z } } }"), query);
	}

	@Test
	public void eraserTakesSubSelectAsWholePatternOrInGraph() {
		for (String where : new String[] { "{ SELECT ?s WHERE { GRAPH ?h { ?s ?p ?o } } }", "{ GRAPH ?g { SELECT ?s WHERE { ?s ?p ?o } } }" }) {
			Query query = QueryFactory.create("SELECT ?s WHERE " + where);
			new NamedGraphsEraser().erase(query);
			assertEquals(QueryFactory.create("SELECT ?s WHERE { { SELECT ?s WHERE { ?s ?p ?o } } }"), query);
		}
	}
}
