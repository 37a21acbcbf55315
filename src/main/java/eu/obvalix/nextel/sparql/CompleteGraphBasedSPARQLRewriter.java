package eu.obvalix.nextel.sparql;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.shared.PrefixMapping;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * <p>Rewrites SPARQL queries to consider role-based access control.</p>
 */
public class CompleteGraphBasedSPARQLRewriter implements SparqlRewriter
{
	/**
	 * Identifier of the global access control property (prefix).
	 */
	private static final String	P_AC_PREFIX		= "AC_";
	
	/**
	 * Identifier of the base namespace if user does not declare one identifier (prefix).
	 */
	private static final String	P_BASE_PREFIX	= "AC_BASE_";
	
	/**
	 * Identifier of the data namespace if user does not declare one identifier (prefix).
	 */
	private static final String	P_DATA_PREFIX	= "AC_DATA_";

	/**
	 * Identifier of the global access control property (suffix).
	 */
	private static final String	P_PREFIX		= "Prefix";
	
	/**
	 * Identifier of the global access control property (suffix).
	 */
	private static final String	P_URI			= "URI";
	
	/**
	 * Identifier of the base prefix.
	 */
	private static final String	P_AC_BASE_PREFIX	= P_BASE_PREFIX + P_PREFIX;
	
	/**
	 * Identifier of the base URI.
	 */
	private static final String	P_AC_BASE_URI		= P_BASE_PREFIX + P_URI;
	
	/**
	 * Identifier of the data prefix.
	 */
	private static final String	P_AC_DATA_PREFIX	= P_DATA_PREFIX + P_PREFIX;
	
	/**
	 * Identifier of the data URI.
	 */
	private static final String	P_AC_DATA_URI		= P_DATA_PREFIX + P_URI;

	/**
	 * Base prefix used if user does not declare one identifier.
	 */
	private String	basePrefix;

	/**
	 * Base URI used if user does not declare one identifier.
	 */
	private String	baseURI;

	/**
	 * Data prefix used if user does not declare one identifier.
	 */
	private String	dataPrefix;

	/**
	 * Data URI used if user does not declare one URI.
	 */
	private String	dataURI;

	/**
	 * <p>Initializes the rewriter from properties file, which must be in class path.</p>
	 * @param propertiesName File name (without .properties extension)
	 */
	@Override
	public void init(String propertiesName)
	{
		try
		{
			Properties	properties	= new Properties();
			// The name resolves relative to this class's package. A missing resource gives a null
			// stream, and load then throws, which the catch below wraps.
			InputStream	input		= CompleteGraphBasedSPARQLRewriter.class.getResourceAsStream(propertiesName + ".properties");
			properties.load(input);

			// A missing key leaves the field null; nothing here checks for it.
			basePrefix	= properties.getProperty(P_AC_BASE_PREFIX);
			baseURI		= properties.getProperty(P_AC_BASE_URI);
			dataPrefix	= properties.getProperty(P_AC_DATA_PREFIX);
			dataURI		= properties.getProperty(P_AC_DATA_URI);
			input.close();
		}
		catch(Exception e)
		{
			// Any failure, including a missing or unreadable file, surfaces as
			// IllegalStateException naming the properties file.
			throw new IllegalStateException(String.format("Error initialising CompleteGraphBasedSPARQLRewriter ('%s')", propertiesName), e);
		}
	}

