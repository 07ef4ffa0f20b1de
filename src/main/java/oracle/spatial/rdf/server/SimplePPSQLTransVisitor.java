/*
 * Translates a property-path expression tree into SQL text over a link table whose rows carry
 * START_NODE_ID, P_VALUE_ID, an end-node column and G_ID. Each visit method receives the SQL
 * already built for a node's children and wraps it. Sequences become a multi-table join T0..Tn
 * chained end to start, and alternatives become a UNION ALL. Negated and IRI nodes become filtered
 * scans, and modifier nodes become a zero-length part and/or a repetition built as a WITH hop
 * chain, CONNECT BY or recursive WITH. Hint flags are read once in the constructor. Hop
 * definitions pile up in wList, so the output of getWITHClauses must prefix the final statement
 * after all visits.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.util.Util;

/**
 * Implementation of the PPSQLTransVisitor interface.  This is a simple generic implementation 
 * that allows each link table to be referred to in different ways depending on
 * the context. For example, during translation of a PPModNode, the table would be referred 
 * to as "T0", whereas when translating a PPSeqNode the table would be referred to "Ti",
 * where i is the index of the sub-query element (refer to buildPPFrom()
 * for more details on this).
 */
public class SimplePPSQLTransVisitor implements PPSQLTransVisitor
{
  // the target graph
  private ASTTripleAtom activeGraph = null;

  // sql generation context
  private SQLGenContext ctx;
  
  /**
   * Hint options kept from construction; the constructor reads every flag below from it, and no
   * other shown method consults it again.
   */
  private Map<Hint.QueryOption, String> queryOptions;
  
  /**
   * SQL text for the link table, used both inside FROM ( ... ) and bare, as in EXISTS subqueries
   * and as the table aliased G, so it must be valid in both positions.
   */
  private String linkTab = "";
  
  /**
   * Hop limit for repetitions without a positive maximum, replaced in the constructor by
   * QueryUtils.getMaxPPDepth; a value of zero or less sends buildBasicUnbound to CONNECT BY or
   * recursive WITH with no level bound.
   */
  private int ppMaxDepth = 10;
  
  /**
   * Join hint name taken from USE_PP_HASH or USE_PP_NL, with hash chosen when both are present;
   * null means no join hint is written.
   */
  private String joinType = null;
  
  /**
   * When true, repetitions skip the WITH hop chain of buildPlainJoinUnbound and always use CONNECT
   * BY or recursive WITH.
   */
  private boolean disableSJ = false;

  /**
   * When true, the hop subqueries of buildPlainJoinUnbound omit DISTINCT, so duplicate rows are
   * carried into the next hop.
   */
  private boolean disableSJdist = false;
  
  /**
   * Selects recursive WITH instead of CONNECT BY for repetitions not built as a hop chain.
   */
  private boolean useRW = false;
  
  /**
   * BREADTH or DEPTH for the SEARCH clause of the recursive WITH (BFS wins if both hints are set);
   * null leaves the clause out.
   */
  private String searchType = null;
  
  /**
   * Adds DISTINCT to the recursive member of the recursive WITH only.
   */
  private boolean distinctRW = false;
  
  /**
   * Number of the next hop chain, used in HOP names: the first chain is HOP0_1..HOP0_n, the second
   * HOP1_1.., and so on; buildPlainJoinUnbound raises it once per call.
   */
  private int wCount = 0;
  
  /**
   * WITH definitions in creation order; each hop refers to the one before it by name, so
   * getWITHClauses must keep this order.
   */
  private List<String> wList = null;
  
  /**
   * End-node column used by every select, join and constraint in this class; it becomes
   * END_NODE_ID when ctx.useExactValue is set.
   */
  private String linkObjCol = "CANON_END_NODE_ID";

  /**
   * Constructor
   */
  public SimplePPSQLTransVisitor(ASTTripleAtom activeGraph, SQLGenContext ctx,
                                 Map<Hint.QueryOption, String> queryOptions, 
                                 String linkTab)
  {
    this.activeGraph = activeGraph;
    this.ctx = ctx;
    this.queryOptions = queryOptions;
    this.linkTab = linkTab;
    // The hop limit comes from the same options map; see ppMaxDepth.
    this.ppMaxDepth = QueryUtils.getMaxPPDepth(queryOptions);
    
    // Only the presence of each key matters for these flags; the mapped values are not read.
    if (queryOptions.containsKey(Hint.QueryOption.USE_PP_HASH))
      joinType = "USE_HASH";
    else if (queryOptions.containsKey(Hint.QueryOption.USE_PP_NL))
      joinType = "USE_NL";
    
    if (queryOptions.containsKey(Hint.QueryOption.DISABLE_PP_SJ))
      disableSJ = true;

    if (queryOptions.containsKey(Hint.QueryOption.DISABLE_PP_SJ_DIST))
      disableSJdist = true;
    
    if (queryOptions.containsKey(Hint.QueryOption.USE_PP_RW))
      useRW = true;

    if (queryOptions.containsKey(Hint.QueryOption.RW_PP_DISTINCT))
      distinctRW = true;
    
    if (queryOptions.containsKey(Hint.QueryOption.USE_PP_BFS))
      searchType = "BREADTH";
    else if (queryOptions.containsKey(Hint.QueryOption.USE_PP_DFS))
      searchType = "DEPTH";

    // A new visitor starts with an empty WITH list; reusing an instance keeps earlier hop
    // definitions in the output of getWITHClauses.
    wCount = 0;
    wList = new ArrayList<String>();
    
    if (ctx.useExactValue)
      linkObjCol = "END_NODE_ID";
  }
  
  /* (non-Javadoc)
   * @see oracle.spatial.rdf.server.PPSQLTransVisitor#visit(oracle.spatial.rdf.server.PPModNode, java.lang.String[])
   */
  @Override
  public String visit(PPModNode node,  String[] subQueries) throws RDFException
  {
    // A modifier wraps exactly one child path, whose SQL is subQueries[0]; any other count is
    // rejected before that index is read.
    if (node.getNumChildren() < 1 || node.getNumChildren() > 1)
      throw new RDFException("Unexpected number of children under PPModNode");
    
    StringBuffer sql = new StringBuffer("");
    
    // Modifier codes are handled as 0 zero-or-one, 1 zero-or-more, 2 one-or-more and 3 a min/max
    // range; any other value returns an empty string.
    switch (node.getModifier())
    {
      // The zero-length rows are joined by UNION ALL to the one-hop rows and wrapped as T0. The
      // outer select is DISTINCT unless ctx.allowPPDup, so a pair produced by both arms, such as a
      // node linked to itself, appears once.
      case 0:
      {
        // zero-or-one node:  zero-length + one hop
        sql.append(buildPPSelect("T0", "T0", node.getDirection(), true));
        sql.append("\n");
        sql.append("FROM (\n"); // create sub-query
    
        // zero length part
        sql.append(buildZeroLengthQuerySqImpl(node));
        
        // one hop part  
        sql.append("\nUNION ALL\n");
        // The one-hop arm is selected in forward column order (dir 0) with the node's start and
        // end constraints applied; the outer select then swaps columns if the node itself is
        // reversed.
        sql.append("(").append(buildNHopQuerySqImpl(node, subQueries[0], 0, 1, true)).append(")");
        sql.append(") T0");
        break;
      }
         
      // The repetition arm is projected to three named columns so that both UNION ALL arms match,
      // since the CONNECT BY form also returns LVL and the hop-chain columns may come in swapped
      // order.
      case 1:
      {
        // zero-or-more node:  zero-length + one-or-more
        sql.append(buildPPSelect("T0", "T0", node.getDirection(), true));
        sql.append("\n");
        sql.append("FROM (\n"); // create sub-query
        sql.append(buildZeroLengthQuerySqImpl(node));
        sql.append("\nUNION ALL\n");
        sql.append("(SELECT START_NODE_ID, ").append(linkObjCol).append(", ").append("G_ID").append("\n");
        sql.append("FROM (");
        sql.append(buildBasicUnbound(node, subQueries[0], -1, -1));
        sql.append(")\n");
        sql.append(")) T0");
        break;
      }
       
      // Only the repetition is used here, so no zero-length rows are added.
      case 2:
      {
        // one-or-more node
        sql.append(buildPPSelect("T0", "T0", node.getDirection(), true));
        sql.append("\n");
        sql.append("FROM (\n"); // create sub-query
        sql.append(buildBasicUnbound(node, subQueries[0], -1, -1));
        sql.append(") T0");
        break;
      }
      
      case 3:
      {
        // min/max occurrence range
        int maxOcc = node.getMaxOcc();
        int minOcc = node.getMinOcc();
        
        // An exact count n joins the child n times; here the node direction goes into the inner
        // select and the outer select uses 0, the reverse of the zero-or-one case, giving the same
        // net column order. With n = 0, buildNHopQuerySqImpl returns the zero-length query
        // instead.
        if (node.isExactRange() || maxOcc == minOcc)
        {
          // exact n-hop node
          sql.append(buildPPSelect("T0", "T0", 0, true));
          sql.append("\n");
          sql.append("FROM (\n"); // create sub-query
          sql.append(buildNHopQuerySqImpl(node, subQueries[0], node.getDirection(), minOcc, true));
          sql.append(") T0");
        }
        else
        {
          sql.append(buildPPSelect("T0", "T0", node.getDirection(), true));
          sql.append("\n");
          sql.append("FROM (\n"); // create sub-query

          // zero extra
          if (minOcc <= 0)
          {
            sql.append(buildZeroLengthQuerySqImpl(node));
            
            if (maxOcc != 0)
              sql.append("\nUNION ALL\n");
          }
          
          // min to max extra
          if (maxOcc != 0)
          {
            sql.append("(SELECT START_NODE_ID, ").append(linkObjCol).append(", ").append("G_ID").append("\n");
            sql.append("FROM (").append(buildBasicUnbound(node, subQueries[0], minOcc, maxOcc)).append(")\n");
            sql.append(")");
          }
          
          sql.append(") T0");
        }
        break;
      }
      
      default: break;
    }
    
    return sql.toString();
  }
  
