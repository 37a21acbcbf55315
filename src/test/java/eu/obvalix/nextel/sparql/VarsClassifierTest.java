/*
 * Checks which variables VarsClassifier marks as visible (true) or internal (false), keyed by name
 * without the question mark.
 */
package eu.obvalix.nextel.sparql;

import static org.junit.Assert.assertEquals;

import com.hp.hpl.jena.query.QueryFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class VarsClassifierTest {

	@Test
	public void projectedAndExpressionVarsAreVisibleOthersInternal() {
		Map<String, Boolean> vars = new VarsClassifier(QueryFactory.create("PREFIX foaf: <http://xmlns.com/foaf/0.1/> "
				+ "SELECT ?p (CONCAT(?a, ?b) AS ?c) ?l WHERE { ?p foaf:name ?a ; foaf:nick ?b ; foaf:knows ?q ; foaf:age ?x "
				+ "BIND(STR(?x) AS ?l) BIND(STR(?q) AS ?z) }"), null).classify();
		Map<String, Boolean> expected = new HashMap<String, Boolean>();
		for (String visible : new String[] { "p", "c", "a", "b", "l", "x" }) {
			expected.put(visible, true);
		}
		// ?x counts as visible because it feeds the projected ?l, while ?q only feeds ?z, which is
		// not projected.
		expected.put("q", false);
		expected.put("z", false);
		assertEquals(expected, vars);
	}
}
