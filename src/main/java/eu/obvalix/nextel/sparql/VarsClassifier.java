/*
 * Marks each variable of a SPARQL query as visible (true) or hidden (false) in one shared
 * name-to-flag map. classify seeds the result variables as visible when the map is empty, passes
 * each projection expression's flag on to the variables it mentions, then walks the WHERE pattern
 * through the visit methods. Variables met only in triple or path patterns enter as hidden. An
 * existing flag is kept, so a true is never turned back to false.
 */
package eu.obvalix.nextel.sparql;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.core.VarExprList;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementAssign;
import com.hp.hpl.jena.sparql.syntax.ElementBind;
import com.hp.hpl.jena.sparql.syntax.ElementExists;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementMinus;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementNotExists;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import com.hp.hpl.jena.sparql.syntax.ElementVisitorBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This class classifies the variables of a SPARQL query,
 * marking whether each one is visible (true) or not (false).
 *
 */
public class VarsClassifier extends ElementVisitorBase {
	
	private Query query;
	/**
	 * Keyed by variable name; the map given to the constructor is filled in place and is the same
	 * object classify returns.
	 */
	private Map<String, Boolean> vars;
	
	/**
	 * Constructor
	 * @param query The SPARQL query
	 * @param vars The variables of the query
	 */
	public VarsClassifier(Query query, Map<String, Boolean> vars) {
		this.query = query;
		// A null map is replaced by a new empty one, which makes the seeding step in classify run.
		this.vars = vars == null ? new HashMap<String, Boolean>() : vars;
	}

	/**
	 * Classifies the variables of the SPARQL query
	 * @return The set of variables and the type they behaves
	 */
	public Map<String, Boolean> classify() {
		// Only an empty map is seeded, so a nested classifier given an already filled map does not
		// force its subquery's result variables to visible.
		if(vars.size() == 0) {
			for(String v : query.getResultVars()) {
				vars.put(v,  true);
			}
		}
		// Projection runs before the pattern walk, so for SELECT (?a + ?b AS ?c), ?c is true as a
		// result variable and ?a and ?b become true before any triple could record them as false.
		VarExprList varExpreList = query.getProject();
		Map<Var, Expr> exprs = varExpreList.getExprs();
		for(Var var : exprs.keySet()) {
			classifyExpressionVars(var, exprs.get(var));
		}
		query.getQueryPattern().visit(this);
		return vars;
	}
	
	@Override
	public void visit(ElementTriplesBlock tripleBlock) {
		BasicPattern basicPattern = tripleBlock.getPattern();
		for(Triple triple : basicPattern.getList()) {
			classifyNode(triple.getSubject());
			classifyNode(triple.getPredicate());
			classifyNode(triple.getObject());
		}
	}
	
	@Override
	public void visit(ElementPathBlock pathBlock) {
		
		Iterator<TriplePath> iterator = pathBlock.patternElts();
		while(iterator.hasNext()) {
			TriplePath triplePath = iterator.next();
			classifyNode(triplePath.getSubject());
			classifyNode(triplePath.getPredicate());
			classifyNode(triplePath.getObject());
		}
	}

	public void visit(ElementAssign assign) {
		// Unusual behaviour
		System.out.println(assign);
	}

	/**
	 * A BIND passes its target's flag to the variables of its expression, just as a projection
	 * does.
	 */
	public void visit(ElementBind bind) {
		classifyExpressionVars (bind.getVar(), bind.getExpr());
	}

	public void visit(ElementUnion union) {
		for(Element el : union.getElements()) {
			el.visit(this);
		}
	}

	public void visit(ElementOptional optional) {
		optional.getOptionalElement().visit(this);		
	}

	public void visit(ElementGroup group) {

		for(Element el : group.getElements()) {
			el.visit(this);
		}
	}

	public void visit(ElementNamedGraph namedGraph) {
		namedGraph.getElement().visit(this);
	}

	public void visit(ElementExists exists) {
		exists.getElement().visit(this);		
	}

	public void visit(ElementNotExists notExists) {
		notExists.getElement().visit(this);
	}

	public void visit(ElementMinus minus) {
		minus.getMinusElement().visit(this);
	}

	public void visit(ElementSubQuery subQuery) {
		Query subquery = subQuery.getQuery();
		// The nested classifier writes into this same map, so its findings merge with the outer
		// ones.
		VarsClassifier classifier = new VarsClassifier(subquery, vars);
		classifier.classify();		
	}
	
	/**
	 * Takes the flag of var, recording it as false if new, and applies it to every variable the
	 * expression mentions: true forces them visible, false only adds those not yet present.
	 */
	private void classifyExpressionVars(Var var, Expr expression) {
		Boolean canSee = classifyNode(var);
		Stack<Expr> expressions = new Stack<Expr>();
		expressions.push(expression);
		do {
			Expr expr = expressions.pop();
		}
		while(! expressions.isEmpty());
		Set<Var> varsMentioned = expression.getVarsMentioned();
		for(Var v : varsMentioned) {
			classifyNode(v, canSee);
		}
	}

	private Boolean classifyNode(Node node) {
		return classifyNode(node, false);
	}
	/**
	 * With canSee true the variable is set visible; otherwise an unseen variable is recorded as
	 * false, and a known one keeps and returns its flag.
	 */
	private Boolean classifyNode(Node node, Boolean canSee) {
		if(node != null && node.isVariable()) {
			String name = node.getName();
			if(canSee) {
				vars.put(name, true);
				return true;
			}
			else {
				if(!vars.containsKey(name)) {
					vars.put(name, false);
					return false;
				}
				else {
					return vars.get(name);
				}
			}			
		}
		// Constants, URIs and null nodes leave the map untouched and count as hidden.
		return false;
	}

}
