package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Builds the SQL for one basic graph pattern: the FROM list over triple, value and SPM tables, and
 * the select-list columns for each variable.
 */
public class SimpleBGP implements SPARQLBGP {
    private BasicGraphPattern bgp;
    private Map<String, String> varset;
    private Set<String> variablesToBeJoined;
    private Set<ASTTripleAtom.BindVar> bindVarsToJoin;
    private SQLGenContext ctx = null;
    private Map<String, String> varAliases;
    private Map<String, String> optVarProjCondMap;
    private Map<Hint.QueryOption, String> queryOptions;
    private String link_tab = "BASIC_TRIPLES";
    private String subjectCol = "START_NODE_ID";
    private String predicateCol = "P_VALUE_ID";
    private String canonObjCol = "CANON_END_NODE_ID";
    private String exactObjCol = "END_NODE_ID";
    private String values_tab;
    private String vname_col = "VALUE_NAME";
    private String vtype_col = "VALUE_TYPE";
    private String prefix_col = "VNAME_PREFIX";
    private String suffix_col = "VNAME_SUFFIX";
    private String litType_col = "LITERAL_TYPE";
    private String langType_col = "LANGUAGE_TYPE";
    private String longLit_col = "LONG_VALUE";
    private String ordNum_col = "ORDER_NUM";
    private String ordDate_col = "ORDER_DATE";
    private String ordType_col = "ORDER_TYPE";
    private String vid_alias = "$RDFVID";
    private String vtype_alias = "$RDFVTYP";
    private String prefix_alias = "$_PREFIX";
    private String suffix_alias = "$_SUFFIX";
    private String litType_alias = "$RDFLTYP";
    private String langType_alias = "$RDFLANG";
    private String longLit_alias = "$RDFCLOB";
    private String term_alias = "$RDFTERM";
    private String ordNum_alias = "$RDFONUM";
    private String ordDate_alias = "$RDFODTE";
    private String ordType_alias = "$RDFOTYP";
    private String pushedBGPAlias = "";
    private boolean hasPushedBGP = false;
    private boolean graphQuery = false;
    private ASTTripleAtom activeGraph = null;
    private String graphVar = null;
    private boolean distinctCLOB = false;
    private Set<String> needCLOBVars = null; 
    private List<List<SPMColDesc>> svpClusterList = null;
    private List<String> svpBestTabNameList = null;
    private List<List<SPMColDesc>> pcnChainList = null;
    private List<SPMColDesc> mvpPredList = null;
    private Set<String> excludedTripleTabs = null;
    private Set<String> excludedValueTabs = null;
    private int localSelectivity = 0;
    
    /**
     * Describes one triple's predicate and the SPM tables that hold it. tripleId identifies the
     * triple pattern, predId is the predicate's id, and predUri may be null.
     */
    private static class SPMColDesc {
      public final int tripleId;
      public final String predId;
      public final String predUri;
      public Set<String> spmTabNameSet;
      
      public SPMColDesc(int aTripleId, String aPredId) {
        this(aTripleId, aPredId, null);
      }
      public SPMColDesc(int aTripleId, String aPredId, String aPredUri) {
        tripleId = aTripleId;
        predId = aPredId;
        predUri = aPredUri;
        spmTabNameSet = new HashSet<String>();
      }
      
      /**
       * Returns null when no table is recorded. With several tables, which one comes back depends
       * on HashSet iteration order, which is not fixed.
       */
      public String getFirstSpmTab() {
        return spmTabNameSet.size() > 0 ? spmTabNameSet.iterator().next() : null;
      }
      
