package oracle.spatial.rdf.server;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * SPARQL to SQL: parses a SELECT query, rewrites its parse tree (FilterScopeOptimizer, which
 * applies UnDefVarFilterOptimizer to each FILTER, then SimpleDisjunctionRewriteOptimizer), builds
 * the tree of SPARQLTreeNodes (a SELECT node per query level, a SimpleSPARQLTreeNode per group
 * with a BGP of its triples, UNION, VALUES and SERVICE nodes), runs the passes of SPARQLTreeNode
 * over it and returns the SQL of its root. The settings, the network and the dataset are those of
 * the SQLGenContext; the models queried are given, the graphs are the query's FROM and FROM NAMED.
 */
public class TranslateEngine implements sparqlParseTreeConstants {

  /** Keeps the final select's inline view R unmerged. */
  public static final String DEFAULT_Q_HINT = "NO_MERGE(R)";

  /** Keeps R the outer input of the final value joins. */
  public static final String NO_SWAP_HINT = "NO_SWAP_JOIN_INPUTS(R)";

  private final SQLGenContext ctx;
  private int nextBgpId = 0;

  public TranslateEngine(SQLGenContext ctx) {
    this.ctx = ctx;
  }

  /**
   * @param models the models (or RDF view models) the query reads
   * @return the SQL of the query: one row per solution, the columns of each selected variable
   * @throws ParseException for a syntax error or an undefined prefix
   * @throws RDFException for a query the translator rejects, or a database error
   */
  public String translate(String sparql, String[] models) throws ParseException, RDFException {
    Node query = new sparqlParse(new StringReader(sparql)).Query();
    ASTSelectQuery select = (ASTSelectQuery) query.jjtGetChild(0);
    SparqlSourceDescriptor source = new SparqlSourceDescriptor(select);
    ctx.setDataset(models, source.defaultGraphs, source.namedGraphs);

    query = new FilterScopeOptimizer(ctx).optimizeQuery(query);
    query = new SimpleDisjunctionRewriteOptimizer().optimizeQuery(query);

    // Unless the caller chose, every column of every selected variable.
    int[] pIDs = ctx.pIDs;
    if (pIDs.length == 0) {
      int comps = ctx.plusRDFTerms ? 9 : ctx.rdfTermsOnly ? 2 : 8;
      ctx.pIDs = new int[select.getselDesc().getSelectList().size() * comps];
      for (int i = 0; i < ctx.pIDs.length; i++)
        ctx.pIDs[i] = i;
    }
    try {
      nextBgpId = 0;
      SPARQLTreeNode root = buildSelect(select, SPARQLTreeNode.JOIN_NODE);
      root.addUserHint(QueryUtils.extractHint0Contents(ctx.queryOptions));
      root.setSparqlText(sparql);
      runPasses(root);
      return root.toSQL();
    }
    finally {
      ctx.pIDs = pIDs;
    }
  }

  /**
   * The passes, in the order their inputs need: the filters learn their scope and are placed,
   * BGPs are pushed down, the lexical variables are settled, then the projections, the hint
   * variables and the selectivities. The cached variable sets are reset after each pass that
   * changes them.
   */
  private void runPasses(SPARQLTreeNode root) throws RDFException {
    Set<String> none = new HashSet<String>();
    root.popSPMAuxTabsInfo();
    root.setInScopeVars(none);
    root.setDefBoundVars(none);
    root.initFilters();
    root.allocateFilters();
    root.setPushedBGPs();
    root.resetVarLists();
    root.setLexVars();
    root.resetVarLists();
    root.setInScopeLexVars(none);
    root.propagateLexVars();
    root.resetVarLists();
    root.setProjections();
    root.resetVarLists();
    root.pushJoinVarsForHint();
    root.setLocalSelectivity();
    root.setGlobalSelectivity(0);
  }

  /** A SELECT query or subquery: its node, holding the node of its WHERE group. */
  private SPARQLTreeNode buildSelect(ASTSelectQuery select, int type)
    throws RDFException, ParseException {
    SparqlSolnModDesc solnMod = new SparqlSolnModDesc();
    solnMod.populateSolnMod(select);
    SelectSPARQLTreeNode node = new SelectSPARQLTreeNode(type, ctx, nextBgpId++,
      select.getselDesc(), new SparqlSourceDescriptor(select), solnMod, ctx.rdfTermsOnly,
      ctx.plusRDFTerms);
    SimpleSPARQLTreeNode where = null;
    for (int i = 1; i < select.jjtGetNumChildren(); i++) {
      SimpleNode part = (SimpleNode) select.jjtGetChild(i);
      if (part.id == JJTGROUPGRAPHPATTERN)
        where = buildGroup(part, SPARQLTreeNode.JOIN_NODE);
      else if (part.id == JJTDATABLOCK)
        // VALUES after the query: joined to its pattern
        add(where, buildValues(part));
    }
    add(node, where);
    return node;
  }

