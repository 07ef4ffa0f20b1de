package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * FilterScopeOptimizer 
 *
 * This class optimizes FILTERS by 
 * correctly scoping their usage of filter variables.
 * It can correctly detect which scope should
 * a filter variable be referred to as, and sets
 * it accordingly in the parse tree. 
 *
 */
public class FilterScopeOptimizer implements SparqlQueryOptimizer
{
  /**
   * Only filters that isTopLevelFilter accepts get these two sets; nested filters get empty sets.
   */
  private Set<String>      allInScopeVars;
  private Set<String>      pfInScopeVars;
  private SQLGenContext    ctx;

  /**
   * Create a new Filter Scope Optimizer.
   * An SQLGenContext must be provided for this object to 
   * make any sense whatsoever. 
   *
   * @param      ctx - the context to be used during processing
   *
   */
  public FilterScopeOptimizer (SQLGenContext ctx)
  {
    // With empty sets, top-level filters get no extra in-scope variables either.
    this (new HashSet<String>(), new HashSet<String>(), ctx);
  }

  /**
   * Create a new Filter Scope Optimizer and initialize it
   * with all known scope variable sets. An SQLGenContext
   * must be provided for this object to make sense.
   *
   * @param      allInScopeVars - set of all in scope variables
   * @param      pfInScopeVars  - set of all post-filter in scope variables
   * @param      ctx            - context for this object to use
   *
   */
  public FilterScopeOptimizer (Set<String> allInScopeVars,
                               Set<String> pfInScopeVars,
                               SQLGenContext ctx)
  {
    this.allInScopeVars  = allInScopeVars;
    this.pfInScopeVars   = pfInScopeVars;
    this.ctx             = ctx;
  }

  /**
   * Optimizes all filters in the query
   * @param root - the root node of the query
   * @throws     RDFException if an RDF related error occurs during processing
   * @throws     ParseException if an internal FILTER parse error occurs
   * @return     the same root node that was passed, with a rewritten parse tree
   * 
   */
  @Override
  public Node optimizeQuery (Node root) throws RDFException, ParseException
  {
    transformFilters (root, new HashSet<String>(),
                      new ArrayList<Node>(), false, null);
    return root;
  }

  // does most of the work
  private void transformFilters (Node           node,
                                 Set<String>    scopeVars,
                                 List<Node>     upFilters,
                                 boolean        rootIsGPNT_UNION,
                                 String         hintGraphName) throws RDFException, ParseException
  {
    // scopeVars is both input and output. On entry it holds what the parent put in scope (at most
    // the hint graph name). On return it holds every variable bound in this subtree, or only the
    // select list for a select query node. Filters this node leaves unrevised are appended to
    // upFilters for the parent.
    int id = ((SimpleNode)node).id;
    List<Set<String>> branchScopeVars  = new ArrayList<Set<String>>();
    List<List<Node>>  myFilters        = new ArrayList<List<Node>> ();
    List<Node>        myDownFilters    = new ArrayList<Node>();
    List<Node>        localFilts       = new ArrayList<Node>();
    Set<String>       localScopeVars   = new HashSet<String>();

    // A hint graph comes from a GRAPH pattern node whose first child is a triple atom of type 0 or
    // 9. It then stays in scope for every descendant until a select query node with its own graph
    // mask.
    String            SQLHintGraphName = null;

    // check for hint variables
    if (id == sparqlParseTreeConstants.JJTGRAPHGRAPHPATTERN &&
        node.jjtGetNumChildren () > 0)
    {
      Node sn = node.jjtGetChild (0);
      if (((SimpleNode)sn).id == sparqlParseTreeConstants.JJTTRIPLEATOM)
      {
        ASTTripleAtom tri = (ASTTripleAtom)sn;
        if (tri.type == 0 ||
            tri.type == 9)
          SQLHintGraphName = tri.name;
      }
    }
    if (SQLHintGraphName != null)
      hintGraphName = SQLHintGraphName;

    for (int i=0; i<node.jjtGetNumChildren(); ++i)
    {
      Node c = node.jjtGetChild (i);
      // Filter children are not recursed into; their single child is revised here or handed up.
      if (isGPNT_FILTER (c))
        myDownFilters.add (c.jjtGetChild(0));
      else
      {
        // Each other child gets its own scope set and filter list at the same index in
        // branchScopeVars and myFilters. rootIsGPNT_UNION tells it whether this node is a union.
        Set<String> bv = new HashSet<String> ();
        myFilters.add (new ArrayList<Node> ());
        branchScopeVars.add (bv);

        // the hint graph is in scope for the child, unless the child
        // is a select query with its own graph mask
        if (hintGraphName != null)
        {
            if (((SimpleNode)c).id == sparqlParseTreeConstants.JJTSELECTQUERY)
            {
                if (((ASTSelectQuery)c).noGraphMask)
                    bv.add (hintGraphName);
            }
            else
                bv.add (hintGraphName);
        }

        // custom graph check since SQL hint data may be present here
        if (((SimpleNode)c).id == sparqlParseTreeConstants.JJTSELECTQUERY &&
            !((ASTSelectQuery)c).noGraphMask)
          transformFilters (c,
                            bv,
                            myFilters.get(myFilters.size()-1),
                            id == sparqlParseTreeConstants.JJTUNIONGRAPHPATTERN,
                            null);  // hint graph is already extracted out
        else
          transformFilters (c,
                            bv,
                            myFilters.get(myFilters.size()-1),
                            id == sparqlParseTreeConstants.JJTUNIONGRAPHPATTERN,
                            hintGraphName);
      }
    }

    if (id == sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN)
    {
      // Under a union parent, this node's own filters go up to that parent instead of being
      // revised here.
      if (rootIsGPNT_UNION)
        upFilters.addAll (myDownFilters);
      else
        localFilts.addAll (myDownFilters);
      // Scope grows branch by branch, so filters from branch i see only the variables of branches
      // 0 to i. With branches binding ?a then ?b, a filter from the first branch sees only ?a.
      for (int i=0; i<branchScopeVars.size(); ++i)
      {
        localScopeVars.addAll (branchScopeVars.get (i));
        for (Node filt : myFilters.get (i))
          reviseFilter (filt, localScopeVars);
      }
      // The incoming scope is added only after the branch filters were revised, so only the local
      // filters see it.
      localScopeVars.addAll (scopeVars);
      for (Node filt : localFilts)
        reviseFilter (filt, localScopeVars);
    }
    else if (id == sparqlParseTreeConstants.JJTUNIONGRAPHPATTERN || id == sparqlParseTreeConstants.JJTGRAPHPATTERNNOTTRIPLES)
    {
      // Nothing is revised here; the children's filters are passed up unchanged.
      for (List<Node> filterList : myFilters)
        upFilters.addAll (filterList);
    }
    else if (id == sparqlParseTreeConstants.JJTTRIPLEATOM)
    {
      ASTTripleAtom tri = (ASTTripleAtom)node;
      if (tri.type == 0 ||
          tri.type == 9)
        scopeVars.add (tri.name);
    }

    // A select query node exposes only its select list to its parent and discards what its
    // branches bound.
    if (id == sparqlParseTreeConstants.JJTSELECTQUERY)
    {
      scopeVars.clear ();
      scopeVars.addAll (((ASTSelectQuery) node).
                        getselDesc().getSelectList ());
    }
    else
    {
      for (Set<String> s : branchScopeVars)
        scopeVars.addAll (s);
    }
  }