  /* (non-Javadoc)
   * @see oracle.spatial.rdf.server.PPSQLTransVisitor#visit(oracle.spatial.rdf.server.PPSeqNode, java.lang.String[])
   */
  @Override
  public String visit(PPSeqNode node, String[] subQueries) throws RDFException
  {
    // Joins the child paths as T0..Tn-1 so that each table's end equals the next table's start.
    // For example, three children give FROM (q0) T0, (q1) T1, (q2) T2 WHERE
    // T0.end=T1.START_NODE_ID AND T1.end=T2.START_NODE_ID. The select reads the start from T0 and
    // the end from the last table, and passes the child count so a join hint can name every table.
    StringBuffer sql = new StringBuffer("");
    
    // select clause
    sql.append(buildPPSelect("T0", "T"+(node.getNumChildren()-1), node.getDirection(), false, node.getNumChildren()));
    
    sql.append("\n");
    
    // from clause
    sql.append(buildPPFrom(subQueries));

    sql.append("\n");
    
    // where clause
    StringBuffer whereSql = new StringBuffer("WHERE ");
    // In a graph query each link must also have an equal G_ID, which keeps the whole path inside
    // one graph; the selected G_ID comes from T0.
    appendPathJoin(whereSql, node.getNumChildren());
    
    sql.append(whereSql);
    
    return sql.toString();
  }
  
  
  /* (non-Javadoc)
   * @see oracle.spatial.rdf.server.PPSQLTransVisitor#visit(oracle.spatial.rdf.server.PPAltNode, java.lang.String[])
   */
  @Override
  public String visit(PPAltNode node, String[] subQueries) throws RDFException
  {
    // Each alternative is projected to the same three columns and combined with UNION ALL. No
    // DISTINCT is applied, so a pair matched by two alternatives appears twice here.
    StringBuffer sql = new StringBuffer("");
    
    // select clause
    sql.append(buildPPSelect("T0", "T0", node.getDirection()));
    
    sql.append("\n");
  
    // from clause
    StringBuffer fromSql = new StringBuffer("FROM (");
    
    // The order of subQueries must match the child order, because subQueries[i] is used for child
    // i.
    for (int i = 0; i < node.getNumChildren(); i++)
    {
      QueryUtils.appendToList(fromSql, "(SELECT START_NODE_ID, " + 
                                         linkObjCol + ", " + 
                                         "G_ID" + 
                                         "\nFROM (" +
                                         subQueries[i] +
                                         "))",
                   "\nUNION ALL\n", "FROM (");
    }
    
    fromSql.append(") T0\n");
    
    sql.append(fromSql);

    return sql.toString();
  }

  /* (non-Javadoc)
   * @see oracle.spatial.rdf.server.PPSQLTransVisitor#visit(oracle.spatial.rdf.server.PPNegatedNode, java.lang.String[])
   */
  @Override
  public String visit(PPNegatedNode node, String[] subQueries) throws RDFException
  {
    // separate negated iri nodes by direction
    List<PPIRINode> fIRINodes = new ArrayList<PPIRINode>();
    List<PPIRINode> rIRINodes = new ArrayList<PPIRINode>();

    // Every child is cast to PPIRINode, so a child of any other type raises ClassCastException.
    for (int i = 0; i < node.getNumChildren(); i++)
    {
      PPIRINode iNode = (PPIRINode)node.getChild(i);
      
      if (iNode.getDirection() == 0)
        fIRINodes.add(iNode);
      else
        rIRINodes.add(iNode);
    }
    
    // build basic forward link select statement not matching iri list
    StringBuffer fSql = new StringBuffer("");
    int subCount = 0;
    
    // Forward members become one scan of links whose predicate is NOT IN their list, followed by
    // the node's start and end constraints, mapped to columns by the node's direction.
    if (fIRINodes.size() > 0)
    {
      fSql.append(buildBasicIRIQuery(fIRINodes, 0, false));
      appendStartEndConstraint(fSql, "T0", node);
      subCount++;
    }

    // build basic reverse link select statement not matching iri list
    StringBuffer rSql = new StringBuffer("");
    // Reverse members are scanned with select direction 1. For a forward node with a start
    // constraint x, the filter becomes T0.<end column>=x, because the link's end node is output as
    // START_NODE_ID.
    if (rIRINodes.size() > 0)
    {
      rSql.append(buildBasicIRIQuery(rIRINodes, 1, false));      
      // reversed links: the output start is the link end column unless the node is reversed too
      boolean revCols = (node.getDirection() == 0);
      if (node.hasConstrainedStart())
        applyIDConstraint(rSql, "T0", revCols ? linkObjCol : "START_NODE_ID", true, node.getStartNodes());
      if (node.hasConstrainedEnd())
        applyIDConstraint(rSql, "T0", revCols ? "START_NODE_ID" : linkObjCol, true, node.getEndNodes());
      subCount++;
    }
    
    // select clause and outer single table
    StringBuffer sql = new StringBuffer("");
    // The outer select applies the node's own direction to the combined rows; subCount counts the
    // non-empty arms, so UNION ALL is written only when both exist.
    sql.append(buildPPSelect("T0", "T0", node.getDirection()));
    sql.append("\n");
    sql.append("FROM (\n");
    
    // UNION-ALL if both forward and reverse subqueries
    if (fSql.length() > 0)
      sql.append("(").append(fSql).append(")");
    
    if (subCount > 1)
      sql.append("\nUNION ALL\n");
    
    if (rSql.length() > 0)
      sql.append("(").append(rSql).append(")");
    
    sql.append(") T0");
    
    return sql.toString();
  }
  
  
  /* (non-Javadoc)
   * @see oracle.spatial.rdf.server.PPSQLTransVisitor#visit(oracle.spatial.rdf.server.PPIRINode, java.lang.String[])
   */
  @Override
  public String visit(PPIRINode ppNode, String[] subQueries) throws RDFException
  {
    // A single IRI becomes one positive scan of the link table, or of an SPM table when one
    // applies, using the node's direction. The node's start and end constraints are then added to
    // the same WHERE clause.
    StringBuffer sql = new StringBuffer("");
        
    // build basic iri select
    List<PPIRINode> iList = new ArrayList<PPIRINode>(1);
    iList.add(ppNode);
    
    sql.append(buildBasicIRIQuery(iList, ppNode.getDirection(), true));
    appendStartEndConstraint(sql, "T0", ppNode);
    
    return sql.toString();
  }
  
