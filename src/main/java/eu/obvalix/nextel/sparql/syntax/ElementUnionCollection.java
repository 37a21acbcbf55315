/*
 * Adapts a Jena ElementUnion to ElementCollection by forwarding additions and element lists to the
 * wrapped union, so pattern-building code can treat unions and groups alike.
 */
package eu.obvalix.nextel.sparql.syntax;

import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;

import java.util.List;

public class ElementUnionCollection implements ElementCollection {
	
	private ElementUnion elementUnion;

	
	/**
	 * @param elementUnion The wrapped union
	 */
	public ElementUnionCollection(ElementUnion elementUnion) {
		this.elementUnion = elementUnion;
	}

	/* (non-Javadoc)
	 * @see eu.obvalix.nextel.sparql.syntax.ElementCollection#addElement(com.hp.hpl.jena.sparql.syntax.Element)
	 */
	@Override
	public void addElement(Element el) {
		elementUnion.addElement(el);
	}

	/* (non-Javadoc)
	 * @see eu.obvalix.nextel.sparql.syntax.ElementCollection#getElements()
	 */
	@Override
	public List<Element> getElements() {
		return elementUnion.getElements();
	}

	@Override
	public Element getElement() {
		// Returns the wrapped union object itself, so elements added through this adapter show up
		// in it.
		return elementUnion;
	}
	
}