  // does checks presence of GPNT_FILTER node
  private boolean isGPNT_FILTER (Node n)
  {
    boolean ret = false;
    if (((SimpleNode)n).id == sparqlParseTreeConstants.JJTGRAPHPATTERNNOTTRIPLES &&
        n.jjtGetNumChildren () == 1 &&
        ((SimpleNode)n.jjtGetChild(0)).id == sparqlParseTreeConstants.JJTFILTER)
      ret = true;
    return ret;
  }

  // detects if filter node is top level of not
  private boolean isTopLevelFilter (Node n)
  {
    // # of AND's up the tree until <filter> is crossed
    // if < 2, top level, else not
    boolean ret = true;
    int ands = 0;
    Node ptr = n.jjtGetParent();
    // Counts group graph pattern ancestors up to the nearest filter node or the root. Zero or one
    // means top level.
    while (ptr != null && ((SimpleNode)ptr).id != sparqlParseTreeConstants.JJTFILTER)
    {
      if (((SimpleNode)ptr).id == sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN)
        ++ands;
      ptr = ptr.jjtGetParent();
    }
    if (ands > 1)
      ret = false;
    return ret;
  }

  // does the actual filter rewriting
  private void reviseFilter (Node   f,
                             Set<String> scopeVars) throws RDFException, ParseException
  {
    Node parent = f.jjtGetParent();
    // edge case detection
    Set<String> pfVar = Collections.<String>emptySet();
    Set<String> allVars = Collections.<String>emptySet();
    if (isTopLevelFilter (f))
    {
      pfVar = pfInScopeVars;
      allVars = allInScopeVars;
    }

    SparqlFilterOptimizer opt =
      new UnDefVarFilterOptimizer (scopeVars,
                                   allVars,
                                   pfVar,
                                   ctx);
    Node optedFilter = null;
    try
    {
      optedFilter = opt.optimizeFilter (f);
    }
    catch (FilterException e)
    {
      // Only the message of the FilterException is kept.
      throw new RDFException (e.getMessage ());
    }
    optedFilter.jjtSetParent (parent);
    // f is child 0 of its parent, because isGPNT_FILTER requires a single child. The rewritten
    // filter therefore takes its place.
    parent.jjtAddChild (optedFilter, 0);
  }
}