  @Override
  public String getWITHClauses() throws RDFException
  {
    // Returns an empty string when no hop chain was built. Otherwise it returns WITH followed by
    // every wList entry in order, separated by commas, e.g. WITH HOP0_1(...) AS (...),HOP0_2(...)
    // AS (...).
    StringBuffer withSql = new StringBuffer("");
    
    if (wList.size() > 0)
    {
      withSql.append("WITH\n");
      
      for (String str : wList)
      {
        QueryUtils.appendToList(withSql, str, ",\n", "WITH\n");
      }
    }
    
    return withSql.toString();
  }

  /**
   * Checks if this is a graph query
   * 
   * @return true if a graph query; false otherwise
   */
  private boolean isGraphQuery()
  {
    // A non-null activeGraph marks a graph-scoped translation; several methods test activeGraph
    // directly with the same meaning.
    return (activeGraph != null);
  }
  
  /**
   * Builds select clause.
   * 
   * @param tAliase table alias string
   * @param cAliase triple column alias string
   * @param dir property path direction (0 forward, 1 reverse)
   * @return select sql string
   * @throws RDFException if error occurs
   */
  private String buildPPSelect(String tAliase, String cAliase, int dir) throws RDFException
  {  
    return buildPPSelect(tAliase, cAliase, dir, false);
  }
  /**
   * Builds select clause.
   * 
   * @param tAliase table alias string
   * @param cAliase triple column alias string
   * @param dir property path direction (0 forward, 1 reverse)
   * @param distinct flag to generate DISTINCT clause
   * @return select sql string
   * @throws RDFException if error occurs
   */
  private String buildPPSelect(String tAliase, String cAliase, int dir, boolean distinct) throws RDFException
  {  
    // A table count of 0 means no join hint is written.
    return buildPPSelect(tAliase, cAliase, dir, distinct, 0);
  }
  
  /**
   * Builds select clause.
   * 
   * @param tAliase table alias string
   * @param cAliase triple column alias string
   * @param dir property path direction (0 forward, 1 reverse)
   * @param distinct flag to generate DISTINCT clause
   * @param tCount number of tables to join
   * @return select sql string
   * @throws RDFException if error occurs
   */
  private String buildPPSelect(String tAliase, String cAliase, int dir, boolean distinct, int tCount) throws RDFException
  {  
    StringBuffer selectSql = new StringBuffer("SELECT ");
    
    StringBuffer joinHint = new StringBuffer("");
    
    if (tCount > 1 && joinType != null)
    {
      joinHint.append("/*+ " + joinType + "(");
      
      for (int i = 0; i < tCount; i++)
      {
        joinHint.append(" T" + i);
      }
      
      joinHint.append(") */ ");
    }
    
    selectSql.append(joinHint.toString());

    // ctx.allowPPDup suppresses DISTINCT even when the caller asks for it.
    if (distinct && !ctx.allowPPDup)
      selectSql.append("DISTINCT ");
    
    // Direction 1 swaps roles: the end column of cAliase is output as START_NODE_ID and the start
    // of tAliase as the end column, so the links are read backwards. In a sequence, tAliase is the
    // first table and cAliase the last, e.g. T0 and T2.
    switch (dir)
    {
      case 0:
      {
        // start
        selectSql.append(QueryUtils.buildAliasExpr(ctx, tAliase+"."+"START_NODE_ID", "START_NODE_ID"));
        selectSql.append(",\n");
        // end
        selectSql.append(QueryUtils.buildAliasExpr(ctx, cAliase+"."+linkObjCol, linkObjCol));
        break;
      }
      
      case 1:
      {
        // start
        selectSql.append(QueryUtils.buildAliasExpr(ctx, cAliase+"."+linkObjCol, "START_NODE_ID"));
        selectSql.append(",\n");
        // end
        selectSql.append(QueryUtils.buildAliasExpr(ctx, tAliase+"."+"START_NODE_ID", linkObjCol));
        break;
      }
      
      default:
      {
        throw new RDFException("Unexpected property path direction");
      }
    }
    
    // g id
    selectSql.append(",\n");
    // G_ID always comes from tAliase, the first table.
    selectSql.append(QueryUtils.buildAliasExpr(ctx, tAliase+"."+"G_ID", "G_ID"));
    
    return selectSql.toString();  
  }
  
  /**
   * Generates from clause.
   * 
   * @param subQueries array of sub query sql indexed by position in property path
   * @return from sql string
   */
  private String buildPPFrom(String[] subQueries)
  {
    // property path sub queries are composed of a MULTI-TABLE FROM
    // each table is named Ti, for i=0,1,2,...
    
    StringBuffer fromSql = new StringBuffer("FROM ");
    // Tables are named by array position only, so index i must match the Ti used in the select and
    // in the join conditions; an empty array yields just FROM.
    boolean multiTab = false;
    
    for (int i = 0; i < subQueries.length; i++)
    {
      if (multiTab)
        fromSql.append(", ");
      
      multiTab = true;
      
      fromSql.append("(").append(subQueries[i]).append(") T"+ i);
    }
    
    return fromSql.toString();
  }

  /**
   * Appends path join conditions to given sql existential constraint string
   * 
   * @param sql given sql existential string
   * @param tCount number of triple tables to join
   */
  private void appendPathJoin(StringBuffer sql, int tCount)
  {  
    // For tCount tables this adds tCount-1 equalities. For example, tCount 3 gives
    // T0.end=T1.START_NODE_ID AND T1.end=T2.START_NODE_ID, while tCount 1 or less adds nothing.
    for (int i = 1; i < tCount; i++)
    {
      QueryUtils.appendToList(sql, "T"+(i-1)+"."+linkObjCol+"="+"T"+i+"."+"START_NODE_ID",
          " AND ", "WHERE ");
      
      // graph id
      if (activeGraph != null)
        QueryUtils.appendToList(sql, "T"+(i-1)+"."+"G_ID"+"="+"T"+i+"."+"G_ID", " AND ", "WHERE ");  
    }
  }
  
  /**
   * Generates graph id constraint clause when querying directly against SPM. 
   * @param e element of the predicate
   * @return graph id constraint sql
   */
  private String genGidConstraintsForSpm(TriplesBlock.Element e)
  {
    StringBuffer sql = new StringBuffer("");
    // The SPM graph column is G followed by the predicate's canonical ID, e.g. G123 for ID 123,
    // the same name buildBasicIRIQuery selects as G_ID.
    String alias = "G" + e.getCanonicalID();
    // When the 4 bit of ctx.contextFlags is set, rows with a null graph column also pass the
    // named-graph test instead of being excluded by IS NOT NULL.
    boolean withContext = (ctx.contextFlags & 4) > 0;
    
    if (isGraphQuery())
    {
      if (ctx.defaultGIDs != null && ctx.defaultGIDs.length > 0 &&
          (ctx.namedGIDs == null || ctx.namedGIDs.length == 0) && !ctx.nonEmptyNamed)
      {
        // only default graphs: graph query never matches
        QueryUtils.appendToList(sql, "(1=0)", " AND\n", "");
      }
      else
      {
        // Without that flag, a graph query only matches rows that carry a graph value; with named
        // GIDs, the value must also be in that list.
        if (!withContext)
          QueryUtils.appendToList(sql, alias + " IS NOT NULL ", " AND\n", "");
        
        if (ctx.namedGIDs != null && ctx.namedGIDs.length > 0)
        {
          // named GIDs exist
          String namedGidInList = QueryUtils.buildGidInList(alias, ctx.namedGIDs, ctx);
          if (withContext)
          {
            namedGidInList = "(" + namedGidInList + " OR " + alias + " IS NULL) ";
          }
          
          QueryUtils.appendToList(sql, namedGidInList, " AND\n", "");
        }
      }
    }
    else // non-graph queries
    {
      if (ctx.namedGIDs != null && ctx.namedGIDs.length > 0 &&
          (ctx.defaultGIDs == null || ctx.defaultGIDs.length == 0))
      {
        // only named graphs: non-graph query never matches
        QueryUtils.appendToList(sql, "(1=0)", " AND\n", "");
      }
      else 
      {
        // With default GIDs, the graph column must be in that list. With none listed and
        // allGraphsDefault off, only rows with a null graph column match. With allGraphsDefault
        // on, no filter is added.
        if (ctx.defaultGIDs != null && ctx.defaultGIDs.length > 0)
        {
          QueryUtils.appendToList(sql, QueryUtils.buildGidInList(alias, ctx.defaultGIDs, ctx), " AND\n", "");
        }
        else if (!ctx.allGraphsDefault)
          QueryUtils.appendToList(sql, alias + " IS NULL ", " AND\n", "");
      }
    }  // non-graph queries
      
    // An empty result becomes (1=1), because the caller places this text directly after WHERE.
    if (sql.length() == 0)
      sql.append("(1=1)");
    
    return sql.toString();
  }
  
