package eu.obvalix.nextel.sparql;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.core.Var;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * <p>Rewrites elements to consider role-based access control.</p>
 */
public class ElementRewriter implements ElementVisitor
{
	/**
	 * <p>Group stack for processing input elements.</p>
	 */
	private Stack<ElementGroup>				processingStack	= new Stack<ElementGroup>();
	
	/**
	 * <p>List of index of different graphs.</p>
	 */
	private Map<ACType,ArrayList<Integer>>	indexes			= new HashMap<ACType,ArrayList<Integer>>();

	/**
	 * <p>List of vars and their status (visible or not).</p>
	 */
	private Map<String,Boolean>				vars			= null;
	
	/**
	 * <p>Graph index. Useful for finding an unused graph variable.</p>
	 */
	private MutableInt						graphIndex		= null;
	
	/**
	 * <p>Roles currently in use.</p>
	 */
	private List<Node>						roles			= null;

	/**
	 * <p>Base URI to construct the URIs of access control types.</p>
	 */
	private String							baseURI			= null;
	
	/**
	 * <p>Constructs a ElementRewriter.</p>
	 * @param element Main element (a group, or a sub-query)
	 * @param vars Vars and their status (visible or not)
	 * @param graphIndex Counter to generate variables names for graphs
	 * @param roles Roles currently in use
	 * @param baseURI Base URI
	 */
	public ElementRewriter(Element element,Map<String,Boolean> vars,MutableInt graphIndex,List<Node> roles,String baseURI)
	{
		// A pattern that is not a group is wrapped in a fresh one, so visit(ElementGroup) always
		// starts at the root.
		ElementGroup	elementGroup	= new ElementGroup();
		if(element instanceof ElementGroup)
		{
			elementGroup	= (ElementGroup)element;
		}
		else
		{
			elementGroup.addElement(element);
		}

		// Only CAN_SEE and CAN_USE get lists; NONE has none, which is why getUnusedVarName never
		// records NONE indexes.
		indexes.put(ACType.CAN_SEE, new ArrayList<Integer>());
		indexes.put(ACType.CAN_USE, new ArrayList<Integer>());
		
		this.vars		= vars;
		this.graphIndex	= graphIndex;
		this.roles		= roles;
		this.baseURI	= baseURI;
		// The root copy stays on the stack after this visit, because visit(ElementGroup) never
		// pops the last group; peek below and getRewritten rely on that.
		visit(elementGroup);
		
		// Inject role constraints
		Element			roleConstraints	= createRoleConstraints(roles);
		// The role constraints are built only after the whole pattern is visited, so the index
		// lists are complete. Their own graph variable is NONE and is not added to either list.
		ElementNamedGraph	acNamedGraph	= createNamedGraph(roleConstraints,ACType.NONE);
		
		processingStack.peek().addElement(acNamedGraph); // TODO Verify this is the best place in a triplet if there are multiple graphs (FILTER, OPTIONAL...).
	}
	
	/**
	 * <p>States wether some graphs could be seen.</p>
	 * @return true if some
	 */
	public boolean isCanSee()
	{
		return !indexes.get(ACType.CAN_SEE).isEmpty();
	}
	
	/**
	 * <p>States wether some graphs could be used.</p>
	 * @return true if some
	 */
	public boolean isCanUse()
	{
		return !indexes.get(ACType.CAN_USE).isEmpty();
	}
	
	/**
	 * Returns the CAN_SEE ids.
	 * @return ids
	 */
	public ArrayList<Integer> getCanSeeIds()
	{
		return indexes.get(ACType.CAN_SEE);
	}
	
	/**
	 * Returns the CAN_USE ids.
	 * @return ids
	 */
	public ArrayList<Integer> getCanUseIds()
	{
		return indexes.get(ACType.CAN_USE);
	}
	