      public String toString() {
        return "(T" + tripleId + ", pred=" + predId + ", uri=" + predUri + ", tables=" + spmTabNameSet + ")";
      }
    }
  /**
   * Returns the comma-separated select expressions for one variable. Each row of selectionArray is
   * an (expression, alias suffix) pair, and the alias is varName plus the suffix. For variable X
   * this gives X, X$RDFVTYP, X$RDFVID, X$_PREFIX, X$_SUFFIX, X$RDFLTYP, X$RDFLANG, X$RDFONUM,
   * X$RDFODTE, X$RDFOTYP, and optionally X$RDFCLOB. Rows 7 to 9 are the order columns. Row 10, the
   * CLOB, exists only when neither clobDistinct nor compand4ResultTable is set.
   */
  private String buildSelectListForVar(String varName, Set<String> pbgpVars, boolean clobDistinct, boolean compand4ResultTable, Set<String> needTermVars)
    throws SQLException
  {
         StringBuffer selectList = new StringBuffer("");
         String vnameSubstr;

         String valuesTabAlias = (String)varAliases.get(varName);
         String constVar = "PBGP." + varName;
         String subqueryVar = "R." + varName;
         String optProjCond = (String)optVarProjCondMap.get(varName);
         // Normalises the stored type code. 'UR' and 'URI' become 'URI', 'BN' and 'BLN' become
         // 'BLN', and any other non-null code becomes 'LIT'. NULL stays NULL, so an unbound
         // variable keeps a NULL type.
         String vtypeExpr = " (CASE WHEN " + getSPMOptimizedValCol(valuesTabAlias + "." + "VALUE_TYPE") + 
                    " IS NULL THEN NULL WHEN " + getSPMOptimizedValCol(valuesTabAlias + "." + "VALUE_TYPE") +
                    " IN ('UR','" + "URI" + "') THEN '" + "URI" + "'\n" +
                    " WHEN " + getSPMOptimizedValCol(valuesTabAlias + "." + "VALUE_TYPE") + 
                    " IN ('BN', '" + "BLN"  + "') THEN '" + "BLN"  + "'\n" +
                    " ELSE '" + "LIT" + "'\n" +
                    "END) ";
         String[][] selectionArray = null;
         // Row 10 is omitted in both of these cases, so code that writes or reads row 10 must be
         // guarded by the same condition.
         if (clobDistinct || compand4ResultTable)
               selectionArray = new String[10][2];
         else
           selectionArray = new String[11][2];
         // The columns come from one of three sources: the R subquery's already-expanded columns,
         // the variable's value-table alias, or the pushed BGP's PBGP columns when the variable
         // has no value-table alias.
         if (compand4ResultTable)
         {  
               selectionArray[0][0] = subqueryVar;
               selectionArray[1][0] = subqueryVar + vtype_alias;
               selectionArray[2][0] = subqueryVar + vid_alias;
               selectionArray[3][0] = subqueryVar + prefix_alias;
               selectionArray[4][0] = subqueryVar + suffix_alias;
               selectionArray[5][0] = subqueryVar + litType_alias;
               selectionArray[6][0] = subqueryVar + langType_alias;
               selectionArray[7][0] = subqueryVar + ordNum_alias;
               selectionArray[8][0] = subqueryVar + ordDate_alias;
               selectionArray[9][0] = subqueryVar + ordType_alias;
               vnameSubstr = subqueryVar;
         }
         else if (valuesTabAlias != null)
         {  
            String vnameVar = valuesTabAlias + "." + prefix_col;
            // For bind variables the prefix column is wrapped from CLOB to character, so that it
            // can be concatenated and compared like the other string columns.
            if (isBindVar(varName))
              vnameVar = QueryUtils.wrapClobToChar(vnameVar);
                           
            selectionArray[0][0] = getSPMOptimizedValCol(vnameVar) + 
                        " || " + getSPMOptimizedValCol(valuesTabAlias  + "." + suffix_col);
            selectionArray[1][0] = vtypeExpr;
            selectionArray[2][0] = getSPMOptimizedCol(getLocalVIDCol(varName, pbgpVars));
            selectionArray[3][0] = getSPMOptimizedValCol(vnameVar);
            selectionArray[4][0] = getSPMOptimizedValCol(valuesTabAlias  + "." + suffix_col);
            selectionArray[5][0] = getSPMOptimizedValCol(valuesTabAlias  + "." + litType_col);
            selectionArray[6][0] = getSPMOptimizedValCol(valuesTabAlias  + "." + langType_col);
            // Bind-variable rows have no stored order columns, so the numeric, datetime and
            // order-type values are computed from the canonical term string.
            if (isBindVar(varName))
            {
              selectionArray[7][0] = getSPMOptimizedValCol("MDSYS.SDO_RDF.GETV$NUMERICVAL(" + valuesTabAlias + ".CANONTERMSTR())");
              selectionArray[8][0] = getSPMOptimizedValCol("MDSYS.SDO_RDF.GETV$DATETIMETZVAL(" + valuesTabAlias + ".CANONTERMSTR())");
              selectionArray[9][0] = getSPMOptimizedValCol(QueryUtils.genOrderTypeExpr(valuesTabAlias + ".CANONTERMSTR()"));
            }
            else
            {
              selectionArray[7][0] = getSPMOptimizedValCol(valuesTabAlias  + "." + ordNum_col);
              selectionArray[8][0] = getSPMOptimizedValCol(valuesTabAlias  + "." + ordDate_col);
              selectionArray[9][0] = getSPMOptimizedValCol(valuesTabAlias  + "." + ordType_col);
            }
            if (!clobDistinct)
              selectionArray[10][0] = 
                  buildOptClobColRef(varName, selectionArray[2][0], selectionArray[3][0], getSPMOptimizedValCol(valuesTabAlias + "." + longLit_col));
            vnameSubstr = QueryUtils.genVNameSubstr(getSPMOptimizedValCol(vnameVar) + 
                                      " || " + 
                                      getSPMOptimizedValCol(valuesTabAlias + "." + suffix_col),
                                       getSPMOptimizedValCol(valuesTabAlias + "." + longLit_col),
                                       getSPMOptimizedValCol(valuesTabAlias + "." + langType_col),
                                       getSPMOptimizedValCol(valuesTabAlias + "." + litType_col),
                                       ctx);
         } 
         else
         {
            selectionArray[0][0] = constVar;
            selectionArray[1][0] = constVar + vtype_alias;
            selectionArray[2][0] = getSPMOptimizedCol(getLocalVIDCol(varName, pbgpVars)); 
            selectionArray[3][0] = constVar + prefix_alias;
            selectionArray[4][0] = constVar + suffix_alias;
            selectionArray[5][0] = constVar + litType_alias;
            selectionArray[6][0] = constVar + langType_alias;
            selectionArray[7][0] = constVar + ordNum_alias;
            selectionArray[8][0] = constVar + ordDate_alias;
            selectionArray[9][0] = constVar + ordType_alias;
            if (!clobDistinct)
              selectionArray[10][0] = constVar + longLit_alias;
            vnameSubstr = QueryUtils.genVNameSubstr(constVar,
                                       constVar + longLit_alias,
                                       constVar + langType_alias,
                                       constVar + litType_alias,
                                       ctx);
         }
         // Row 0 has an empty suffix, so the value-name column is named exactly after the
         // variable.
         selectionArray[0][1] = "";
         selectionArray[1][1] = vtype_alias;
         selectionArray[2][1] = vid_alias;
         selectionArray[3][1] = prefix_alias;
         selectionArray[4][1] = suffix_alias;
         selectionArray[5][1] = litType_alias;
         selectionArray[6][1] = langType_alias;
         selectionArray[7][1] = ordNum_alias;
         selectionArray[8][1] = ordDate_alias;
         selectionArray[9][1] = ordType_alias;

         if (!clobDistinct && !compand4ResultTable)
              selectionArray[10][1] = longLit_alias;
         
         // Only projected variables get the full column set. Any other variable contributes just
         // its id column (row 2).
         if (getProjectVars().contains(varName))
         {  
            // Sets distinctCLOB and adds to needCLOBVars. needCLOBVars must therefore be non-null
            // whenever clobDistinct is true.
            if (clobDistinct)
            {   // Mark varName as the one that will reference CLOBs
                this.distinctCLOB = true;
                this.needCLOBVars.add(varName);
            }
            for (int lineIdx = 0; lineIdx < selectionArray.length; lineIdx++)
            {
                 // The condition parses as lineIdx < 7 || lineIdx > 9 || (projectOrderCols &&
                 // !needTerm). The three order columns are emitted only when order columns are
                 // requested and the variable does not also need a term column.
                 if (lineIdx < 7 || lineIdx > 9 || ctx.projectOrderCols && !needTermVars.contains(varName))
                   QueryUtils.appendToList(selectList,
                   /* select expression: actual variable or its NULL binding */
                        wrapForOptProjCondition (optProjCond, selectionArray[lineIdx][0]) + " AS " + varName + selectionArray[lineIdx][1],
                                ", ",
                                "");
            }
            // The term column either reuses R's precomputed term, composes one from value-table
            // columns, or reuses the PBGP term column.
            if (needTermVars.contains(varName))
            {
                if (valuesTabAlias != null)
                {
                  if (compand4ResultTable)
                  {
                    QueryUtils.appendToList(selectList,
                      wrapForOptProjCondition(optProjCond, subqueryVar + term_alias) + " AS " + varName + term_alias,
                      ", ", "");
                  }
                  else
                  {
                    String rdfTerm = buildRDFTerm(vnameSubstr, selectionArray[1][0],
                                                   selectionArray[5][0], selectionArray[6][0]);
                    QueryUtils.appendToList(selectList,
                      wrapForOptProjCondition(optProjCond, rdfTerm) + " AS " + varName + term_alias,
                      ", ", "");
                  }
                }
                else
                  QueryUtils.appendToList(selectList,
                    wrapForOptProjCondition(optProjCond, constVar + term_alias) + " AS " + varName + term_alias,
                    ", ", "");
            }
         }
         else
           QueryUtils.appendToList(selectList,
                           wrapForOptProjCondition (optProjCond, selectionArray[2][0]) + " AS " + varName + selectionArray[2][1],
                           ", ", "");

         return selectList.toString();
  }
  