  /**
   * Returns applicable spm table if there is a chance to get better performance by querying 
   * directly against spm table.
   * 
   * @param irinodes iri nodes of the path
   * @param positive flag for an inclusion check
   * @return available SPM table name, null otherwise.
   */
  private String getApplicableSPMTab(List<PPIRINode> irinodes, boolean positive)
  {
    // This applies only when ctx.spmPPEnabled is set, exactly one IRI is given and the match is
    // positive, so a negated list always scans the link table. A missing predicate atom, element
    // or canonical ID returns null; otherwise QueryUtils.getSPMTabForPP chooses from the canonical
    // ID text.
    if (ctx.spmPPEnabled && irinodes.size() == 1 && positive)
    {
      ASTTripleAtom predAtom = irinodes.get(0).getPredAtom();
      
      if (predAtom == null)
        return null;
      
      TriplesBlock.Element tripleExt = TriplesBlock.getElementForNode(predAtom, ctx);
      
      if (tripleExt == null)
        return null; 
      
      Long pred_cid = tripleExt.getCanonicalID();
      
      if (pred_cid == null)
        return null;
      
      return QueryUtils.getSPMTabForPP(ctx, pred_cid.toString());
    }
    else
      return null;
  }
  
  /**
   * Builds basic sub-query selecting links matching (or not matching) the given iris.
   * 
   * @param iris iri nodes
   * @param dir property path direction
   * @param positive flag for an inclusion check
   * @return sub-query sql
   */
  private String buildBasicIRIQuery(List<PPIRINode> iris, int dir, boolean positive) throws RDFException
  {
    StringBuffer sql = new StringBuffer("");
    
    // select clause
    sql.append(buildPPSelect("T0", "T0", dir));
    
    // where clause
    StringBuffer whereSql = new StringBuffer("WHERE ");
    
    if (iris.size() == 1)
    {
      // For the same atom and context, a non-null spmTab means the lookups below already
      // succeeded, so tripleExt and its canonical ID are non-null here.
      String spmTab = getApplicableSPMTab(iris, positive);
      
      if (spmTab != null)
      {
        // set T0 as the spm query;
        // spmTab is not qualified, need select G_ID in order to apply sem_context
        TriplesBlock.Element tripleExt = TriplesBlock.getElementForNode(iris.get(0).getPredAtom(), ctx);
        Long pred_cid = tripleExt.getCanonicalID();
        // For canonical ID 123 the select reads G123 as G_ID and P123 as the end column, and the
        // constant 123 serves as P_VALUE_ID, so it exposes the same column names as the link
        // table.
        String gid = "G" + pred_cid.toString();
        String vid = "P" + pred_cid.toString();
        String vvid = pred_cid.toString();
        String sql2 = "";
        String test = "";
        
        try
        {
          // The table name goes through Util.enquoteNameSQLName and is qualified by
          // ctx.clnNetworkOwner; for a name containing $SVP_, the value column must also be
          // non-null. A SQLException is rethrown as RDFException.
          sql2 = new StringBuilder("SELECT ").append("START_NODE_ID").append(" AS ").append("START_NODE_ID")
                                             .append(", ").append(vvid).append(" AS ").append("P_VALUE_ID")
                                             .append(", ").append(vid).append(" AS ").append(linkObjCol)
                                             .append(", ").append(gid).append(" AS ").append("G_ID")
                                             .append("\nFROM ").append(ctx.clnNetworkOwner).append(".")
                                             .append(Util.enquoteNameSQLName(spmTab, false))
                                             .append("\nWHERE ").append(genGidConstraintsForSpm(tripleExt))
                                             .append((spmTab.contains("$SVP_"))? " AND " + vid + " IS NOT NULL" : "").toString();
        }
        catch (SQLException e)
        {
          throw new RDFException(e.getMessage(), e);
        }
        
        sql.append("\n");
        sql.append(buildPPFrom(new String[]{sql2}));
        
        sql.append("\n");
        // The predicate and graph filters are already inside the SPM select, so the outer WHERE
        // only needs a true placeholder.
        whereSql.append("(1=1)");
      }
      else // use physical link table
      {
        sql.append("\n");
        sql.append(buildPPFrom(new String[]{linkTab}));
        sql.append("\n");  
      
        // A single IRI on the link table matches P_VALUE_ID with = or <>. If the IRI has no
        // canonical ID and its element does not exist, (1=0) or (1<>0) is used instead, matching
        // nothing for inclusion and everything for exclusion.
        applyIDConstraint(whereSql, "T0", "P_VALUE_ID", positive,
                          Collections.singleton(iris.get(0).getPredAtom()));
      }
    }
    else
    {
      // use physical link table
      sql.append("\n");
      sql.append(buildPPFrom(new String[]{linkTab}));
      sql.append("\n");  
    
      // Several IRIs share one IN or NOT IN list of predicate IDs.
      String vid_in_list = buildVIDinList(iris);
      whereSql.append("T0.P_VALUE_ID");
    
      if (positive)
        whereSql.append(" IN ");
      else
        whereSql.append(" NOT IN ");
        
      whereSql.append(vid_in_list);
    }
    
    sql.append(whereSql);
    
    return sql.toString();
  }

  /**
   * Maps the node's start and end to columns by direction: forward uses START_NODE_ID for the
   * start and the end column for the end, while reversed swaps them. Each constraint is added to
   * the WHERE clause already in sql, and only positive matches are written.
   */
  private void appendStartEndConstraint(StringBuffer sql, String alias, PPNode node) throws RDFException
  {
    String startEndConstraint = "";
    
    if (node.hasConstrainedStart())
    {
      String col;
      
      if (node.getDirection() == 0) // forward
        col = "START_NODE_ID";
      else // backward
        col = linkObjCol;
      
      applyIDConstraint(sql, alias, col, true, node.getStartNodes());
    }
    
    if (node.hasConstrainedEnd())
    {
      String col;
      
      if (node.getDirection() == 0) // forward
        col = linkObjCol;
      else // backward
        col = "START_NODE_ID";
      
      applyIDConstraint(sql, alias, col, true, node.getEndNodes());
    }
  }
  
