package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

public class SimpleBGP implements SPARQLBGP {
  private BasicGraphPattern bgp;
  
  /**
   * Values are role names such as Subject, Predicate or Object, as compared in extractVarAliases.
   */
  private Map<String,String> varset; // a collection of all variables in this bgp against each bgp element
  private Set<String> mandatoryVars; // RELEX - collection of all mandatory vars appearing in the bgp
  private Set<String> optionalVars; // RELEX - collection of all optional vars appearing in bgp optional triple patterns
  private List<SPARQLTriplesBlock> myOptionalTrips;
  private Set<String> variablesToBeJoined;  // projected BGP vars and filter join vars
  private Set<ASTTripleAtom.BindVar> bindVarsToJoin;  // bind variables of the BGP and of its filters
  private List<Filter> filters; // filters associated with this bgp (if any)
  private Map<String,Integer> hint0leadPosMap; // hint for link pos in the builtin fetch with 0 as a lead
  private SQLGenContext ctx = null;
  private String userHint = "";
  private Map<String, String> varAliases;  // tab aliases where (mandatory) variables' values can be found
  private Map<String, String> varIDs;  // Variable IDs
  private Map <String, String> optVarProjCondMap;// CONDITIONS for OPTIONAL Variables' projections (different for every variable)
  private int id;
  private HintGenerator hintG;
  private Set<ASTTripleAtom.BindVar> bindVars; // bind variables appearing in this BGP
  private Set<String> lobVars;    // BGP vars that bound to LOBs
  private Set<String> objVars;    // BGP vars that are bound to objects
  private Set<String> subPredGraphVars; // BGP vars that are bound to subjects, predicates, or graphs


  private String subjectCol = "START_NODE_ID";
  private String predicateCol = "P_VALUE_ID";
  private String canonObjCol = "CANON_END_NODE_ID";
  private String gidCol = "G_ID";

  //GRAPH VARs:
  private boolean graphQuery = false;  // is this BGP associated with a GRAPH clause
  private ASTTripleAtom activeGraph = null; // active graph name
  private String graphVar = null; // active graph VAR:

  private Map<String,String> spmValColMap = null;
  // Model values to primary table vlink columns mapping (e.g., S->START_NODE_ID; P->P_AUX_VALUE_ID; O->CANON_END_NODE_ID_AUX)
  private Map<String,String> auxVarMappedAliases = null;
  // key=valaliasName, value=<table alias>.<mapped col>; e.g., VG3210->A3.CANON_END_NODE_ID_AUX;
  

  /**
   * Represents a "connected" set of BGP elements defined
   * by a varName. 
   * A pair is defined by a TriplesBlock and a position of this
   * triples block in the query statement. 
   */
  private static class TriplesBlockLocPair {
    public final TriplesBlock tb;
    public final int tbPos;
    public TriplesBlockLocPair(TriplesBlock tb, int tbPos) {
      this.tb = tb;
      this.tbPos = tbPos;
    }

    /**
     * Keeps the order of the given pairs.
     */
    public static List<TriplesBlock> extractTBList(List<TriplesBlockLocPair> tbsLocs) {
      List<TriplesBlock> tbs = new ArrayList<TriplesBlock>(tbsLocs.size());
      for (TriplesBlockLocPair tbLoc: tbsLocs) {
         tbs.add(tbLoc.tb);
      }
      return tbs;
    }
   
    public String toString() {
      return "(pos=" + tbPos + ",tb=" + tb.toString() + ")";
    }

  }

     /**
      * ANDs the SQL of every filter; with no filters the result is "". setCurrSQL and the SPM
      * mapping must be set before toSQL reads them.
      */
     private String applyFilters(String currSql,
                                 Set<String> lexVarFixedAliases,
                                 Set<String> bgpVars,
                                 Set<String> bgpOptVars,
                                 Set<String> projVars
                                ) throws RDFException {
    StringBuffer filtStr = new StringBuffer("");
    for (Filter f: filters) {
      f.setCurrSQL(currSql,
                   lexVarFixedAliases,
                   bgpVars,
                   bgpOptVars,
                   projVars);
      // need to deal with RELEX values in expressions
      f.setSpmValueColMapping(spmValColMap);
      String filterExpStr = f.toSQL(varAliases, varIDs, ctx.funcTypeMap, ctx.funcHandMap);
      QueryUtils.appendToList(filtStr, filterExpStr, " AND\n", "dummy");
    }

     return filtStr.toString();
  }

