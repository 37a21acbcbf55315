/*
 * Checks the SPARQL rewriter from SparqlRewriterFactory against hand-written expected queries for
 * one or more role URIs. Each expectation puts every triple pattern or path in its own GRAPH ?g_i.
 * It then adds one more graph holding ac:canSee or ac:canUse statements for each role, and turns
 * SELECT into SELECT DISTINCT. Both sides go through QueryFactory.create, so the layout and
 * spacing of the rewritten string do not matter, only the parsed query.
 */
package eu.obvalix.nextel.sparql;

import static org.junit.Assert.assertEquals;

import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;

import org.junit.Test;

public class CompleteGraphBasedSPARQLRewriterTest {

	/**
	 * FOAF is prepended to every input query, while the expected side gets PREFIXES, because the
	 * rewritten output must also declare the ac and data prefixes.
	 */
	private static final String FOAF = "PREFIX foaf: <http://xmlns.com/foaf/0.1/> ";
	private static final String PREFIXES = "PREFIX ac: <http://nextel.obvalix.eu/ac#> PREFIX data: <http://nextel.obvalix.eu/data#> " + FOAF;

	/**
	 * Both strings are parsed before comparing, so a rewrite that emits invalid SPARQL fails with
	 * a parse exception rather than an assertion error.
	 */
	private static void assertRewritten(String expected, String query, String... roles) throws Exception {
		String rewritten = SparqlRewriterFactory.getSparqlRewriter().rewrite(FOAF + query, roles);
		assertEquals(QueryFactory.create(PREFIXES + expected), QueryFactory.create(rewritten));
	}

	@Test
	public void selectIsRewrittenForTwoRoles() throws Exception {
		// Graphs are numbered in pattern order and the access graph takes the next number. g_0
		// holds the projected ?name and needs canSee, while g_1 holds only ?p and ?q and needs
		// canUse. Roles a and b give one UNION branch each, expected with b first.
		assertRewritten("SELECT DISTINCT ?name WHERE { GRAPH ?g_0 { ?p foaf:name ?name } GRAPH ?g_1 { ?p foaf:knows ?q } "
				+ "GRAPH ?g_2 { { <urn:role:b> ac:canSee ?g_0 . <urn:role:b> ac:canUse ?g_1 } "
				+ "UNION { <urn:role:a> ac:canSee ?g_0 . <urn:role:a> ac:canUse ?g_1 } } }",
				"SELECT ?name WHERE { ?p foaf:name ?name . ?p foaf:knows ?q }", "urn:role:a", "urn:role:b");
	}

	@Test
	public void askForOneRoleHasNoUnion() throws Exception {
		// This test calls rewriteQuery instead of rewrite. With one role no UNION is built, and
		// ASK projects nothing, so the only graph gets canUse.
		String rewritten = SparqlRewriterFactory.getSparqlRewriter().rewriteQuery(FOAF + "ASK { ?p foaf:name ?n }", "urn:role:a");
		assertEquals(QueryFactory.create(PREFIXES + "ASK { GRAPH ?g_0 { ?p foaf:name ?n } GRAPH ?g_1 { <urn:role:a> ac:canUse ?g_0 } }"),
				QueryFactory.create(rewritten));
	}

	@Test
	public void optionalAndMinusAreKept() throws Exception {
		assertRewritten("SELECT DISTINCT ?name WHERE { GRAPH ?g_0 { ?p foaf:name ?name } "
				+ "OPTIONAL { GRAPH ?g_1 { ?p foaf:mbox ?m } } MINUS { GRAPH ?g_2 { ?p foaf:nick ?n } } "
				+ "GRAPH ?g_3 { <urn:role:a> ac:canSee ?g_0 . <urn:role:a> ac:canUse ?g_1 . <urn:role:a> ac:canUse ?g_2 } }",
				"SELECT ?name WHERE { ?p foaf:name ?name OPTIONAL { ?p foaf:mbox ?m } MINUS { ?p foaf:nick ?n } }", "urn:role:a");
	}

	@Test
	public void unionAndGraphAreRewrittenAndFilterBindValuesKept() throws Exception {
		assertRewritten("SELECT DISTINCT ?n ?l WHERE { { GRAPH ?g_0 { ?p foaf:name ?n } } UNION { GRAPH ?g_1 { ?p foaf:nick ?n } } "
				+ "FILTER(?n != \"a\") BIND(STRLEN(?n) AS ?l) VALUES ?p { <urn:a> } "
				+ "GRAPH ?g_2 { <urn:role:a> ac:canSee ?g_0 . <urn:role:a> ac:canSee ?g_1 } }",
				"SELECT ?n ?l WHERE { { ?p foaf:name ?n } UNION { GRAPH <urn:g> { ?p foaf:nick ?n } } "
				+ "FILTER(?n != \"a\") BIND(STRLEN(?n) AS ?l) VALUES ?p { <urn:a> } }", "urn:role:a");
	}

	@Test
	public void subQueryGetsItsOwnAccessGraph() throws Exception {
		assertRewritten("SELECT DISTINCT ?n WHERE { { SELECT ?p WHERE { GRAPH ?g_0 { ?p foaf:knows ?q } GRAPH ?g_1 { <urn:role:a> ac:canUse ?g_0 } } } "
				+ "GRAPH ?g_2 { ?p foaf:name ?n } GRAPH ?g_3 { <urn:role:a> ac:canSee ?g_2 } }",
				"SELECT ?n WHERE { { SELECT ?p WHERE { ?p foaf:knows ?q } } ?p foaf:name ?n }", "urn:role:a");
	}

	@Test
	public void propertyPathGetsItsGraph() throws Exception {
		assertRewritten("SELECT DISTINCT ?q WHERE { GRAPH ?g_0 { <urn:a> foaf:knows+ ?q } GRAPH ?g_1 { <urn:role:a> ac:canSee ?g_0 } }",
				"SELECT ?q WHERE { <urn:a> foaf:knows+ ?q }", "urn:role:a");
	}

	@Test
	public void subSelectAsWholePatternOrInGraphIsRewritten() throws Exception {
		for (String query : new String[] { "SELECT ?s WHERE { SELECT ?s WHERE { ?s foaf:knows ?o } }",
				"SELECT ?s WHERE { GRAPH ?g { SELECT ?s WHERE { ?s foaf:knows ?o } } }" }) {
			// In both inputs the GRAPH ?g around the inner SELECT is dropped, so both give the
			// same result, with an empty outer access graph after the sub-select.
			assertRewritten("SELECT DISTINCT ?s WHERE { { SELECT ?s WHERE { GRAPH ?g_0 { ?s foaf:knows ?o } "
					+ "GRAPH ?g_1 { <urn:role:a> ac:canSee ?g_0 } } } GRAPH ?g_2 { } }", query, "urn:role:a");
		}
	}

	@Test(expected = IllegalStateException.class)
	public void missingSettingsFailInit() {
		new CompleteGraphBasedSPARQLRewriter().init("Missing");
	}

	@Test
	public void describeAndConstructAreLeftAsTheyAre() throws Exception {
		for (String query : new String[] { "DESCRIBE ?p WHERE { ?p foaf:name ?n }", "CONSTRUCT { ?p foaf:nick ?n } WHERE { ?p foaf:name ?n }" }) {
			assertRewritten(query, query, "urn:role:a");
		}
	}

	@Test(expected = QueryParseException.class)
	public void malformedQueryThrows() throws Exception {
		SparqlRewriterFactory.getSparqlRewriter().rewrite("SELECT WHERE { ?p }", "urn:role:a");
	}
}