  /**
   * One node gives col=id or col<>id, and several give an IN or NOT IN list. SYS_CONTEXT atoms
   * raise RDFException in both forms before any lookup.
   */
  private void applyIDConstraint(StringBuffer sql, String alias, String col, boolean positive, Set<ASTTripleAtom> endNodes) throws RDFException
  {
    // optimize for single element
    if (endNodes.size() == 1)
    {
      ASTTripleAtom atom = endNodes.iterator().next();
      
      // type 7: SYS_CONTEXT atom
      if (atom.type == 7)
        throw new RDFException("SYS_CONTEXT functions not allowed within property path expressions");

      TriplesBlock.Element tripleExt = TriplesBlock.getElementForNode(atom, ctx);
      Long c_id = tripleExt.getCanonicalID();
      String op = "=";
      
      if (!positive)
        op = "<>";
      
      // In the single-node case, a missing ID on an existing element adds no condition, while an
      // element that does not exist forces a constant condition.
      if (c_id != null)
        QueryUtils.appendToList(sql, alias+"."+col+op+c_id.toString(), " AND ", "WHERE ");   
      else if (!tripleExt.exists())
      {
        // always false
        QueryUtils.appendToList(sql, "(1"+op+"0)", " AND ", "WHERE "); 
      }
    }
    else
    {
      Set<Long> c_id_set = new HashSet<Long>();

      for (ASTTripleAtom end_node : endNodes)
      {
        // type 7: SYS_CONTEXT atom
        if (end_node.type == 7)
          throw new RDFException("SYS_CONTEXT functions not allowed within property path expressions");

        TriplesBlock.Element tripleExt = TriplesBlock.getElementForNode(end_node, ctx);
        Long c_id = tripleExt.getCanonicalID();
        
        if (c_id != null)
          c_id_set.add(c_id);
      }
      
      // The list is used only when the ID set is as large as the atom set; any atom without an ID
      // makes the set smaller, and then no condition is added.
      if (c_id_set.size() == endNodes.size())
      {
        String c_id_in_list = buildIDInList(c_id_set);
        
        String op = " IN ";
        
        if (!positive)
          op = " NOT IN ";
        
        QueryUtils.appendToList(sql, alias+"."+col+op+c_id_in_list, " AND ", "WHERE ");   
      }
    }
  }
  
  /**
   * Builds a parenthesized, comma-separated list of predicate canonical IDs, e.g. (101, 0, 205)
   * when the second IRI has none; the parentheses are always present.
   */
  private String buildVIDinList(List<PPIRINode> iris) throws RDFException
  {
    StringBuffer inList = null;
    
    inList = new StringBuffer("(");

    for (PPIRINode iri : iris)
    {
      ASTTripleAtom atom = iri.getPredAtom();
      
      // type 7: SYS_CONTEXT atom
      if (atom.type == 7)
        throw new RDFException("SYS_CONTEXT functions not allowed within property path expressions");

      TriplesBlock.Element ext = TriplesBlock.getElementForNode(atom, ctx);
      
      // unknown ids are replaced by 0
      String tmp = (ext.getCanonicalID() != null) ? ext.getCanonicalID().toString() : 
                                                     (new Long(0)).toString();
                                                     
      QueryUtils.appendToList(inList, tmp, ", ", "(");
    }
    
    inList.append(")");
    
    return inList.toString();
  }
  

  
  /**
   * Builds sub-query joining the PP sub-query with itself for an exact number of hops.
   * 
   * @param node given PP node
   * @param subQuery sub-query for PP
   * @param dir direction used in the select clause
   * @param extra number of hops
   * @param constrainEnds flag to apply start and end node constraints
   * @return n-hop sub-query
   */
  private String buildNHopQuerySqImpl(PPNode node, String subQuery, int dir, int extra, boolean constrainEnds) throws RDFException
  {
    // n-th hop query:  HOP#i(start_node, end_node)
      
    StringBuffer sql = new StringBuffer("");
    
    // Zero hops reduce to the zero-length query, which applies the node's start and end IDs
    // itself; constrainEnds is not consulted on that branch.
    if (extra == 0) 
    {
      sql.append(buildZeroLengthQuerySqImpl(node));
    }
    else
    {
      // For n hops the child SQL is repeated n times as T0..Tn-1 and chained by appendPathJoin.
      // For example, n=2 selects T0.START_NODE_ID and T1.end FROM (q) T0, (q) T1 WHERE
      // T0.end=T1.START_NODE_ID.
      sql.append(buildPPSelect("T0", "T"+(extra-1), dir, false, extra));
      sql.append("\n");
    
      // build from clause
      String[] psq = new String[extra];
      for (int i = 0; i < extra; i++)
      {
        psq[i] = subQuery;
      }
    
      sql.append(buildPPFrom(psq));
    
      // build where clause
      StringBuffer whereSql = new StringBuffer("WHERE ");
      
      if (extra > 1)
        appendPathJoin(whereSql, extra);
    
      // start node path constraints
      String col = "";
      if (constrainEnds == true)
      {
        if (node.hasConstrainedStart())
        {
          col = "START_NODE_ID";
          String alias = "T0";

          // For a reversed node the path's start is read from the end column of the last table,
          // because the select swaps the columns.
          if (node.getDirection() == 1)
          {
            col = linkObjCol;
            alias = "T" + (extra-1);
          }

          applyIDConstraint(whereSql, alias, col, true, node.getStartNodes());
        }
      }
    
      // end node path constraints
      if (constrainEnds == true)
      {
        if (node.hasConstrainedEnd())
        {
          col = linkObjCol;
          String alias = "T" + (extra-1);

          // Likewise, a reversed node's end is read from the start column of T0.
          if (node.getDirection() == 1)
          {
            col = "START_NODE_ID";
            alias = "T0";
          }

          applyIDConstraint(whereSql, alias, col, true, node.getEndNodes());
        }
      }
    
      // WHERE plus a space is 6 characters, so a longer buffer means at least one condition was
      // added; for n=1 with no constraints, the WHERE is dropped.
      if (whereSql.length() > 6) // append where clause if exists
        sql.append("\n").append(whereSql);
    }
        
    return sql.toString();
    
  }

