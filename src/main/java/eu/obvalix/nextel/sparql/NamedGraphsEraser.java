/*
 * Rebuilds a query's WHERE pattern with every GRAPH wrapper removed, putting each graph's contents
 * directly into the enclosing group. The top of the stack is always the group that currently
 * receives copied elements: containers such as UNION branches, OPTIONAL, MINUS, EXISTS and NOT
 * EXISTS get a fresh group that is pushed before their body is visited and popped after. Plain
 * nested groups are not pushed, so their children merge into the current group. Sub-queries are
 * handled by a separate eraser that changes the sub-query's own pattern in place.
 */
package eu.obvalix.nextel.sparql;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementAssign;
import com.hp.hpl.jena.sparql.syntax.ElementBind;
import com.hp.hpl.jena.sparql.syntax.ElementData;
import com.hp.hpl.jena.sparql.syntax.ElementDataset;
import com.hp.hpl.jena.sparql.syntax.ElementExists;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementMinus;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementNotExists;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementService;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import com.hp.hpl.jena.sparql.syntax.ElementVisitor;

import java.util.Stack;

/**
 * <p>Eraser for elements.</p>
 */
public class NamedGraphsEraser implements ElementVisitor
{
	/**
	 * <p>Group stack for processing input elements.</p>
	 */
	private Stack<ElementGroup>	processingStack	= new Stack<ElementGroup>();
	
	/**
	 * <p>Erases graphs from a query.</p>
	 * @param query Query
	 */
	public void erase(Query query)
	{
		// The original pattern is only read; a new tree is assembled in the pushed root group.
		Element		element	= query.getQueryPattern();
		// The root group must be on the stack before visiting, because every visit method adds to
		// the stack top.
		processingStack.push(new ElementGroup());
		element.visit(this);
		// After the visit the stack holds only the root group, which becomes the new pattern.
		query.setQueryPattern(processingStack.pop());
	}
	
	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock)
	 */
	@Override
	public void visit(ElementTriplesBlock elementTriplesBlock)
	{
		processingStack.peek().addElement(elementTriplesBlock);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementPathBlock)
	 */
	@Override
	public void visit(ElementPathBlock elementPathBlock)
	{
		// Path blocks are copied whole; only GRAPH wrappers are removed, never triples.
		processingStack.peek().addElement(elementPathBlock);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementFilter)
	 */
	@Override
	public void visit(ElementFilter elementFilter)
	{
		processingStack.peek().addElement(elementFilter);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementAssign)
	 */
	@Override
	public void visit(ElementAssign elementAssign)
	{
		processingStack.peek().addElement(elementAssign);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementBind)
	 */
	@Override
	public void visit(ElementBind elementBind)
	{
		processingStack.peek().addElement(elementBind);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementData)
	 */
	@Override
	public void visit(ElementData elementData)
	{
		processingStack.peek().addElement(elementData);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementUnion)
	 */
	@Override
	public void visit(ElementUnion elementUnion)
	{
		// The new union is attached to its parent before its branches are filled, keeping the
		// original element order.
		ElementUnion	cpy	= new ElementUnion();
		processingStack.peek().addElement(cpy);
		
		for(Element element : elementUnion.getElements())
		{
			// Each branch gets its own group, so GRAPH ?g { ?s ?p ?o } UNION { ?a ?b ?c } becomes
			// { ?s ?p ?o } UNION { ?a ?b ?c } with the branches still separate.
			ElementGroup	group	= new ElementGroup();
			cpy.addElement(group);
			processingStack.push(group);
			element.visit(this);
			processingStack.pop();
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementOptional)
	 */
	@Override
	public void visit(ElementOptional elementOptional)
	{
		// The container is added with an empty group first; the push lets the body's elements land
		// inside it.
		ElementGroup	group	= new ElementGroup();
		ElementOptional	cpy		= new ElementOptional(group);
		processingStack.peek().addElement(cpy);
		processingStack.push(group);
		elementOptional.getOptionalElement().visit(this);
		// Popping returns the stack top to the parent group so later siblings are added there.
		processingStack.pop();
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementGroup)
	 */
	@Override
	public void visit(ElementGroup elementGroup)
	{
		// No group is pushed, so the children of a nested group are merged into the current stack
		// top.
		for(Element element : elementGroup.getElements())
		{
			element.visit(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementDataset)
	 */
	@Override
	public void visit(ElementDataset elementDataset)
	{
		// A dataset element is kept as is; any graphs inside its pattern stay untouched.
		processingStack.peek().addElement(elementDataset);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementNamedGraph)
	 */
	@Override
	public void visit(ElementNamedGraph elementNamedGraph)
	{
		// Flattens the graph's elements (or its sub-query) into the current group
		elementNamedGraph.getElement().visit(this);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementExists)
	 */
	@Override
	public void visit(ElementExists elementExists)
	{
		// EXISTS is rebuilt around a fresh group so that graphs in its body are removed without
		// leaking its triples into the outer group.
		ElementGroup	group	= new ElementGroup();
		ElementExists	cpy		= new ElementExists(group);
		processingStack.peek().addElement(cpy);
		processingStack.push(group);
		elementExists.getElement().visit(this);
		processingStack.pop();
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementNotExists)
	 */
	@Override
	public void visit(ElementNotExists elementNotExists)
	{
		// Same scheme as EXISTS, keeping NOT EXISTS semantics by confining its body to its own
		// group.
		ElementGroup	group	= new ElementGroup();
		ElementNotExists	cpy	= new ElementNotExists(group);
		processingStack.peek().addElement(cpy);
		processingStack.push(group);
		elementNotExists.getElement().visit(this);
		processingStack.pop();
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementMinus)
	 */
	@Override
	public void visit(ElementMinus elementMinus)
	{
		// MINUS gets its own group; flattening its body into the parent would change it from a
		// subtraction into a join.
		ElementGroup	group	= new ElementGroup();
		ElementMinus	cpy		= new ElementMinus(group);
		processingStack.peek().addElement(cpy);
		processingStack.push(group);
		elementMinus.getMinusElement().visit(this);
		processingStack.pop();
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementService)
	 */
	@Override
	public void visit(ElementService elementService)
	{
		// A SERVICE element is copied unchanged, so graphs inside the remote pattern are kept.
		processingStack.peek().addElement(elementService);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementSubQuery)
	 */
	@Override
	public void visit(ElementSubQuery elementSubQuery)
	{
		Query				query	= elementSubQuery.getQuery();
		// A separate eraser gives the sub-query its own stack and root group, independent of the
		// outer traversal.
		NamedGraphsEraser	eraser	= new NamedGraphsEraser();
	
		// The sub-query's pattern is replaced inside the original Query object, so the unchanged
		// ElementSubQuery added next already carries the erased pattern.
		eraser.erase(query);
		
		processingStack.peek().addElement(elementSubQuery);
	}
}
