/*
 * Adapts a Jena ElementGroup to ElementCollection by forwarding additions and element lists to the
 * wrapped group, so pattern-building code can treat groups and unions alike.
 */
package eu.obvalix.nextel.sparql.syntax;

import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;

import java.util.List;

public class ElementGroupCollection implements ElementCollection {

	private ElementGroup elementGroup;
	
	/**
	 * @param elementGroup The wrapped group
	 */
	public ElementGroupCollection(ElementGroup elementGroup) {
		this.elementGroup = elementGroup;
	}

	/* (non-Javadoc)
	 * @see eu.obvalix.nextel.sparql.syntax.ElementCollection#addElement(com.hp.hpl.jena.sparql.syntax.Element)
	 */
	@Override
	public void addElement(Element el) {
		elementGroup.addElement(el);
	}

	/* (non-Javadoc)
	 * @see eu.obvalix.nextel.sparql.syntax.ElementCollection#getElements()
	 */
	@Override
	public List<Element> getElements() {
		return elementGroup.getElements();
	}

	@Override
	public Element getElement() {
		// Returns the wrapped group object itself, so elements added through this adapter show up
		// in it.
		return elementGroup;
	}

	
}