  /**
   * Builds sub-query for zero length link for 0+ PP.  
   * 
   * @param node given PP node
   * @return zero length sub-query
   */
  private String buildZeroLengthQuerySqImpl(PPNode node) throws RDFException
  {
    // zero-length query:  Triple(start_node, end_node) UNION ALL Triple(end_node, start_node)
  
    StringBuffer sql = new StringBuffer();
    
    // Null from these helpers means that side is unconstrained, or that one of its nodes had no
    // canonical ID.
    Set<Long> start_nodes = getStartNodeIDs(node);
    Set<Long> end_nodes = getEndNodeIDs(node);
    
    if (activeGraph == null) // non graph query
    {
      // With both sides constrained, each start ID gives one dual row (id,id), kept only if the ID
      // is also in the end list; e.g. starts {5,7} and ends {7} keep only (7,7).
      if (start_nodes != null && end_nodes != null)
      {
        String end_nodes_in_list = buildIDInList(end_nodes);
        int i = 0;
        
        for (Long id : start_nodes)
        {
          if (i > 0)
            sql.append("\nUNION ALL\n");

          addZeroLengthSubQuerySqImpl(sql, id, end_nodes_in_list);
          
          i++;
        }
      }
      else if (start_nodes != null)
      {
        // With only one side constrained, each ID on that side becomes a pair (id,id).
        int i = 0;
        
        for (Long id : start_nodes)
        {
          if (i > 0)
            sql.append("\nUNION ALL\n");

          addZeroLengthSubQuerySqImpl(sql, id, null);
        
          i++;
        }
      }
      else if (end_nodes != null)
      {
        int i = 0;
        
        for (Long id : end_nodes)
        {
          if (i > 0)
            sql.append("\nUNION ALL\n");

          addZeroLengthSubQuerySqImpl(sql, id, null);
        
          i++;
        }
      }
      else
      {
        // With no constraints, every node at either end of any link is paired with itself by
        // reading linkTab twice. A node on several links gives several identical rows, which the
        // DISTINCT in visit(PPModNode) removes unless ctx.allowPPDup.
        sql.append("(SELECT VID AS START_NODE_ID, VID AS " + linkObjCol + ", NULL AS " + "G_ID" + "\n" +
            "FROM (" +
            "SELECT VID\n" +
            "FROM ((SELECT " + "START_NODE_ID" + " AS VID FROM (" + linkTab + ")) " +
            "UNION ALL " +
            "(SELECT " + linkObjCol + " AS VID FROM (" + linkTab + "))" +
            ")))") ;
      }
    }
    else
    {
      // graph query
      String g_id_include = "";
      
      // type 1: IRI graph
      if (activeGraph.type == 1)
      {
        // An IRI graph limits rows to its canonical ID from ctx.URImap; any other graph atom type
        // adds no G_ID filter here.
        String g_canon_id = ctx.URImap.get(activeGraph.name);
        g_id_include = " AND "+"G_ID"+"="+g_canon_id;
      }
      
      if (start_nodes == null && end_nodes == null)
      {
        // For an unconstrained graph query, each node is paired with itself once for every link
        // row, within the filtered graph, in which it appears at either end, keeping that row's
        // G_ID.
        sql.append("(SELECT VID AS START_NODE_ID, VID AS " + linkObjCol + ", ")
           .append(QueryUtils.buildAliasExpr(ctx, "G_ID", "G_ID"))
           .append("\nFROM (" +
                   "SELECT VID, " 
                   + "G_ID" +
                   "\nFROM ((SELECT " + "START_NODE_ID" + " AS VID, ")
                   .append(QueryUtils.buildAliasExpr(ctx, "G_ID", "G_ID"))
                   .append(" FROM (" + linkTab + ") WHERE 1=1" + g_id_include + ") " +
                   "UNION ALL " +
                   "(SELECT " + linkObjCol + " AS VID , ")
                   .append(QueryUtils.buildAliasExpr(ctx, "G_ID", "G_ID"))
                   .append(" FROM (" + linkTab + ") WHERE 1=1" + g_id_include + ") " +
                   ")))") ;
      }
      else // start nodes or end nodes exist
      {
        // For a constrained graph query, ID pairs are first built from dual without G_ID; they are
        // then wrapped and joined to linkTab as G to attach the graph of every link where the node
        // is a start or an end.
        if (start_nodes != null && end_nodes != null)
        {
          String end_nodes_in_list = buildIDInList(end_nodes);
          int i = 0;
          
          for (Long id : start_nodes)
          {
            if (i > 0)
              sql.append("\nUNION ALL\n");

            addZeroLengthSubQuerySqImplForNG(sql, id, end_nodes_in_list);
            
            i++;
          }
        }
        else if (start_nodes != null)
        {
          int i = 0;
          
          for (Long id : start_nodes)
          {
            if (i > 0)
              sql.append("\nUNION ALL\n");

            addZeroLengthSubQuerySqImplForNG(sql, id, null);
          
            i++;
          }
        }
        else if (end_nodes != null)
        {
          int i = 0;
          
          for (Long id : end_nodes)
          {
            if (i > 0)
              sql.append("\nUNION ALL\n");

            addZeroLengthSubQuerySqImplForNG(sql, id, null);
          
            i++;
          }
        }

        // The prefix is inserted at position 0 after all UNION ALL arms have been written, so the
        // wrapper encloses them together as T0.
        sql.insert(0, "(SELECT "  + QueryUtils.buildAliasExpr(ctx, "T0.START_NODE_ID", "START_NODE_ID") + 
                      ", "
                      + QueryUtils.buildAliasExpr(ctx, "T0." + linkObjCol, linkObjCol) +
                      ", " +
                      QueryUtils.buildAliasExpr(ctx, "G.G_ID", "G_ID") +
                      "\nFROM (" );
        
        // A node found in k link rows yields k copies carrying those rows' G_IDs, so nodes absent
        // from linkTab yield no rows at all.
        sql.append(") T0,\n")
           .append(linkTab + " G\n")
           .append("WHERE (G."+"START_NODE_ID"+" = T0."+"START_NODE_ID"+ " OR G."+linkObjCol+" = T0."+"START_NODE_ID"+")" + g_id_include + ")");
      } // start nodes or end nodes exist
    }
    
    return sql.toString();
  }

  /**
   * Emits one row (id, id, NULL) from sys.dual. With an end list, the row survives only if id is
   * in that list; under ctx.strictPPNodeSet, it survives only if id appears as a start or an end
   * in linkTab.
   */
  private void addZeroLengthSubQuerySqImpl(StringBuffer sql, Long id, String end_nodes_in_list)
  {
    sql.append("(SELECT ")
        .append(QueryUtils.buildAliasExpr(ctx, id.toString(), "START_NODE_ID"))
        .append(", ")
        .append(QueryUtils.buildAliasExpr(ctx, id.toString(), linkObjCol))
        .append(", NULL AS " + "G_ID" + "\n" +
            "FROM sys.dual");

   if (end_nodes_in_list != null && end_nodes_in_list.length() > 0)
    sql.append("\nWHERE " + id.toString() + " IN " + end_nodes_in_list);

   if (ctx.strictPPNodeSet)
   {
     // The keyword is WHERE, or AND when the end-list filter has already opened the WHERE clause.
     String cnstr_str = "\nWHERE\n";
     
     if (end_nodes_in_list != null && end_nodes_in_list.length() > 0)
       cnstr_str = "\nAND\n";
     
     sql.append(cnstr_str)
       .append("((")
       .append("EXISTS (SELECT " + "START_NODE_ID" + " FROM " + linkTab + " WHERE " + "START_NODE_ID" + "=" + id.toString() + ")) OR\n")
       .append("(EXISTS (SELECT " + linkObjCol + " FROM " + linkTab + " WHERE " + linkObjCol + "=" + id.toString() + ")))");
   }
   
      sql.append(")");

  }
  
  /**
   * Graph variant with no G_ID column and no strictPPNodeSet check; the caller's join with linkTab
   * supplies G_ID and keeps only IDs found in links.
   */
  private void addZeroLengthSubQuerySqImplForNG(StringBuffer sql, Long id, String end_nodes_in_list)
  {
    sql.append("(SELECT " + 
                QueryUtils.buildAliasExpr(ctx, id.toString(), "START_NODE_ID") + 
                ", " +
                QueryUtils.buildAliasExpr(ctx, id.toString(), linkObjCol) +
                "\n" +
                "FROM sys.dual\n");
    if (end_nodes_in_list != null && end_nodes_in_list.length() > 0)
      sql.append("WHERE " + id.toString() + " IN " + end_nodes_in_list);

    sql.append(")");
  }
  
  /**
   * Writes the IDs in set iteration order, e.g. {3,9} may give (3,9) or (9,3); an empty set gives
   * ().
   */
  private String buildIDInList(Set<Long> c_id_set)
  {
    StringBuffer inList = new StringBuffer("("); 
    boolean multiVals = false;

    for (Long c_id : c_id_set)
    {
      if (multiVals)
        inList.append(",");
      
      inList.append(c_id.toString());
      multiVals = true;
    }

    inList.append(")");
    
    return inList.toString();
  }
  
  /**
   * Null when the start is unconstrained or cannot be fully resolved to IDs.
   */
  private Set<Long> getStartNodeIDs(PPNode node)
  {
    Set<Long> ids = null;
    
    // create source list clause when start node is constrained
    if (node.hasConstrainedStart())
    {
      Set<ASTTripleAtom> start_nodes = node.getStartNodes();
      ids = getIDsForNodeSet(start_nodes);
    }
    
    return ids;
  }

  /**
   * Null when the end is unconstrained or cannot be fully resolved to IDs.
   */
  private Set<Long> getEndNodeIDs(PPNode node)
  {
    Set<Long> ids = null;
    
    // create target list clause when end node is constrained
    if (node.hasConstrainedEnd())
    {
      Set<ASTTripleAtom> end_nodes = node.getEndNodes();
      ids = getIDsForNodeSet(end_nodes);
    }
    
    return ids;
  }
  
  /**
   * Returns null if any node lacks a canonical ID or if the set is empty, so callers treat that
   * side as unconstrained rather than as matching nothing.
   */
  private Set<Long> getIDsForNodeSet(Set<ASTTripleAtom> nodes)
  {
    Set<Long> c_id_set = null;
    
    for (ASTTripleAtom end_node : nodes)
    {
      TriplesBlock.Element tripleExt = TriplesBlock.getElementForNode(end_node, ctx);
      Long c_id = tripleExt.getCanonicalID();
      
      if (c_id != null)
      {
        if (c_id_set == null)
          c_id_set = new HashSet<Long>();
        
        c_id_set.add(c_id);
      }
      else // return null once we run into a non-existent ID
        return null;
    }
    return c_id_set;
  }
  