  /**
   * Reads bindVars, so it gives full results only after extractVariables has filled it.
   */
  private void popVarsToJoin() {
    variablesToBeJoined = new HashSet<String>();
    variablesToBeJoined.addAll(QueryUtils.getCommonVars(getProjectVars(), getBGPVars()));
    bindVarsToJoin = new HashSet<ASTTripleAtom.BindVar>();
    bindVarsToJoin.addAll(bindVars);
    for (Filter f: filters) {
      variablesToBeJoined.addAll(f.getfJoinVars());
      bindVarsToJoin.addAll(f.getBindVarObjs());
    }
  }

  /**
   * varset is rebuilt from scratch before each extraction, so its first-occurrence roles reflect
   * only the current TBList.
   */
  private void populateFromTBs() {
    varset = new HashMap<String,String>();
    extractVariables();
  }

  private void extractVariables() {
    // Every set is reset so that extracting again rebuilds the same state instead of accumulating
    // old variables.
    mandatoryVars.clear(); // to ensure BGP re-usability!!!
    optionalVars.clear();
    lobVars = null;
    objVars.clear();
    subPredGraphVars.clear();

    // For an active graph atom of type 0 or 9 the upper-cased name is pre-registered as mandatory;
    // only this variable is upper-cased here.
    if (graphQuery &&
        activeGraph != null &&
        (activeGraph.type == 0 ||
         activeGraph.type == 9
        )) {
        String activeGraphName = activeGraph.name.toUpperCase();
        mandatoryVars.add(activeGraphName); // required to build proper hint access paths!!!
        subPredGraphVars.add(activeGraphName); // required to build proper hint access paths!!!
    }

    int idx=0;
    for (TriplesBlock tb: bgp.TBList) {
      boolean reverseIndex = false;
      if (tb.hasPropertyPath()) {
          reverseIndex = QueryUtils.pathContainsReverse(tb.getPath());
      }

      int tbpos=0;
      for (TriplesBlock.Element element: new TriplesBlock.Element[] {
                                                              tb.getSubject(),
                                                              tb.getPredicate(),
                                                              tb.getObject()
                                                             }
      ) {
        String varName = element.getName();
        // Only the first occurrence fixes a variable's role; BGPelements is keyed "name,position",
        // e.g. "x,0" for a subject.
        if (element.isVariable() && ! varset.containsKey(varName)) {
            varset.put(varName, bgp.BGPelements.get(varName + "," + tbpos).position );
        } else if (element.isBindVariable()) {
            ASTTripleAtom.BindVar bind = new ASTTripleAtom.BindVar(varName);
            bindVars.add(bind);
            if (!varset.containsKey(bind.bvName)) {
                varset.put(bind.bvName, bgp.BGPelements.get(bind.bvName + "," + tbpos).position);
            }
        }

        if (element.isVariable() || element.isBindVariable()) {
            switch (tbpos) {
            case 0:
              // A path containing a reverse step stores its subject value like an object, so the
              // subject variable is classed as an object variable rather than a subject one.
              if (reverseIndex) {
                // for REVERSE, object is also stored in canon subj
                objVars.add(varName);
              } else {
                subPredGraphVars.add(varName);
              }
                break;
            case 1:
                subPredGraphVars.add(varName);
                break;
            case 2:
                objVars.add(varName);
                break;
            default:
                break;
            }

            // A variable seen in an optional pattern before any mandatory one stays in
            // optionalVars even after a later mandatory pattern adds it to mandatoryVars, so the
            // order of TBList matters here.
            if (isOptionalTidx(idx)) {
                if (!mandatoryVars.contains(varName)) {
                    optionalVars.add(varName);
                }
            } else {
                mandatoryVars.add(varName);
            }
        }
        tbpos++;
      }
      idx++;
    }
  }

