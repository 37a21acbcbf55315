/*
 * Walks a SPARQL syntax tree and records whether a GRAPH element appears anywhere in it, looking
 * inside groups, unions, OPTIONAL, MINUS, EXISTS, NOT EXISTS, SERVICE, dataset patterns and
 * sub-queries. Leaf elements such as triple blocks, filters, binds and inline data never contain a
 * graph, so their visits do nothing. The result sits in one flag that is never reset, so an
 * instance reused over several trees reports true if any of them held a graph; containsANamedGraph
 * is read after the visit.
 */
package eu.obvalix.nextel.sparql;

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

/**
 * Finder for named graphs into a query.
 */
public class NamedGraphFinder implements ElementVisitor
{
	/**
	 * Status of search.
	 */
	private boolean find	= false;
	
	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock)
	 */
	@Override
	public void visit(ElementTriplesBlock el)
	{
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementPathBlock)
	 */
	@Override
	public void visit(ElementPathBlock el)
	{
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementFilter)
	 */
	@Override
	public void visit(ElementFilter el)
	{
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementAssign)
	 */
	@Override
	public void visit(ElementAssign el)
	{
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementBind)
	 */
	@Override
	public void visit(ElementBind el)
	{
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementData)
	 */
	@Override
	public void visit(ElementData el)
	{
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementUnion)
	 */
	@Override
	public void visit(ElementUnion el)
	{
		// Each branch of the union is searched; the search does not stop early when an earlier
		// branch already set the flag.
		for(Element elTemp : el.getElements())
		{
			elTemp.visit(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementOptional)
	 */
	@Override
	public void visit(ElementOptional el)
	{
		el.getOptionalElement().visit(this);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementGroup)
	 */
	@Override
	public void visit(ElementGroup el)
	{
		for(Element elTemp : el.getElements())
		{
			// A direct GRAPH child is detected here without being visited; the break skips the
			// group's remaining children because the answer is already known.
			if(elTemp instanceof ElementNamedGraph)
			{
				find	= true;
				break;
			}
			
			// Non-graph children are visited so that graphs nested in deeper containers are still
			// found.
			elTemp.visit(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementDataset)
	 */
	@Override
	public void visit(ElementDataset el)
	{
		// The dataset wrapper is transparent here: only its inner pattern can hold a graph.
		el.getPatternElement().visit(this);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementNamedGraph)
	 */
	@Override
	public void visit(ElementNamedGraph el)
	{
		// Reached when a GRAPH element is visited outside a group, for example as a union branch
		// or the body of an OPTIONAL.
		find	= true;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementExists)
	 */
	@Override
	public void visit(ElementExists el)
	{
		el.getElement().visit(this);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementNotExists)
	 */
	@Override
	public void visit(ElementNotExists el)
	{
		el.getElement().visit(this);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementMinus)
	 */
	@Override
	public void visit(ElementMinus el)
	{
		el.getMinusElement().visit(this);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementService)
	 */
	@Override
	public void visit(ElementService el)
	{
		// A graph inside a SERVICE body also counts, since its inner pattern is searched like any
		// other.
		el.getElement().visit(this);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementSubQuery)
	 */
	@Override
	public void visit(ElementSubQuery el)
	{
		// Sub-queries are searched through their own WHERE pattern, so a graph at any depth of
		// nesting sets the flag.
		el.getQuery().getQueryPattern().visit(this);
	}
	
	/**
	 * Gives the status of search.
	 * @return true if find a named graph
	 */
	public boolean containsANamedGraph()
	{
		// False until a visit has met a graph; once true it stays true for this instance.
		return find;
	}
}