  /**
   * Composes the full RDF term expression for a variable. Bind variables read from their term
   * table, and other variables read from their value-table alias. vidStr holds the long-literal
   * column, which is passed as the second argument of genVNameSubstr.
   */
  private String buildRDFTermForVar(String varName)
  {
    String termStr = "";
    String vidStr = "";
    String vtypeStr = "";
    String litTypeStr = "";
    String ltypeStr = "";
    
    if (isBindVar(varName))
    {
      String bindVarTermTab = getBindVar(varName).getTermCol();
      termStr = QueryUtils.wrapClobToChar(bindVarTermTab + "." + vname_col);
      vtypeStr = bindVarTermTab + "." + vtype_col;
      litTypeStr = bindVarTermTab + "." + litType_col;
      ltypeStr = bindVarTermTab + "." + langType_col;
      vidStr = bindVarTermTab + "." + longLit_col;
    }
    else
    {
      String valuesTabAlias = (String)varAliases.get(varName);
      termStr = getSPMOptimizedValCol(valuesTabAlias + "." + prefix_col) + " || " +
                              getSPMOptimizedValCol(valuesTabAlias + "." + suffix_col);
      vtypeStr = getSPMOptimizedValCol(valuesTabAlias + "." + vtype_col);
      litTypeStr = getSPMOptimizedValCol(valuesTabAlias + "." + litType_col);
      ltypeStr = getSPMOptimizedValCol(valuesTabAlias + "." + langType_col);
      vidStr = getSPMOptimizedValCol(valuesTabAlias + "." + longLit_col);
    } 
    
    return buildRDFTerm(QueryUtils.genVNameSubstr(termStr, vidStr, ltypeStr, litTypeStr, ctx),
                       vtypeStr,
                       litTypeStr,
                       ltypeStr);
  }
  