	/**
	 * <p>Rewrites a SPARQL query to consider role-based access control.</p>
	 * @param queryString Input query
	 * @param roles Concerning roles
	 * @return rewritten query
	 * @throws QueryException 
	 */
	@Override
	public String rewrite(String queryString,String ...roles) throws QueryException
	{
		// A syntax error throws QueryException from here, before anything is rewritten.
		Query			query			= QueryFactory.create(queryString);
		PrefixMapping	prefixMapping	= query.getPrefixMapping();
		// The namespaces are added before rewriting, so they appear in the printed query even for
		// types that are not rewritten.
		addPrefixMapping(basePrefix, baseURI, prefixMapping);
		addPrefixMapping(dataPrefix, dataURI, prefixMapping);

		List<Node>	roleNodes	= new ArrayList<Node>();
		// Roles are added last to first, so the last role given becomes the first UNION branch. An
		// empty array gives an empty list.
		for(int i=roles.length;--i>=0;)
		{
			roleNodes.add(NodeFactory.createURI(roles[i]));
		}
		
		// Only SELECT and ASK patterns are rewritten; every other type keeps its pattern and only
		// gains prefixes and DISTINCT.
		switch(query.getQueryType())
		{
			case Query.QueryTypeSelect:
				rewriteSelect(query, roleNodes);
				break;
			case Query.QueryTypeDescribe:
				rewriteDescribe(query, roleNodes);
				break;
			case Query.QueryTypeAsk:
				rewriteAsk(query, roleNodes);
				break;
			default:
				break;
		}
		
		// DISTINCT
		query.setDistinct(true);
		
		// Each triple now sits in its own GRAPH ?g_n, so one solution can repeat once per matching
		// combination of graphs; the DISTINCT set above collapses such repeats.
		return query.toString();
	}

	/**
	 * <p>Rewrite the SELECT part of a query, the other parts being un-touched.</p>
	 *
	 */
	private void rewriteSelect(Query query,List<Node> roleNodes)
	{
		// The fresh map is never read, because processQuery replaces it with the classifier's
		// result.
		processQuery(query, roleNodes, new HashMap<String,Boolean>(), new MutableInt(0));
	}

	/**
	 * <p>Rewrite the ASK part of a query, the other parts being un-touched.</p>
	 *
	 */
	private void rewriteAsk(Query query,List<Node> roleNodes)
	{
		processQuery(query, roleNodes, new HashMap<String,Boolean>(), new MutableInt(0));
	}

	/**
	 * <p>DESCRIBE queries are left un-touched.</p>
	 *
	 */
	private void rewriteDescribe(Query query,List<Node> roleNodes)
	{
	}
	
	/**
	 * <p>Processes a query (or sub-query).</p>
	 * @param query Query
	 * @param roles Roles
	 * @param vars Current list of vars and their status (visible, internal)
	 * @param graphIndex Graph index
	 */
	private void processQuery(Query query, List<Node> roles, Map<String,Boolean> vars, MutableInt graphIndex)
	{
		VarsClassifier	varsClassifier	= new VarsClassifier(query,null);
		// The vars argument is overwritten here, so the caller's map has no effect.
		vars							= varsClassifier.classify();
		
		// graphIndex is shared with the rewriters for nested sub-queries, so their graph variables
		// keep counting upwards from the outer ones.
		ElementRewriter	elementRewriter	= new ElementRewriter(query.getQueryPattern(), vars, graphIndex, roles, baseURI);
		query.setQueryPattern(elementRewriter.getRewritten());
	}
	
	/**
	 * <p>Adds a prefix mapping.</p>
	 * @param prefix Prefix
	 * @param uri URI
	 * @param prefixMapping Prefix mapping
	 */
	private void addPrefixMapping(String prefix,String uri,PrefixMapping prefixMapping)
	{
		String	auxPrefix	= prefixMapping.getNsURIPrefix(prefix);
		if(auxPrefix == null)
		{
			auxPrefix	= prefix;
			// Suffixes accumulate on the previous candidate: if "ac" and "ac_0" are both taken,
			// the next try is "ac_0_1". A prefix the query already declares is never overwritten.
			for(int i=0;prefixMapping.getNsPrefixURI(auxPrefix) != null;auxPrefix=String.format("%s_%d", auxPrefix,i++));
			prefixMapping.setNsPrefix(auxPrefix, uri);
		}
		else
		{
			// Nothing to do
		}
	}

	/**
	 * <p>Rewrite the query in a string rather than a Query object.</p>
	 * @param query Query
	 * @param roles Roles
	 * @throws QueryException 
	 */
	@Override
	public String rewriteQuery(String query,String ...roles) throws QueryException 
	{
		return rewrite(query, roles);
	}
}