  private void extractVarAliases() {
    varAliases = new HashMap<String,String>();
    Iterator<Map.Entry<String,String>> it = varset.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String,String> pairs = it.next();
      String var = pairs.getKey();
      String elementRole = pairs.getValue();

      // a graph var first found in an optional triple pattern gets no value alias here
      boolean isOptionalGraphRef = false;
      // The graph variable's first table alias is chosen by its role; if that alias belongs to an
      // optional pattern, no value alias is set in this loop.
      if (graphVar != null && graphVar.equals(var)) {
          String tabAlias = null;
        if (elementRole.equalsIgnoreCase("Subject")) {
            tabAlias = extractFirstOutgoingEdge(var);
        } else if (elementRole.equalsIgnoreCase("Object")) {
            tabAlias = extractFirstIncomingEdge(var);
        } else {
            tabAlias = extractFirstTableAlias(var);
        }
        if (isOptionalLinkAlias(tabAlias)) isOptionalGraphRef = true;
      }

      if (!isOptionalGraphRef) {
          String tabAliasCol = "";
          if (isBindVar(var)) {
              tabAliasCol = getBindVar(var).getTermCol();
              String tempAlias = tabAliasCol;
              varAliases.put(var, tempAlias);
          } else {
              // Any role other than Subject or Predicate is read as object (index 2); the alias is
              // the value prefix plus the element's uniqueId.
              int roleIdx = -1;
              if (elementRole.equalsIgnoreCase("Subject")) {
                  roleIdx = 0;
              } else if (elementRole.equalsIgnoreCase("Predicate")) {
                  roleIdx = 1;
              } else {
                  roleIdx = 2;
              }
              tabAliasCol = getValueAliasPfx() +
                            bgp.BGPelements.get(var + "," + roleIdx).uniqueId;
              String tempAlias = tabAliasCol;
              varAliases.put(var, tempAlias);
          }

          // Only variables that must be joined are given to the hint generator.
          if (hintG != null && variablesToBeJoined.contains(var.toUpperCase())) {
              hintG.addVarAlias(var, tabAliasCol);
          }
      }
    }