  private String buildRDFTerm(String rdfTermOrSubstr, String vtypeStr, String litTypeStr, String languageTypeStr)
  {
    return "SEM_APIS.COMPOSE_RDF_TERM(" + rdfTermOrSubstr + "," +
                      vtypeStr + "," + litTypeStr + "," + languageTypeStr + ")";
  }

  /**
   * Picks the id column for a variable in this order of precedence: bind variable, graph variable,
   * the variable's role in varset, then the PBGP column. Returns "" when none applies.
   */
  private String getLocalVIDCol(String varName, Set<String> pbgpVars)
  {    
    String localVIDCol = "";
     
    if (isBindVar(varName))
      localVIDCol = getBindVar(varName).getIdCol();
    else if (graphQuery && graphVar != null && graphVar.equalsIgnoreCase(varName))
    {  // If this query has a graph variable set to the given varName,
       // then we will construct a GID expr to represent it.
      localVIDCol = buildGidExpr(false);
    }
    else if (varset.containsKey(varName))
    {
       // A subject is read from its first outgoing edge and a predicate from the first table
       // alias. Any other role is treated as an object on its first incoming edge. That object
       // column is the canonical id unless ctx.useExactValue asks for the exact one.
       if (varset.get(varName).equalsIgnoreCase("Subject"))  
          localVIDCol = extractFirstOutgoingEdge(varName) + "." + subjectCol;
       else if (varset.get(varName).equalsIgnoreCase("Predicate"))
          localVIDCol = extractFirstTableAlias(varName) + "." + predicateCol;
       else
       {
          String objColToUse = canonObjCol;
          if (ctx.useExactValue)
            objColToUse = exactObjCol;
          localVIDCol = extractFirstIncomingEdge(varName) + "." + objColToUse;
       }
    }
    else if (pbgpVars.contains(varName))
      localVIDCol = "PBGP." + varName + vid_alias;
      
    return localVIDCol;
  }
  