	/**
	 * Returns the rewritten group element.
	 * @return the rewritten element
	 */
	public ElementGroup getRewritten()
	{
		// This pops the root, so a second call throws EmptyStackException.
		return processingStack.pop();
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
		// Every triple path gets its own GRAPH ?g_n wrapper, so triples from one block may match
		// in different graphs.
		Iterator<TriplePath>	paths	= elementPathBlock.patternElts();
		while(paths.hasNext())
		{
			TriplePath		tp		= paths.next();
			
			Node			s		= tp.getSubject();
			Node			p		= tp.getPredicate();
			Node			o		= tp.getObject();
			
			// A triple is CAN_SEE when any variable in it is marked true in vars. Otherwise,
			// including all-constant triples and unknown variables, it is CAN_USE. The predicate
			// is null for property paths, hence the check on p.
			boolean			canSee	= s.isVariable() && (toBoolean(vars.get(s.getName())));
			canSee|=p != null && p.isVariable() && toBoolean(vars.get(p.getName()));
			canSee|=o.isVariable() && toBoolean(vars.get(o.getName()));
			
			// Create path block containing single path
			ElementPathBlock elementPathBlock_	= new ElementPathBlock();
			elementPathBlock_.addTriple(tp);
			
			// Create named graph containing path block
			ElementNamedGraph	namedGraph	= createNamedGraph(elementPathBlock_,canSee ? ACType.CAN_SEE : ACType.CAN_USE);
			
			// Add named graph
			processingStack.peek().addElement(namedGraph);
		}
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
		// The union is attached to the parent before its branches are filled, so it keeps its
		// position.
		ElementUnion	cpy	= new ElementUnion();
		processingStack.peek().addElement(cpy);
		
		for(Element element : elementUnion.getElements())
		{
			processingStack.push(new ElementGroup());
			element.visit(this);
			// Each branch is visited into a scratch group, and only that group's first element is
			// kept. For a group branch this is its rewritten copy.
			cpy.addElement(processingStack.pop().getElements().get(0));
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementOptional)
	 */
	@Override
	public void visit(ElementOptional elementOptional)
	{
		ElementGroup	cpy	= new ElementGroup();
		processingStack.push(cpy);
		elementOptional.getOptionalElement().visit(this);
		// The rewritten body is taken from the scratch group in the same way as for UNION
		// branches.
		Element		rewritten	= processingStack.pop().getElements().get(0);
		processingStack.peek().addElement(new ElementOptional(rewritten));
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementGroup)
	 */
	@Override
	public void visit(ElementGroup elementGroup)
	{
		ElementGroup	cpy	= new ElementGroup();
		// Only the root copy has no parent; every nested copy is attached to the group currently
		// on top.
		if(!processingStack.empty())
		{
			processingStack.peek().addElement(cpy);
		}
		processingStack.push(cpy);
		for(Element element : elementGroup.getElements())
		{
			element.visit(this);
		}
		// Nested copies are popped. The root copy is left on the stack for the constructor and
		// getRewritten.
		if(processingStack.size()>1)
		{
			processingStack.pop();
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementDataset)
	 */
	@Override
	public void visit(ElementDataset elementDataset)
	{
		processingStack.peek().addElement(elementDataset);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementNamedGraph)
	 */
	@Override
	public void visit(ElementNamedGraph elementNamedGraph)
	{
		// Flattens the graph's elements (or its sub-query) into the current group
		ElementGroup	group	= new ElementGroup();
		// The original graph name or variable is dropped, and the content gets per-triple graph
		// variables like any other triple.
		if(elementNamedGraph.getElement() instanceof ElementGroup)
		{
			group	= (ElementGroup)elementNamedGraph.getElement();
		}
		else
		{
			group.addElement(elementNamedGraph.getElement());
		}
		for(Element element : group.getElements())
		{
			element.visit(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementExists)
	 */
	@Override
	public void visit(ElementExists elementExists)
	{
		ElementGroup	group		= new ElementGroup();
		ElementExists	newExists	= new ElementExists(group);
		// The wrapper is attached before its inner pattern is visited, so it keeps its place among
		// its siblings.
		processingStack.peek().addElement(newExists);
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
		ElementGroup	group		= new ElementGroup();
		ElementNotExists	newNoExists	= new ElementNotExists(group);
		processingStack.peek().addElement(newNoExists);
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
		ElementGroup	cpy	= new ElementGroup();
		processingStack.push(cpy);
		elementMinus.getMinusElement().visit(this);
		Element		rewritten	= processingStack.pop().getElements().get(0);
		processingStack.peek().addElement(new ElementMinus(rewritten));
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementService)
	 */
	@Override
	public void visit(ElementService elementService)
	{
		processingStack.peek().addElement(elementService);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.sparql.syntax.ElementVisitor#visit(com.hp.hpl.jena.sparql.syntax.ElementSubQuery)
	 */
	@Override
	public void visit(ElementSubQuery elementSubQuery)
	{
		Query	query	= elementSubQuery.getQuery();
		
		// vars and graphIndex are shared, so the sub-query's graph variables never repeat outer
		// names. The sub-query has its own index lists, so its role constraints are placed inside
		// it and cover only its own triples.
		ElementRewriter	elementRewriter	= new ElementRewriter(query.getQueryPattern(), vars, graphIndex, roles, baseURI);
		query.setQueryPattern(elementRewriter.getRewritten());
		
		// The same ElementSubQuery is reattached; its query pattern was replaced in place above.
		processingStack.peek().addElement(elementSubQuery);
	}
	
	/**
	 * <p>Converts an object into a boolean.</p>
	 * @param o Potential boolean
	 * @return the converted value
	 */
	private boolean toBoolean(Boolean o)
	{
		// A variable missing from vars counts as not visible.
		if(o != null && o)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * <p>Creates a named graph from an Element.</p>
	 * @param element Element
	 * @return the named graph
	 */
	private ElementNamedGraph createNamedGraph(Element element,ACType acType)
	{
		Node				graphName	= Var.alloc(getUnusedVarName(acType));
		ElementNamedGraph	graph		= new ElementNamedGraph(graphName, element); // Order reversed w/r to description of elements
		
		return graph;
	}
	
	/**
	 * <p>Returns a Var name that is not already used.</p>
	 * @param acType Type of access control
	 * @return the graph name found
	 */
	private String getUnusedVarName(ACType acType)
	{
		String	name	= null;
		do
		{
			// The candidates are g_0, g_1, and so on, skipping names already in vars. With
			// graphIndex at 0 and vars holding "g_0", this returns "g_1" and leaves graphIndex at
			// 2.
			name	= String.format("g_%d", graphIndex.intValue());
			graphIndex.increment();
		}
		while(vars.containsKey(name));
		
		if(!acType.isNONE())
		{
			// graphIndex has already moved past the chosen name, hence the -1.
			indexes.get(acType).add(graphIndex.intValue()-1);
		}
		else
		{
			// Nothing to do
		}
		
		return name;
	}
	
	/**
	 * <p>Creates access rights.</p>
	 * @param roles Roles concerned
	 * @return role constraints
	 */
	private Element createRoleConstraints(List<Node> roles)
	{
		// One role gives a plain path block, and several give a UNION with one branch per role.
		if(roles.size()>1)
		{
			ElementUnion	union	= new ElementUnion();
			for(Node role : roles)
			{
				union.addElement(createsAccesTripletsForARole(role));
			}
			
			return union;
		}
		else
		{
			// An empty role list reaches here, and get(0) throws IndexOutOfBoundsException.
			return createsAccesTripletsForARole(roles.get(0));
		}
	}
	
	/**
	 * <p>Creates triplets about access to graphs for a role.</p>
	 * TODO Enable multiple role
	 * @param role Role
	 * @return the created path block (not added)
	 */
	private ElementPathBlock createsAccesTripletsForARole(Node role)
	{
		ElementPathBlock	pathBlock	= new ElementPathBlock();
		for(ACType acType : ACType.values())
		{
			if(!acType.isNONE())
			{
				Node	e	= NodeFactory.createURI(acType.toURI(baseURI));
				for(Integer index : indexes.get(acType))
				{
					// Every recorded graph gets one triple in the same block, either role canSee
					// ?g_n or role canUse ?g_n, so the role must hold a matching right for every
					// graph at once.
					pathBlock.addTriple(Triple.create(role, e, Var.alloc(String.format("g_%d", index)) ) );
				}
			}
			else
			{
				// Nothing to do
			}
		}
		
		return pathBlock;
	}
}