    // Runs after the loop, so it also covers a graph variable skipped above or absent from varset:
    // it maps to "VG", or to the bind variable's term column.
    if (graphVar != null && !varAliases.containsKey(graphVar)) {
        // GRAPH definitions are typically residing on the VLINK table, unless they are bind-vars!
        String vgAliasCol = "VG";
        if (isBindVar(graphVar)) {
          vgAliasCol = getBindVar(graphVar).getTermCol();
        }
        varAliases.put(graphVar, vgAliasCol);
        if (hintG != null &&
            variablesToBeJoined.contains(graphVar)) {
          hintG.addVarAlias(graphVar, vgAliasCol);
        }
    }
  }

    /**
     * Replaces each value alias that has a different aux mapping. setValue does not change the
     * map's structure, so editing during iteration is allowed. auxVarMappedAliases must be
     * non-null here.
     */
    private void updateVarAliasesForAuxValues() {
        // key=valaliasName, value= valaliasName, value=<table alias>.<mapped col> --
        //VALUE_G4803 -> V.VALUE_ID_AUX
        //VALUE_G4804 -> V4804.VALUE_ID
        //VALUE_G4805 -> A4805.P_AUX_VALUE_ID
        Iterator<Map.Entry<String,String>> it = varAliases.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String,String> pairs = it.next();
                    String key=pairs.getKey();
                    String currvalAliasVal = pairs.getValue();
                    String auxMappedVal = auxVarMappedAliases.get(key);
                    if (auxMappedVal != null && !auxMappedVal.equals(currvalAliasVal)) {
                        pairs.setValue(auxMappedVal);
                    }
                }
    }

    /**
     * Returns an always-empty subquery when the dataset cannot feed this BGP. A GRAPH BGP over
     * default graphs only gets "(SELECT * FROM T WHERE 1=0)" for table T, and so does a non-GRAPH
     * BGP over named graphs only. Otherwise currTab is returned as is.
     */
    private String addSPMTabDatasetConstraints(String currTab) {
        String retVal = currTab;
        String falseTab = "(SELECT * FROM " + currTab + " WHERE 1=0)";

        if (graphQuery) {
            if (ctx.defaultGIDs != null && ctx.defaultGIDs.length > 0) {
                if (ctx.namedGIDs == null || ctx.namedGIDs.length == 0) {
                    // GRAPH bgp is associated with the default graph only!
                    retVal = falseTab;
                }
            }
        } else {
            // not a GRAPH bgp - only named graphs can contain quads
            if (ctx.namedGIDs != null && ctx.namedGIDs.length > 0) {
                if (ctx.defaultGIDs == null || ctx.defaultGIDs.length == 0) {
                    // not a GRAPH bgp associated with a NON-Default graph _ => will never match
                    retVal = falseTab;
                }
            }
        }

        return retVal;
    }

    private void addSPMDatasetConstraints(StringBuffer joinStr, TriplesBlock.Element element, int idx) {
        // GRP6 : dataset constraints propagation to vlink_spm table, if available:
        // this is applicable to constants and zero constraints:
        boolean isOptTP = isOptionalTidx(idx);
        String predLinkAliasCol = getLinkAliasPfx() + idx + "." + predicateCol;
        String tabAliasPlusPredOptCol = getSPMOptimizedCol(predLinkAliasCol);
        // Bit value 4 of contextFlags is read as the default-graph flag.
        boolean isDefaultGraph = (ctx.contextFlags&4) > 0;

        // Constraints are added only when the SPM-optimized column differs from the plain
        // predicate link column. For an optional triple pattern they are ANDed into each of its
        // variables' projection conditions instead of joinStr, so only those projections are
        // restricted, not the whole join.
        if (!tabAliasPlusPredOptCol.equals(predLinkAliasCol)) {
            // subPred optimization is available for the given predicate!
            // need to consider named_gids:
            String gidOptCol = getSPMOptimizedCol(getLinkAliasPfx() + idx + "." + gidCol);
            List<String> optVars = Collections.emptyList();
            if (isOptTP) {
              optVars = findOptVarsForLinkRef(predLinkAliasCol);
            }
            if (graphQuery) {
                // where elements have at least one match in the gids
                // 1.1) add implicit where clause for the named graph:
                // if it is not a default graph then only not null SPM data is eligible:
                if (!isDefaultGraph) {
                    // in vsm_contexts - should not match NULLs!!!
                    String aliasNullCond = gidOptCol + " " + "IS NOT NULL" + " ";
                    if (isOptTP) {
                        for(String v: optVars) {
                          String prevExpr = optVarProjCondMap.get(v);
                          String newExpr = null;
                          if (prevExpr != null) {
                            newExpr = prevExpr + " AND " + aliasNullCond;
                          } else {
                            newExpr = aliasNullCond;
                          }
                          optVarProjCondMap.put(v, newExpr);
                        }
                    } else {
                        QueryUtils.appendToList(joinStr, aliasNullCond,
                                                " AND\n", "");
                    }
                }

                // 1.2) local <gid>:
                if (ctx.namedGIDs != null && ctx.namedGIDs.length > 0 ) {
                    // where elements have at least one match in the gids
                    String gidInsetNameRef = QueryUtils.buildGidInList(gidOptCol, ctx.namedGIDs, ctx);
                    // With the default graph active, a NULL gid (a default-graph row) must pass as
                    // well as any named gid in the list.
                    if (isDefaultGraph) {
                        // it's ok if it does not match but not NULL!!!
                        gidInsetNameRef = "(" + gidInsetNameRef + " OR " +  gidOptCol + " IS NULL" + ")" + " ";
                    }
                    if (isOptTP) {
                        for(String v: optVars) {
                          String prevExpr = optVarProjCondMap.get(v);
                          String newExpr = null;
                          if (prevExpr != null) {
                            newExpr = prevExpr + " AND " + gidInsetNameRef;
                          } else {
                            newExpr = gidInsetNameRef;
                          }
                          optVarProjCondMap.put(v, newExpr);
                        }
                    } else {
                      // great, put it to joinStr!
                      QueryUtils.appendToList(joinStr, gidInsetNameRef,
                                              " AND\n", "");
                    }
                }
            } else {
                // for non-graph queries, stay with default gids only: 
                if (ctx.defaultGIDs != null &&
                    ctx.defaultGIDs.length > 0
                ) {
                  // where elements have a match in the def_gids
                  String gidInsetNameRef = QueryUtils.buildGidInList(gidOptCol, ctx.defaultGIDs, ctx);

                  if (isOptTP) {
                        for(String v: optVars) {
                          String prevExpr = optVarProjCondMap.get(v);
                          String newExpr = null;
                          if (prevExpr != null) {
                            newExpr = prevExpr + " AND " + gidInsetNameRef;
                          } else {
                            newExpr = gidInsetNameRef;
                          }
                          optVarProjCondMap.put(v, newExpr);
                        }
                  } else {
                      // great, put it to joinStr!
                      QueryUtils.appendToList(joinStr, gidInsetNameRef,
                                              " AND\n", "");
                  }
                } else if (!ctx.allGraphsDefault) {
                    // not all graphs are default => only NULL gids (the default graph) match
                    String aliasNullCond = gidOptCol + " " + "IS NULL" + " ";
                    if (isOptTP) {
                        for(String v: optVars) {
                          String prevExpr = optVarProjCondMap.get(v);
                          String newExpr = null;
                          if (prevExpr != null) {
                            newExpr = prevExpr + " AND " + aliasNullCond;
                          } else {
                            newExpr = aliasNullCond;
                          }
                          optVarProjCondMap.put(v, newExpr);
                        }
                    } else {
                        QueryUtils.appendToList(joinStr, aliasNullCond,
                                                " AND\n", "");
                    }
                }
            }
        }
    }

  /**
   * Each variable's local ID column, replaced by its SPM-optimized column when one exists.
   */
  private void extractVarIDs() {
    varIDs = new HashMap<String,String>();
    for (String var : getBGPVars()) {
      String idCol = getLocalVIDCol(var, new HashSet<String>());
      idCol = getSPMOptimizedCol(idCol);
      varIDs.put(var, idCol);
    }
  }

    /**
     * Link aliases of the patterns whose object is var, matched ignoring case, in TBList order.
     */
    private List<String> extractIncomingEdges(String var) {
        List<String> retVal = new ArrayList<String>();
        int index = 0;
        for (TriplesBlock tb : bgp.TBList) {
          if (tb.getObject().isVariable() &&
              tb.getObject().getName().equalsIgnoreCase(var)) {
              retVal.add(getLinkAliasPfx() + index);
          }
          index++;
        }
        return retVal;
    }

    /**
     * Picks the incoming link alias with the lowest position in hint0leadPosMap, whose keys are
     * upper-cased aliases. Example: aliases [L0, L3] with map {L3=1, L0=4} give L3. If the first
     * alias is mandatory and the pick is optional, the first alias wins instead.
     */
    private String extractFirstIncomingEdge(String var) {
          List<String> targetAliases = extractIncomingEdges(var);
          int minTid = -1;
          // Precondition: var is the object of at least one pattern; an empty list makes get(0)
          // throw.
          String currAlias = targetAliases.get(0);
          String minEntry = currAlias;
          if (!hint0leadPosMap.isEmpty()) {
              for (String s : targetAliases) {
                  currAlias = s;
                  Integer currPos = hint0leadPosMap.get(currAlias.toUpperCase());
                  if (currPos != null) {
                      if (minTid < 0) {
                          minTid = currPos.intValue();
                          minEntry = currAlias;
                      } else {
                          if (currPos < minTid) {
                              minTid = currPos;
                              minEntry = currAlias;
                          }
                      }
                  }
              }
          }

          if (!isOptionalLinkAlias(targetAliases.get(0)) &&
                    isOptionalLinkAlias(minEntry)) {
              minEntry = targetAliases.get(0);
          }

          return minEntry;
      }

  /**
   * Link aliases of the patterns whose subject is var, matched ignoring case; the suffix is the
   * pattern's index in TBList.
   */
  private List<String> extractOutgoingEdges(String var) {
        List<String> retVal = new ArrayList<String>();
        int index = 0;
        for (TriplesBlock tb : bgp.TBList) {
          if (tb.getSubject().isVariable() &&
              tb.getSubject().getName().equalsIgnoreCase(var)) {
              retVal.add(getLinkAliasPfx() + index);
          }
          index++;
        }
        return retVal;
    }

  /**
   * Same choice as extractFirstIncomingEdge, over the patterns whose subject is var; var must be
   * the subject of at least one pattern.
   */
  private String extractFirstOutgoingEdge(String var) {
        List<String> targetAliases = extractOutgoingEdges(var);
        int minTid = -1;
        String currAlias = targetAliases.get(0);
        String minEntry = currAlias;

        if (!hint0leadPosMap.isEmpty()) {
            for (String s : targetAliases) {
                currAlias = s;
                Integer currPos = hint0leadPosMap.get(currAlias.toUpperCase());
                if (currPos != null) {
                    if (minTid < 0) {
                        minTid = currPos.intValue();
                        minEntry = currAlias;
                    } else {
                        if (currPos < minTid) {
                            minTid = currPos;
                            minEntry = currAlias;
                        }
                    }
                }
            }
        }
        if (!isOptionalLinkAlias(targetAliases.get(0)) &&
                  isOptionalLinkAlias(minEntry)) {
            minEntry = targetAliases.get(0);
        }

        return minEntry;
     }


    /**
     * Same choice as extractFirstIncomingEdge, over the patterns whose predicate is var; var must
     * be the predicate of at least one pattern.
     */
    private String extractFirstTableAlias(String var) {
          List<String> targetAliases = extractAllTableAliases(var);
          int minTid = -1;
          String currAlias = targetAliases.get(0);
          String minEntry = currAlias;

          if (!hint0leadPosMap.isEmpty()) {
              for (String s : targetAliases) {
                  currAlias = s;
                  Integer currPos = hint0leadPosMap.get(currAlias.toUpperCase());
                  if (currPos != null) {
                      if (minTid < 0) {
                          minTid = currPos.intValue();
                          minEntry = currAlias;
                      } else {
                          if (currPos < minTid) {
                              minTid = currPos;
                              minEntry = currAlias;
                          }
                      }
                  }
              }
          }

          if (!isOptionalLinkAlias(targetAliases.get(0)) &&
                    isOptionalLinkAlias(minEntry)) {
              minEntry = targetAliases.get(0);
          }

          return minEntry;
      }

    /**
     * Link aliases of the patterns whose predicate is var, matched ignoring case.
     */
    private List<String> extractAllTableAliases(String var) {
        List<String> retVal = new ArrayList<String>();
        int index = 0;
        for (TriplesBlock tb : bgp.TBList) {
          if (tb.getPredicate().isVariable() &&
              tb.getPredicate().getName().equalsIgnoreCase(var)) {
              retVal.add(getLinkAliasPfx() + index);
          }
          index++;
        }
        return retVal;
    }

  public int getId() {
    return id;
  }

  /**
   * When isGraphQuery() holds, activeGraph must be non-null for the header line.
   */
  public String toString(String qPre) {
    String retVal = "";

    if (isGraphQuery()) {
        retVal += qPre + "BGP [" + id + "] GRAPH: [" +
                  activeGraph.name +
                  "]\n";
    }

    retVal += bgp.toString(qPre) + "\n";

    retVal += qPre + "ID [" + getId() + "]\n";

    retVal += qPre + "User Hint [" + userHint + "]\n";

    retVal += qPre + "Required Lex Vars: [";
    for (String reqLexVar: getRequiredLexVars()) {
        retVal += reqLexVar + " ";
    }
    retVal += "]\n";

    retVal +=  qPre + "Lex Vars: [";
    for (String reqLexVar: getAllLexVars()) {
        retVal += reqLexVar + " ";
    }
    retVal += "]\n";


    retVal +=  qPre + "OPTIONAL Triple Patterns: [";
    for (SPARQLTriplesBlock optTrip : myOptionalTrips) {
        retVal += optTrip.toString();
    }
    retVal += "]\n";

      retVal += qPre + "OPTIONAL Vars: [";
      for (String wVar : getOptionalBGPVars()) {
          retVal += wVar + " ";
      }
      retVal += "]\n";

    return retVal;
  }

    /**
     * True when var's patterns use more than one distinct link alias. The set counts a pattern
     * once even if var is both its subject and object. The graph variable always counts as
     * repeated.
     */
    private boolean isMultiTriplePatternVar(String var) {
        boolean retVal = false;
        Set<String> alliases = new HashSet<String>();
        alliases.addAll(extractOutgoingEdges(var));
        alliases.addAll(extractIncomingEdges(var));
        alliases.addAll(extractAllTableAliases(var));
        if (alliases.size() > 1) {
            retVal = true;
        }
        // as long as multiple references to cpreds recorded in the exceution trace,
        // we need to assume that ?G is repeated (embedded)
        if (!retVal && graphVar != null && graphVar.equals(var)) {
            retVal = true;
        }
        return retVal;
    }


    /**
     * Linear scan by bvName; getBindVar returns null when nothing matches.
     */
    private boolean isBindVar(String vname) {
        boolean retVal = false;
        for (ASTTripleAtom.BindVar var : bindVars) {
            if (var.bvName.equals(vname)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private ASTTripleAtom.BindVar getBindVar(String vname) {
        ASTTripleAtom.BindVar retVal = null;
        for (ASTTripleAtom.BindVar var : bindVars) {
            if (var.bvName.equals(vname)) {
                retVal = var;
                break;
            }
        }
        return retVal;
    }

    // pushes node sets collected from the filters into the start/end nodes of property paths
    private void optimizePPStartEndNodes() throws RDFException {
        // Maps element strings to node sets collected by the filters; each set becomes a path's
        // start or end nodes when the key matches its subject or object.
        Map filterMap = new HashMap();
        for (Filter currFilt : filters) {
            currFilt.updateSubMap(filterMap, varAliases, varIDs);
        }

        // now update the property paths with respect to the
        // start/end node variables:
        for (TriplesBlock tb: bgp.TBList) {
            if (tb.hasPropertyPath()) {
                String subjKey = tb.getSubject().toString();
                if (filterMap.containsKey(subjKey)) {
                    tb.getPath().setStartNodes((Set) filterMap.get(subjKey));
                }

                subjKey = tb.getObject().toString();
                if (filterMap.containsKey(subjKey)) {
                    tb.getPath().setEndNodes((Set) filterMap.get(subjKey));
                }
            }

        }
    }

    /**
     * Returns true on the first connected pattern found and stores its join description in
     * desc[0], so desc needs at least one slot. The path is assumed to be a PPModNode whose child
     * 0 is a PPIRINode; any other shape fails the casts.
     */
    private boolean isLateralOptimizable(TriplesBlock tb,
                                         int origPos,
                                         LateralPPDesc[] desc
    ) {
        if (tb.hasPropertyPath()) {
            PPNode path = tb.getPath();
            if (isUnconstrainedPP(path)) {

                LateralPPDesc.PPTypes ppType = getPPType(path);

                if (ppType == LateralPPDesc.PPTypes.STAR_FORWARD ||
                    ppType == LateralPPDesc.PPTypes.STAR_REVERSE ||
                    ppType == LateralPPDesc.PPTypes.PLUS_FORWARD ||
                    ppType == LateralPPDesc.PPTypes.PLUS_REVERSE ||
                    ((ppType == LateralPPDesc.PPTypes.RANGE_FORWARD ||
                      ppType == LateralPPDesc.PPTypes.RANGE_REVERSE) &&
                      lateralPPRangeEnabled()
                    )
                ) {

                    // extract pred name:
                    PPIRINode ppiri = (PPIRINode)path.getChild(0);
                    String ppName = ppiri.getPredAtom().name;
                    String ppIRI = ctx.URImap.get(ppName);
                    PPModNode pathNoStar = (PPModNode)path;
                    int minOcc = pathNoStar.getMinOcc();
                    int maxOcc = pathNoStar.getMaxOcc();
                    boolean isExactRange = pathNoStar.isExactRange();
                    String ppS = tb.getSubject().toString();
                    String ppO = tb.getObject().toString();

                    List<TriplesBlockLocPair> attTbList =
                        extractTBsForLateralJoin(ppS, ppO, origPos);

                    if (attTbList != null) {
                        for (TriplesBlockLocPair tbPair : attTbList) {
                            TriplesBlock currTb = tbPair.tb;
                            int currPos = tbPair.tbPos;

                            String currS = currTb.getSubject().toString();
                            String currO = currTb.getObject().toString();
                            // The pattern shares the path subject but not the path object: the
                            // path start joins on that pattern's subject column.
                            if (!currO.equals(ppO)
                                && currS.equals(ppS)) {
                                desc[0] = new LateralPPDesc(origPos, currPos,
                                  LateralPPDesc.PPJoinPositions.SUBJ,
                                  getLinkAliasPfx() + currPos + "." + subjectCol,
                                  ppType, ppIRI, ppName, minOcc, maxOcc, isExactRange
                                );
                                return true;
                            } else if (!currO.equals(ppS)
                                   && currS.equals(ppO)) {
                                desc[0] = new LateralPPDesc(origPos, currPos,
                                    LateralPPDesc.PPJoinPositions.OBJ,
                                    getLinkAliasPfx() + currPos + "." + subjectCol,
                                    ppType, ppIRI, ppName, minOcc, maxOcc, isExactRange
                                );
                                return true;
                            } else if (!currS.equals(ppO)
                                   && currO.equals(ppS)) {
                                // connecting component has the same URI obj only
                                desc[0] = new LateralPPDesc(origPos, currPos,
                                    LateralPPDesc.PPJoinPositions.SUBJ,
                                    getLinkAliasPfx() + currPos + "." + canonObjCol,
                                    ppType, ppIRI, ppName, minOcc, maxOcc, isExactRange
                                );
                                return true;
                            } else if (!currS.equals(ppS)
                               && currO.equals(ppO)) {
                                desc[0] = new LateralPPDesc(origPos, currPos,
                                    LateralPPDesc.PPJoinPositions.OBJ,
                                    getLinkAliasPfx() + currPos + "." + canonObjCol,
                                    ppType, ppIRI, ppName, minOcc, maxOcc, isExactRange
                                );
                                return true;
                            }
                        }
                    }

                }
            }
        }

        return false;
    }

    // Picks the triples blocks a lateral property path join can be anchored on:
    // the selective connected component of the path subject or object, or,
    // when forced, both components together.
    private List<TriplesBlockLocPair> extractTBsForLateralJoin(String ppS,
                                                               String ppO,
                                                               int origPos) {
        List<TriplesBlockLocPair> retVal = null;

        // lateral join is eligible:
        List<TriplesBlockLocPair> tempRes1 = null;
        List<TriplesBlockLocPair> tempRes2 = null;

        // 1. setup connected components started at ppS:
        tempRes1 = getConnectedComponent(ppS, origPos);

        if (isSelective(TriplesBlockLocPair.extractTBList(tempRes1), ppS)) {
            retVal = tempRes1; // if one is selective -> use it
        } else
        {
            // 2. setup connected components started at ppO:
            tempRes2 = getConnectedComponent(ppO, origPos);
            if (isSelective(TriplesBlockLocPair.extractTBList(tempRes2), ppO)) {
                retVal = tempRes2; // if one is selective -> use it
            }
        }

        // When forced, both components are concatenated as they are, so a triples block in both
        // appears twice.
        if (retVal == null && ctx.forceLatPPOpt) {
            // No selective pred anchor => take both connected components
            retVal = new ArrayList<TriplesBlockLocPair> ();

            if (tempRes1 != null) {
                retVal.addAll(tempRes1);
            }
            if (tempRes2 != null) {
                retVal.addAll(tempRes2);
            }
        }

        return retVal;
    }

}
