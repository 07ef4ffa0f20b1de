/*
 * Translates one SPARQL SELECT block of the query tree, whether top-level or nested, into a SQL
 * string by stacking inline views around its single child's SQL. Set-valued queries such as
 * getCumulativeVars, getLobVars and getRequiredLexVars compute once into inherited cache fields
 * and return unmodifiable sets. initFilters fills definedVars and setProjections fills topProjVars
 * and pushedVars, so both must run before toSQL, which reads them. toSQL then wraps the child SQL
 * layer by layer: select expressions or grouping, DISTINCT, ORDER BY with row numbers, re-sort,
 * per-graph LIMIT/OFFSET, graph unmasking, and a final value-join select. Several wrappers add to
 * pushedVars or rewrite definedVars, so later wrappers see what earlier ones already joined, and
 * columns are addressed by position through finalCols and varProjColumns using the index constants
 * defined at the top.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * Fields used here but not declared here, such as ctx, myBGP, activeGraph, graphQuery,
 * unmaskGraph, children, myFilters and the my* caches, are inherited.
 */
public class SelectSPARQLTreeNode extends AbstractSPARQLTreeNode 
  implements SPARQLTreeNode 
{
  // Projection vector that selects only the ID column of a variable
  private static final int  [] ID_ONLY_VEC     = {0, 1, 0, 0, 0, 0, 0, 0};
  
  /**
   * Twelve-entry projection vector with every flag set except position 5, the CLOB position named
   * by CLOB_COL_IDX.
   */
  private static final int  [] ALL_BUT_CLOB_VEC  = {1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1};
  /**
   * Twelve-entry vector with every component enabled. A length of at least 11 lets
   * buildTopSelectForVar include the three order columns at positions 8 to 10 when
   * ctx.projectOrderCols allows, while ID_ONLY_VEC, with length 8, stops at position 7.
   */
  private static final int  [] ALL_COLUMN_VEC  = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

  /**
   * Positions of a variable's value components in finalCols and in the component lists built from
   * it; buildTopSelectForVar, buildValJoinSelect and buildUnMaskForVar all index by these.
   */
  private static final int     ID_COL_IDX      = 1;
  private static final int     PREFIX_COL_IDX   = 2;
  private static final int     CLOB_COL_IDX    =  5;
  private static final int     ONUM_COL_IDX    =  8;
  private static final int     ODATE_COL_IDX    =  9;
  private static final int     OTYPE_COL_IDX   = 10;

  /**
   * Function that recovers the component at the same finalCols position from a full RDF term.
   * buildTopSelectForVar uses it to rebuild components of a literal when forceLiteral is set
   * together with a MIN prefix. Positions 1 (ID) and 5 (CLOB) are empty because those columns are
   * handled by their own branches.
   */
  private static final String [] COMPONENT_FUNCS = {
    "MDSYS.SDO_RDF.VNAME", "", "MDSYS.SDO_RDF.VNPFX", "MDSYS.SDO_RDF.VNSFX",
    "MDSYS.SDO_RDF.VTYPE", "", "MDSYS.SDO_RDF.LTYPE", "MDSYS.SDO_RDF.LATAG", 
    "MDSYS.SDO_RDF.GETV$NUMERICVAL","MDSYS.SDO_RDF.GETV$DATETIMETZVAL",""};
  
  /**
   * Same idea for the varProjColumns ordering used by buildWrapperSelect, where the ID is position
   * 0, the CLOB position 7 and the term position 11. The empty entries at 0, 7 and 10 are
   * positions that buildWrapperSelect fills by other means.
   */
  private static final String [] COMPONENT_FUNCS_VPROJ = {
    "", "MDSYS.SDO_RDF.VNAME", "MDSYS.SDO_RDF.VTYPE", "MDSYS.SDO_RDF.VNPFX", "MDSYS.SDO_RDF.VNSFX",
    "MDSYS.SDO_RDF.LTYPE", "MDSYS.SDO_RDF.LATAG", "", 
    "MDSYS.SDO_RDF.GETV$NUMERICVAL","MDSYS.SDO_RDF.GETV$DATETIMETZVAL",""};

  private SparqlSelectDescriptor            selDesc;
  private SparqlSourceDescriptor             sourceDesc;
  private SparqlSolnModDesc                      solnMod;

  /**
   * Modifier flags derived once from the descriptors by setQueryFlags; toSQL reads them to decide
   * which wrappers to stack.
   */
  private boolean                      orderByExists = false;
  private boolean                        distinctExists = false;
  private boolean                          limitExists = false;
  private boolean                         offsetExists = false;
  private boolean               rdfTermsOnly  = false;
  private boolean                   plusRDFTerms  = false;
  /**
   * Set by toSQL once an ORDER BY/row-number layer exists. From then on buildFinalSelect,
   * wrapForSPARQLDistinct and wrapForGraphUnMask carry the existing SEM$ROWNUM column instead of a
   * fresh ROWNUM or the constant 1.
   */
  private boolean                      rowNumProjected = false;
  private boolean                      groupByExists = false;
  private boolean                           havingExist = false;
  private boolean                      aggregateExist = false;
  
  /**
   * Variables whose value components, beyond the ID, are already columns of the current inner SQL.
   * setProjections seeds it with what the child must deliver, and each wrapper in toSQL adds the
   * variables it value-joined, so no outer layer joins them a second time.
   */
  private Set<String>                           pushedVars;
  /**
   * Variables available as columns of the current inner SQL. initFilters fills it from the child,
   * wrapForGraphUnMask swaps the masked graph name for the unmasked one, and wrapForGrouping
   * replaces it with the group and select-list variables.
   */
  private Set<String>                           definedVars;

  /**
   * True once DISTINCT has been applied before ORDER BY in toSQL; it suppresses the second
   * DISTINCT pass and feeds pushTopK and needResort.
   */
  private boolean                    distinctPushedDown = false;

  // Set of top-level projections required by the query...
  private Set<String>                     topProjVars;
  /**
   * One row per select-list variable and one flag per projected component, filled by
   * buildVarProjVectors from ctx.pIDs; buildFinalSelect hands row i to buildTopSelectForVar for
   * the top-level SELECT.
   */
  private int [][]                    varProjVectors;

  /**
   * Stores the descriptors, lets both prepare their expressions against the generation context,
   * and derives the modifier flags. Projections, validation and SQL come later, through
   * initFilters, setProjections and toSQL.
   */
  public SelectSPARQLTreeNode(int type, SQLGenContext gCtx, int layer,
    SparqlSelectDescriptor           selDesc,
    SparqlSourceDescriptor          sourceDesc, 
    SparqlSolnModDesc           solnMod,
    boolean                        rdfTermsOnly, 
    boolean                        plusRDFTerms)
  {
    super(type, gCtx, layer);
    this.selDesc = selDesc;
    this.sourceDesc = sourceDesc;
    this.solnMod = solnMod;
    this.selDesc.initExpressions(gCtx);
    this.solnMod.initExpressions(gCtx);
    this.rdfTermsOnly = rdfTermsOnly;
    this.plusRDFTerms = plusRDFTerms;
    orderByExists = false;
    distinctExists = false;
    limitExists = false;
    offsetExists = false;
    rowNumProjected = false;
    groupByExists = false;
    havingExist = false;
    aggregateExist = false;
    distinctPushedDown = false;
    definedVars = new HashSet<String>();
    pushedVars = new HashSet<String>();
    
    // Null makes getDefiniteBoundVars recompute on first use.
    myDefBoundVars   = null;
    // Must follow the assignments above because it reads selDesc and solnMod.
    setQueryFlags();
  }

  /**
   * Always false; even with no child, toSQL still emits a one-row SELECT NULL FROM DUAL.
   */
  @Override
  public boolean isEmpty() {
    return false;
  }

  /**
   * Only the children are asked; with no children the answer is false.
   */
  @Override
  public boolean containsEmptyBGP() {
    for (int i = 0; i < getNumChildren(); i++) {
      if (getChild(i).containsEmptyBGP()) {
        return true;
      }
    }
    return false;
  }

  /**
   * BGPs are never merged into a SELECT block, so the call is ignored.
   */
  @Override
  public void pushBGP(
    SPARQLBGP                bgp, 
    String                           bgpName) {
    // Does nothing
    return;
  }
  
  @Override
  public boolean needsParentBGPPushDown() {
    // SELECT node cannot have modifiers inserted between it and its 
    // child, so parent BGP push down always fails...
    return false;
  }

  /**
   * Variables this block exposes to its parent. With SELECT * it is the union of the BGP variables
   * and every non-MINUS child's cumulative vars. Otherwise it is the explicit select list minus
   * generated variables, so SELECT ?x (expr AS ?y) yields {x, y}. A graph variable is added
   * afterwards, and the set is built once and cached.
   */
  @Override
  public Set<String> getCumulativeVars() {
    if (myCumulativeVars == null) {
      myCumulativeVars = new HashSet<String>();
      if (selDesc.selectAllVars()) {
        for (SPARQLTreeNode       child : children) {
          // MINUS_NODE children are left out of the cumulative set.
          if (child.getType() != MINUS_NODE) {
            myCumulativeVars.addAll(child.getCumulativeVars());
          }
        }
        myCumulativeVars.addAll(myBGP.getBGPVars());
      }
      else {
        for (SelectExpression vSel : selDesc.getSelectExpressions()) {
          String vName = vSel.getVarStr();
          
          if (!isGeneratedVar(vName)) {
            myCumulativeVars.add(vName);
          }
        }
      }

      // activeGraph.type 0 is the case getDefinedVars also counts as a defined GRAPH variable.
      if (graphQuery && 
          (activeGraph.type == 0)) {
        if (unmaskGraph) {
          // If dealing with the named graph, then go ahead and switch
          // the variable name to the unmasked version to make things 
          // later stages easier; we need to remove the masked name 
          // because it may not be valid...
          myCumulativeVars.remove(activeGraph.name);
          myCumulativeVars.add(QueryUtils.unMaskVar(activeGraph.name));
        }
        else {
          myCumulativeVars.add(activeGraph.name);
        }
      }
      // Wrapping makes mutation by callers throw; the null check above means every later call
      // returns this same set.
      myCumulativeVars = Collections.unmodifiableSet(myCumulativeVars);
    } // end if (myCumulativeVars == null)

    return myCumulativeVars;
  }
  
  /**
   * Pushed vars are never added at this level, so this equals getCumulativeVars.
   */
  @Override
  public Set<String> getCumulativeAndPushedVars() {
    // No pushed vars...
    return getCumulativeVars();
  }

  /**
   * Variables a parent may need as join keys or lexical values from this block. Without DISTINCT
   * or GROUP BY, or with ctx.aggValPushDown, every filter join var and every child candidate
   * passes through. With them, child candidates are cut to the SELECT clause's join vars, plus
   * VALUES variables that may need lexical values. Filter bind vars and cumulative bind vars are
   * always included.
   */
  @Override
  public Set<String> getPushCandidates() {
    if (myPushCandidates == null) {
      myPushCandidates = new HashSet<String>();
      
      for (Filter      filter : myFilters) {
        // Don't push out join vars if the intermediate results are
        // going to be DISTINCTed or grouped...
        if (ctx.aggValPushDown || 
            ((!distinctExists && !groupByExists))) {
          myPushCandidates.addAll(filter.getfJoinVars());
        }
        myPushCandidates.addAll(filter.getBindVars());
      }      

      if (ctx.aggValPushDown || 
          (!distinctExists && !groupByExists)) {
        for (SPARQLTreeNode child : children) {
          myPushCandidates.addAll(child.getPushCandidates());
        }
      }
      else {
        // Example: a child offering {a, b, c} under SELECT-clause join vars {a, c} contributes
        // only {a, c}.
        Set<String> selVars = selDesc.getJoinVars();
        // Add only the variables that are in the SELECT clause...
        for (SPARQLTreeNode     child : children) {
          myPushCandidates.addAll(
            QueryUtils.getCommonVars(child.getPushCandidates(), selVars));
        }
        
        // Plus any VALUES vars that may need lexical values...
        myPushCandidates.addAll(getValuesVarsPotentiallyLex());
      }
      
      // Add any bind vars...
      myPushCandidates.addAll(getCumulativeBindVars());
      myPushCandidates = Collections.unmodifiableSet(myPushCandidates);
    } // end if (myPushCandidates == null)
               
    return myPushCandidates;
  } // end getPushCandidates()

  /**
   * Variables guaranteed non-null in every result row. BGP and JOIN-child bound vars count only
   * under the condition below. Select expressions count when ctx.disableNullExprJoin is set or the
   * expression proves itself bound, and select-list vars with a DEF_NON_NULL hint in their comment
   * count too. The union is then cut to the cumulative vars.
   */
  @Override
  public Set<String> getDefiniteBoundVars() {
    if (myDefBoundVars != null) {
      return myDefBoundVars;
    }
    
    myDefBoundVars = new HashSet<String>();
    
    boolean defBoundVarsExist = false;
    // BGP-bound variables are added only when there is no aggregate, or aggregation is neither
    // strict-cardinality nor inside a graph query, or null-expression joins are disabled;
    // otherwise the set starts empty.
    if (!selDesc.containsAggregate() || 
        !(ctx.strictAggCard || isGraphQuery()) || 
        ctx.disableNullExprJoin) {
      defBoundVarsExist = true;
      // Only add the variables defined in the BGP if there is no aggregation
      // OR if the agg card is not strict and it is not a graph query...
      myDefBoundVars.addAll(myBGP.getDefiniteBoundVars());

      // Add any defined vars from the child
      for (int         i = 0; i < getNumChildren(); i++) {
        SPARQLTreeNode child = getChild(i);
        if (child.getType() == JOIN_NODE) {
          myDefBoundVars.addAll(child.getDefiniteBoundVars());
        }
      } // end for (int i = 0; i < getNumChildren(); i++)
    }
    
    HintGenerator          hGen;
    // The generator is consulted by isDefBound, and the loop below feeds it each variable's
    // comment so its query options can be read.
    if (ctx.useOldHintGenerator) {
      hGen = new HintZeroHintGenerator(ctx, true);
    }
    else {
      // Use the new hint generator adapter to get the auto hints...
      hGen = new HintEngineAdapter(HintEngine.getDefaultInstance(), ctx);
    }
    hGen.setSPARQLBGP(myBGP);    // Need the bgp to be able to generate next hint
    
    for (SelectExpression  sExpr : 
         selDesc.getSelectExpressions()) {
      if (ctx.disableNullExprJoin || 
          sExpr.isDefBound(hGen, myDefBoundVars)) {
        defBoundVarsExist = true;
        myDefBoundVars.add(sExpr.getVarStr());
      }
    }
    
    // Also check for DEF_NON_NULL hints
    Map<String, String> comments = 
      selDesc.getVarComments();
    // A per-variable comment holding a DEF_NON_NULL option marks that variable bound even when
    // nothing above proved it. Each comment is parsed by setting it as the user hint and
    // regenerating.
    for (String selVar : selDesc.getSelectList()) {
      if (comments.containsKey(selVar)) {
        hGen.setUserHint(QueryUtils.extractHint0Contents(
          comments.get(selVar)));
        hGen.generateHint();
        if (hGen.getQueryOptions().containsKey(
              Hint.QueryOption.DEF_NON_NULL)) {
          defBoundVarsExist = true;
          myDefBoundVars.add(selVar);
        }
      }
    }

    // The intersection runs only if something was added; when nothing qualified, the empty set
    // stays as it is.
    if (defBoundVarsExist) {
      // Get only those vars that are cumulative vars...
      myDefBoundVars = 
        QueryUtils.getCommonVars(myDefBoundVars, getCumulativeVars());
    }
    
    myDefBoundVars = Collections.unmodifiableSet(myDefBoundVars);
    return myDefBoundVars;
  }

  @Override
  public Set<String> getDefiniteBoundAndPushedVars() {
    // No pushed vars...
    return getDefiniteBoundVars();
  }

  /**
   * Variables whose values may be LOBs and that this block must carry in LOB form: BGP LOB vars,
   * child LOB vars that are not VC vars (MINUS children skipped), and select expressions that may
   * return a LOB. The result is then restricted to variables used in the result, the solution
   * modifiers or SELECT-clause joins.
   */
  @Override
  public Set<String> getLobVars() {
    if (myLobVars == null) {
      // When ctx.contextFlags has bit value 8 set, the set is empty.
      if ((ctx.contextFlags & 8) > 0) {
        // Cannot keep values of LOBs in the child expression!
        myLobVars = Collections.emptySet();
      }
      else {
        Set<String> vcVars = getVcVars();
        Set<String> lobVars = new HashSet<String>();
        
        if (myBGP != null) {
          lobVars.addAll(myBGP.getLobVars());
        }
        
        for (int childIdx = 0; childIdx < getNumChildren(); childIdx++) {
          SPARQLTreeNode child = getChild(childIdx);
          // No SELECT nodes here!
          if (child.getType() != MINUS_NODE) {
            lobVars.addAll(QueryUtils.getDistinctVars(child.getLobVars(), 
              vcVars));
          }
        }
        
        // An expression variable that is already a VC var is not also counted as a LOB var.
        if (selDesc.containsExpression()) {
          for (SelectExpression sExpr : selDesc.getSelectExpressions()) {
            if (sExpr.mayReturnLob(lobVars) && !vcVars.contains(sExpr.getVarStr())) {
              lobVars.add(sExpr.getVarStr());
            }
          } // end for (SelectExpression sExpr : selDesc.getSelectExpressions())
        }
        
        // Only variables still visible or referenced at this level are kept, so a child's LOB var
        // that is projected away here does not need LOB handling at this level.
        Set<String> keepVars = new HashSet<String>();
        
        // What are vars we want to keep in the lob form?
        keepVars.addAll(getCumulativeVars());
        keepVars.addAll(solnMod.getVars());
        keepVars.addAll(selDesc.getJoinVars());
        
        myLobVars = QueryUtils.getCommonVars(lobVars, keepVars);
      }
      myLobVars = Collections.unmodifiableSet(myLobVars);
    }
    return myLobVars;
  }

  /**
   * VC candidates come from the BGP and JOIN children only; other child types contribute nothing.
   */
  @Override
  public Set<String> getVcVars() {
    // The definition of VC vars in a SELECT block is a bit different,
    // becuase any expression or variable can return a lexical value....
    if (myVcVars == null) {
      // With bit value 8 of ctx.contextFlags set, every BGP variable is treated as a VC var.
      if ((ctx.contextFlags & 8) > 0) {
        // Cannot keep values of VCs in the child expression!
        myVcVars = getBGPVars();
      }
      else {        
        Set<String> vcCandidates = new HashSet<String>();
        
        if (myBGP != null) {
          vcCandidates.addAll(myBGP.getVcVars());
        }
        
        // Add any defined vars from the child...
        for (int   childIdx = 0; childIdx < getNumChildren(); childIdx++) {
          SPARQLTreeNode child = getChild(childIdx);
          if (child.getType() == JOIN_NODE) {
            vcCandidates.addAll(child.getVcVars());
          }
        }
        
        // Only include the variables defined in our pattern as candidates...
        myVcVars = 
          QueryUtils.getCommonVars(vcCandidates, getCumulativeVars());
      }
      myVcVars = Collections.unmodifiableSet(myVcVars);
    }
    return myVcVars;
  } // end getVcVars()

  /**
   * Variables whose lexical form must be available. These are the BGP requirements and each
   * child's requirements limited to that child's cumulative vars. Select expressions add the
   * variables they use, plus their alias when the result is lexical. Every filter adds its
   * requirements whole.
   */
  @Override
  public Set<String> getRequiredLexVars() {
    if (myRequiredLexVars == null) {
      myRequiredLexVars = new HashSet<String>();
      
      if (myBGP != null) {
        myRequiredLexVars.addAll(myBGP.getRequiredLexVars());
      }
      
      // A masked graph variable that needs its lexical value makes its unmasked twin need it too,
      // because getCumulativeVars exposes the unmasked name.
      if (unmaskGraph && myRequiredLexVars.contains(activeGraph.name)) {
        myRequiredLexVars.add(QueryUtils.unMaskVar(activeGraph.name));
      }
      
      for (int i = 0; i < getNumChildren(); i++) {
        // filter out superfluous vars from each child...
        myRequiredLexVars.addAll(
          QueryUtils.getCommonVars(
            getChild(i).getRequiredLexVars(), 
            getChild(i).getCumulativeVars()));
      }
      
      // BIND special-case expressions are skipped. returnsLexValue is checked against the set
      // built so far, which already holds the BGP and child requirements.
      if (selDesc.containsExpression()) {
        for (SelectExpression sExpr : selDesc.getSelectExpressions()) {
          if (sExpr.getExpr() != null && 
              !sExpr.isBindSpecialCase()) {
            if (sExpr.returnsLexValue(myRequiredLexVars)) {
              myRequiredLexVars.add(sExpr.getVarStr());
            }
            myRequiredLexVars.addAll(sExpr.getExpr().getRequiredLexVars());
          } // end if (sExpr.getExpr() != null)
        } // end for (SelectExpression sExpr : selDesc.getSelectExpressions()) 
      }

      for (Filter     filter : myFilters) {
        // Do not remove any unused variables, since they will be used
        // by sub-query blocks...
        myRequiredLexVars.addAll(
          filter.getRequiredLexVars());
      } // end for (Filter filter : myFilters) 
      myRequiredLexVars = Collections.unmodifiableSet(myRequiredLexVars);
    } // end if (myRequiredLexVars == null)
    
    return myRequiredLexVars;
  } // end getRequiredLexVars()

  /**
   * Variables bound by BIND: the BGP's bind vars, every child's cumulative bind vars, and select
   * expressions flagged as the BIND special case. The set is computed once and cached.
   */
  @Override
  public Set<String> getCumulativeBindVars() {
    if (myCumulativeBindVars == null) {
      myCumulativeBindVars = new HashSet<String>();
      
      // Get any vars defined by this BGP...
      if (myBGP != null) {
        myCumulativeBindVars.addAll(myBGP.getBindVars());
      }

      // Add all cumulative child vars
      for (SPARQLTreeNode child : children) {
        myCumulativeBindVars.addAll(child.getCumulativeBindVars());
      } // end for (SPARQLTreeNode child : children)
      
      // Plus any vars defined in BIND expressions
      for (SelectExpression sExpr : selDesc.getSelectExpressions()) {
        if (sExpr.isBindSpecialCase()) {
          myCumulativeBindVars.add(sExpr.getVarStr());
        }
      } // end for (SelectExpression sExpr : selDesc.getSelectExpressions())
      
      // Mark this set of variables as immutable...
      myCumulativeBindVars = Collections.unmodifiableSet(myCumulativeBindVars);
    }
    return myCumulativeBindVars;
  } // end getCumulativeBindVars()

  /**
   * Every filter, the SELECT descriptor and the solution modifiers receive the same full
   * lexical-variable set. Only then does the call recurse into each child, so a child's
   * propagation always runs after its parent's.
   */
  @Override
  public void propagateLexVars() throws RDFException {

    Set<String>    allLexVars = getAllLexVars();

    for (Filter     filter : getAllFilters()) {
      filter.setLexVars(allLexVars);
    }
    
    selDesc.setLexVars(allLexVars);
    solnMod.setLexVars(allLexVars);
    
    int     numChildren = getNumChildren();

    for (int            i = 0; i < numChildren; i++) {
      SPARQLTreeNode child = getChild(i);
      child.propagateLexVars();
    }
  }

  /**
   * Fills definedVars from the child's cumulative vars and the graph variable, and initialises
   * this block's filters. It then prepares the solution-modifier and SELECT expressions before
   * recursing into the children. The solution modifiers see the defined vars plus the select list,
   * so an ORDER BY may name a SELECT alias.
   */
  @Override
  public void initFilters() throws RDFException {
    definedVars.addAll(getDefinedVars());

    for (Filter filter : myFilters) {
      filter.init();
    }
    
    Set<String> scopeVars = new HashSet<String>();
    scopeVars.addAll(definedVars);
    scopeVars.addAll(selDesc.getSelectList());
    solnMod.setInScopeVars(scopeVars);
    solnMod.setDefBoundVars(getDefiniteBoundVars());
    solnMod.prepareExpressions();
    selDesc.prepareExpressions();

    // Now, validate the filters of the child...
    for (int          i = 0, numChildren = getNumChildren(); 
         i < numChildren; i++) {
      SPARQLTreeNode child = getChild(i);
      child.initFilters();
    } // end for (int i = 0, numChildren = getNumChildren(); i < numChildren; i++)

  } // end initFilters()

  /**
   * Decides which variables this block keeps and which ones the child must deliver with full
   * values. buildVarProjVectors fills topProjVars first. The keep set then adds solution-modifier
   * vars, SELECT-clause join vars and all lexical vars, and extractVarsToPush picks the pushed
   * ones. Only after that are the modifier and SELECT filters validated and the child told.
   */
  @Override
  public void setProjections() throws RDFException {
    buildVarProjVectors();
    
    // Get the set of vars that should be kept by this level...
    Set<String> allVarsToKeep = new HashSet<String>();
    allVarsToKeep.addAll(topProjVars);
    // Add all variables needed by the solution modifiers...
    allVarsToKeep.addAll(solnMod.getVars());
    // Plus the join vars of the SELECT expressions and the lexical vars
    allVarsToKeep.addAll(selDesc.getJoinVars());
    allVarsToKeep.addAll(getAllLexVars());
    
    extractVarsToPush(allVarsToKeep);
    solnMod.validateFilters();
    selDesc.validateFilters();
    
    // With no child there is nothing to recurse into; more than one child is rejected later by
    // toSQL.
    if (getNumChildren() == 1) {
      SPARQLTreeNode onlyChild = getChild(0);

      // Let the child know which variables were pushed out...
      onlyChild.addProjectVars(pushedVars);
      // addProjectVars must come before setProjections so the child builds its own projections
      // with the pushed vars included.
      onlyChild.setProjections();
    }
  } // end public void setProjections() throws RDFException

  /**
   * Combines the children's selectivities, feeding each child the running value, and records the
   * result in nodeSelectivity, which buildFinalValueJoinHint reads.
   */
  @Override
  public int setGlobalSelectivity(int parentSelectivity)
  {
    int     selectivity = 0;

    int     numChildren = getNumChildren();
    for (int           i = 0; i < numChildren; i++) {
      SPARQLTreeNode child = getChild(i);
      selectivity = 
        QueryUtils.combineSelectivity(
          child.setGlobalSelectivity(selectivity),
          selectivity);
    }
    
    // A LIMIT overrides the combined value with 1, whatever the children returned.
    if (solnMod.hasLimit()) {
      selectivity = 1;
    }
    
    nodeSelectivity = selectivity;

    return nodeSelectivity;
  }

  /**
   * Builds the block's SQL by wrapping the single child's SQL in successive inline views. The
   * order matters: expressions or grouping first, so later layers see aliases; DISTINCT before
   * ORDER BY when allowed; then the ORDER BY layer that numbers rows as SEM$ROWNUM. A second
   * DISTINCT and a re-sort follow when DISTINCT had to come after ordering. Per-graph
   * LIMIT/OFFSET, graph unmasking and the final value-join select come last.
   */
  @Override
  public String toSQL() throws RDFException {
    StringBuffer resultSQL = new StringBuffer("");
    String innerSQL = "";
    SPARQLTreeNode child = null;

    // -1 means no limit or offset; limitPushed tells the later layers not to apply LIMIT again.
    int effectiveLimit = -1;
    int effectiveOffset = -1;
    boolean limitPushed = false;

    Set<String> innerDefBoundVars = new HashSet<String>();

    // The limit goes into the child only for a SimpleSPARQLTreeNode child, and only when none of
    // DISTINCT, ORDER BY, aggregates, GROUP BY, HAVING or GRAPH-variable handling is present.
    if (getNumChildren() == 1) {
      // there can only be 1 child
      child = getChild(0);
      
      // If the child represents a simple BGP, then it is safe to push 
      // the limit into the child, in certain special cases...
      if (limitExists && !distinctExists && !orderByExists && 
          !selDesc.containsAggregate()
          && !groupByExists && !havingExist && 
          !(graphQuery && unmaskGraph)   && 
          !(graphQuery && (activeGraph.type == 0)) && 
          (child instanceof SimpleSPARQLTreeNode)) {
        effectiveLimit = solnMod.getLimit();
        effectiveOffset = solnMod.getOffset();
        // Only add the offset when both the limit and the offset are set
        if (effectiveLimit >= 0 && effectiveOffset >= 0) {
          // The child must return limit plus offset rows so the offset can be skipped later. LIMIT
          // 10 OFFSET 5 limits the child to 15 rows; the offset forces the ORDER BY layer that
          // numbers them, and the final WHERE keeps SEM$ROWNUM > 5, which is rows 6 to 15.
          effectiveLimit = effectiveLimit + effectiveOffset;
        }
        child.setLimit(effectiveLimit);
        limitPushed = true;
      } // end if the limit is to be pushed.

      // The child's SQL is generated after setLimit. Its definite-bound vars seed
      // innerDefBoundVars, which the wrappers below may shrink.
      innerSQL = child.toSQL();
      innerDefBoundVars.addAll(child.getDefiniteBoundVars());
    }
    else if (getNumChildren() == 0) {
      // This is going in a FromSourceClause, it will need something
      innerSQL = "SELECT NULL FROM DUAL";
    }
    else {
      // this is a syntax tree error, there can only be 1 child
      throw new RDFException("Syntax Tree Error: "+
          "ASTSelectQuery with more than one child");
    }

    // Push SELECT expressions into the SQL which must be generated before 
    // we can determine the variables required for the projection...
    if (!selDesc.containsAggregate() && !groupByExists && !havingExist) {
      // Without aggregation or grouping, expressions are only added as new columns, so the row
      // count does not change.
      if (selDesc.containsExpression()) {
        try {
          innerSQL = 
            wrapSelectExpressions(innerSQL, innerDefBoundVars);
        }
        catch (SQLException sqle) {
          throw new RDFException(sqle.getMessage(), sqle);
        }
      }
    }
    else {
      // Wrap the inner SQL with the grouping information...
      try {
        // Any aggregate, GROUP BY or HAVING sends the SELECT expressions through the grouping
        // wrapper instead, which also rewrites definedVars to the group and select-list variables.
        innerSQL = wrapForGrouping(innerSQL, innerDefBoundVars);
      }
      catch (SQLException sqle) {
        throw new RDFException(sqle.getMessage(), sqle);
      }
    }

    boolean topK = false;
    // Apply the DISTINCT before the ORDER BY when possible
    if (orderByExists && distinctExists && doDistinctBeforeOrderBy()) {
      try {
        innerSQL = wrapForSPARQLDistinct(innerSQL);
      }
      catch (SQLException sqle) {
        throw new RDFException(sqle.getMessage(), sqle);
      }
      // Recorded so the later DISTINCT step is skipped, and so pushTopK may apply the limit inside
      // the ORDER BY layer.
      distinctPushedDown = true;
    } // end if (orderByExists && distinctExists)
    
    // Need to compute row-num if we do order by here...
    if (orderByExists || offsetExists || 
        (limitExists && !limitPushed)) {
      // pushTopK reads distinctPushedDown, so it must run after the DISTINCT decision above. An
      // offset alone also needs this layer, because the final offset filter compares against
      // SEM$ROWNUM.
      topK = pushTopK();
      try {
        innerSQL = wrapForSPARQLOrderBy(innerSQL, innerDefBoundVars, topK);
      }
      catch (SQLException sqle) {
        throw new RDFException(sqle.getMessage(), sqle);
      }
      rowNumProjected = true;
    }


    // Perform the DISTINCT pull-up...
    if (distinctExists && !distinctPushedDown) {
      // Applied after ordering, DISTINCT keeps the smallest SEM$ROWNUM of each distinct row,
      // because wrapForSPARQLDistinct groups and takes MIN. That is why needResort may renumber
      // the rows next.
      try {
        innerSQL = wrapForSPARQLDistinct(innerSQL);
      }
      catch (SQLException sqle) {
        throw new RDFException(sqle.getMessage(), sqle);
      }
    }

    // If the DISTINCT was applied after the ORDER BY with a LIMIT or 
    // OFFSET, then we have to re-sort on the SEM$ROWNUM column...
    if (needResort()) {
      // Example: ordered rows 1 to 6 whose DISTINCT survivors carry numbers 1, 3, 4 and 6 are
      // renumbered 1 to 4, so OFFSET 2 then skips exactly two rows.
      try {
        innerSQL = wrapForReSort(innerSQL);
      }
      catch (SQLException sqle) {
        throw new RDFException(sqle.getMessage(), sqle);
      }
    }
    
    // Join the computed ROWNUM with the MIN(ROWNUM) across groups of 
    // NG values to apply the LIMIT and OFFSET values...
    boolean offsetPushed = false;
    // For a GRAPH variable with LIMIT or OFFSET, the bounds apply per graph value. offsetPushed
    // then stops the final WHERE from applying them a second time.
    if (isNGLimitSpecialCase()) {
      try {
        innerSQL = wrapForLimitOffset(innerSQL, limitPushed);
        offsetPushed = true;
      }
      catch (SQLException sqle) {
        throw new RDFException(sqle.getMessage(), sqle);
      }
    }

    // Unmask the graph if necessary...
    if (graphQuery && unmaskGraph) {
      // Unmasking runs after every row-count step and updates definedVars and pushedVars, which
      // the outer-variable selection just below depends on.
      try {
        innerSQL = wrapForGraphUnMask(
          innerSQL, innerDefBoundVars);
      }
      catch (SQLException sqle) {
        throw new RDFException(sqle.getMessage(), sqle);
      }
    }

    // Retrieve the components of the columns required at the top-level
    Set<String>      outerVars = new HashSet<String>();
    // Only top-level variables that are defined here and not yet value-joined need their
    // components fetched by the final select.
    for (String  varName : topProjVars) {
      if (definedVars.contains(varName) && !pushedVars.contains(varName)) {
        outerVars.add(varName);
      }
    }

    Map<String, List<String>>  components = 
      new HashMap<String, List<String>>();
    Map<String, String>     valueJoinMap = new HashMap<String, String>();
    String []        fromBuf = {""};
    String []        whereBuf = {""};
    // genOuterSelectComponents fills components with per-variable component expressions, fromBuf
    // and whereBuf with the join text, and valueJoinMap with the names the join hint below lists.
    if (!outerVars.isEmpty() && child != null) {
      try {
        child.genOuterSelectComponents(outerVars, innerDefBoundVars, 
          components, fromBuf, whereBuf, valueJoinMap, getLobVars());
      }
      catch (SQLException sqle) {
        throw new RDFException(sqle.getMessage(), sqle);
      }
    }
        
    // Wrap all of the previous SQL with the final statement...
    resultSQL.append(buildWithForBind()); 
    String        hint = buildFinalValueJoinHint(valueJoinMap.values());
    resultSQL.append("SELECT ").append(hint).append(" ");
    try {
      resultSQL.append(buildFinalSelect(outerVars, components)).append("\n");
    }
    catch (SQLException sqle) {
      throw new RDFException(sqle.getMessage(), sqle);
    }
    // The inner SQL always gets the alias R, which every wrapper and component expression refers
    // to.
    resultSQL.append("FROM (").append(innerSQL).append(") ");
    resultSQL.append("R").append(fromBuf[0]).append("\n");
    resultSQL.append("WHERE (1=1) ").append(whereBuf[0]);
    // Unless the per-graph wrapper already applied them, LIMIT and OFFSET become row conditions.
    // LIMIT 10 OFFSET 5 gives R.SEM$ROWNUM > 5 AND ROWNUM <= 10, and because ROWNUM counts only
    // the rows passing the other predicate, rows 6 to 15 come back.
    if (!offsetPushed && (limitExists || offsetExists)) {
      int limit = solnMod.getLimit();
      int offset = solnMod.getOffset();
      // Add the final WHERE condition where necessary to implement the 
      // LIMIT/OFFSET semantics....
      if (offset >= 0) {
        resultSQL.append(" AND R.SEM$ROWNUM > ").append(offset);
      }
      if (limit >= 0 && !limitPushed) {
        // Skipped when the child already holds the limit; a limit of -1 means there is none.
        resultSQL.append(" AND ROWNUM <= ").append(limit);
      }
    } // end if (limitExists || offsetExists)
    
    // Escaping or unescaping wrappers apply only to the top-level SELECT, and depend on the
    // network storage form and the requested output terms.
    if (ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) &&
        selDesc.getIsTopSelect()) {
      if (!ctx.unescapeResults && 
          (ctx.rdfTermsOnly || ctx.plusRDFTerms || ctx.vcTerms)) {
        resultSQL = new StringBuffer(wrapForEscapeSpecialChars(
          resultSQL.toString(), selDesc.getSelectList(), "SEM$ROWNUM", false));
      }
    }
    else if (ctx.unescapeResults && selDesc.getIsTopSelect()){
      resultSQL = new StringBuffer(wrapForUnescape(
        resultSQL.toString(), selDesc.getSelectList(), "SEM$ROWNUM", false));
    } // end if (ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) && ...)

    // For a property-graph query, the top-level rows are re-projected as serialized values plus
    // PG$ROWNUM; this runs after any escaping.
    if (ctx.isPGQuery && selDesc.getIsTopSelect()) { 
      resultSQL = new StringBuffer(wrapForPGProjection(resultSQL.toString(),
        selDesc.getSelectList(), "SEM$ROWNUM"));
    }

    // Only the top-level SELECT gets the outermost wrapper carrying the top-level hint.
    if (selDesc.getIsTopSelect()) {
      return "SELECT " + getTopLevelHint() + "* FROM (\n" + 
        resultSQL.toString() + "\n) WHERE (1=1)";
    }

    return resultSQL.toString();
  } // end toSQL()
  
  /**
   * Wraps the result so each non-generated select variable becomes one serialized value column.
   * Lexical vars under ctx.vcTerms are read from their term column; others are reassembled from
   * their type, prefix, suffix, datatype and language columns. Every value column is followed by a
   * comma, so the row-number column appended last keeps the list well formed.
   */
  private String wrapForPGProjection(String innerSQL, List<String> selectVars,
    String rownumName) {
    StringBuffer resultSQL = new StringBuffer("");
    String selectClause;
    String fullSelect;
    Set<String>      lexVars = this.getAllLexVars();
    
    selectClause = "SELECT ";
    resultSQL.append(selectClause);

    for (String comp : selectVars) {
      if (isGeneratedVar(comp)) continue;
      
      String selExpr = "";
      if(lexVars.contains(comp) && ctx.vcTerms) {
        selExpr = serializePGVariable(comp + term_alias);
      } else {       
        selExpr = serializedPGVariable(comp, comp + vtype_alias,
          comp + prefix_alias, comp + suffix_alias,
          comp + litType_alias, comp + langType_alias);
      }

      fullSelect = "\n" + selExpr + " as ";
      fullSelect += comp + "" + ",";

      resultSQL.append(fullSelect);
    }
    
    resultSQL.append("\n" + rownumName + " as " + "PG$ROWNUM" + "\n");

    resultSQL.append(" FROM (");

    resultSQL.append(innerSQL);

    resultSQL.append(") R");
    resultSQL.append("\n");
    resultSQL.append("WHERE (1=1)");
    return resultSQL.toString();
  } 

  /**
   * Rewrites a full term column. NULL stays NULL, and values starting with '_' or a double quote
   * (blank nodes and literals) pass unchanged. An IRI in angle brackets under one of five
   * property-graph namespaces becomes a short tag such as vertex: followed by its local name, and
   * any other value passes unchanged.
   */
  private String serializePGVariable(String valueCol) {
    StringBuffer serialized = new StringBuffer("");

    serialized.append("(CASE\n");
    serialized.append("WHEN ("+valueCol+" IS NULL)\n");
    serialized.append("THEN NULL\n");
    serialized.append("WHEN (substr("+valueCol+",1,1) IN ('_','\"'))\n"); 
    serialized.append("THEN "+valueCol+"\n");
    // For a namespace of length L, the first L+1 characters are compared with '<' plus the
    // namespace. The local name starts at L+2 with length total minus (L+2), which drops the
    // closing bracket. With L = 10, a value of length 15 gives substr(v, 12, 3): the three
    // characters between the namespace and '>'.
    serialized.append("WHEN (substr("+valueCol+",1,"+("http://xmlns.oracle.com/pg/vertex/".length() +1) + ") = '<" + "http://xmlns.oracle.com/pg/vertex/" + "')\n"); 
    serialized.append("THEN 'vertex:'||substr(" + valueCol +"," +("http://xmlns.oracle.com/pg/vertex/".length() +2) + ",(length("+valueCol+")-"  + ("http://xmlns.oracle.com/pg/vertex/".length() +2) + "))\n");

    serialized.append("WHEN (substr("+valueCol+",1,"+("http://xmlns.oracle.com/pg/edge/".length() +1) + ") = '<" + "http://xmlns.oracle.com/pg/edge/" + "')\n"); 
    serialized.append("THEN 'edge:'||substr(" + valueCol +"," +("http://xmlns.oracle.com/pg/edge/".length() +2) + ",(length("+valueCol+")-"  + ("http://xmlns.oracle.com/pg/edge/".length() +2) + "))\n");

    serialized.append("WHEN (substr("+valueCol+",1,"+("http://xmlns.oracle.com/pg/label/".length() +1) + ") = '<" + "http://xmlns.oracle.com/pg/label/" + "')\n"); 
    serialized.append("THEN 'label:'||substr(" + valueCol +"," +("http://xmlns.oracle.com/pg/label/".length() +2) + ",(length("+valueCol+")-"  + ("http://xmlns.oracle.com/pg/label/".length() +2) + "))\n");

    serialized.append("WHEN (substr("+valueCol+",1,"+("http://xmlns.oracle.com/pg/property/vertex/".length() +1) + ") = '<" + "http://xmlns.oracle.com/pg/property/vertex/" + "')\n"); 
    serialized.append("THEN 'vertexProperty:'||substr(" + valueCol +"," +("http://xmlns.oracle.com/pg/property/vertex/".length() +2) + ",(length("+valueCol+")-"  + ("http://xmlns.oracle.com/pg/property/vertex/".length() +2) + "))\n");

    serialized.append("WHEN (substr("+valueCol+",1,"+("http://xmlns.oracle.com/pg/property/edge/".length() +1) + ") = '<" + "http://xmlns.oracle.com/pg/property/edge/" + "')\n"); 
    serialized.append("THEN 'edgeProperty:'||substr(" + valueCol +"," +("http://xmlns.oracle.com/pg/property/edge/".length() +2) + ",(length("+valueCol+")-"  + ("http://xmlns.oracle.com/pg/property/edge/".length() +2) + "))\n");

    serialized.append("ELSE "+ valueCol + "\n");
    serialized.append("END)");
    return serialized.toString();
  }

  private String serializedPGVariable(
    String                      valueCol, 
    String                      vtypeCol, 
    String                      prefixCol, 
    String                      suffixCol, 
    String                      datatypeCol, 
    String                      langCol) {

    StringBuffer varSQL = new StringBuffer("(CASE WHEN ");
    varSQL.append(vtypeCol).append(" IS NULL THEN NULL");

    // URIs or Namespace prefixes
    varSQL.append("\nWHEN ").append(vtypeCol).append(" IN ('UR','URI') THEN");
    varSQL.append(" DECODE(").append(prefixCol).append(",");
    varSQL.append("'" + "http://xmlns.oracle.com/pg/vertex/" + "','vertex:'||").append(suffixCol).append(",");
    varSQL.append("'" + "http://xmlns.oracle.com/pg/edge/" + "','edge:'||").append(suffixCol).append(",");
    varSQL.append("'" + "http://xmlns.oracle.com/pg/label/" + "','label:'||").append(suffixCol).append(",");
    varSQL.append("'" + "http://xmlns.oracle.com/pg/property/vertex/" + "','vertexProperty:'||").append(suffixCol).append(",");
    varSQL.append("'" + "http://xmlns.oracle.com/pg/property/edge/" + "','edgeProperty:'||").append(suffixCol).append(",");
    varSQL.append("'<'||").append(prefixCol).append("||");
    varSQL.append(suffixCol).append("||'>'");
    varSQL.append(")");

    // Blank nodes...
    varSQL.append("\nWHEN ").append(vtypeCol);
    varSQL.append(" IN ('BN','BLN') THEN ").append(prefixCol);

    // Literals
    varSQL.append("\nELSE '\"'||").append(valueCol).append("||'\"'");
    varSQL.append("||(CASE ");
    varSQL.append(" WHEN ").append(datatypeCol);
    varSQL.append(" IS NOT NULL THEN '^^<'||").append(datatypeCol).append("||'>'");
    varSQL.append(" WHEN ").append(langCol);
    varSQL.append(" IS NOT NULL THEN '@'||").append(langCol);
    varSQL.append(" ELSE '' END)");

    varSQL.append(" END)");
    return varSQL.toString();
  }

  /**
   * A select modifier of 1 sets distinctExists. The other flags come only from a solution-modifier
   * block that exists, so without one they stay false.
   */
  private void setQueryFlags() {
    if (selDesc.getSelectModifier() == 1) {
      distinctExists = true;
    }

    if (solnMod.solnModExists()) {
      if (!solnMod.getOrderConds().isEmpty()) {
        orderByExists = true;
      }

      if (solnMod.hasLimit()) {
        limitExists = true;
      }

      if (solnMod.hasOffset()) {
        offsetExists = true;
      }
      
      if (solnMod.hasGroupBy()) {
        groupByExists = true;
      }
      
      if (solnMod.hasHaving()) {
        havingExist = true;
      }
    }
  }

  /**
   * Variables from the child, but only when there is exactly one child, plus a GRAPH variable.
   */
  private Set<String> getDefinedVars() {
    Set<String>    defined = new HashSet<String>();
    
    if (getNumChildren() == 1) {
      SPARQLTreeNode     firstChild = getChild(0);
      defined.addAll(firstChild.getCumulativeVars());
    }

    // A GRAPH variable also counts as a defined variable.
    if ((activeGraph != null) && 
        (activeGraph.type == 0)) {
      defined.add(activeGraph.name);
    }

    return defined;
  }

  /**
   * Runs two checks. Under aggregation or GROUP BY, a plain SELECT variable must be a GROUP BY
   * variable, and a non-aggregate expression must not use variables outside the GROUP BY set. Then
   * each SELECT expression is checked left to right against the child's variables plus the aliases
   * of the expressions before it. So SELECT (?a+1 AS ?b) (?b*2 AS ?c) passes, while the reverse
   * order fails with ?b undefined.
   */
  private void validateSelectExpressions() throws RDFException {
    if (selDesc.containsAggregate() || groupByExists) {
      // A SELECT clause should only contain expressions 
      // that reference group variables
      
      Set<String> groupVars = solnMod.getGroupByVars();
      
      for (SelectExpression sExpr : selDesc.getSelectExpressions()) {
        // Aggregate expressions and expressions with a boolean special node are exempt.
        if (!sExpr.containsAggregate() && !sExpr.containsBooleanSpecialNode()) {
          if (sExpr.getExpr() != null) {
            if ((groupVars != null) && 
                (QueryUtils.getDistinctVars(
                  sExpr.getVars(), groupVars).size() != 0)) {
              throw new RDFException(
                "Only aggregate expressions " +
                " allowed in SELECT clause");
            }
          }
          else {
            // A null group set means there is no GROUP BY, so any plain variable here fails.
            if ((groupVars == null) || 
                !groupVars.contains(sExpr.getVarStr())) {
              throw new RDFException("Variable ?" + 
                sExpr.getVarStr() + " is not a GROUP BY variable");
            }
          }
        }
      } // end for (SelectExpression sExpr : selDesc.getSelectExpressions())
    } // end if (selDesc.containsAggregate() || groupByExists)
    
    if (selDesc.containsExpression()) {
      Set<String> inScopeVars = new HashSet<String>();
      
      if (getNumChildren() == 1) {
        SPARQLTreeNode            child = getChild(0);
        inScopeVars.addAll(child.getCumulativeVars());
      }
      
      for (SelectExpression sExpr : selDesc.getSelectExpressions()) {
        if (sExpr.getExpr() != null) {
          // Only have to do validation about expressions and not 
          // variables in the SELECT clause...
          validateExpression(sExpr, inScopeVars, "SELECT expression");
          
          // Adding the alias after validation lets later expressions use it, and makes a second
          // expression with the same alias fail in validateExpression.
          inScopeVars.add(sExpr.getVarStr());
        }
      } // end for (SelectExpression sExpr : selDesc.getSelectExpressions())
    } // end if (selDesc.containsExpression())
  } // end validateSelectExpressions()

  /**
   * Runs validateSelectExpressions, then checks each GROUP BY condition against the child's
   * variables. HAVING variables must be in scope. They must also be GROUP BY variables unless the
   * HAVING tree contains node type 89, node type -1 or an extension aggregate.
   */
  private void validateGrouping() throws RDFException {
    // Validate the SELECT expressions as well as part of the validation 
    // of the GROUP BY...
    validateSelectExpressions();
    
    Set<String>      inScopeVars = new HashSet<String>();
    if (getNumChildren() == 1) {
      SPARQLTreeNode            child = getChild(0);
      inScopeVars.addAll(child.getCumulativeVars());
    }
    
    for (SelectExpression sExpr : solnMod.getGroupByConds()) {
      validateExpression(sExpr, inScopeVars, "GROUP BY");
    }
    
    if (havingExist) {
      Filter havingConds = solnMod.getHavingConds();
      
      Set<String> havingVars = havingConds.getVars();
      
      if (!OptimizerUtils.containsNodeType(
        havingConds.getFilterTree(), 89) && 
          !OptimizerUtils.containsExtensionAggregate(
            (havingConds.getFilterTree())) && 
          !OptimizerUtils.containsNodeType(
            havingConds.getFilterTree(), -1)) {
        Set<String> groupByVars = solnMod.getGroupByVars();
        for (String varName : havingVars) {
          if (!groupByVars.contains(varName)) {
            throw new RDFException("HAVING variable ?" + varName + 
              " is not a GROUP BY variable");
          }
        }
      }
      
      // This scope check applies whatever the HAVING tree contains.
      for (String varName : havingVars) {
        if (!inScopeVars.contains(varName)) {
          throw new RDFException("HAVING variable ?" + varName + 
            " is undefined");
        }
      } // end for (String varName : havingVars)
    } // end if (havingExist)
  } // end validateGrouping()
  
  /**
   * Every variable the expression uses must be in scope. An aliased expression's alias must not
   * already be in scope, while a bare variable must itself be in scope. With scope {a}, (?a+1 AS
   * ?a) fails as already defined, and a bare ?z fails as undefined.
   */
  private void validateExpression(SelectExpression sExpr,
    Set<String>                        inScopeVars, 
    String                             msgStart) throws RDFException {
 
    // Make sure that all of the vars required by this expression
    // are in scope...
    for (String varName : sExpr.getVars()) {
      if (!inScopeVars.contains(varName)) {
        throw new RDFException(msgStart + " variable ?" + varName + 
          " is undefined");
      }
    } // end for (String varName : sExpr.getVars())

    String exprVar = sExpr.getVarStr();
    if (sExpr.getExpr() != null) {
      if ((exprVar != null) && inScopeVars.contains(exprVar)) {
        throw new RDFException("Alias ?" + exprVar + " is already defined");
      }
    }
    else if ((exprVar != null) && !inScopeVars.contains(exprVar)) {
      throw new RDFException(msgStart + " variable ?" + exprVar + " is undefined");
    }
  } // end validateExpression(SelectExpression, Set, String)

  private void extractVarsToPush(Set<String> varsToProject) {
    // Push out every child variable that must be kept at this level 
    // and that is either a push candidate or a lexical variable...
    Set<String>      childVars;
    Set<String>      candidates;
    if (getNumChildren() > 0) {
      // Only the first child's variables are considered. Example: child vars {x, y, z}, kept vars
      // {x, y} and candidates {y, z} give pushedVars {y}.
      childVars = getChild(0).getCumulativeVars();
      if (childVars.size() > 0) {
        candidates = new HashSet<String>();
        candidates.addAll(getPushCandidates());
        candidates.addAll(getAllLexVars());
        
        for (String varName : childVars) {
          if (varsToProject.contains(varName) && candidates.contains(varName)) {
            pushedVars.add(varName);
          }
        }
      }
    }
  } // end extractVarsToPush(Set varsToProject)

  /**
   * Sizes each select variable's row by output mode: 8 components normally, 9 with plusRDFTerms,
   * or 2 with rdfTermsOnly, where firstComp moves from 1 to 0. At top level the flags come from
   * ctx.pIDs. A property-graph query instead sets every column except firstComp and the last one.
   * A nested SELECT takes topProjVars straight from the vars its parent asked for.
   */
  private void buildVarProjVectors() {
    int selComps = 8;
    int firstComp = 1;
    
    if (plusRDFTerms) {
      selComps = 9;
    }
    else if (rdfTermsOnly) {
      selComps = 2;
      firstComp = 0;
    }
    
    int   nVars = selDesc.getSelectList().size();
    int   nCols = nVars*selComps;
    varProjVectors = new int[nVars][selComps];
    
    topProjVars = new HashSet<String>();
    
    for (int i = 0; i < nVars; i++) {
      for (int j = 0; j < selComps; j++) {
        varProjVectors[i][j] = 0;
      }
    }
    
    if (selDesc.getIsTopSelect()) {
      if (ctx.isPGQuery) {
        for (int i = 0; i < nVars; i++) {
          for (int j = 0; j < selComps-1; j++) {
            if (j == firstComp) continue;
            varProjVectors[i][j] = 1;
            topProjVars.add(selDesc.getSelectList().get(i));
          }
        }
      } 
      else {
        // Each pid is a flat column number over the select list: row pid / selComps, column pid %
        // selComps. With 8 components, pid 19 marks variable 2, component 3. A pid at or past
        // nVars * selComps is ignored, and marking only the firstComp column does not add the
        // variable to topProjVars.
        for (int p = 0; p < ctx.pIDs.length; p++) {
          int    pid = ctx.pIDs[p];
          if (pid < nCols) {
            varProjVectors[pid/selComps][pid % selComps] = 1;
            if (pid % selComps != firstComp) {
              topProjVars.add(selDesc.getSelectList().get(pid/selComps));
            }
          }
        }
      }
    }
    else {
      // Included all required top-level projections...
      topProjVars.addAll(getProjectVars());
    }    
  } // end buildVarProjVectors()
  
  /**
   * Assembles the optimizer hint for a value-join select. Top-level and nested SELECTs use
   * different context switches for the default query hint and the NO_SWAP hint, with MERGE(R) as
   * the alternative when bit value 8 of ctx.contextFlags is set. Per joined name it adds LEADING
   * and NO_SWAP_JOIN_INPUTS, then an optional USE_HASH or USE_NL list and optional NO_INDEX
   * entries. If nothing was added, the result is an empty string, not an empty hint comment.
   */
  @Override
  protected String buildFinalValueJoinHint(Collection<String> joinVars) {
    StringBuffer hint = new StringBuffer("");    
    
    if (selDesc.getIsTopSelect()) {
      if ((!ctx.disableNoMerge && 
            (ctx.contextFlags & 8) == 0) || 
          ctx.enableNoMerge) {
        hint.append(TranslateEngine.DEFAULT_Q_HINT);
      }
      else if ((ctx.contextFlags & 8) > 0) {
        hint.append("MERGE(R)");
      }

      if (!ctx.disableNoSwap) {
        hint.append(" ").append(TranslateEngine.NO_SWAP_HINT);
      }
      
      if (ctx.jenaFSHint != null) {
        hint.append(ctx.jenaFSHint);
      }
    }
    else {
      if (ctx.enableSubNoMerge) {
        hint.append(TranslateEngine.DEFAULT_Q_HINT);
      }
      else if ((ctx.contextFlags & 8) > 0) {
        hint.append("MERGE(R)");
      }
      
      if (ctx.enableSubNoSwap) {
        hint.append(" ").append(TranslateEngine.NO_SWAP_HINT);
      }
    }
    // Add LEADING and NO_SWAP_JOIN_INPUTS hints for the value joins...
    if (!ctx.disableValueNoSwap && !joinVars.isEmpty()) {
      // Example: joined names X and Y give LEADING(R X Y) NO_SWAP_JOIN_INPUTS(X)
      // NO_SWAP_JOIN_INPUTS(Y), so R leads the join order; the names follow the collection's
      // iteration order.
      StringBuffer leading = new StringBuffer(" LEADING(R");
      StringBuffer noSwaps = new StringBuffer("");
      for (String vName : joinVars) {
        leading.append(" ").append(vName);
        noSwaps.append(" NO_SWAP_JOIN_INPUTS(").append(vName).append(")");
      }
      leading.append(")");
      hint.append(leading).append(noSwaps);
    }
    
    if (!joinVars.isEmpty() && 
        (((ctx.finalValJoinFlag & (1 | 2)) > 0) || 
         (nodeSelectivity == 0 && ctx.useAutoHints &&
          ctx.useAutoValueHints))) {
      // Bit 1 of ctx.finalValJoinFlag wins over bit 2. When neither is set, only the
      // automatic-hint case can reach here, and it uses USE_HASH.
      String joinBy = 
        (((ctx.finalValJoinFlag & 1) > 0) ? 
          " USE_HASH" : (((ctx.finalValJoinFlag & 2) > 0) ? 
          " USE_NL" : " USE_HASH"));
      hint.append(" ").append(joinBy).append("(");
      for (String jVar : joinVars) {
        hint.append(jVar).append(" ");
      }
      hint.append(")");
    }
    
    if (!joinVars.isEmpty() && 
        ((ctx.finalValJoinFlag & 4) > 0)) {
      for (String jVar : joinVars) {
        hint.append(" NO_INDEX(").append(jVar).append(")");
      }
    } // end if (!joinVars.isEmpty() && ...)
    
    if (hint.length() > 0) {
      hint.insert(0, "/*+ ");
      hint.append(" */");
    }

    return hint.toString();
  } // end buildFinalValueJoinHint()

  /**
   * Builds the final select's column list. For each non-generated select variable, plus a GRAPH
   * variable not already listed, a defined top-level var gets its requested components. A defined
   * var outside topProjVars gets only its ID, and an undefined var gets NULL placeholders. A
   * top-level or wrapped SELECT ends with SEM$ROWNUM, and an empty list becomes NULL.
   */
  private String buildFinalSelect(Set<String>          fromVars,
    Map<String, List<String>> components) 
    throws SQLException {
    
    StringBuffer resultSQL = new StringBuffer("");
    boolean     firstSelected = false;
    boolean     realSelExprFlag = selDesc.getIsTopSelect();
    
    if (ctx.vcTerms) {
      realSelExprFlag = false;    
    }
      
    List<String>          theSelectList  = new ArrayList<String>(selDesc.getSelectList());
    
    // The GRAPH variable is output in upper case, in its unmasked form when unmasking applies,
    // even if the select list lacks it.
    if (graphQuery && activeGraph.type == 0) {
      String     globalVar = activeGraph.name.toUpperCase();
      if (unmaskGraph) {
        // If dealing with the masked version, then we need to pull
        // the unmasked version for the external result set...
        globalVar = QueryUtils.unMaskVar(globalVar);
      }
      if (!theSelectList.contains(globalVar)) {
        theSelectList.add(globalVar);
      }
    }

    // liteSel limits a top-level rdfTermsOnly query to the ID column, and nTerms is then the term
    // flag's index in the 2-wide vector. Otherwise the term flag is at index 8, which exists in
    // the 9-wide plusRDFTerms vector. projVector[nTerms] is read only when termOnly is true, so
    // the 8-wide default vector is never indexed there.
    boolean       liteSel = (rdfTermsOnly && selDesc.getIsTopSelect());
    int     nTerms = 8;
    
    if (liteSel) {
      nTerms = 1;
    }    
    
    Set<String>      lexVars = getAllLexVars();
    
    for (int i = 0; i < theSelectList.size(); i++) {
      String    var = theSelectList.get(i);
      if (isGeneratedVar(var)) {
        continue;
      }
      
      boolean termOnly = rdfTermsOnly || plusRDFTerms;
      boolean isLex = lexVars.contains(var);
      if (firstSelected) {
        resultSQL.append(",\n");
      }
      if (definedVars.contains(var)) {
        if (topProjVars.contains(var)) {
          int []    projVector;
          if (!selDesc.getIsTopSelect()) {
            projVector = ALL_COLUMN_VEC;
            termOnly = isLex;
          }
          else {
            if (ctx.isPGQuery) projVector = ALL_COLUMN_VEC;
            else projVector = varProjVectors[i];
          }
          // The term column becomes NULL when terms are requested but the vector's term flag is
          // off.
          resultSQL.append(buildTopSelectForVar("R", var, 
            components, fromVars, liteSel,  projVector,  
            termOnly, termOnly && projVector[nTerms] == 0, realSelExprFlag, 
            isLex, false, "", "", false, ctx.hashVids));
        }
        else {
          // Defined but not requested at top level: only the ID column, with a NULL term when
          // terms are requested.
          resultSQL.append(buildTopSelectForVar("R", var, 
            components, fromVars, liteSel,  ID_ONLY_VEC,  
            termOnly, true, realSelExprFlag, isLex, false,
            "", "", false, ctx.hashVids));         
        }
      }
      else {
        // Not defined in this block: every column is a typed NULL. A nested SELECT also keeps a
        // NULL term for lexical vars and NULL order columns for others when ctx.projectOrderCols
        // is on.
        resultSQL.append(buildNullSelectForVar(var, 
          liteSel,  termOnly || (isLex && !selDesc.getIsTopSelect()), 
          (!selDesc.getIsTopSelect()) && ctx.projectOrderCols && !isLex));
      }

      firstSelected = true;
    }
    
    // The row number is the constant 1 unless ctx.disableRowNumOpt demands ROWNUM, or an ordering
    // layer or wrapper SELECT already carries R.SEM$ROWNUM.
    if (selDesc.getIsTopSelect() || isWrappedSelect()) {
      String rowNum = "1";
      if (ctx.disableRowNumOpt) {
        rowNum = "ROWNUM";
      }
      if (rowNumProjected || isWrapperSelect()) {
        rowNum = "R.SEM$ROWNUM";
      }
      if (firstSelected) {
        resultSQL.append(",\n");
      }
      resultSQL.append(rowNum).append(" AS SEM$ROWNUM");
    }

    if (resultSQL.length() == 0) {
      resultSQL.append("NULL");
    }

    return resultSQL.toString(); 
  } // end buildFinalSelect()
  
  /**
   * True for a top-level SELECT whose only child is another SELECT and which has no modifiers,
   * grouping, aggregate or expression. It applies only under ctx.jenaOrderByWorkaround and makes
   * buildFinalSelect pass the child's SEM$ROWNUM through.
   */
  private boolean isWrapperSelect() {
    if (!ctx.jenaOrderByWorkaround) return false;

    // If this is top select, with only one child, and the child is 
    // also a SELECT. Wrapper SELECT conditions also require that there be
    // no active modifiers.
    if (selDesc.getIsTopSelect() && getNumChildren() == 1 && 
        getChild(0) instanceof SelectSPARQLTreeNode &&
        !distinctExists && !orderByExists && !limitExists &&
        !offsetExists && !groupByExists && !havingExist &&
        !aggregateExist && !selDesc.containsExpression()) {
      return true;
    }
    
    return false;
  } // end isWrapperSelect()
  
  /**
   * True for a nested SELECT whose parent has no parent, under the same flag; buildFinalSelect
   * then projects SEM$ROWNUM for it.
   */
  private boolean isWrappedSelect() {
    if (!ctx.jenaOrderByWorkaround) return false;

    // If this is not the top select and its parent is the root...
    if (!selDesc.getIsTopSelect() && getParent() != null && 
        getParent().getParent() == null) {
      return true;
    }
    
    return false;
  } // end isWrappedSelect()

  /**
   * Merges the masked graph variable and its unmasked twin into one unmasked column. If both are
   * defined and exactly one was pushed, the other is value-joined now so both have full
   * components. buildValJoinSelect projects every other defined var, and buildUnMaskForVar merges
   * the pair and supplies a WHERE condition that drops rows where the two disagree. Afterwards the
   * unmasked name replaces the masked one in definedVars.
   */
  private String wrapForGraphUnMask(String innerSQL, 
    Set<String> innerDefBoundVars)
    throws SQLException {
    StringBuffer resultSQL = new StringBuffer("");
    
    String      unMaskedVar = QueryUtils.unMaskVar(activeGraph.name);
    String      maskedVar = activeGraph.name;
    
    Set<String> names = new HashSet<String>();
    if (definedVars.contains(unMaskedVar) && 
        definedVars.contains(maskedVar)) {
      // If both active graph names are defined at this level,
      // then project only the one than is not being pushed, if any, 
      // so that the COALESCE is formed correctly...
      if (pushedVars.contains(unMaskedVar) && 
          !pushedVars.contains(maskedVar)) {
        names.add(maskedVar);
      }
      else if (!pushedVars.contains(unMaskedVar) && 
          pushedVars.contains(maskedVar)) {
        names.add(unMaskedVar);
      }
    }
        
    Map<String, List<String>>  components = 
      new HashMap<String, List<String>>();
    Map<String, String>     valueJoinMap = new HashMap<String, String>();
    String []        fromBuf = {""};
    String []        whereBuf = {""};
    SPARQLTreeNode      child = getChild(0);
    
    // Generate the value join components for the child...
    if (!names.isEmpty() && child != null) {
      child.genOuterSelectComponents(names, innerDefBoundVars, components, 
        fromBuf, whereBuf, valueJoinMap, getLobVars());
    }

    String hint = buildFinalValueJoinHint(valueJoinMap.values());

    // Separate out the final result column for the unmasked graph
    boolean        globalVarProjected = false;
    // Whether the unmasked name is itself selected decides between a COALESCE of both values and
    // the masked value alone.
    if (selDesc.getSelectList().contains(unMaskedVar)) {
      globalVarProjected = true;
    }

    Set<String>      lexVars = getAllLexVars();
    // If either name is lexical, the pair is merged on its term column rather than its ID.
    boolean isLiteralVal = lexVars.contains(unMaskedVar) || lexVars.contains(maskedVar);
    
    Set<String>   unMaskVars = new HashSet<String>();
    unMaskVars.add(unMaskedVar);
    unMaskVars.add(maskedVar);
    
    String rowNumComp = "ROWNUM";
    if (rowNumProjected) {
      rowNumComp = "SEM$ROWNUM";
    }
    String []      maskWhere = {""};
    // Both graph names are skipped here, because buildUnMaskForVar emits the merged column.
    String        finalSelect = buildValJoinSelect(
      definedVars, names, components, 
      rowNumComp, unMaskVars, null, null);
    finalSelect = finalSelect + ",\n";
    finalSelect = finalSelect + buildUnMaskForVar(
      "R", unMaskedVar, components, names, 
      isLiteralVal, globalVarProjected, maskWhere);
    
    // Wrap all of this around the pivot SQL to get the final result
    resultSQL.append("SELECT ").append(hint).append(" ");
    resultSQL.append(finalSelect).append("\n");
    resultSQL.append("FROM (\n").append(innerSQL).append(") R");
    resultSQL.append(fromBuf[0]).append("\n");
    resultSQL.append("WHERE (1=1) ").append(whereBuf[0]).append(maskWhere[0]);
      
    // Pushing the unmasked name whenever the masked one is pushed keeps the pair marked as
    // value-joined for the outer layers.
    pushedVars.addAll(names);
    if (pushedVars.contains(maskedVar)) {
      // Push the unmasked variable as well to force the masked version
      // to be removed properly
      pushedVars.add(unMaskedVar);
    }
    definedVars.add(unMaskedVar);
    // Remove the masked version from the defined var list to ensure that
    // the buildValJoinSelect() call handles the internal UNDEFs correctly...
    definedVars.remove(maskedVar);
    
    return resultSQL.toString();
  } // end wrapForGraphUnMask(String,Set)

  /**
   * Projects allVars from the inner view R, skipping addFlaggedVars. A var neither pushed nor in
   * optCandidates gets only its ID; the rest get all components via buildTopSelectForVar, taken
   * from components for optCandidates. A non-null minFlaggedVars selects grouping mode. Flagged
   * vars then keep a plain ID and MIN around their other components. Unflagged vars get NULLs.
   */
  private String buildValJoinSelect(
    Set<String>              allVars, 
    Set<String>             optCandidates,
    Map<String, List<String>> components, 
    String                    rowNumValue,
    Set<String>             addFlaggedVars,
    Set<String>              minFlaggedVars,
    Set<String>               addCLOBVars)
     throws SQLException {
    StringBuffer resultSQL = new StringBuffer("");
    boolean     firstSelected = false;
    String        varComponent;

    Set<String>      lexVars = getAllLexVars();

    boolean           genMinVars = false;
    String             minPref = "";
    String            minSuff = "";

    // MIN prefixes exist only in grouping mode; otherwise minPref and minSuff are empty and wrap
    // nothing.
    if (minFlaggedVars != null) {
      genMinVars = true;
      minPref = "MIN(";
      minSuff = ")";
    }

    for (String   var : allVars) {
      // Skipped vars are emitted by the caller itself, as with the merged graph column or
      // expression aliases.
      if (addFlaggedVars != null && addFlaggedVars.contains(var)) {
        continue;
      }
      
      boolean      isMin = false;
      if (minFlaggedVars != null && 
          minFlaggedVars.contains(var)) {
        isMin = true;
      }
      boolean        genClob = false;
      if (addCLOBVars != null && 
          addCLOBVars.contains(var)) {
        genClob = true;
      }
        
      if (firstSelected) {
        resultSQL.append(",\n");
      }

      if (!pushedVars.contains(var) && !optCandidates.contains(var)) {
        // Only the ID column is available for this variable
        varComponent = "R." + var + finalCols[ID_COL_IDX];
        if (!isMin) {
          if (genMinVars) {
            varComponent = buildNullValueForVar(ID_COL_IDX, 
              ID_COL_IDX, CLOB_COL_IDX, ONUM_COL_IDX);
          }
          else {
            varComponent = minPref + varComponent + minSuff;
          }
        }
        resultSQL.append(QueryUtils.buildAliasExpr(ctx,varComponent, 
          var + finalCols[ID_COL_IDX]));
        firstSelected = true;
        continue;
      }

      // Lexical vars also get their term column and are handled as literals.
      boolean addClob = (lexVars.contains(var));
      
      resultSQL.append(buildTopSelectForVar("R", var, 
        components, optCandidates, false,  ALL_COLUMN_VEC,  
        addClob, false, false, addClob, isMin, minPref, minSuff, 
        genClob, false));
      firstSelected = true;
    }
    
    if (rowNumValue != null) {
      if (firstSelected) {
        resultSQL.append(",\n");
      }
      resultSQL.append(rowNumValue + " AS SEM$ROWNUM");
    }
    
    if (resultSQL.length() == 0) {
      resultSQL.append("NULL");
    }
    
    return resultSQL.toString(); 
  } // end buildValJoinSelect()

  /**
   * Emits one variable's columns, each aliased as var plus its finalCols suffix. Components come
   * from the value-join map when the var is in fromVar, else from alias.var columns. A component
   * is projected when flagged, or always at top level with unflagged ones as NULLs.
   * minPref/minSuff apply MIN for grouping; isMin marks a grouped var, forceLiteral rebuilds
   * minimized literals from the term, and forceClob stops all wrapping.
   */
  private String buildTopSelectForVar(String alias, String var,
      Map<String, List<String>> components,  Set<String> fromVar, 
      boolean temporalOnly, int[] varProjVector, 
      boolean addTerm, boolean addNullTerm, boolean realSelExpr,
      boolean forceLiteral, boolean isMin, String minPref, String minSuff,
      boolean forceClob, boolean hashedVID) throws SQLException{
    StringBuffer resultSQL = new StringBuffer("");

    List<String>  varComps;
    String         varComponent;
    int           startComp = 0;
    // The ONUM, ODATE and OTYPE columns are only projected for 
    // non-literal variables...
    int           maxComp = (varProjVector.length >= 11 && 
      ctx.projectOrderCols && !forceLiteral) ? 11 : 8;
    // Set when the CLOB column is replaced under MIN; it is passed to the term builders below.
    boolean        clobMinimized = false;
    boolean        hasMinPref = false;
    
    if (minPref != null && minPref.length() > 0) {
      hasMinPref = true;
    }
    
    // temporalOnly narrows the output to the ID column alone, positions 1 up to 2.
    if (temporalOnly){
      startComp = ID_COL_IDX;
      maxComp = PREFIX_COL_IDX;
    }
    
    // Term expression over the plain columns, used for the hashed ID and for rebuilding minimized
    // literal components.
    String          addTermSQL = 
      buildRDFTForVar(alias, var, components, false, 
        false, false, true);

    if (fromVar.contains(var)) {
      varComps = components.get(var);
    }
    else {
      varComps = new ArrayList<String>();
      for (int i = 0; i < 11; i++) {
        // For a lexical var under hashedVID, the ID is a hash of its term.
        if (i == ID_COL_IDX && forceLiteral && hashedVID) {
          varComponent = QueryUtils.buildVidHash(addTermSQL);
        }
        else {
          varComponent = alias + "." + var + finalCols[i];
        }

        varComps.add(varComponent);
      }
    }
    
    String finalComp;
    for(int      i = startComp; i < maxComp; i++) {   
      if (varProjVector[i] > 0 || selDesc.getIsTopSelect()) {
        if (i != CLOB_COL_IDX) {
          finalComp = varComps.get(i);
          // At top level an unflagged component still occupies its slot as a NULL, so the column
          // layout stays fixed.
          if (!temporalOnly && varProjVector[i] <= 0) {
            finalComp = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX, ONUM_COL_IDX);
          }
          // A grouped non-literal var keeps its ID unwrapped, as that ID is what wrapForGrouping
          // groups on. Its other components get MIN, and when a MIN prefix is active a non-grouped
          // var's components become NULL.
          if (!forceClob && 
              (!isMin || forceLiteral || i != ID_COL_IDX)) {
            if (hasMinPref && !isMin) {
              finalComp = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX, ONUM_COL_IDX);
            }
            else if (forceLiteral && minPref != null && minPref.length() > 0) {
              if (i == ID_COL_IDX) {
                // Never return the ID for a minimized literal...
                finalComp = "NULL";
              }
              else {
                finalComp = COMPONENT_FUNCS[i] + "(" + addTermSQL + ")";
                
                if (i == OTYPE_COL_IDX) {
                  QueryUtils.genOrderTypeExpr(addTermSQL);
                }
              }
            }
            else {
              finalComp = minPref + finalComp + minSuff;
            }
          }
          QueryUtils.appendToList(resultSQL, 
            QueryUtils.buildAliasExpr(ctx,finalComp, var + finalCols[i]), ", ", "");
        }
        else if (!temporalOnly) {
          // The CLOB column starts as NULL and is filled only when flagged. Under MIN it becomes a
          // buildSubQForCLOB subquery for a grouped non-literal var when ctx.clobAggSupport is on,
          // and NULL otherwise.
          finalComp = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX, ONUM_COL_IDX);
          if (varProjVector[i] > 0) {
            finalComp = varComps.get(CLOB_COL_IDX);
            
            if (!minPref.equals("") && !forceClob) {
              clobMinimized = true;
              if (isMin && !forceLiteral && ctx.clobAggSupport) {
                String idComp = varComps.get(ID_COL_IDX);
                String prefixComp = varComps.get(PREFIX_COL_IDX);
                if (!isMin || forceLiteral) {
                  idComp = minPref + idComp + minSuff;
                }
                finalComp = buildSubQForCLOB(var, idComp, 
                  minPref + prefixComp + minSuff);
              }
              else {
                finalComp = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX, ONUM_COL_IDX);
              }
            }
          }
          QueryUtils.appendToList(resultSQL, 
            QueryUtils.buildAliasExpr(ctx,finalComp, var + finalCols[i]), ", ", ""); 
        }
      }
    }
    
    // With ctx.useExactForExpr off, a grouped var uses the canonical term builder. The term is
    // then wrapped in MIN, or NULL for a non-grouped var, except under forceClob or for a grouped
    // literal.
    if (addTerm) {
      resultSQL.append(",\n");
      // Add the expression that formulates the RDF_T...
      if (addNullTerm) {
        resultSQL.append(buildNullRDFTForVar(var));
      }
      else {
        String    xFormedSQL;
        if (isMin && !ctx.useExactForExpr) {
          xFormedSQL = 
            buildCanonRDFTForVar("R", var, components, 
              realSelExpr, !pushedVars.contains(var), 
              clobMinimized, forceLiteral);
        }
        else {
          xFormedSQL = 
            buildRDFTForVar("R", var, components, 
              realSelExpr, !pushedVars.contains(var), clobMinimized, 
              forceLiteral);
        }
        
        if (!forceClob && (!isMin || !forceLiteral)) {
          if (hasMinPref && !isMin) {
            xFormedSQL = "NULL";
          }
          else {
            xFormedSQL = minPref + xFormedSQL + minSuff;
          }
        }

        resultSQL.append(QueryUtils.buildAliasExpr(ctx, xFormedSQL, var + term_alias));
      }
    }
    return resultSQL.toString();
  } // end buildTopSelectForVar(...)

  /**
   * Builds merged columns for a variable and its masked twin. If either was pushed, both get full
   * component lists plus a term at index 11, with the variable's own entries NULL when it is
   * undefined. Otherwise only the ID position carries real columns. With likeTerm both IDs become
   * NULL numbers and the term is merged instead. Each position is COALESCE(var, mask) when
   * varProjected, else the mask's value alone.
   */
  private String buildUnMaskForVar(String alias, String var,
    Map<String, List<String>> components, 
    Set<String> fromVars,
    boolean likeTerm, boolean varProjected, String []whereCond)
     throws SQLException{
    // This generates a merged version of the components corresponding 
    // to a variable and the masked version of the same variable.
    StringBuffer   resultSQL = new StringBuffer("");

    // Figure out the *masked* name of the variable being unmasked...
    String maskVar = QueryUtils.maskVar(var).name;
    List<String>   maskComps;
    List<String>   varComps;
    String  finalComp;
    boolean  definedVar = (definedVars.contains(var));
      
    Set<String>        lexVars = getAllLexVars();
    boolean defMaskVar = pushedVars.contains(var) || 
      pushedVars.contains(maskVar);
    if (defMaskVar) {
      // Get both sets of components...
      if (fromVars.contains(var)) {
        varComps = components.get(var);
      }
      else {
        varComps = new ArrayList<String>(9);
        // Select the values from the current FROM item
        for (int i = 0; i < 11; i++) {
          if (definedVar) {
            finalComp = alias + "." + var + finalCols[i];
          }
          else {
            finalComp = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX, ONUM_COL_IDX);
          }
          
          varComps.add(finalComp);
        }
      }
      varComps.add(buildRDFTForVar(alias, var, components, 
        false, fromVars.contains(var), false, false));
      
      if (fromVars.contains(maskVar)) {
        maskComps = components.get(maskVar);
      }
      else {
        maskComps = new ArrayList<String>(9);
        // Select the values from the current FROM item
        for (int           i = 0; i < 11; i++) {
          maskComps.add(alias + "." + maskVar + finalCols[i]);
        }
      }
      maskComps.add(buildRDFTForVar(alias, maskVar, components, 
        false, fromVars.contains(maskVar), false, false));
    }
    else {
      varComps = new ArrayList<String>(11);
      maskComps = new ArrayList<String>(11);
      for (int          i = 0; i < 11; i++) {
        if (i == ID_COL_IDX) {
          if (definedVar) {
            varComps.add(alias + "." + var + finalCols[i]);
          }
          else {
            varComps.add("TO_NUMBER(NULL)");
          }
          maskComps.add(alias + "." + maskVar + finalCols[i]);
        }
        else {
          varComps.add(buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX, ONUM_COL_IDX));
          maskComps.add(buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX, ONUM_COL_IDX));
        }
      }
    }
    
    if (likeTerm) {
      varComps.remove(ID_COL_IDX);
      varComps.add(ID_COL_IDX, "TO_NUMBER(NULL)");
      maskComps.remove(ID_COL_IDX);
      maskComps.add(ID_COL_IDX, "TO_NUMBER(NULL)");
    }
    
    // Order columns 8 to 10 are included only for non-lexical vars under ctx.projectOrderCols.
    // Without full components only position 1 is emitted.
    int      startComp = 0;
    int      maxComp = (ctx.projectOrderCols && !lexVars.contains(var)) ? 11 : 8;

    if (!defMaskVar) {
      startComp = ID_COL_IDX;
      maxComp = PREFIX_COL_IDX;
    }

    for (int i = startComp; i < maxComp; i++) { 
      if (varProjected) {
        finalComp = "COALESCE(" + varComps.get(i) + "," + 
          maskComps.get(i) + ")";
      }
      else {
        finalComp = maskComps.get(i);
      }

      QueryUtils.appendToList(resultSQL, 
        QueryUtils.buildAliasExpr(ctx, finalComp, var + finalCols[i]), ", ", "");
    }

    if (likeTerm) {
      // The RDF term is stored after the 11 components
      if (varProjected) {
        finalComp = "COALESCE(" + varComps.get(11) + "," + 
          maskComps.get(11) + ")";
      }
      else {
        finalComp = maskComps.get(11);
      }

      QueryUtils.appendToList(resultSQL, 
        QueryUtils.buildAliasExpr(ctx, finalComp, var + term_alias), ", ", "");
    }
    if (varProjected) {
      int idx = 1;
      String nullVal = "0";
      if (likeTerm) {
        idx = 11;
        nullVal = "'RDF$NULL'";
      }
      // Keeps a row only when the two values agree wherever both exist. With v = 5 and m = 5 it
      // reads 5 = 5; with v = 5 and m = 7 it reads 7 = 5 and drops the row. With one side NULL,
      // the other side is compared with itself. Two NULLs give 0 = 0, or 'RDF$NULL' twice for
      // terms.
      whereCond[0] = "AND (COALESCE(" + maskComps.get(idx) + 
        "," + varComps.get(idx) + "," + nullVal + ") = " + 
      "COALESCE(" + varComps.get(idx) + "," + maskComps.get(idx) + 
      "," + nullVal + "))";
    }
    return resultSQL.toString();
  } // end buildUnMaskForVar(....)

  /**
   * Projects typed NULLs under the normal column aliases for a var with no value here. That means
   * positions 0 to 7, or 0 to 10 with incOrderCols, or only the ID with temporalOnly, plus an
   * optional NULL term.
   */
  private String buildNullSelectForVar(String var, boolean temporalOnly, 
    boolean addNullTerm, boolean incOrderCols) {
    StringBuffer resultSQL = new StringBuffer("");
    int         startComp = 0;
    int         maxComp = 8;

    if (incOrderCols) {
      maxComp = 11;
    }
      
    if (temporalOnly) {
      startComp = ID_COL_IDX;
      maxComp = PREFIX_COL_IDX;
    }

    for (int  i = startComp; i < maxComp; i++) {
      String finalComp = buildNullValueForVar(i, ID_COL_IDX, CLOB_COL_IDX, ONUM_COL_IDX);
      QueryUtils.appendToList(resultSQL, 
        QueryUtils.buildAliasExpr(ctx, finalComp, var + finalCols[i]), ", ", "");
    }

    if (addNullTerm) {
      resultSQL.append(",\n");
      resultSQL.append(buildNullRDFTForVar(var));
    }

    return resultSQL.toString();
  } // end buildNullSelectForVar(String var)

  private String buildNullRDFTForVar(String var) {
    return QueryUtils.buildAliasExpr(ctx, "NULL", var + term_alias);
  }
   
  /**
   * Re-projects the inner view's columns under their varProjColumns names. Each defined var yields
   * only its ID unless it was pushed (11 components) or pushed and lexical (12, with the term).
   * Order columns are dropped for lexical vars or when ctx.projectOrderCols is off. finalVars adds
   * NULL IDs for vars not defined here, and rowNumVar adds SEM$ROWNUM.
   */
  private String buildWrapperSelect(Set<String> minVars, String rowNumVar,
    Set<String> finalVars)
    throws SQLException {
    StringBuffer resultSQL = new StringBuffer("");
    String               minPref = "";
    String               minSuff = "";
    
    if (minVars != null) {
      minPref = "MIN(";
      minSuff = ")";
    }

    Set<String>      lexVars = getAllLexVars();
    
    // Positions of the components in varProjColumns
    int     idComp = 0;
    int     prefixComp = 3;
    int     clobComp = 7;
    int     onumComp = 8;
    int     otypeComp = 10;
    int     termComp = 11;
    
    for (String    var : definedVars) {
      // Just pull out the ID component unless the variable was pushed
      int     maxComp = 1;
      // Component that is never minimized for a MIN variable
      int     keepComp = idComp;
      if (lexVars.contains(var) && pushedVars.contains(var)) {
        maxComp = 12;
        keepComp = termComp;
      }
      else if (pushedVars.contains(var)) {
        maxComp = 11;
      }
      for (int       i = 0; i < maxComp; i++) {
        // Order columns are only projected for non-lexical vars
        if (i >= onumComp && i <= otypeComp && 
            (!ctx.projectOrderCols || lexVars.contains(var))) {
          continue;
        }
        
        String compVal = "R." + var + varProjColumns[i];
        if (i != clobComp) {
          // A non-null minVars makes this the select list of a GROUP BY. Vars outside minVars
          // become NULLs. A minVar's keep column (its ID, or its term for pushed lexical vars)
          // stays unwrapped as the group key. A lexical minVar rebuilds its components from the
          // term with COMPONENT_FUNCS_VPROJ, and everything else is wrapped in MIN.
          if (minVars != null && (i != keepComp || !minVars.contains(var))) {
            if (!minVars.contains(var)) {
              compVal = buildNullValueForVar(i, idComp, clobComp, onumComp);
            }
            else if (lexVars.contains(var) && minPref != null && minPref.length() > 0) {
              if (i == idComp) {
                compVal = buildNullValueForVar(i, idComp, clobComp, onumComp);
              }
              else if (i == otypeComp) {
                compVal = QueryUtils.genOrderTypeExpr("R." + var + varProjColumns[termComp]);
              }
              else {
                compVal = COMPONENT_FUNCS_VPROJ[i] + "(R." + var + 
                  varProjColumns[termComp]  + ")";
              }
            }
            else {
              compVal = minPref + compVal + minSuff;
            }
          }
        }
        else if (!minPref.equals("")) {
          // The CLOB of a minVar grouped on its ID comes from a subquery over that ID and the MIN
          // of its prefix; otherwise it is NULL.
          if (keepComp == idComp && minVars.contains(var)) {
            compVal = buildSubQForCLOB(var, "R." + var + varProjColumns[idComp], 
              minPref + "R." + var + varProjColumns[prefixComp] + minSuff);
          }
          else {
            compVal = buildNullValueForVar(i, idComp, clobComp, onumComp);
          }
        }

        String     colAlias = var + varProjColumns[i];
        QueryUtils.appendToList(resultSQL, 
          QueryUtils.buildAliasExpr(ctx, compVal, colAlias), ", ", "");
      }
    }

    if (finalVars != null) {
      // Just pull out the ID components for the null vars
      for (String   var : finalVars) {
        String    compVal = buildNullValueForVar(idComp, idComp, clobComp, onumComp);
        
        String    varAlias = var + varProjColumns[idComp];
        QueryUtils.appendToList(resultSQL, 
          QueryUtils.buildAliasExpr(ctx, compVal, varAlias), ", ", "");
      }
    }
    
    // In MIN mode the row number becomes MIN(rowNumVar), which keeps each group's earliest
    // position.
    if (rowNumVar != null) {
      // Add the ROWNUM variable
      QueryUtils.appendToList(resultSQL, 
        minPref + rowNumVar + minSuff + " AS SEM$ROWNUM", ", ", "");
    }

    if (resultSQL.length() == 0) {
      resultSQL.append("NULL");
    }
    
    return resultSQL.toString();
  } // end buildWrapperSelect(...)

  /**
   * Restores ORDER BY order after a DISTINCT that came after it. The inner select orders by the
   * kept SEM$ROWNUM, and the outer one replaces it with a fresh ROWNUM. Positions are again 1, 2,
   * 3 with no gaps, as OFFSET and LIMIT require.
   */
  private String wrapForReSort(String innerSQL) throws SQLException {
    StringBuffer resultSQL = new StringBuffer("");

    String innerSelect = buildWrapperSelect(null, "ROWNUM", null);
    String outerSelect = buildWrapperSelect(null, null, null);
    
    resultSQL.append("SELECT ").append(innerSelect).append("\n");
    resultSQL.append("FROM (\n");
    resultSQL.append("SELECT ").append(outerSelect).append("\n");
    resultSQL.append("FROM (").append(innerSQL).append(") R\n");
    resultSQL.append("ORDER BY R.SEM$ROWNUM) R");

    return resultSQL.toString();
  } // end wrapForReSort(String)

  /**
   * Builds the aggregation layer. It may first wrap the inner SQL so empty input still yields
   * rows, then prepares every SELECT expression. Vars that expressions, GROUP BY and HAVING use
   * but that are not yet pushed are value-joined here. The select lists group keys, MIN-wrapped
   * pushed components and expression columns, followed by the GROUP BY and HAVING clauses.
   * Afterwards definedVars holds the group and select-list vars.
   */
  private String wrapForGrouping(String innerSQL, 
    Set<String> defBoundVars) 
    throws RDFException, SQLException {
    StringBuffer resultSQL = new StringBuffer("");
    boolean graphGroup = (graphQuery && 
      (activeGraph.type == 0));

    // If GRAPH is clause is specified and the aggregate function is being
    // applied here, we have to generate the outer join with the results
    // of the query that returns the distinct set of graphs...
    String        wrappedInner = innerSQL;
    if (graphQuery && unmaskGraph && 
      selDesc.containsAggregate()) {
      StringBuffer distSQL = new StringBuffer("");
      String             graphVar = activeGraph.name;
      String          graphVarComp = graphVar + vid_alias;
      if (getAllLexVars().contains(graphVar)) {
        graphVarComp = activeGraph.name + term_alias;
      }
      
      String       clauseSel = buildWrapperSelect(null, null, null);
      
      // Take the graph columns from the distinct graphs query
      String clauseSelEscaped = graphVar.replace("$", "\\$");
      // replaceAll takes a regex, so a '$' in the variable name is escaped for both pattern and
      // replacement. Each R.<graph var> reference followed by '$', whitespace or a comma is
      // redirected to DG, keeping that following character through $1.
      clauseSel =  clauseSel.replaceAll(
         "R\\." + clauseSelEscaped + "(\\$|\\s|,)", "DG." + clauseSelEscaped + "$1");
      
      String       distinctGraphs = myBGP.distinctGraphsQuery(
        graphVar, pushedVars.contains(graphVar));

      // Generate the wrapped grouping query
      distSQL.append("SELECT ").append(clauseSel).append("\n");
      distSQL.append("FROM (").append(distinctGraphs).append(") DG\n");
      distSQL.append("LEFT OUTER JOIN\n");
      distSQL.append("(").append(innerSQL).append(") R\n");
      // The join compares the graph's ID column, or its term column when the graph variable is
      // lexical.
      distSQL.append("ON (").append("DG.").append(graphVarComp);
      distSQL.append("=R.").append(graphVarComp).append(")");
      wrappedInner = distSQL.toString();
      
      // Only the graph variable can remain definitely bound...
      if (defBoundVars.contains(graphVar)) {
        defBoundVars.clear();
        defBoundVars.add(graphVar);
      }
      else {
        defBoundVars.clear();
      }
    }
    else if (selDesc.containsAggregate() &&
        ctx.strictAggCard) {
      // Every definite-bound assumption is dropped below, because the single DUAL row carries NULL
      // in all of GB's columns when GB is empty.
      StringBuffer      distSQL = 
        new StringBuffer("");
      
      // Wrap the inner SQL with an outer join that is guaranteed 
      // to return at least 1 row...
      distSQL.append("SELECT GB.*\n");
      distSQL.append("FROM (SELECT 1 FROM DUAL) DG\n");
      distSQL.append("LEFT OUTER JOIN\n");
      distSQL.append("(").append(innerSQL).append(") GB\n");
      distSQL.append("ON (1=1)");
      wrappedInner = distSQL.toString();
      defBoundVars.clear();
    }

    Set<String>      pushedCandidates = 
      new HashSet<String>();
    
    for (SelectExpression  sExpr : 
         selDesc.getSelectExpressions()) {
      // Each expression is prepared against the defined and definite-bound vars before its join
      // vars are read. With ctx.allowUnDefVarsInExpr, undefined vars are processed first.
      if (ctx.allowUnDefVarsInExpr) {
        sExpr.processUnDefVars(definedVars);
      }
      sExpr.setInScopeVars(definedVars);
      sExpr.setDefBoundVars(defBoundVars);
      sExpr.prepareExpression();
      
      // An expression's join var needs a value join here only if it is defined and not already
      // pushed.
      for (String jVar : sExpr.getJoinVars()) {
        if (!pushedVars.contains(jVar) && definedVars.contains(jVar)) {
          pushedCandidates.add(jVar);
        }
      }
    } // end for (SelectExpression  sExpr : selDesc.getSelectExpressions())
    
    if (groupByExists || havingExist) {
      if (ctx.allowUnDefVarsInExpr) {
        solnMod.processUnDefVarsForGroupBy(definedVars);
      }
    }

    if (groupByExists || graphGroup) {
      Set<String>      gbJoinVars = solnMod.getAllGroupByJoinVars();
      // A lexical graph variable is grouped by its term, so it needs a value join as well.
      if (graphGroup) {
        if (getAllLexVars().contains(activeGraph.name)) {
          gbJoinVars.add(activeGraph.name);
        }
      }
      
      for (String jVar : gbJoinVars) {
        if (!pushedVars.contains(jVar) && definedVars.contains(jVar)) {
          pushedCandidates.add(jVar);
        }
      }
    }
    
    if (havingExist) {
      Filter havingConds = solnMod.getHavingConds();

      for (String jVar : havingConds.getfJoinVars()) {
        if (!pushedVars.contains(jVar) && definedVars.contains(jVar)) {
          pushedCandidates.add(jVar);
        }
      }
    }
    
    Map<String, List<String>>  components = 
      new HashMap<String, List<String>>();
    Map<String, String>     valueJoinMap = new HashMap<String, String>();
    Map<String, String>     idMap = new HashMap<String, String>();
    String []        fromBuf = {""};
    String []        whereBuf = {""};
    
    // All join candidates are fetched in one genOuterSelectComponents call before the hint is
    // built from the joined names.
    if (!pushedCandidates.isEmpty() && getNumChildren() > 0) {
      getChild(0).genOuterSelectComponents(
        pushedCandidates, defBoundVars, components, 
        fromBuf, whereBuf, valueJoinMap, getLobVars());
    }

    String hint = buildFinalValueJoinHint(valueJoinMap.values());
    
    // valueJoinMap maps each pushed var to its R column prefix. idMap maps each defined var to its
    // R ID column, and for vars joined just now the fresh ID expression overrides it. The
    // expression, GROUP BY and HAVING generators read both maps.
    for (String pushedVar : pushedVars) {
      valueJoinMap.put(pushedVar, "R." + pushedVar);
    }
    for (String decodedVar : definedVars) {
      idMap.put(decodedVar, "R." + decodedVar + vid_alias);
    }
    for (String pushedVar : pushedCandidates) {
      idMap.put(pushedVar,components.get(pushedVar).get(ID_COL_IDX));
    }
    
    Set<String>      groupVars = solnMod.getGroupByVars();
    // With a GRAPH variable, the graph name joins the group vars, so it is grouped on and
    // projected as a group key.
    if (graphGroup) {
      groupVars.add(activeGraph.name);
    }
    
    Map<String,Integer>   functionTypes = new HashMap<String,Integer>();
    Map<String,List<String>>  exprSelect = new HashMap<String,List<String>>();
    Map<String,SelectExpression>  sExprNames = new HashMap<String,SelectExpression>();
    // Decoding follows whenever ctx.useExactForExpr is off and the SELECT clause has any entry, or
    // when a lexical expression returns a type other than 4 or 12.
    boolean          decodeExprResults = false;
    for (SelectExpression  sExpr : 
         selDesc.getSelectExpressions()) {
      if (!ctx.useExactForExpr) {
        decodeExprResults = true;
      }

      if (sExpr.getExpr() != null) {
        Filter     expr = sExpr.getExpr();
        int        returnType = 
          Filter.getNodeRetType(expr.getFilterTree(), ctx.funcTypeMap, ctx);
        functionTypes.put(sExpr.getVarStr(), returnType);
              
        if (returnType != 4 && returnType != 12 &&
            sExpr.returnsLexValue()) {
          decodeExprResults = true;
        }
        
        // A BIND special case generates its SQL from the bind-variable expression instead.
        if (sExpr.isBindSpecialCase()) {
          expr = sExpr.getBindVarExpr();
        }

        expr.setSQLGenCtx(ctx);
        String [] selectComp  = expr.toSelectExprSQL(
          "R." + sExpr.getVarStr() + srt_alias, valueJoinMap, 
          idMap,  ctx.funcTypeMap, ctx.funcHandMap, groupVars);

        // termList puts selectComp entries 2 and 3, concatenated, in front. The fourteen
        // selectComp entries follow in the order 0, 2, 3, 1, 6, 4, 5, then 7 through 13.
        // addSRTselection and wrapForSRTdecomp read the fifteen entries by position.
        List<String>           termList = new ArrayList<String>(15);     
        // Concatenate the prefix and suffix to get the CLOB...
        termList.add(selectComp[2] + " || " + selectComp[3]);

        termList.add(selectComp[0]);
        termList.add(selectComp[2]);
        termList.add(selectComp[3]);
        termList.add(selectComp[1]);
        termList.add(selectComp[6]);
        termList.add(selectComp[4]);
        termList.add(selectComp[5]);
        termList.add(selectComp[7]);
        termList.add(selectComp[8]);
        termList.add(selectComp[9]);
        termList.add(selectComp[10]);
        termList.add(selectComp[11]);
        termList.add(selectComp[12]);
        termList.add(selectComp[13]);

        exprSelect.put(sExpr.getVarStr(), termList);
        sExprNames.put(sExpr.getVarStr(), sExpr);
      }
    } // end for (SelectExpression sExpr : selDesc.getSelectExpressions())
    
    // Defined vars are projected in grouping mode with the group vars flagged. Expression aliases
    // are skipped here because addSRTselection appends their columns next.
    String             finalSelect = buildValJoinSelect(definedVars, 
      pushedCandidates, components, null, exprSelect.keySet(), 
      groupVars, exprSelect.keySet());
    if (exprSelect.size() > 0) {
      finalSelect = addSRTselection(exprSelect, finalSelect, functionTypes, sExprNames);
    }
    
    StringBuffer       groupByClause = new StringBuffer("");
    Set<String>        lexVars = getAllLexVars();
    if (groupByExists || graphGroup) {  
      groupByClause.append("GROUP BY ");
      List<SelectExpression> groupConds = solnMod.getGroupByConds();
      
      if (graphGroup) {
        // Add the graph variable to the GROUP BY conditions
        SelectExpression          sExpr = new SelectExpression();
        sExpr.setVar(activeGraph);
        
        // The graph variable becomes the first GROUP BY key.
        groupConds.add(0, sExpr);
      }
      
      for (SelectExpression  sExpr : groupConds) {
        String       gbClause;
        
        if (sExpr.getExpr() != null) {
          Filter      expr = sExpr.getExpr();
          expr.setSQLGenCtx(ctx);
          gbClause = expr.toGroupBySQL(
            valueJoinMap, idMap,  ctx.funcTypeMap, ctx.funcHandMap);
        }
        else {
          String          joinVar = sExpr.getVarStr();
          
          // A lexical variable is grouped by its term, exact or canonical as ctx.useExactForExpr
          // decides. A variable joined just now is grouped by its component ID, and any other by
          // its R ID column.
          if (lexVars.contains(joinVar)) {
            // Group lexical variables by their RDF term
            if (ctx.useExactForExpr) {
              gbClause = buildRDFTForVar("R", joinVar, components, 
                false, pushedCandidates.contains(joinVar), false, true);
            }
            else {
              gbClause = buildCanonRDFTForVar("R", joinVar, components, 
                false, pushedCandidates.contains(joinVar), false, true);
            }
          }
          else if (pushedCandidates.contains(joinVar)) {
            gbClause = components.get(joinVar).get(ID_COL_IDX);
          }
          else {
            gbClause = "R." + joinVar + vid_alias;
          }
        }
        QueryUtils.appendToList(groupByClause, gbClause, ", ", "GROUP BY ");
      }
      
      groupByClause.append("\n");
    } // end if (groupByExists || graphGroup)

    StringBuffer            havingClause = new StringBuffer("");
    if (havingExist) {
      havingClause.append(solnMod.getHavingConds().getSQLForHavingCond(
        valueJoinMap, idMap, ctx.funcTypeMap, ctx.funcHandMap, groupVars));
      havingClause.append("\n");
    }
    
    // Validation runs only after the expressions have been prepared and the clauses built above.
    validateGrouping();
    
    // The joined candidates count as pushed for every outer layer.
    pushedVars.addAll(pushedCandidates);
    // Wrap all of this around the pivot SQL to get the final result
    resultSQL.append("SELECT ").append(hint).append(" ").append(finalSelect).append("\n");
    resultSQL.append("FROM (").append(wrappedInner).append(") R\n");
    resultSQL.append(fromBuf[0]).append("\n");
    resultSQL.append("WHERE (1=1)").append(whereBuf[0]).append("\n");
    resultSQL.append(groupByClause);
    resultSQL.append(havingClause);

    // Decode layers that split expression results into components are wrapped around resultSQL in
    // place.
    if (decodeExprResults) {
      // Add the component decomposition select expressions...
      wrapForSRTdecomp(definedVars,  exprSelect, 
        resultSQL, functionTypes, null, sExprNames);
    }

    // From here on only group vars and select-list names are columns of this layer; every other
    // variable is no longer defined.
    definedVars.clear();
    definedVars.addAll(groupVars);
    definedVars.addAll(selDesc.getSelectList());
    
    // Lexical expression results already carry full values, so outer layers must not value-join
    // them.
    for (SelectExpression  sExpr : selDesc.getSelectExpressions()) {
      if (sExpr.returnsLexValue()) {
        pushedVars.add(sExpr.getVarStr());
      }
    }
    
    return resultSQL.toString();
  }
  
  /**
   * Splits the SELECT expressions into consecutive groups so that no expression reads an alias
   * made in its own group. The inner SQL is then wrapped once per group, in order, each layer
   * adding its aliases as columns for the next. varGroups holds the vars in scope for each layer.
   * ancViews holds the ancestor columns each layer must pass through for the layers outside it.
   */
  private String wrapSelectExpressions(String innerSQL, 
    Set<String> definedBoundVars) 
    throws RDFException, SQLException {
    
    String            wrappedInner = innerSQL;
    List<List<SelectExpression>>   exprGroups = 
      new ArrayList<List<SelectExpression>>();
    List<Set<String>>           varGroups = 
      new ArrayList<Set<String>>();
    Set<String>          varNames = new HashSet<String>();
    List<SelectExpression>     group = 
      new ArrayList<SelectExpression>();
    Set<String>          inScopeVars;
    
    for (String     newVar : definedVars) {
      if (!selDesc.containsVar(newVar)) {
        ASTTripleAtom   atom = 
          new ASTTripleAtom(sparqlParseTreeConstants.JJTTRIPLEATOM);
        atom.type = 0;
        atom.name = newVar;
        SelectExpression sExpr = new SelectExpression();
        sExpr.setVar(atom);
      }
    }

    for (SelectExpression  sExpr : 
         selDesc.getSelectExpressions()) {
      // We can only use the variables that we have already
      // defined in the query plus our own select expressions
      inScopeVars = new HashSet<String>(definedVars);
      inScopeVars.addAll(varNames);
      
      if (ctx.allowUnDefVarsInExpr) {
        sExpr.processUnDefVars(inScopeVars);
      }
      
      // Prepare the main expression, to generate the 
      // cumulative vars and join vars
      sExpr.setInScopeVars(inScopeVars);
      sExpr.setDefBoundVars(definedBoundVars);
      sExpr.prepareExpression();
      
      if (sExpr.getExpr() != null) {
        // If a variable used by this expression has not yet been defined,
        // then close out this group and start a new one...
        if (!definedVars.containsAll(sExpr.getVars())) {
          // Example: (?a+1 AS ?b) (?b*2 AS ?c) gives groups [b] and [c]. The second uses ?b, which
          // is not yet in definedVars, so the first group closes, its aliases join definedVars,
          // and ?c starts a new layer.
          exprGroups.add(group);
          group = new ArrayList<SelectExpression>();

          // Also save away the accumulated var names
          definedVars.addAll(varNames);
          varGroups.add(new HashSet<String>(definedVars));
        }
        group.add(sExpr);
        // Save away the variable defined by the sExpr
        varNames.add(sExpr.getVarStr());
      }
    } // end for (SelectExpression sExpr : selDesc.getSelectExpressions())
   
    // Handle the close of the previous group...
    if (group.size() > 0) {
      // The last open group is closed the same way.
      exprGroups.add(group);
      
      // Also save away the accumulated var names
      definedVars.addAll(varNames);
      varGroups.add(new HashSet<String>(definedVars));
    }
    
    // Validation runs after grouping, against the child's vars and earlier aliases.
    validateSelectExpressions();
    
    List<List<String[]>> ancViews = new ArrayList<List<String[]>>(exprGroups.size());
    for (int i = 0; i < exprGroups.size(); i++) {
      ancViews.add(new ArrayList<String[]>());
    }
    
    // Walking down from the last group, each group's ancestor info is added to the views of every
    // group before it. With three groups, group 2's info reaches views 1 and 0 and group 1's
    // reaches view 0, so inner layers carry those columns outward.
    for (int i = exprGroups.size() - 1; i >= 0; i--) {
      List<SelectExpression>  exprGroupI = exprGroups.get(i);
      
      List<String[]>    ancInfo = new ArrayList<String[]>();
      
      for (SelectExpression sExpr : exprGroupI) {
        Filter      filter = sExpr.getExpr();
        if (filter != null) {
          ancInfo.addAll(filter.extractAncInfoForAnc());
        }
      }
      
      // Add the information for all of the earlier groups...
      for (int j = i - 1; j >= 0; j--) {
        ancViews.get(j).addAll(ancInfo);
      }
    } // end for (int i = exprGroups.size() - 1; i >= 0; i--)
    
    // Group 0 wraps the child SQL first, so each later group sits outside it and sees its aliases.
    for (int i = 0; i < exprGroups.size(); i++) {
      List<SelectExpression> exprs = exprGroups.get(i);
      wrappedInner = wrapForSPARQLSelectExpr(wrappedInner, exprs, 
        definedBoundVars,  varGroups.get(i), ancViews.get(i));
    } // end for (int i = 0; i < exprGroups.size(); i++)

    return wrappedInner;
  } // end wrapSelectExpressions(String,Set)

  /**
   * Builds one expression layer over innerSQL. In-scope join vars that are not yet pushed are
   * value-joined, and unpushed BIND special-case variables add their alias to FROM. In-scope vars
   * are projected (expression aliases skipped) along with the ancestor columns. Each expression's
   * SQL is generated with the partial SQL passed through setCurrSQL, addSRTselection adds the
   * expression columns, and decode layers may follow.
   */
  private String wrapForSPARQLSelectExpr(String innerSQL, 
    List<SelectExpression>   exprs, Set<String> definedBoundVars, 
    Set<String> inScopeVars, List<String[]> ancestorProjections) 
    throws RDFException, SQLException {
    StringBuffer resultSQL = new StringBuffer("");

    Map<String, List<String>>  components = 
      new HashMap<String, List<String>>();
    
    Set<String>           exprJoinVars = new HashSet<String>();
    Set<ASTTripleAtom.BindVar>  joinBindVars = new HashSet<ASTTripleAtom.BindVar>();
    Map<String, String>     valueJoinMap = new HashMap<String, String>();
    Map<String, String>     idMap = new HashMap<String, String>();
    String []            fromBuf = {""};
    String []           whereBuf = {""};
    
    for (SelectExpression  sExpr : exprs) {
      // Push only the variables that 
      // are absolutely required for an expression...
      for (String jVar : sExpr.getJoinVars()) {
        if (!pushedVars.contains(jVar) && inScopeVars.contains(jVar)) {
          exprJoinVars.add(jVar);
        }
      }
      
      // Only a BIND variable that is not yet pushed contributes a FROM item.
      if (sExpr.isBindSpecialCase() && 
          !pushedVars.contains(sExpr.getVarStr())) {
        // Get the new bind variable reference...
        joinBindVars.add(sExpr.getVar().getBindVar());
      }
    } // end for (SelectExpression  sExpr : exprs)
    
    if (!exprJoinVars.isEmpty() && getNumChildren() > 0) {
      getChild(0).genOuterSelectComponents(
        exprJoinVars, definedBoundVars, components, 
        fromBuf, whereBuf, valueJoinMap, getLobVars());
    }
    
    String        hint = buildFinalValueJoinHint(valueJoinMap.values());
    
    for (String pushedVar : pushedVars) {
      valueJoinMap.put(pushedVar, "R." + pushedVar);
    }
    // Every in-scope var maps to its R ID column for the expression generator.
    for (String decodedVar : inScopeVars) {
      idMap.put(decodedVar, "R." + decodedVar + vid_alias);
    }

    Set<String>      exprVarNames = new HashSet<String>();
    for (SelectExpression  sExpr : exprs) {
      if (sExpr.getExpr() != null) {
        exprVarNames.add(sExpr.getVarStr());
      }
    }

    String      finalSelect = 
      buildValJoinSelect(inScopeVars, exprJoinVars, components, null, 
        exprVarNames, null, null);
    if (ancestorProjections.size() > 0) {
      StringBuffer        finalComps = new StringBuffer("");
      
      // We have to project these out to allow the
      // multi-component expressions to be placed on
      // the correct side of the VIEW divide...
      if (addAncProjections(ancestorProjections, finalComps)) {
        finalSelect += "\n," + finalComps.toString();
      }
    }

    // selClause is only the draft head handed to setCurrSQL below; the real head is inserted once
    // addSRTselection has added the expression columns.
    String           selClause = "SELECT " + hint + " " + finalSelect + "\n";
    resultSQL.append("FROM (\n");
    resultSQL.append(innerSQL).append("\n) R\n");
    // Each bind-variable alias appears twice, as the FROM item and as its correlation name.
    if (!joinBindVars.isEmpty()) {
      for (ASTTripleAtom.BindVar bindVar : joinBindVars) {
        resultSQL.append(", " + bindVar.getAlias() + " " + bindVar.getAlias());
      }
      resultSQL.append("\n");
    }
    
    // The value-join FROM and WHERE fragments exist only when join vars were fetched.
    if (!exprJoinVars.isEmpty()) {
      resultSQL.append(fromBuf[0]).append("\n");
      resultSQL.append("WHERE (1=1) ").append(whereBuf[0]).append("\n");
    }
    else {
      resultSQL.append("WHERE (1=1)");
    }
    
    boolean        decodeExprResults = false;
    Map<String,Integer>   expressionTypes = new HashMap<String,Integer>();
    Map<String,List<String>>  exprSelect = new HashMap<String,List<String>>();
    Map<String,SelectExpression>  sExprNames = new HashMap<String,SelectExpression>();
    
    // then, process all of the select expressions...
    for (SelectExpression  sExpr : exprs) {
      if (!ctx.useExactForExpr) {
        decodeExprResults = true;
      }

      if (sExpr.getExpr() != null) {
        Filter expr = sExpr.getExpr();
        int    returnType = 
          Filter.getNodeRetType(expr.getFilterTree(), ctx.funcTypeMap, ctx);
        expressionTypes.put(sExpr.getVarStr(), returnType);
        
        if (returnType != 4 && returnType != 12 && 
            sExpr.returnsLexValue()){
          decodeExprResults = true;
        }
        
        if (sExpr.isBindSpecialCase()) {
          expr = sExpr.getBindVarExpr();
        }

        expr.setSQLGenCtx(ctx);
        // The generator receives the SQL built so far, the in-scope vars that are not this group's
        // aliases, the pushed and lexical vars, and the full scope.
        expr.setCurrSQL(selClause + resultSQL.toString(), 
          QueryUtils.getDistinctVars(inScopeVars, exprVarNames), 
          pushedVars, getAllLexVars(), inScopeVars);
        
        // An empty group-var set is passed because this layer has no GROUP BY.
        Set<String>   noGroupVars = Collections.emptySet();
        String []     selComp  = expr.toSelectExprSQL(
          "R." + sExpr.getVarStr() + srt_alias, valueJoinMap, 
          idMap, ctx.funcTypeMap, ctx.funcHandMap, noGroupVars);

        List<String>     termList = new ArrayList<String>(15);
        
        // Add the CLOB computation...
        termList.add(selComp[2] + " || " + selComp[3]);
        
        termList.add(selComp[0]);
        termList.add(selComp[2]);
        termList.add(selComp[3]);
        termList.add(selComp[1]);
        termList.add(selComp[6]);
        termList.add(selComp[4]);
        termList.add(selComp[5]);
        termList.add(selComp[7]);
        termList.add(selComp[8]);
        termList.add(selComp[9]);
        termList.add(selComp[10]);
        termList.add(selComp[11]);
        termList.add(selComp[12]);
        termList.add(selComp[13]);

        exprSelect.put(sExpr.getVarStr(), termList);
        // Obtain the select expression for future use
        sExprNames.put(sExpr.getVarStr(), sExpr);
      }
    } // end for (SelectExpression sExpr : exprs)

    if (exprSelect.size() > 0) {
      finalSelect = addSRTselection(exprSelect, finalSelect, expressionTypes, sExprNames);
    }

    // Wrap all of this around the pivot SQL to get the final result
    resultSQL.insert(0, "SELECT " + hint + " " + finalSelect + "\n");
    // Joined vars are recorded as pushed only after this layer's SQL is complete.
    pushedVars.addAll(exprJoinVars);
    
    if (decodeExprResults) {
      wrapForSRTdecomp(inScopeVars, exprSelect, 
        resultSQL, expressionTypes, ancestorProjections, sExprNames);
    }
    
    // Aliases with lexical results are marked pushed, because their full values are now columns.
    for (SelectExpression  sExpr2 : sExprNames.values()) {
      if (sExpr2.returnsLexValue()) {
        pushedVars.add(sExpr2.getVarStr());
      }
    }
    
    return resultSQL.toString();
  } // end wrapForSPARQLSelectExpr(...)

  /**
   * Appends each expression's columns to aloneSelect, reading its fifteen-entry list by position.
   * A non-lexical result contributes just its ID (entry 1). A lexical result of a type other than
   * 4 or 12 contributes the ID and entry 10 under the srt alias. Types 4 and 12 contribute twelve
   * columns: eight finalCols components, the term (entry 9) and order columns (entries 12 to 14),
   * which are omitted for lexical vars or when ctx.projectOrderCols is off.
   */
  private String addSRTselection(Map<String, List<String>> exprSelect, 
    String aloneSelect,
    Map<String, Integer> expressionTypes,
    Map<String, SelectExpression> sExprNames) 
  {
    String resultSQL = aloneSelect;
    boolean   firstSelected = true;
    
    // A bare NULL from buildValJoinSelect means nothing was selected, so it is dropped and the
    // first expression column gets no leading comma.
    if (resultSQL.equals("NULL")) {
      resultSQL = "";
      firstSelected = false;
    }
    
    for (Map.Entry<String, List<String>> entry : exprSelect.entrySet()) {
      resultSQL += "\n";
    
      String              varName = entry.getKey();
      List<String>       varList = entry.getValue();
      SelectExpression       sExpr = sExprNames.get(varName);
      int              returnType = 
        expressionTypes.get(varName).intValue();

      if (!sExpr.returnsLexValue()) {
        // For any non-LEX expression, return just the IDs...
        if (firstSelected) {
          resultSQL += ", ";
        }
        resultSQL +=QueryUtils.buildAliasExpr(ctx, varList.get(1), 
          varName + finalCols[ID_COL_IDX]);
      }
      else if ((returnType != 4) && (returnType != 12))  {
        if (firstSelected) {
          resultSQL += ", ";
        }
        resultSQL += QueryUtils.buildAliasExpr(ctx, varList.get(1), 
          varName + finalCols[ID_COL_IDX]);
        resultSQL += ", ";
        resultSQL += QueryUtils.buildAliasExpr(ctx, varList.get(10), varName + srt_alias);
      }
      else {
        String []           termEntries = {varList.get(0), varList.get(1),
          varList.get(2), varList.get(3), varList.get(4), 
          varList.get(5), varList.get(6), varList.get(7), varList.get(9),
          varList.get(12), varList.get(13), varList.get(14)};
        String []           termLabels  = {
          varName + finalCols[0], 
          varName + finalCols[1], 
          varName + finalCols[2],
          varName + finalCols[3], 
          varName + finalCols[4], 
          varName + finalCols[5], 
          varName + finalCols[6], 
          varName + finalCols[7],
          varName + term_alias, 
          varName + finalCols[8],
          varName + finalCols[9], 
          varName + finalCols[10]};

        for(int       i = 0; i < termLabels.length; i++) {
          // The order columns are only projected for non-lexical vars
          if (i >= 9 && i <= 11 && 
              (!ctx.projectOrderCols || 
               getAllLexVars().contains(varName))){
            continue;
          }
          if (firstSelected) {
            resultSQL += ", ";
          }
          resultSQL += QueryUtils.buildAliasExpr(ctx, termEntries[i], termLabels[i]);
          firstSelected = true;
        }
      }
      firstSelected = true;
      
    } // end for (Map.Entry<String, List<String>> entry : exprSelect.entrySet())
    
    return resultSQL;

  }

  /**
   * Appends R.ANC$<name> for every entry, taking the name from position 1. Returns whether the
   * buffer holds anything, which tells callers whether a separating comma is needed.
   */
  private boolean addAncProjections(
    List<String[]>            ancestorProjections,
    StringBuffer         finalProjections) {
    // We have to project these out to allow the
    // multi-component expressions to be placed on
    // the correct side of the VIEW divide...
    boolean         firstSelected = finalProjections.length() > 0;
    
    if (ancestorProjections != null) {      
      for (String[]  ancProj : ancestorProjections) {
        if (firstSelected) {
          finalProjections.append(",");
        }
        finalProjections.append("\n").append("R.");
        finalProjections.append("ANC$").append(ancProj[1]);
        firstSelected = true;
      } // end for (String [] ancProj : ancestorProjections)
    } // end if (ancestorProjections != null)

    return firstSelected;
  } // end addAncProjections(List, StringBuffer)

  /**
   * Wraps resultSQL in further layers that turn expression results into regular variable columns.
   * Each layer inserts its SELECT at the front and closes with ') R WHERE (1=1)'. The first layer
   * passes through the in-scope columns, each expression's ID, srt or full columns, and the
   * ancestor columns. The second builds the output components, and without exact expressions a
   * third decomposes each term with the RDF component functions.
   */
  private void wrapForSRTdecomp(Set<String>   ancestorVars, 
    Map<String,List<String>>  exprSelect, 
    StringBuffer          resultSQL, 
    Map<String,Integer>  expressionTypes,
    List<String[]>            ancestorProjections,
    Map<String,SelectExpression>  sExprNames)
    throws SQLException {

    String                valJoinSel = 
      buildValJoinSelect(ancestorVars, new HashSet<String>(), null, 
      null, exprSelect.keySet(), null, null);
    
    // NULL here means there are no plain variables, so the list starts empty.
    if (valJoinSel.equals("NULL")) {
      valJoinSel = "";
    }
    
    SelectExpression exprToRetFull;
    int       returnType;
    String []   selComps = new String[12];
    String []   selLabels = new String[12];
    StringBuffer outerView = new StringBuffer("");
    
    outerView.append(valJoinSel);
    boolean firstSelected = outerView.length() > 0;

    for (Map.Entry<String,List<String>> entry : exprSelect.entrySet()) {
      int           selWidth;

      outerView.append("\n");
      
      String           varName = entry.getKey();
      List<String>       varComps = entry.getValue();
      exprToRetFull = sExprNames.get(varName);
      returnType = expressionTypes.get(varName).intValue();

      // This first layer selects the same three shapes as addSRTselection, by the names it
      // aliased. For a lexical result of a type other than 4 or 12, the srt value is taken from
      // list entry 11.
      if (!exprToRetFull.returnsLexValue()) {
        selComps[0] = "R." + varName + finalCols[ID_COL_IDX];
        selLabels[0] = varName + finalCols[ID_COL_IDX];
        selWidth = 1;
      }
      else if ((returnType != 4) && (returnType != 12)) {
        selComps[0] = "R." + varName + finalCols[ID_COL_IDX];
        selComps[1] = varComps.get(11);
        selLabels[0] = varName + finalCols[ID_COL_IDX];
        selLabels[1] = varName + srt_alias;
        selWidth = 2;
      }
      else {
        for (int c = 0; c < 11; c++) {
          selComps[c] = "R." + varName + finalCols[c];
          selLabels[c] = varName + finalCols[c];
        }
        selComps[11] = "R." + varName + term_alias;
        selLabels[11] = varName + term_alias;
        selWidth = 12;
      }

      for (int     l = 0; l < selWidth; l++) {
        if (l >= 8 && l <= 10 && 
            (!ctx.projectOrderCols || 
             getAllLexVars().contains(varName))){
          continue;
        }
        if (firstSelected) {
          outerView.append(", ");
        }
        outerView.append(QueryUtils.buildAliasExpr(ctx, selComps[l], selLabels[l]));
        firstSelected = true;
      }
      firstSelected = true;
    } // end for (Map.Entry<String,List<String>> entry : exprSelect.entrySet())
    
    addAncProjections(ancestorProjections, outerView);
        
    // Put the final SQL in place...
    String      selectClause = "SELECT ";
    // NO_MERGE(R) is used unless ctx.disableSelExprNoMerge is set and no expression contains an
    // unmergeable function. In that case MERGE(R) is added only when bit value 8 of
    // ctx.contextFlags is set.
    if (ctx.disableSelExprNoMerge && 
          !needsSelExprNoMerge(sExprNames.values())) {
      if ((ctx.contextFlags & 8) > 0) {
        selectClause += "/*+ MERGE(R) */ ";
      }
    }
    else {
      selectClause += "/*+ NO_MERGE(R) */ ";
    }
        
    resultSQL.insert(0, selectClause + outerView.toString() + "\nFROM (\n");
    resultSQL.append("\n) R\n");
    resultSQL.append("WHERE (1=1)");

    // The second layer starts again from the plain columns.
    outerView = new StringBuffer(valJoinSel);
    firstSelected = true;
    if (outerView.length() == 0) {
      firstSelected = false;
    }

    for (Map.Entry<String, List<String>> entry : exprSelect.entrySet()) {
      outerView.append("\n");
      String            varName = entry.getKey();
      exprToRetFull = sExprNames.get(varName);
      returnType = expressionTypes.get(entry.getKey()).intValue();

      if (!exprToRetFull.returnsLexValue()) {
        selComps[0] = "R." + varName + finalCols[ID_COL_IDX];
        selLabels[0] = varName + finalCols[ID_COL_IDX];
        for (int     l = 0; l < 1; l++) {
          if (firstSelected) {
            outerView.append(", ");
          }
          outerView.append(QueryUtils.buildAliasExpr(ctx, selComps[l], selLabels[l]));
          firstSelected = true;
        }
      }
      else if ((returnType != 4) && (returnType != 12))  {
        List<String>       varComps = entry.getValue();
        int                selWidth;

        // Under exact expressions, a lexical non-4/12 result becomes twelve columns from its list.
        // For return types 21, 23 and 25, the value and prefix come from the CLOB only when it is
        // short enough, and the CLOB column only when it is longer.
        if (ctx.useExactForExpr) {
          if (returnType != 21 && returnType != 23 && returnType != 25) {
            selComps[0] = varComps.get(0);
            selComps[2] = varComps.get(2);
            selComps[5] = varComps.get(5);
          }
          else {
            selComps[0] = buildVcFromClobExpr(varComps.get(5), 
              varComps.get(7), varComps.get(6));
            selComps[2] = buildVcFromClobExpr(varComps.get(5), 
              varComps.get(7), varComps.get(6));
            selComps[5] = buildClobFromClobExpr(varComps.get(5), 
              varComps.get(7), varComps.get(6));
          }
          
          selComps[1] = "R." + varName + finalCols[ID_COL_IDX];
          selComps[3] = varComps.get(3);
          selComps[4] = varComps.get(4);
          selComps[6] = varComps.get(6);
          selComps[7] = varComps.get(7);
          selComps[8] = varComps.get(9);
          selComps[9] = varComps.get(12);
          selComps[10] = varComps.get(13);
          selComps[11] = varComps.get(14);

          // For the listed return types, CHR(0) characters are removed from positions 0, 2 and 3.
          // Type 27 first converts those CLOB-based values to character form.
          if (returnType == 5 || returnType == 6 || returnType == 7 || 
              returnType == 8 || returnType == 9 || returnType == 10 || 
              returnType == 11 || returnType == 20 || returnType == 27 || 
              returnType == 28) {
            if (returnType == 27) {
              selComps[0] = QueryUtils.wrapClobToChar(selComps[0]);
              selComps[2] = QueryUtils.wrapClobToChar(selComps[2]);
            }
            selComps[0] = removeChr0(selComps[0]);
            selComps[2] = removeChr0(selComps[2]);
            selComps[3] = removeChr0(selComps[3]);
          }

          // Labels follow finalCols 0 to 7, then the term, then finalCols 8 to 10, matching
          // addSRTselection's twelve-column order.
          for (int c = 0; c < 8; c++) {
            selLabels[c] = varName + finalCols[c];
          }
          selLabels[8] = varName + term_alias;
          selLabels[9] = varName + finalCols[8];
          selLabels[10] = varName + finalCols[9];
          selLabels[11] = varName + finalCols[10];

          selWidth = 12;
        }
        else {
          // Without exact expressions only the ID, the CLOB and the term are carried; the third
          // layer rebuilds the rest from the term.
          if (returnType != 21 && returnType != 23 && returnType != 25) {
            selComps[1] = varComps.get(5);
          }
          else {
            selComps[1] = buildClobFromClobExpr(varComps.get(5), 
              varComps.get(7), varComps.get(6));
          }

          selComps[0] = "R." + varName + finalCols[ID_COL_IDX];
          selComps[2] = varComps.get(9);

          selLabels[0] = varName + finalCols[ID_COL_IDX];
          selLabels[1] = varName + finalCols[CLOB_COL_IDX];
          selLabels[2] = varName + term_alias;
          selWidth = 3;
        }

        // In this twelve-column layout the order columns sit at positions 9 to 11; in the
        // pass-through layouts they sit at 8 to 10.
        for (int     l = 0; l < selWidth; l++) {
          if (l >= 9 && l <= 11 && 
              (!ctx.projectOrderCols || 
               getAllLexVars().contains(varName))){
            continue;
          }
          if (firstSelected) {
            outerView.append(", ");
          }
          outerView.append(QueryUtils.buildAliasExpr(ctx, selComps[l], selLabels[l]));
          firstSelected = true;
        }
      } // end if ((returnType != 4) && ...)
      else {
        int                selWidth;
        // Types 4 and 12 already have full columns from addSRTselection, so here they pass through
        // by name.
        if (ctx.useExactForExpr) {
          for (int c = 0; c < 11; c++) {
            selComps[c] = "R." + varName + finalCols[c];
            selLabels[c] = varName + finalCols[c];
          }
          selComps[11] = "R." + varName + term_alias;
          selLabels[11] = varName + term_alias;
          selWidth = 12;
        }
        else {
          selComps[0] = "R." + varName + finalCols[ID_COL_IDX];
          selComps[1] = "R." + varName + term_alias;
          selComps[2] = "R." + varName + finalCols[CLOB_COL_IDX];

          selLabels[0] = varName + finalCols[ID_COL_IDX];
          selLabels[1] = varName + term_alias;
          selLabels[2] = varName + finalCols[CLOB_COL_IDX];
          selWidth = 3;
        }
        for (int     l = 0; l < selWidth; l++) {
          if (l >= 8 && l <= 10 && 
              (!ctx.projectOrderCols || 
               getAllLexVars().contains(varName))){
            continue;
          }
          if (firstSelected) {
            outerView.append(", ");
          }
          outerView.append(QueryUtils.buildAliasExpr(ctx, selComps[l], selLabels[l]));
          firstSelected = true;
        }
      }
      firstSelected = true;
    } // end for (Map.Entry<String,List<String>> entry : exprSelect.entrySet())
    
    addAncProjections(ancestorProjections, outerView);
        
    resultSQL.insert(0, selectClause + outerView.toString() + "\nFROM (\n");
    resultSQL.append("\n) R\n");
    resultSQL.append("WHERE (1=1)");
    
    // Third layer: type, literal type, language tag and the numeric and datetime values are
    // computed from the term. Value, prefix and suffix are NULL whenever the CLOB column is
    // non-null (NVL2), so a long value appears only in the CLOB.
    if (!ctx.useExactForExpr) {
      // Decompose the RDF terms of the expressions into their components
      outerView = new StringBuffer(valJoinSel);
      firstSelected = true;
      
      if (outerView.length() == 0) {
        firstSelected = false;
      }
      
      for (Map.Entry<String,List<String>> entry : exprSelect.entrySet()) {
        int                selWidth = 12;
        outerView.append("\n");
        String            varName = entry.getKey();
        exprToRetFull = sExprNames.get(varName);
        expressionTypes.get(entry.getKey()).intValue();

        selComps[0] = "R." + varName + finalCols[ID_COL_IDX];
        selComps[1] = "MDSYS.SDO_RDF.VTYPE(R." + varName + term_alias + ")";
        selComps[2] = "NVL2(R." + varName + finalCols[CLOB_COL_IDX] + 
          ",NULL,MDSYS.SDO_RDF.VNAME(R." + varName + term_alias + "))";
        selComps[3] = "NVL2(R." + varName + finalCols[CLOB_COL_IDX] + 
          ",NULL,MDSYS.SDO_RDF.VNPFX(R." + varName + term_alias + "))";
        selComps[4] = "NVL2(R." + varName + finalCols[CLOB_COL_IDX] + 
          ",NULL,MDSYS.SDO_RDF.VNSFX(R." + varName + term_alias + "))";
        selComps[5] = "MDSYS.SDO_RDF.LTYPE(R." + varName + term_alias + ")";
        selComps[6] = "MDSYS.SDO_RDF.LATAG(R." + varName + term_alias + ")";
        selComps[7] = "R." + varName + finalCols[CLOB_COL_IDX];
        selComps[8] = "R." + varName + term_alias;
        selComps[9] = "MDSYS.SDO_RDF.GETV$NUMERICVAL(R." + 
          varName + term_alias + ")";
        selComps[10] = "MDSYS.SDO_RDF.GETV$DATETIMETZVAL(R." + 
          varName + term_alias + ")";
        selComps[11] = QueryUtils.genOrderTypeExpr(
          "R." + varName + term_alias);
          
        // Labels give each computed column its usual finalCols name; for example position 0
        // carries the ID and position 1 the type at finalCols 4.
        selLabels[0] = varName + finalCols[1];
        selLabels[1] = varName + finalCols[4];
        selLabels[2] = varName + finalCols[0];
        selLabels[3] = varName + finalCols[2];
        selLabels[4] = varName + finalCols[3];
        selLabels[5] = varName + finalCols[6];
        selLabels[6] = varName + finalCols[7];
        selLabels[7] = varName + finalCols[5];
        selLabels[8] = varName + term_alias;
        selLabels[9] = varName + finalCols[8];
        selLabels[10] = varName + finalCols[9];
        selLabels[11] = varName + finalCols[10];

        // A non-lexical result keeps only its ID.
        if (!exprToRetFull.returnsLexValue()) {
          selWidth = 1;
        }

        for (int     l = 0; l < selWidth; l++) {
          if (l >= 9 && l <= 11 && 
              (!ctx.projectOrderCols || 
               getAllLexVars().contains(varName))){
            continue;
          }
          if (firstSelected) {
            outerView.append(", ");
          }
          outerView.append(QueryUtils.buildAliasExpr(ctx, selComps[l], selLabels[l]));
          firstSelected = true;
        }
        firstSelected = true;
      } // end for (Map.Entry<String,List<String>> entry : exprSelect.entrySet())
      
      addAncProjections(ancestorProjections, outerView);
          
      resultSQL.insert(0, selectClause + outerView.toString() + "\nFROM (\n");
      resultSQL.append("\n) R\n");
      resultSQL.append("WHERE (1=1)");
    }
  }
  
  /**
   * True as soon as one expression contains an unmergeable function.
   */
  private boolean needsSelExprNoMerge(
    Collection<SelectExpression> sExprNames) {
    boolean            selExprNoMerge = false;
    
    for (SelectExpression aSExpr : sExprNames) {
      if (aSExpr.containsUnmergeableFunction()) {
        selExprNoMerge = true;
        break;
      }
    }
    
    return selExprNoMerge;
  } // end needsSelExprNoMerge(Collection)
  
  /**
   * Two-argument REPLACE removes every CHR(0) from the value.
   */
  private String removeChr0(String aCol) {
    return ("REPLACE(" + aCol + ",CHR(0))");
  }
  
  /**
   * Text form of a CLOB-held value, NULL when the CLOB is NULL or its computed length exceeds
   * ctx.networkMaxStringSize. With a maximum of 100, a 60-character value comes back as text and a
   * 150-character one as NULL.
   */
  private String buildVcFromClobExpr(String clobComp,
       String txtComp, String lenComp) {
    return ("(NVL2(" + clobComp + ",(CASE WHEN " + 
      QueryUtils.computeClobTermLen(clobComp, txtComp, lenComp) + " <= " + 
      ctx.networkMaxStringSize + " THEN TO_CHAR(" + 
      clobComp + ") ELSE NULL END), NULL))");
  } // end buildVcFromClobExpr(String)
  
  /**
   * Complement of buildVcFromClobExpr: the CLOB is kept only when its length exceeds the maximum,
   * so for a non-null CLOB exactly one of the two is non-null.
   */
  private String buildClobFromClobExpr(String clobComp,
    String txtComp, String lenComp) {
    return ("(NVL2(" + clobComp + ",(CASE WHEN " + 
      QueryUtils.computeClobTermLen(clobComp, txtComp, lenComp) + " > " + 
      ctx.networkMaxStringSize + " THEN " +
      clobComp + " ELSE NULL END), NULL))");
  } // end buildClobFromClobExpr(String)

  /**
   * DISTINCT may come before ORDER BY only under ctx.distinctPdwn and when every solution-modifier
   * variable is selected, because the DISTINCT layer turns each unselected variable into NULL.
   */
  private boolean doDistinctBeforeOrderBy() {
    if (!ctx.distinctPdwn) {
      return false;
    }
    
    Set<String>  orderVars = solnMod.getVars();

    if (!selDesc.getSelectList().containsAll(orderVars)) {
      return false;
    }

    return true;
  }

  /**
   * Implements DISTINCT as a GROUP BY over the selected vars, each grouped by its ID column, or by
   * its term column (position 11) when lexical. Selected vars not defined here first get NULL IDs
   * in an extra layer. buildWrapperSelect in MIN mode then keeps the group keys plain and
   * MIN-wraps the other components. It also NULLs unselected vars and takes MIN(SEM$ROWNUM) when
   * row numbers exist.
   */
  private String wrapForSPARQLDistinct(String innerSQL) 
    throws SQLException{
    StringBuffer          resultSQL = new StringBuffer("");
    Set<String>               selectVars;
    String                    rowNumVar;
    Set<String>               lexVars = getAllLexVars();

    // Pull the columns in the final select clause
    selectVars = new HashSet<String>();
    selectVars.addAll(selDesc.getSelectList());

    Set<String>          firstSQLFilterVars = new HashSet<String>();
    
    // Selected variables that are not defined here are projected as NULLs
    for (String              varName : selectVars) {
      if (!definedVars.contains(varName)) {
        firstSQLFilterVars.add(varName);
      }
    }
    
    rowNumVar = null;
    if (rowNumProjected) {
      rowNumVar = "R.SEM$ROWNUM";
    }

    StringBuffer             firstSelect = new StringBuffer("");
    if (!firstSQLFilterVars.isEmpty()) {
      firstSelect.append("SELECT ");
      firstSelect.append(buildWrapperSelect(null, rowNumVar, 
        firstSQLFilterVars)).append("\n");
      firstSelect.append("FROM (").append(innerSQL).append(") R");
    }
    else {
      firstSelect.append(innerSQL);
    }
    
    // Project only those items that have been selected in the select list...
    String             remainSelect = "SELECT " + buildWrapperSelect(
      selectVars, rowNumVar, null);

    // Add the GROUP BY information
    StringBuffer       groupByClause = new StringBuffer("GROUP BY ");
    
    for (String varName : selectVars) {
      int i = 0;
      
      if (lexVars.contains(varName)) {
        i = 11;
      }
      QueryUtils.appendToList(groupByClause, 
        "R." + varName + varProjColumns[i], ", ", "GROUP BY ");
    }

    String            frontSQL  = "FROM (" + firstSelect.toString() + ") R";
    resultSQL.append(remainSelect).append("\n").append(frontSQL).append("\n").append(groupByClause);
    return resultSQL.toString();
  }

  /**
   * Builds the ORDER BY layer. Order conditions are cleaned against definedVars, and the defined,
   * unpushed vars they use (plus topProjVars when ordering) are value-joined inside the ordered
   * view. An outer select numbers the sorted rows with ROWNUM as SEM$ROWNUM, and with topK the
   * limit is applied in this same layer.
   */
  private String wrapForSPARQLOrderBy(String innerSQL, 
    Set<String> defBoundVars,  boolean topK) 
    throws RDFException, SQLException {
    
    StringBuffer resultSQL = new StringBuffer("");
    
    Set<String>      orderByVars;

    solnMod.cleanupOrderConds(definedVars);
    
    orderByVars = solnMod.getVars();
    
    // Joining the top-level projections here marks them pushed, so toSQL's final select has
    // nothing left to join for them.
    if (orderByExists) {
      orderByVars.addAll(topProjVars);
    }
    
    Set<String>      currentJoinVars = new HashSet<String>();
    for (String     joinVar : orderByVars) {
      if (!pushedVars.contains(joinVar) && definedVars.contains(joinVar)) {
        currentJoinVars.add(joinVar);
      }
    }
    
    Map<String, List<String>>  components = 
      new HashMap<String, List<String>>();
    Map<String, String>     valueJoinMap = new HashMap<String, String>();
    String []        fromBuf = {""};
    String []        whereBuf = {""};
    
    // Since we have to compute the components for
    // the ORDER BY variables, make sure that they are process properly
    if (!currentJoinVars.isEmpty() && getNumChildren() > 0) {
      getChild(0).genOuterSelectComponents(
       currentJoinVars, defBoundVars, components, 
       fromBuf, whereBuf, valueJoinMap, getLobVars());
    }

    String        hint = buildFinalValueJoinHint(valueJoinMap.values());

    for (String pushedVar : pushedVars) {
      valueJoinMap.put(pushedVar, "R." + pushedVar);
    }
    
    // Compute the effective limit...
    int     limit = -1;
    // The top-K bound covers the skipped rows too: LIMIT 10 OFFSET 5 keeps ROWNUM <= 15, and the
    // final WHERE then drops the first 5.
    if (topK && limitExists) {
      limit = solnMod.getLimit();
      int offset = solnMod.getOffset();
      
      if (limit >= 0 && offset >= 0) {
        limit = limit + offset;
      }
    }
    
    String   orderBySQL = buildSPARQLOrderBy(valueJoinMap);
    
    String   pivotSelect = buildValJoinSelect(
      definedVars, currentJoinVars, components, 
      null, null, null, null);
    
    pushedVars.addAll(currentJoinVars);

    // ROWNUM is assigned by the outer select over the already sorted inline view, so each
    // SEM$ROWNUM equals the row's sort position.
    String   wSelect = buildWrapperSelect(null, "ROWNUM", null);
    resultSQL.append("SELECT ").append(hint).append(" ").append(wSelect).append("\n");
    resultSQL.append("FROM (\n");
    // Without ORDER BY conditions (only an offset or limit), no pivot layer is built and rows are
    // numbered in the order the inner SQL returns them.
    if (orderBySQL.length() > 0) {
      resultSQL.append("SELECT ").append(pivotSelect).append("\n");
      resultSQL.append("FROM (\n");
    }
    resultSQL.append(innerSQL).append("\n) R\n");
    if (orderBySQL.length() > 0) {
      resultSQL.append(fromBuf[0]).append("\n");
      resultSQL.append("WHERE (1=1) ").append(whereBuf[0]).append("\n");
      resultSQL.append(orderBySQL).append("\n) R\n");
    }
    resultSQL.append("WHERE (1=1)");
    
    // Apply the top-K limit on the sorted rows...
    if (limit >= 0) {
      resultSQL.append(" AND ROWNUM <= " + 
        Integer.toString(limit));
    }
    
    return resultSQL.toString();
  }

  /**
   * Joins each order condition's SQL, rendered through valueJoinMap, and puts ORDER BY in front
   * only if something was produced.
   */
  private String buildSPARQLOrderBy(Map<String, String> valueJoinMap)
     throws RDFException{
    StringBuffer    resultSQL = new StringBuffer("");

    // Generate the ORDER BY conditions by iterating through all of the ORDER CONDs
    for (OrderCond cond : solnMod.getOrderConds()) {
      QueryUtils.appendToList(resultSQL, 
        cond.toSQL(valueJoinMap,  null, ctx.funcTypeMap, ctx.funcHandMap), 
        ",\n", "");
    }
    
    if (graphQuery && (activeGraph.type == 0)) {
      // Add the graph column to guarantee that the NG answers arrive
      // in a logical order for the MIN computation...
      String vidComp = activeGraph.name + vid_alias;
      // A lexical graph variable is sorted by its term column, otherwise by its ID. Putting it
      // first keeps each graph's rows contiguous in SEM$ROWNUM order, which the MIN$ROWNUM window
      // in wrapForLimitOffset needs.
      if (getAllLexVars().contains(activeGraph.name)) {
        vidComp = activeGraph.name + term_alias;
      }
      
      if (resultSQL.length() > 0) {
        vidComp = vidComp + ", ";
      }
      resultSQL.insert(0, vidComp);
    }


    if (resultSQL.length() > 0) {
      resultSQL.insert(0, " ORDER BY ");
    }

    return resultSQL.toString();
  }

  /**
   * Applies LIMIT and OFFSET per graph value. R_MIN gives each graph its smallest SEM$ROWNUM minus
   * one, and a row is kept when it lies above MIN$ROWNUM + offset and at most MIN$ROWNUM + offset
   * + limit. A graph numbered 4 to 20 has MIN$ROWNUM 3, so OFFSET 2 LIMIT 5 keeps SEM$ROWNUM 6 to
   * 10, that graph's third to seventh rows.
   */
  private String wrapForLimitOffset(String subQuery, boolean limitPushed)
    throws SQLException {
    StringBuffer resultSQL = new StringBuffer("");
    
    if (graphQuery && (activeGraph.type == 0)) {
      String   wSelect = buildWrapperSelect(null, "SEM$ROWNUM", null);
      // Build a from subclause which computes the MIN(ROWNUM) across each of
      // the NG value identifiers...
      String graphVar = activeGraph.name + vid_alias;
      if (getAllLexVars().contains(activeGraph.name)) {
        graphVar = activeGraph.name + term_alias;
      }
      
      String   fromClause = "(SELECT " + graphVar + ", " + 
        "(MIN(SEM$ROWNUM) - 1) MIN$ROWNUM\n" +
        "FROM (" + subQuery + ")\n" +
        "GROUP BY " + graphVar + ")";
      
      resultSQL.append("SELECT ").append(wSelect).append("\n");
      resultSQL.append("FROM (" + subQuery + ") R,\n");
      resultSQL.append(fromClause + " R_MIN\n");
      resultSQL.append("WHERE R." + graphVar + "=R_MIN." + graphVar);
      
      if (limitExists || offsetExists) {
        int      limit = solnMod.getLimit();
        int      offset = solnMod.getOffset();
        
        if (offset >= 0) {
          resultSQL.append(" AND R.SEM$ROWNUM > (R_MIN.MIN$ROWNUM + ")
            .append(offset).append(")");
        }
        // An absent offset is -1 and adds nothing, so LIMIT 5 alone keeps MIN$ROWNUM + 1 through
        // MIN$ROWNUM + 5.
        if (limit >= 0 && !limitPushed) {
          // If we have an offset, then we need to add the LIMIT to the offset
          // to get the right result...
          if (offset >= 0) {
            limit = limit + offset;
          }
          resultSQL.append(" AND R.SEM$ROWNUM <= (R_MIN.MIN$ROWNUM + ")
            .append(limit).append(")");
        }
      }
    } 
    else {
      // Without a GRAPH variable, the same LIMIT and OFFSET become global row conditions, as in
      // toSQL's final WHERE.
      String   wSelect = buildWrapperSelect(null, "SEM$ROWNUM", null);
      
      resultSQL.append("SELECT ").append(wSelect).append("\n");
      resultSQL.append("FROM (").append(subQuery).append(") R\n");
      resultSQL.append("WHERE (1=1)");
      if (limitExists || offsetExists) {
        int      limit = solnMod.getLimit();
        int      offset = solnMod.getOffset();
        
        if (offset >= 0) {
          resultSQL.append(" AND R.SEM$ROWNUM > ").append(offset);
        }
        if (limit >= 0 && !limitPushed) {
          resultSQL.append(" AND ROWNUM <= ").append(limit);
        }
      }
    }
    
    return resultSQL.toString();
  }

  private boolean pushTopK() {
    // The top-K limit can only be applied with the ORDER BY when no 
    // re-sort or NG limit handling is needed and any DISTINCT has 
    // already been applied...
    return !needResort() && !isNGLimitSpecialCase() && 
      (!distinctExists || distinctPushedDown);
  }

  /**
   * Re-sorting is needed only when DISTINCT had to follow ORDER BY and a LIMIT or OFFSET will
   * count positions afterwards.
   */
  private boolean needResort() {
    return (orderByExists && distinctExists &&
      !distinctPushedDown &&
      (solnMod.hasLimit() || solnMod.hasOffset()));
  }

  /**
   * True for a GRAPH variable combined with LIMIT or OFFSET; toSQL then calls wrapForLimitOffset,
   * and pushTopK declines to cut rows inside the ORDER BY layer.
   */
  private boolean isNGLimitSpecialCase() {
    return ((limitExists || offsetExists) &&
      graphQuery && 
      (activeGraph.type == 0));
  }

  /**
   * Prints the node, with its children indented further; the cached lexical sets are listed only
   * once they have been computed.
   */
  @Override
  public String toString(String indent) {
    String      selectString = indent+this.getClass().getName() + ": "+
      "Type ["+type+"]\n";
    selectString += indent+"Projections: " + projectVars + "\n";
    selectString += selDesc.toString(indent);
    selectString += solnMod.toString(indent);
    
    if (isGraphQuery()) {
      selectString += indent + "GRAPH: [" + activeGraph.name + "]" + 
        " [unmaskGraph=" + unmaskGraph + "]\n";
    }
    
    selectString += indent + "Required Lex Vars: [";
    if (myRequiredLexVars != null) {
      for (String      varName : myRequiredLexVars) {
        selectString += varName + " ";
      }
    }
    selectString += "]\n";
    
    selectString += indent + "Lex Vars: [";
    if (myAllLexVars != null) {
      for (String      varName : myAllLexVars) {
        selectString += varName + " ";
      }
    }
    selectString += "]\n";
    
    selectString += indent + "PLS Vars: [";
    for (String  varName : plsVars) {
      selectString += varName + " ";
    }
    selectString += "]\n";

    selectString += indent + "BGP: \n";
    selectString += myBGP.toString(indent)+'\n';
    
    for (Filter filter : myFilters) {
      selectString += filter.toString(indent)+'\n';
    }
    
    for (SPARQLTreeNode      child : children) {
      selectString += child.toString(indent+"  ")+'\n';
    }

    return selectString;
  }
}