  /**
   * Builds sub-query for unbounded or ranged repetition of the PP sub-query.  
   * 
   * @param node given PP node
   * @param subQuery sub-query for PP
   * @param minExtra minimum number of hops, negative if none
   * @param maxExtra maximum number of hops, negative if none
   * @return sub-query for + or ranged patterns
   */
  private String buildBasicUnbound(PPModNode node, String subQuery, int minExtra, int maxExtra) 
  {
    String sql = "";
    // op marks an unbounded repetition of a single schema property, as judged by
    // QueryUtils.isSchemaProperty, unless ctx.disableSPPOpt is set. It forces the CONNECT BY or
    // recursive WITH form with no level limit.
    boolean op = (!ctx.disableSPPOpt) && 
                 isSchemaPropertyPath(node) && 
                 (maxExtra < 0 && minExtra < 0);
    // A positive maxExtra wins; otherwise the depth limit applies, e.g. maxExtra -1 with
    // ppMaxDepth 10 gives 10.
    int max_ext = (maxExtra > 0 ) ? maxExtra : ppMaxDepth;
    
    Set<Long> start_node_ids = null;
    Set<Long> end_node_ids = null;
    
    // For a reversed node the start and end constraints trade roles, matching the column swap made
    // by the outer select.
    if (node.getDirection() == 0) // forward
    {
      start_node_ids = getStartNodeIDs(node);
      end_node_ids = getEndNodeIDs(node);
    }
    else // reversed
    {
      start_node_ids = getEndNodeIDs(node);
      end_node_ids = getStartNodeIDs(node);
    }
    
    // The hop chain needs a positive hop count; it is used unless the DISABLE_PP_SJ hint is
    // present or op is set.
    if (!disableSJ && (max_ext > 0) && !op)
    {
      sql = buildPlainJoinUnbound(node, subQuery, start_node_ids, end_node_ids, minExtra, max_ext);
    }
    else
    {
      // With no active graph there is no G_ID to carry, so a NULL column keeps the three-column
      // shape.
      String g_id_col = ", G_ID";
      
      if (activeGraph == null)
        g_id_col = ", NULL AS G_ID";
      
      StringBuffer sqlBuf = new StringBuffer("");
      if (!useRW)
        sqlBuf.append(buildConnectBy(node, subQuery, g_id_col, start_node_ids, end_node_ids,
                          op, minExtra, max_ext));
      else
        sqlBuf.append(buildRecursiveWith(node, subQuery, g_id_col, start_node_ids, end_node_ids,
                                       op, minExtra, max_ext));
      
      sql = sqlBuf.toString();
    }
    
    return sql.toString();
  }

  private StringBuffer buildConnectBy(PPModNode node, String subQuery, String g_id_col,
                                      Set<Long> start_node_ids, Set<Long> end_node_ids, boolean op,
                                      int minExtra, int max_ext)
  {
    StringBuffer sql = new StringBuffer("");
    
    // getPPEvalInfo makes the constrained side the root. With only end IDs, the columns swap, so
    // the walk starts at the end nodes and follows links backwards, while the output column names
    // keep their meaning.
    PPEvalInfo evalInfo = getPPEvalInfo(start_node_ids, end_node_ids);
    String startCol = evalInfo.startCol;
    String endCol = evalInfo.endCol;
    Set<Long> node_ids = evalInfo.optStartIDs;
    
    // A minimum hop count filters LVL after the hierarchy is built, hence the outer SELECT *
    // wrapper; its output also carries LVL.
    if (minExtra >= 0)
      sql.append("SELECT * FROM (\n");
    
    sql.append("SELECT " + QueryUtils.buildAliasExpr(ctx, "CONNECT_BY_ROOT T0." + startCol, startCol) + 
        ", " + QueryUtils.buildAliasExpr(ctx, "T0." + endCol, endCol) + 
        ", " + QueryUtils.buildAliasExpr(ctx, "T0.G_ID", "G_ID") +
        ", " + QueryUtils.buildAliasExpr(ctx, "LEVEL", "LVL") +
        "\n");
    
    sql.append("FROM (SELECT " + startCol + ", " + endCol + g_id_col + "\n");
    sql.append("FROM (" + subQuery + ")\n) T0\n");
    
    // Without root IDs no START WITH is written, so every row starts a hierarchy.
    if (node_ids != null)
    {
      if (node_ids.size() == 1)
        sql.append("START WITH (" + startCol + "=" + node_ids.iterator().next().toString() + ")\n");
      else
      {
        String node_ids_in_list = buildIDInList(node_ids);
        sql.append("START WITH (" + startCol + " IN " + node_ids_in_list + ")\n");
      }
    }

    // NOCYCLE ends a branch when it revisits one of its own nodes, and in a graph query each step
    // stays within one G_ID.
    sql.append("CONNECT BY NOCYCLE PRIOR " + endCol + "=" + startCol);
    
    if (activeGraph != null)
      sql.append(" AND PRIOR G_ID=G_ID");
    
    // LEVEL counts links from the root row, so max_ext 3 keeps paths of 1 to 3 links.
    if (max_ext > 0 && !op)
      sql.append(" AND LEVEL <= " + max_ext);
    
    // For example, minExtra 2 keeps rows at LVL 2 and above.
    if (minExtra >= 0)
      sql.append("\n) WHERE LVL >= " + minExtra);

    return sql;
  }

  private StringBuffer buildRecursiveWith(PPModNode node, String subQuery, String g_id_col,
                                          Set<Long> start_node_ids, Set<Long> end_node_ids, boolean op,
                                          int minExtra, int max_ext)
  {
    StringBuffer sql = new StringBuffer("");
    
    PPEvalInfo evalInfo = getPPEvalInfo(start_node_ids, end_node_ids);
    String startCol = evalInfo.startCol;
    String endCol = evalInfo.endCol;
    Set<Long> node_ids = evalInfo.optStartIDs;
    // R is each new link row and RW is the path so far; ROOT_ID holds the seed start node and is
    // copied unchanged by the recursive member.
    String g_id = "R.G_ID";
    String g_id_include = "";
    
    if (activeGraph == null)
      g_id = "NULL AS G_ID";
    else
    {
      g_id_include = "\nAND RW.G_ID =  R.G_ID";
    }
    
    sql.append("WITH RW (ROOT_ID, ")
       .append(endCol)
       .append(", ")
       .append("G_ID");
    
    // The LVL column exists only under this test. The same test guards the LVL column of the anchor
    // member (its outer and inner selects) and the RW.LVL+1 of the recursive member below, and all
    // four must agree, or the anchor and recursive members no longer match the RW column list.
    if ((max_ext > 0 || minExtra >= 0) && !op)
      sql.append(", LVL");
    
    sql.append(") AS\n");
    
    sql.append("(SELECT ROOT_ID, ")
       .append(endCol)
       .append(g_id_col);
       if ((max_ext > 0 || minExtra >= 0) && !op)
         sql.append(", LVL ");
       
       sql.append(" FROM\n")
       .append("(SELECT ")
       .append(startCol + " ROOT_ID, ")
       .append(endCol)
       .append(", ")
       .append("G_ID");
    
       if ((max_ext > 0 || minExtra >= 0) && !op)
         sql.append(", 1 LVL");
       
       sql.append("\n" +
           "FROM(" + subQuery + ")\n");
    
       // Root IDs filter only the anchor member; the recursive member extends whatever rows the
       // anchor produced.
       if (node_ids != null)
       {
         if (node_ids.size() == 1)
         {
           sql.append("WHERE ")
           .append(startCol)
           .append("=")
           .append(node_ids.iterator().next().toString());
         }
         else // multiple elements
         {
           String node_ids_in_list = buildIDInList(node_ids);
           sql.append("WHERE ")
           .append(startCol)
           .append(" IN ")
           .append(node_ids_in_list);
         }
       } // start node exists constraint
       
       sql.append(")\n")
       .append("UNION ALL\n")
       .append("SELECT ");
       
       // distinctRW adds DISTINCT to the recursive member only, not to the anchor.
       if (distinctRW)
         sql.append("DISTINCT ");
       
       sql.append("RW.")
       .append("ROOT_ID")
       .append(", ").append("R.")
       .append(endCol)
       .append(", ").append(g_id);
    
       if ((max_ext > 0 || minExtra >= 0) && !op)
         sql.append(", RW.LVL+1");
       
       sql.append("\n");

       sql.append("FROM (")
       .append(subQuery)
       .append(") R, RW\n")
       .append("WHERE RW."+endCol+" = R."+startCol)
       .append(g_id_include);
       
       // Rows stop extending once LVL exceeds max_ext. With max_ext 3, a row at LVL 3 still
       // produces a row at LVL 4, which the final WHERE removes.
       if (max_ext > 0 && !op)
       {
         sql.append(" AND RW.LVL <= ")
         .append(max_ext);
       }
       
       sql.append(")\n");
       
       // SEARCH orders the rows by breadth or depth into SEM$ROWNUM, which the final select does
       // not return.
       if (searchType != null)
       {
         sql.append("SEARCH ").append(searchType).append(" FIRST BY ")
         .append(endCol).append(" SET SEM$ROWNUM\n");
       }
       
       // CYCLE flags a row whose end node already appeared on its path and stops extending it. The
       // final select renames ROOT_ID to startCol.
       sql.append("CYCLE ").append(endCol).append(" set y_cycle to 1 default 0\n")
       .append("SELECT ROOT_ID ")
       .append(startCol).append(", ")
       .append(endCol).append(", ")
       .append("G_ID")
       .append(" FROM RW\n");
       
       // The level filters match buildConnectBy, e.g. min 2 and max 4 give WHERE LVL <= 4 AND LVL
       // >= 2. They are skipped under op, where LVL is not defined.
       if (max_ext > 0 && minExtra >= 0 && !op)
         sql.append(" WHERE LVL <= ").append(max_ext).append(" AND LVL >= ").append(minExtra);
       else if (minExtra >= 0 && !op)
         sql.append(" WHERE LVL >= ").append(minExtra);
       else if (max_ext > 0 && !op)
         sql.append(" WHERE LVL <= ").append(max_ext);

       return sql;
  }