  /**
   * FROM items are added in a fixed order: PBGP, then the per-block triple sources, then the SVP,
   * PCN and MVP tables, then the lateral paths, the graph-only source, the value tables and the
   * bind-variable tables. Returns "FROM DUAL" when nothing was added.
   */
  private String buildFrom() throws RDFException 
  {
      StringBuffer from = new StringBuffer("");
      if (hasPushedBGP)
        QueryUtils.appendToList(from, new StringBuilder().append(pushedBGPAlias).append(" ").append("PBGP").toString(), ", ", "");
      
      SortedSet<LateralPPDesc> latPps = new TreeSet<LateralPPDesc>();
      // pathCounter advances for every block, including lateral and excluded ones. This keeps each
      // link alias suffix equal to the block's index in TBList.
      int pathCounter = 0;
      for (TriplesBlock curBlock : bgp.TBList)
      {
         if (curBlock.hasPropertyPath())
         {
            boolean latOptPpFound = false;
            LateralPPDesc[] latOptPPReqArr = null;
            // The lateral form is tried only when localSelectivity is 1 or ctx.forceLatPPOpt is
            // set, and lateral paths are enabled.
            if ((localSelectivity == 1 || ctx.forceLatPPOpt) && lateralPPEnabled())
            {
              latOptPPReqArr = new LateralPPDesc[1];
              latOptPpFound = isLateralOptimizable(curBlock, pathCounter, latOptPPReqArr);
            }
            // A candidate that would form a cycle with the lateral paths already accepted falls
            // back to the inline path subquery below.
            if (latOptPpFound && !createsLateralCycle(latOptPPReqArr[0], latPps))
            {
              latPps.add(latOptPPReqArr[0]);
            }
            else
            {
              PPSQLTransVisitor transVisitor = 
                              new SimplePPSQLTransVisitor(activeGraph, ctx, queryOptions, link_tab);
              String ppSQL = curBlock.getPath().accept(transVisitor);
              String ppClauses = transVisitor.getWITHClauses();
              // The WITH clauses from the visitor must come before the path SQL inside the same
              // inline view.
              ppSQL = ppClauses + "\n" + ppSQL;
              QueryUtils.appendToList(from, 
                                      "\n(/*PP[*/" + ppSQL + "/*]PP*/) " + getLinkAliasPfx() + pathCounter,
                                      ", ", "");
            }
          }
          else // Take the short cut - treat as a simple triple pattern.
          {
            if (!excludedTripleTabs.contains(getLinkAliasPfx() + pathCounter))
              QueryUtils.appendToList(from, link_tab + " " + 
                                            getLinkAliasPfx() + pathCounter, ", ", "");
          }
          pathCounter++;
       }
       // SVP cluster i pairs with svpBestTabNameList entry i and gets the SVP alias prefix plus i.
       // Each SPM table used here sets ctx.spmUsedInQuery.
       for (int clusterIdx = 0; clusterIdx < svpClusterList.size(); ++clusterIdx)
       {
         String spmTabName = null;
         try
         {
           spmTabName = ctx.clnNetworkOwner + "." +
               QueryUtils.enquoteNameSQLName(svpBestTabNameList.get(clusterIdx));
         }
         catch (SQLException e)
         {
           throw new RDFException(e.getMessage(), e);
         }
         spmTabName = addSPMTabDatasetConstraints(spmTabName);
         QueryUtils.appendToList(from, spmTabName + " " + getSVPAliasPfx() + clusterIdx, ",\n", "");
         ctx.spmUsedInQuery = true;
       }
       for (int chainIdx = 0; chainIdx < pcnChainList.size(); ++chainIdx)
       {
         String pcnTabName = null;
         try
         {
           pcnTabName = getPcnTabNameForChainId(chainIdx);
           pcnTabName = ctx.clnNetworkOwner + "." + 
                                           QueryUtils.enquoteNameSQLName(pcnTabName);
         }
         catch (SQLException e)
         {
           throw new RDFException(e.getMessage(), e);
         }
         pcnTabName = addSPMTabDatasetConstraints(pcnTabName);
         QueryUtils.appendToList(from, pcnTabName + " " + getPCNAliasPfx() + chainIdx, ",\n", "");
         ctx.spmUsedInQuery = true;
       }
       int mvpTableIdx = 0;
       for (SPMColDesc mvpTripPred : mvpPredList)
       {
         String mvpTabName = null;
         try
         {
           // When the descriptor records several tables, the MVP table is whichever one
           // getFirstSpmTab returns.
           String actualTabName = mvpTripPred.getFirstSpmTab();
           mvpTabName = QueryUtils.enquoteNameSQLName(ctx.clnNetworkOwner) + "." + 
                 QueryUtils.enquoteNameSQLName(actualTabName);
         }
         catch (SQLException e)
         {
           throw new RDFException(e.getMessage(), e);
         }
         mvpTabName = addSPMTabDatasetConstraints(mvpTabName);
         QueryUtils.appendToList(from, mvpTabName + " " + getMVPAliasPfx() + mvpTableIdx, ",\n", "");
         mvpTableIdx++;
         ctx.spmUsedInQuery = true;
      }
      
      // The lateral paths follow every other item so that they come after the FROM items they may
      // reference.
      try
      {  // Lateral joins are added after the other FROM items.
        addLateralPropertyPaths(from, latPps);
      }
      catch (SQLException e)
      {
         throw new RDFException(e.getMessage(), e);
      }
      // A graph query with no triple blocks still needs one triple-table source, aliased with
      // index 0. The prebuilt distinct-graph query replaces it unless ctx.disableGMVOpt is set.
      if (isGraphQuery() && bgp.TBList.size() == 0)
      {
        String graphTabExpr = null;
        if (ctx.optDistinctGQuery != null && !ctx.disableGMVOpt)
        {
          graphTabExpr = "(" + ctx.optDistinctGQuery + ") " + getLinkAliasPfx() + "0";
        }
        else
          graphTabExpr = link_tab + " " + getLinkAliasPfx() + "0";
        QueryUtils.appendToList(from, graphTabExpr, ", ", "");
      }
     //join the triple table with value table for each variable that is in variablesToBeJoined
      for (String var : variablesToBeJoined) 
      {
        if (!isBindVar(var))
        {
           String valueTableAlias = (String)varAliases.get(var);
           // Skip value table aliases which are marked as excluded.
           if (excludedValueTabs.contains(valueTableAlias))
             continue;
    
           QueryUtils.appendToList(from, values_tab + " " + varAliases.get(var), ", ", "");
        }
      }      
      // A bind-variable source is listed with its alias as both the name and the alias.
      for (ASTTripleAtom.BindVar bv : bindVarsToJoin)
        QueryUtils.appendToList(from, bv.getAlias() + " " + bv.getAlias(), ", ", "");

      // A SELECT needs a FROM clause, so DUAL is used when there are no sources.
      if (from.length() == 0) // If FROM is still empty, select from DUAL.
        from.append("DUAL");
      return "FROM " + from.toString();
  }
  
}