  private SimpleSPARQLTreeNode buildGroup(SimpleNode group, int type)
    throws RDFException, ParseException {
    return buildGroup(group, new SimpleSPARQLTreeNode(type, ctx, nextBgpId++, false));
  }

  /**
   * A group: its triples in the node's BGP, its filters on the node, and a child per other part,
   * in order. Triples after an OPTIONAL or MINUS go into a group of their own, so that they join
   * after it as the query says. A BIND extends what comes before it: that becomes the child of a
   * SELECT of its variables and the BIND's expression, which the rest of the group joins. In a
   * SERVICE group, which the endpoint matches whole, the BINDs extend the whole group instead.
   */
  private SimpleSPARQLTreeNode buildGroup(SimpleNode group, SimpleSPARQLTreeNode node)
    throws RDFException, ParseException {
    List<Filter> filters = new ArrayList<Filter>();
    List<SimpleNode> serviceBinds = new ArrayList<SimpleNode>();
    boolean ordered = false;
    for (int i = 0; i < group.jjtGetNumChildren(); i++) {
      SimpleNode part = (SimpleNode) group.jjtGetChild(i);
      switch (part.id) {
      case JJTSELECTQUERY:
        add(node, buildSelect((ASTSelectQuery) part, SPARQLTreeNode.JOIN_NODE));
        break;
      case JJTTRIPLESBLOCK:
        if (ordered) {
          SimpleSPARQLTreeNode block = new SimpleSPARQLTreeNode(SPARQLTreeNode.JOIN_NODE, ctx,
            nextBgpId++, false);
          block.addTriplesBlock(new SPARQLTriplesBlock(part));
          add(node, block);
        }
        else
          node.addTriplesBlock(new SPARQLTriplesBlock(part));
        break;
      default: // GraphPatternNotTriples
        SimpleNode inner = (SimpleNode) part.jjtGetChild(0);
        if (inner.id == JJTFILTER)
          filters.add(new Filter(inner, ctx));
        else if (inner.id == JJTBIND && node instanceof ServiceSPARQLTreeNode)
          serviceBinds.add(inner);
        else if (inner.id == JJTBIND)
          node = bind(node, inner);
        else {
          ordered |= inner.id == JJTOPTIONALGRAPHPATTERN || inner.id == JJTMINUSGRAPHPATTERN;
          add(node, buildPart(inner));
        }
      }
    }
    for (Filter filter : filters)
      node.addFilter(filter);
    for (SimpleNode bind : serviceBinds)
      node = bind(node, bind);
    return node;
  }

  /** BIND(expr AS ?v) after the part of a group in node: SELECT *, (expr AS ?v) { node }. */
  private SimpleSPARQLTreeNode bind(SimpleSPARQLTreeNode node, SimpleNode bind) throws RDFException {
    ASTSelectQuery select = new ASTSelectQuery(JJTSELECTQUERY);
    SimpleNode clause = new SimpleNode(JJTSELECTCLAUSE);
    select.jjtAddChild(clause, 0);
    select.jjtSetParent(bind);
    int n = 0;
    for (String var : node.getCumulativeVars()) {
      ASTTripleAtom atom = new ASTTripleAtom(JJTTRIPLEATOM);
      atom.type = 0;
      atom.name = var;
      clause.jjtAddChild(atom, n++);
    }
    SimpleNode item = new SimpleNode(JJTSELECTEXPR);
    item.jjtAddChild(bind.jjtGetChild(0), 0);
    item.jjtAddChild(bind.jjtGetChild(1), 1);
    clause.jjtAddChild(item, n);
    SimpleSPARQLTreeNode outer = new SimpleSPARQLTreeNode(node.getType(), ctx, nextBgpId++, false);
    SelectSPARQLTreeNode extend = new SelectSPARQLTreeNode(SPARQLTreeNode.JOIN_NODE, ctx,
      nextBgpId++, select.getselDesc(), new SparqlSourceDescriptor(select),
      new SparqlSolnModDesc(), ctx.rdfTermsOnly, ctx.plusRDFTerms);
    node.setType(SPARQLTreeNode.JOIN_NODE);
    add(extend, node);
    add(outer, extend);
    node.resetVarLists();
    return outer;
  }