  /**
   * True only for a single IRI child whose predicate name QueryUtils.isSchemaProperty accepts.
   */
  private boolean isSchemaPropertyPath(PPModNode node)
  {
    boolean op = false;
    
    if (node.getNumChildren() == 1 && (node.getChild(0) instanceof PPIRINode)) 
      if (QueryUtils.isSchemaProperty(((PPIRINode)node.getChild(0)).getPredAtom().name))
        op = true;
    
    return op;
  }
  
  private String buildPlainJoinUnbound(PPModNode node, String subQuery, 
                                      Set<Long> start_node_ids, Set<Long> end_node_ids, 
                                      int minExtra, int max_ext)
  {
    StringBuffer sql = new StringBuffer("");
    
    String joinHint = "";
    
    // The hint names T0 and T1, the previous hop and the new link, as used in every hop after the
    // first.
    if (joinType != null)
      joinHint = "/*+ " + joinType + "(T0 T1) */ ";
    
    String treatDistinct = "";
    
    if (!disableSJdist)
      treatDistinct = "DISTINCT ";
     
    String g_id_col = ",T0.G_ID";
    
    if (activeGraph == null)
      g_id_col = ",NULL AS G_ID";
  
    PPEvalInfo evalInfo = getPPEvalInfo(start_node_ids, end_node_ids);
    String startCol = evalInfo.startCol;
    String endCol = evalInfo.endCol;
    Set<Long> node_ids = evalInfo.optStartIDs;
    
    StringBuffer hop1 = new StringBuffer("");
    
    // HOPw_1 is the child filtered by the root IDs, and each HOPw_i joins HOPw_(i-1) with the
    // child once more, so it holds paths of i links from those roots. With wCount 0 and max_ext 3,
    // this defines HOP0_1, HOP0_2 and HOP0_3.
    hop1.append("HOP").append(wCount).append("_1")
      .append("(").append(startCol).append(",").append(endCol)
      .append(",").append("G_ID").append(") AS\n")
      .append("(\nSELECT ").append(treatDistinct).append("T0.").append(startCol)
      .append(",T0.").append(endCol).append(g_id_col)
      .append("\nFROM (").append(subQuery).append(") T0\n");
      
    if (node_ids != null)
    {
      if (node_ids.size() == 1)
        hop1.append("WHERE (T0." + startCol + "=" + node_ids.iterator().next().toString() + ")\n");
      else
      {
        String node_ids_in_list = buildIDInList(node_ids);
        hop1.append("WHERE (T0." + startCol + " IN " + node_ids_in_list + ")\n");
      }
    }
    
    hop1.append(")");
    
    // The definitions go into wList rather than the returned SQL, which only selects from them by
    // name.
    wList.add(hop1.toString());
    
    // hop2 -> hop#
    for (int i = 2; i <= max_ext; i++)
    {
      StringBuffer hopi = new StringBuffer("");
      hopi.append("HOP").append(wCount).append("_")
        .append(i).append("(").append(startCol).append(",")
        .append(endCol).append(",").append("G_ID").append(") AS\n")
        .append("(\nSELECT ").append(joinHint).append(treatDistinct).append("T0.")
        .append(startCol).append(",T1.").append(endCol).append(g_id_col)
        .append("\nFROM HOP").append(wCount).append("_").append((i-1)).append(" T0,")
        .append("(").append(subQuery).append(") T1\n")
        .append("WHERE T0.").append(endCol).append("=T1.").append(startCol);
      
      if (activeGraph != null)
        hopi.append("\nAND T0.G_ID=T1.G_ID");
      
      hopi.append(")");
      
      wList.add(hopi.toString());
    }
    
    // A minimum above zero skips the shorter hops, e.g. minExtra 2 with max_ext 4 unions HOP_2 to
    // HOP_4. The shorter hops are still defined because the later ones are built from them.
    int startHop = (minExtra > 0) ? minExtra : 1;

    sql.append("SELECT * FROM(\n");
    StringBuffer unionHop = new StringBuffer("");
    for (int i = startHop; i <= max_ext; i++)
    {
      QueryUtils.appendToList(unionHop, "(SELECT * FROM "+"HOP"+wCount+"_"+i+")",
                              "\nUNION ALL\n", "");
    }
    sql.append(unionHop.toString());
    sql.append(")");
    
    // The counter is raised after its value has been used, so the next chain gets fresh names.
    wCount++;
    
    return sql.toString();
  }

  /**
   * Prefers the start IDs. If only end IDs exist, it swaps the column roles and seeds from the end
   * IDs; with neither, it stays forward with null IDs and no seed filter.
   */
  private PPEvalInfo getPPEvalInfo(Set<Long> start_node_ids, Set<Long> end_node_ids)
  {
    String startCol = "START_NODE_ID";
    String endCol = linkObjCol;
    Set<Long> node_ids = start_node_ids;
    int optDir = getOptimalEvalDirection(start_node_ids, end_node_ids);
    
    if (optDir == 1)
    {
      startCol = linkObjCol;
      endCol = "START_NODE_ID";
      node_ids = end_node_ids;
    }
    
    return new PPEvalInfo(startCol, endCol, node_ids);
  }

  /**
   * Returns 0 when start IDs exist or neither side is constrained, and 1 only when end IDs alone
   * exist.
   */
  private int getOptimalEvalDirection(Set<Long> start_node_ids, Set<Long> end_node_ids)
  {
    if (start_node_ids != null)
      return 0;
    else if (end_node_ids != null)
      return 1;
    else 
      return 0;
  }
  
  /**
   * Holds the column acting as start, the column acting as end and the seed IDs, which may be
   * null, for one traversal.
   */
  private static class PPEvalInfo
  {
    String startCol;
    String endCol;
    Set<Long> optStartIDs;
    
    public PPEvalInfo(String s, String e, Set<Long> n)
    {
      startCol = s;
      endCol = e;
      optStartIDs = n;
    }
  }
}
