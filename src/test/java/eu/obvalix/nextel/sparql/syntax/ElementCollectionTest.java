/*
 * Checks that the ElementCollection wrappers for a Jena group and a Jena union add elements to the
 * element they wrap and hand back that same instance.
 */
package eu.obvalix.nextel.sparql.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;

import java.util.Collections;

import org.junit.Test;

public class ElementCollectionTest {

	@Test
	public void groupAndUnionCollectElementsIntoTheWrappedElement() {
		Element pattern = new ElementPathBlock();
		ElementGroup group = new ElementGroup();
		ElementUnion union = new ElementUnion();
		// Both wrappers get the same pattern object, and each must then list exactly that one
		// element, compared with a singleton list.
		ElementCollection[] collections = { new ElementGroupCollection(group), new ElementUnionCollection(union) };
		for (ElementCollection collection : collections) {
			collection.addElement(pattern);
			assertEquals(Collections.singletonList(pattern), collection.getElements());
		}
		assertSame(group, collections[0].getElement());
		assertSame(union, collections[1].getElement());
	}
}