  private SPARQLTreeNode buildPart(SimpleNode part) throws RDFException, ParseException {
    switch (part.id) {
    case JJTGROUPGRAPHPATTERN:
      return buildGroup(part, SPARQLTreeNode.JOIN_NODE);
    case JJTOPTIONALGRAPHPATTERN:
      return buildGroup((SimpleNode) part.jjtGetChild(0), SPARQLTreeNode.OPT_NODE);
    case JJTMINUSGRAPHPATTERN:
      return buildGroup((SimpleNode) part.jjtGetChild(0), SPARQLTreeNode.MINUS_NODE);
    case JJTUNIONGRAPHPATTERN:
      UnionSPARQLTreeNode union = new UnionSPARQLTreeNode(SPARQLTreeNode.JOIN_NODE, ctx,
        nextBgpId++);
      for (int i = 0; i < part.jjtGetNumChildren(); i++)
        add(union, buildGroup((SimpleNode) part.jjtGetChild(i), SPARQLTreeNode.JOIN_NODE));
      return union;
    case JJTGRAPHGRAPHPATTERN:
      ASTTripleAtom name = ((ASTTripleAtom) part.jjtGetChild(0)).cloneNode();
      if (name.type == 1)
        // looked up, so that its ID is in ctx.URImap
        TriplesBlock.getElementForNode(name, ctx);
      else
        // named as the nodes name variables
        name.name = name.name.toUpperCase();
      SPARQLTreeNode graph = buildGroup((SimpleNode) part.jjtGetChild(1), SPARQLTreeNode.JOIN_NODE);
      setGraph(graph, name);
      return graph;
    case JJTDATABLOCK:
      return buildValues(part);
    case JJTSERVICEGRAPHPATTERN:
      SimpleNode pattern = (SimpleNode) part.jjtGetChild(1);
      String sparql = "SELECT * WHERE { SERVICE " + (part.name == null ? "" : part.name + " ") +
        ((SimpleNode) part.jjtGetChild(0)).printSPARQLText() + pattern.printSPARQLText() + "}";
      return buildGroup(pattern, new ServiceSPARQLTreeNode(SPARQLTreeNode.JOIN_NODE, ctx,
                                                           nextBgpId++, sparql));
    default:
      throw new RDFException("Unsupported graph pattern: " + part);
    }
  }

  /** GRAPH: every node of the group matches in the graph (or binds the graph variable). */
  private static void setGraph(SPARQLTreeNode node, ASTTripleAtom graph) {
    node.setIsGraphQuery(true);
    node.setActiveGraph(graph);
    for (int i = 0; i < node.getNumChildren(); i++)
      setGraph(node.getChild(i), graph);
  }

  /** VALUES: the variables come first, then the values row by row. */
  private SPARQLTreeNode buildValues(SimpleNode block) throws RDFException {
    List<String> vars = new ArrayList<String>();
    int n = 0;
    while (n < block.jjtGetNumChildren() && block.jjtGetChild(n) instanceof ASTTripleAtom &&
           ((ASTTripleAtom) block.jjtGetChild(n)).type == 0)
      vars.add(((ASTTripleAtom) block.jjtGetChild(n++)).name.toUpperCase());
    Node[][] rows = new Node[vars.isEmpty() ? 0 : (block.jjtGetNumChildren() - n) / vars.size()][];
    for (int r = 0; r < rows.length; r++) {
      rows[r] = new Node[vars.size()];
      for (int c = 0; c < vars.size(); c++)
        rows[r][c] = block.jjtGetChild(n++);
    }
    return new JsonTableValuesSPARQLTreeNode(SPARQLTreeNode.JOIN_NODE, ctx, nextBgpId++, vars, rows);
  }

  /** Joins child to parent; its BGP gets the user's hint (HINT0={...} of the query options). */
  private void add(SPARQLTreeNode parent, SPARQLTreeNode child) {
    parent.addChild(child);
    child.setParent(parent);
    child.addUserHint(QueryUtils.extractHint0Contents(ctx.queryOptions));
  }
}
