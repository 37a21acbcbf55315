package eu.obvalix.nextel.sparql.syntax;

import com.hp.hpl.jena.sparql.syntax.Element;

import java.util.List;

/**
 * This interface maps the methods of an ElementUnion 
 * and an ElementGroup, to which elements can be added.
 */
public interface ElementCollection {

	void addElement(Element el);
	List<Element> getElements();
	/**
	 * Returns the wrapped Jena element itself, for placing in a parent.
	 */
	Element getElement();
	
}
