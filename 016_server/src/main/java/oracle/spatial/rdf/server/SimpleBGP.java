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

/**
 * A basic graph pattern made of mandatory and optional triples blocks,
 * with the state and SQL-fragment helpers used to translate it into SQL.
 */
public class SimpleBGP implements SPARQLBGP
{
    /**
     * These are fixed SQL names and hints shared by every instance, so changing one alters the SQL
     * text of every generated query.
     */
    private static final String WITH_ALIAS = "BASIC_TRIPLES";
    private static final String PUSHED_BGP_ALIAS = "PBGP";
    private static final String GRAPH_ALIAS = "VG";
    private static final String NO_INDEX_HINT = "NO_INDEX";
    private static final String BLOOM_FILTER_HINT = "PX_JOIN_FILTER";
    private static final String LAT_PP_TAB_FUNC = "mdsys.sdo_rdf.sdo_rdf_pp";

    // default table and column names
    private String link_tab = "BASIC_TRIPLES";
    private String subjectCol = "START_NODE_ID";
    private String predicateCol = "P_VALUE_ID";
    private String canonObjCol = "CANON_END_NODE_ID";
    private String exactObjCol = "END_NODE_ID";
    private String gidCol = "G_ID";

    private String values_tab; // IMPORTANT - initialized inside constructor 

    private String vname_col = "VALUE_NAME";
    private String vid_col = "VALUE_ID";
    private String vtype_col = "VALUE_TYPE";
    private String prefix_col = "VNAME_PREFIX";
    private String suffix_col = "VNAME_SUFFIX";
    private String litType_col = "LITERAL_TYPE";
    private String langType_col = "LANGUAGE_TYPE";
    private String longLit_col = "LONG_VALUE";
    private String ordNum_col = "ORDER_NUM";
    private String ordDate_col = "ORDER_DATE";
    private String ordType_col = "ORDER_TYPE";

    /**
     * Each alias is appended to an upper-cased variable name to name a projected column, e.g.
     * variable G with vid_alias gives the column G$RDFVID.
     */
    private String vid_alias = "$" + "RDFVID";
    private String vtype_alias = "$" + "RDFVTYP";
    private String prefix_alias = "$" + "_PREFIX";
    private String suffix_alias = "$" + "_SUFFIX";
    private String litType_alias = "$" + "RDFLTYP";
    private String langType_alias = "$" + "RDFLANG";
    private String longLit_alias = "$" + "RDFCLOB";
    private String term_alias = "$" + "RDFTERM";
    private String ordNum_alias = "$" + "RDFONUM";
    private String ordDate_alias = "$" + "RDFODTE";
    private String ordType_alias = "$" + "RDFOTYP";
    
    private BasicGraphPattern bgp;
    private Map<String, String> varset;
    private Set<String> mandatoryVars;
    private Set<String> optionalVars;
    private List<SPARQLTriplesBlock> myTrips, myOptionalTrips;
    private Set<String> variablesToBeJoined;
    private Set<ASTTripleAtom.BindVar> bindVarsToJoin;
    private List<Filter> filters;
    private Map<String, Integer> hint0leadPosMap;
    private SQLGenContext ctx = null;
    
    private SPARQLBGP pushedBGP = null;
    private String pushedBGPAlias = "";
    private boolean hasPushedBGP = false;
    
    // for graph query
    private boolean graphQuery = false;
    private ASTTripleAtom activeGraph = null;
    private String graphVar = null;
    private boolean disconnected = false;    
    private List<String> optLinkAliasList;
    
    private Set<String> projectVars;
    private Set<String> leftJoinVars;   // join variables registered for hint generation
    private Map<String, String> varAliases;
    private Map<String, String> varIDs;
    private int id;
    
    private boolean m_bLog = false;
    
    private BGPAliasManager aliasManager;
    
    private boolean insideExists = false; // true if this BGP is a filter EXISTS BGP, 
                                          // false otherwise; for different alias prefix
    
    private HintGenerator hintG;
    private String sqlHint;
    private String userHint = "";    
    
    private Set<String> lexVars;
    private Set<ASTTripleAtom.BindVar> bindVars;
    private Set<String> objVars;
    private Set<String> lobVars;
    
    private Set<String> subPredGraphVars; 
    
    private Map<Hint.QueryOption, String> queryOptions;
    
    private Map<String, String> optVarProjCondMap;
    private Map<String, String> withMap;
    private Set<String> needCLOBVars = null;
    
    /**
     * The list of SP clusters, each is a list of SPM column descriptors.
     */
    private List<List<SPMColDesc>> svpClusterList = null;
    
    /**
     * The best SP table name for each SP cluster, indexed in the same order as svpClusterList.
     */
    private List<String> svpBestTabNameList = null;
    
    /**
     * Map from SPM column descriptor to aliased SPM column reference.
     */
    private Map<String, String> svpColMap = null;
    
    /**
     * Set of aliases each corresponds to a LAT fragment.
     */
    private Set<String> svpAliasSet = null;
    
    /**
     * Minimum size of an SP cluster.
     */
    private int minClusterSize = 1;
    
    /**
     * Support tables used for SVP
     */
    private SPMComponents spmComps = null; 
    
    /**
     * The list of PC chains, each being a list of SPM column descriptors.
     */
    private List<List<SPMColDesc>> pcnChainList = null;
    
    /**
     * Map from PC column descriptor to aliased PC column reference.
     */
    private Map<String, String> pcnColMap = null;
    
    /**
     * Set of aliases each corresponds to a fragment using PC organization.
     */
    private Set<String> pcnAliasSet = null;
    
    /**
     * The triple IDs covered by the SPM clusters or PC chains
     */
    private Set<Integer> spmCoveredTripleIds = null;

    /**
     * The list of MV predicates, each is represented as an SPM column descriptor.
     */
    private List<SPMColDesc> mvpPredList = null;
    
    /**
     * Map from MV column descriptor to aliased MV column reference.
     */
    private Map<String, String> mvpColMap = null;
    
    /**
     * Set of aliases each corresponds to a fragment using MV organization.
     */
    private Set<String> mvpAliasSet = null;

    /**
     * All the SP, PG, PC and MV tables mentioned in the overall SQL query being generated
     */
    private Set<String> excludedTripleTabs = null;

    /**
     * The columns on which the results from SP, PG, PC and MV tables should be
     * joined with the $VALUE table.
     */
    private Map<String, String> spmValColMap = null;

    /**
     * All the SV, PGV and MVV tables mentioned in the overall SQL query being
     * generated
     */
    private Set<String> excludedValueTabs = null;

    /**
     * The object variables that use SPM column references
     */
    private Set<String> auxValueVars = null;

    /**
     * The object variables that use SPM column references, mapped to their aliases.
     */
    private Map<String, String> auxVarMappedAliases = null;

    /**
     * The SPM column references that are object positions
     */
    private Set<String> colRefsWithMappedOType = null;
    
    private boolean distinctCLOB = false;

    /**
     * Writes a newline before the message and none after, so consecutive messages each start on a
     * fresh line.
     */
    private static void log(String msg) {
        System.out.print("\n");
        System.out.print(msg);
    }

    /**
     * ROWNUM < 1 never holds, so the subquery returns no rows and the IN condition never matches;
     * the namespace table is still referenced by name.
     */
    private static String getNonExistingTermCondition(String pfx) {
        return " IN (SELECT NULL FROM " + QueryUtils.getLocalNamespaceDollarName(pfx) + " where rownum < 1)";
    }

    /**
     * Comparing the outer-joined column with NULL never matches, so the optional side contributes
     * no row; the NOT EXISTS over an empty row set is always true and does not filter the outer
     * rows.
     */
    private static String buildOptNonExistingTermJoin(String colRef, String pfx) {
        return colRef + "(+) = NULL AND NOT EXISTS(SELECT 1 FROM " + QueryUtils.getLocalNamespaceDollarName(pfx)
                + " WHERE ROWNUM < 1)";
    }

    /**
     * @param id The instance number.
     * @param ctx The SQL generation context.
     * @param insideExists True if this BGP is inside FILTER EXISTS; false otherwise.
     */
    public SimpleBGP(int id, SQLGenContext ctx, boolean insideExists){
        this.id = id;
        this.ctx = ctx; 
        this.insideExists = insideExists;

        bgp = new BasicGraphPattern();
        varset = new HashMap<String, String>();
        mandatoryVars = new HashSet<String>();
        optionalVars = new HashSet<String>();
        myTrips = new ArrayList<SPARQLTriplesBlock>();
        myOptionalTrips = new ArrayList<SPARQLTriplesBlock>();
        variablesToBeJoined = new HashSet<String>();
        bindVarsToJoin = new HashSet<ASTTripleAtom.BindVar>();
        filters = new ArrayList<Filter>();
        hint0leadPosMap = new HashMap<String, Integer>();

        leftJoinVars = new HashSet<String>();
        projectVars = new HashSet<String>();
        varAliases = new HashMap<String, String>();
        varIDs = new HashMap<String, String>();
        optVarProjCondMap = new HashMap<String, String>();
        withMap = new HashMap<String, String>();
        queryOptions = new HashMap< Hint.QueryOption, String>(); 

        aliasManager = new BGPAliasManager(id, insideExists);
        // This replaces the empty-string initializer, so userHint stays null until addUserHint is
        // called.
        userHint = null;

        // The hint generator is picked once per instance from the context flag; later flag changes
        // do not switch it.
        if (ctx.useOldHintGenerator) {
            hintG = new HintZeroHintGenerator(ctx, true, aliasManager);
        } else {
            hintG = new HintEngineAdapter(HintEngine.getDefaultInstance(),
                    ctx, aliasManager);
        }
        // The generator is given a back reference to this BGP, so it can read state that is filled
        // in later.
        hintG.setSPARQLBGP(this);

        sqlHint = "";
        
        graphQuery = false;
        activeGraph = null;
        disconnected = false;
        
        optLinkAliasList = null;

        lexVars = new HashSet<String>();
        bindVars = new HashSet<ASTTripleAtom.BindVar>();

        objVars = new HashSet<String>();

        subPredGraphVars = new HashSet<String>();
      
        distinctCLOB = false;

        needCLOBVars = new HashSet<String>();

          spmComps = new SPMComponents();
          svpClusterList = null;
          svpColMap = null;
          svpAliasSet = null;
          minClusterSize = 1;
          
          pcnChainList = null;
          pcnColMap = null;
          pcnAliasSet = null;

          spmCoveredTripleIds = null;

          mvpPredList = null;
          mvpColMap = null;
          mvpAliasSet = null;

          excludedTripleTabs = null;
          spmValColMap = null;
          excludedValueTabs = null;
          
          auxValueVars = null;
          auxVarMappedAliases = null;
          colRefsWithMappedOType = null;
          
          // Field initializers have already run at this point, so these assignments only restate
          // the zero defaults.
          localSelectivity = 0;
          globalSelectivity = 0;

        // values_tab is assigned before initLinkTab runs; a non-null ctx.localValues replaces the
        // default namespace-derived name.
        values_tab =
            QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
        if (ctx.localValues != null) {
            values_tab = ctx.localValues;
        }
        initLinkTab();
    }

    
    /**
     * Construct a SimpleBGP instance with the same triples blocks and pushed BGP
     * as the current BGP.
     */
    public SPARQLBGP shallowClone() throws RDFException {
        // The clone gets the same block objects and a recursively cloned pushed BGP, but no
        // filters, project, lexical or bind variables, hints or graph settings.
        SPARQLBGP clone = new SimpleBGP(id, ctx, insideExists);
        for (SPARQLTriplesBlock opt: myTrips) {
            clone.addTriplesBlock(opt);
        }
        for (SPARQLTriplesBlock opt: myOptionalTrips) {
            clone.addOptionalTriplesBlock(opt);
        }
        if (hasPushedBGP) {
            clone.pushBGP(pushedBGP.shallowClone(), pushedBGPAlias);
        }
        return clone;
    }

    /**
     *  Specify if the BGP is inside an RDF dataset clause in a graph query 
     */
    public void setIsGraphQuery(boolean isGraphQuery) {
        // link_tab is recomputed right away so that it matches the new graph-query setting.
        graphQuery = isGraphQuery;
        // Reset the link_tab for the new graph query setting
        initLinkTab();
    }
    
    /**
     *  Return true if this BGP is an RDF dataset in a graph query, false otherwise.
     */
    public boolean isGraphQuery() {
        return graphQuery ;
    }

    
    /**
     * A null atom throws here; for atom types other than 0 and 9, graphVar keeps its earlier
     * value.
     */
    public void setActiveGraph(ASTTripleAtom g) {
        activeGraph = g;
        // atom type 0 is a variable, 9 a bind variable
        if (activeGraph.type == 0) {
            // Upper-cased so that it matches the names returned by getBGPVars.
            graphVar = activeGraph.name.toUpperCase();
        } else if (activeGraph.type == 9) {
            // The bind variable is also recorded in bindVars, so it is returned by getBindVars.
            ASTTripleAtom.BindVar bv = new ASTTripleAtom.BindVar(g.bindId, g.name); 
            bindVars.add(bv);
            graphVar = bv.bvName;
        } 
    }

    public void addUserHint(String hint) {
        userHint = hint;
        hintG.setUserHint(hint);
    }
    
    public String getJoinHint(String leftVar, String rightVar) { 
        return hintG.generateJoinHint(leftVar, rightVar);
    }

    public String getAntiJoinHint() { 
        return hintG.generateAntiJoinHint();
    }

    public String getValueJoinHint(Collection<String> leftVars, String rightVar) {
      return hintG.generateValueJoinHint(leftVars, rightVar);
    }

    public void addTriplesBlock(SPARQLTriplesBlock mandatoryBGP) {
        myTrips.add(mandatoryBGP);
        bgp.addTriplesBlock(mandatoryBGP, ctx);
        populateFromTBs();
    }

    public void addOptionalTriplesBlock(SPARQLTriplesBlock optionalBGP) {
        myOptionalTrips.add(optionalBGP);
        bgp.addOptionalTriplesBlock(optionalBGP, ctx);
        populateFromTBs();
    }
    
    /**
     * Returns a new list with the mandatory blocks first, then the optional ones.
     */
    public List<SPARQLTriplesBlock> getTriplesBlocks() {
        List<SPARQLTriplesBlock> blocks = 
                new ArrayList<SPARQLTriplesBlock>(myTrips.size()+myOptionalTrips.size());
        blocks.addAll(myTrips);
        blocks.addAll(myOptionalTrips);
        return blocks;
    }
       
    /**
     * This is the live list; blocks added to it directly bypass bgp and populateFromTBs.
     */
    public List<SPARQLTriplesBlock> getMandatoryTriplesBlocks() {
        return myTrips;
    }
       
    public List<SPARQLTriplesBlock> getOptionalTriplesBlocks() {
        return myOptionalTrips;
    }
       
    public int getNumTriples() {
        return bgp.numTriples();
    }

    /*
     * Add a filter to this BGP; the filter is rejected if any of its variables
     * is rejected by this BGP or if all filters are to be rejected.
     */
    public boolean addFilter(Filter filter) {
        // When ctx.allRejectFilter is set, every filter is rejected. Otherwise the first rejected
        // variable stops the check, and a filter with no variables is accepted.
        boolean accepted = true;
        if (!ctx.allRejectFilter) {
            Set<String> fvars = filter.getVars();
            for (String v : fvars) {
                if (shouldRejectVar(v)) {
                    accepted = false;
                    break;
                }
            }
            if (accepted) {
                filters.add(filter);
            }
        } else {
          accepted = false;
        }
        
        return accepted;
    }

    /**
     * Add project variables; return variables that are rejected
     */

    public Set<String> addProjectVars(Set<String> projectVars) {
      // Acceptance is per variable: accepted ones are added even when others in the same set are
      // rejected.
      Set<String> rejectedVars = new HashSet<String>();
      for (String pv : projectVars) {
        if (shouldRejectVar(pv)) {
          // not visible at this block
          rejectedVars.add(pv);
        } else {
          this.projectVars.add(pv);
        }
      }
      return rejectedVars;
    }

    public boolean addProjectVar(String projectVar) {
      boolean accepted = true;
      if (shouldRejectVar(projectVar)) {
          accepted = false;
      } else {
          projectVars.add(projectVar);
      }
      return accepted;
    }

    /**
     * Get all lexical variables, including the required ones and those of the pushed BGP.
     * 
     * @return  All lexical variables.
     */
     public Set<String> getAllLexVars() {
      // Includes the pushed BGP's lexical variables, following nested pushed BGPs recursively.
      Set<String> vars = new HashSet<String>(); 
      vars.addAll(lexVars);
      vars.addAll(getRequiredLexVars()); 
      if (hasPushedBGP) {
          vars.addAll(pushedBGP.getAllLexVars());
      }
      return vars;
    }

    /**
     * Get lexical variables required for hash joins depending on the value of 
     * lexJoinFlags parameter 
     */
    public Set<String> getRequiredLexVars() {
      Set<String> vars = new HashSet<String>(); 
      // Only bit value 1 of lexJoinFlags is tested. When it is clear, the set is empty, including
      // for the pushed BGP.
      if ((ctx.lexJoinFlags & 1) == 1) {
        vars.addAll(getBGPVars()); 
        if (hasPushedBGP) {
            vars.addAll(pushedBGP.getRequiredLexVars());
        }
      }
      return vars;

    }


    public boolean addLexVar(String lexVar) {
      boolean accepted = true;
      if (shouldRejectVar(lexVar)) {
          accepted = false;
      } else {
          lexVars.add(lexVar);
      }
      return accepted;
    }

    public Set<String> addLexVars(Set<String> lexVars) {
      Set<String> rejected = new HashSet<String>();
      for (String var : lexVars) {
        if (shouldRejectVar(var)) {
          rejected.add(var);
        } else {
          this.lexVars.add(var);
        }
      }
      return rejected;
    }


    public void pushBGP(SPARQLBGP pushedBGP, String alias) {
        // Replaces any earlier pushed BGP; the previous one is dropped without being merged.
        this.pushedBGP = pushedBGP;
        this.pushedBGPAlias = alias;

        hasPushedBGP = true;
    }

    public boolean needsParentBGPPushDown() {
      return hintG.specifiesBGPPushDown();
    }

    // inside an EXISTS context, a lexical graph variable invalidates the pushed BGP
    public boolean verifyPushedBGP() {
      boolean pushed = true;
      // Only bit value 4 of contextFlags is tested.
      if ((ctx.contextFlags & 4) == 4) {
      if (graphVar != null && getAllLexVars().contains(graphVar)) {
          // reset the pushed BGP
          hasPushedBGP = false;
          // All three fields are reset together, so hasPushedBGP is never true while pushedBGP is
          // null on this path.
          pushedBGP = null;
          pushedBGPAlias = "";

          pushed = false;
      }
      } 

      // Returns false only when the pushed BGP was just dropped here.
      return pushed;
    }

    private int localSelectivity = 0;
    private int globalSelectivity = 0;

    public void setLocalSelectivity() {
    	// setDisconnected runs first, so the disconnected state is up to date before selectivity
    	// is evaluated.
    	setDisconnected();
    	// localSelectivity only ever takes the values 1 or 0.
    	if (isSelective(bgp.TBList, null)) localSelectivity = 1;
    	else localSelectivity = 0;
    }

    public int getLocalSelectivity() {
    	return localSelectivity;
    }

    public void setGlobalSelectivity(int parentGlobalSelectivity) {
    	// This depends on localSelectivity, so setLocalSelectivity has to be called first.
    	globalSelectivity = QueryUtils.combineSelectivity(localSelectivity,
	   				      parentGlobalSelectivity);
    }

    /**
     *  Join variables of both mandatory and optional triple patterns
     *  that appear in parent query and are visible in this block.
     */
    public void addJoinVarsForHint(Set<String> joinbles) {  
        // Variables are accumulated without the shouldRejectVar check used for project and lexical
        // variables.
        leftJoinVars.addAll(joinbles); // not necessarily mandatory vars
    }

    public Set<String> getJoinVarsForHint() {
        // This is a read-only live view; later calls to addJoinVarsForHint show up in it.
        return Collections.unmodifiableSet(leftJoinVars);
    }

    public Set<String> getBindVars() {
      // Only names are returned; bind variables with the same name collapse into one entry.
      Set<String> vars = new HashSet<String>();
      for (ASTTripleAtom.BindVar bv : bindVars) {
        vars.add(bv.bvName);
      }
      return vars;
    }
    
    public void popSPMAuxTabsInfo() {
      processSPMInfo();
    }
    
        
    public Set<String> getSPMAuxValueVars() {
      return auxValueVars;
    }
    
    /**
     * 
     * @return true if an inline sub-query should be generated when projecting $CLOB column; false otherwise
     */
    private boolean useInlineClobSubQ() {
        // All three conditions must hold: srid <= 0, neither CLOB aggregation nor CLOB expression
        // support, and the inlineClobSubQ request.
        return
        ctx.srid <= 0 
        && !(ctx.clobAggSupport || ctx.clobExpSupport)
        // Generate an inline sub-query if requested in case all other conditions are met
        && ctx.inlineClobSubQ; 
    }

    public void genOuterSelectComponents(Set<String> outerProjVars, 
                                         Set<String> visibleVars,
                                         Map<String, List<String>> varPlaces,
                                         String[] bindPatterns,
                                         String[] bindColValues,
                                         Map<String, String> varAliases, 
                                         Set<String> groupByVars)
            throws SQLException {
        QueryUtils.genOuterSelectComponents(
          outerProjVars,
          visibleVars, varPlaces,
          bindPatterns,
          bindColValues,
          varAliases, values_tab,
          groupByVars,
          useInlineClobSubQ(), ctx.clnNetworkName, aliasManager.getOuterValueAliasPfx());
    }


    private String buildOptClobColRef(String var, String innerAlias, String outerAlias, String notNullCond) 
    throws SQLException {
      String clobRef = null;
      // Subject, predicate and graph variables get a typed CLOB null rather than a lookup, so the
      // column still has CLOB type.
      if (subPredGraphVars.contains(var)) {
          clobRef = "TO_CLOB(NULL)";
      } else {
        if (useInlineClobSubQ()){
          clobRef = buildSubQForCLOB(var, innerAlias, outerAlias);
        } else {
           // Without the inline subquery, the caller's condition text is used as the column
           // reference unchanged.
           clobRef = notNullCond;
        }
      }
      return clobRef;
    }

    public String buildSubQForCLOB(String var, String innerAlias, String outerAlias)
            throws SQLException {
        return buildSubQForCLOB(var, innerAlias, outerAlias, getLobVars());
    }

    public String buildSubQForCLOB(String var, String innerAlias,
                                   String outerAlias, Set<String> clobVars) 
        throws SQLException {
        // Variables not in clobVars get a typed CLOB null, so no values-table lookup is generated
        // for them.
        if (clobVars.contains(var)) {
            return QueryUtils.buildSubQForCLOB
                    (var, innerAlias, outerAlias, 
                     values_tab, ctx.clnNetworkName);
        } else {
            return "TO_CLOB(NULL)";
        }
    }
    
    public String distinctGraphsQuery(String graphVar, boolean useNonTempTabs) {
    StringBuffer sb = new StringBuffer("");
    
        // The precomputed query text is wrapped as is, without DISTINCT or a null check on the
        // graph id.
        if (ctx.optDistinctGQuery != null && !ctx.disableGMVOpt) {
                sb.append("SELECT "+gidCol);
                sb.append(" AS ").append(graphVar).append(vid_alias);
                sb.append("\n");
                sb.append("FROM (").append(ctx.optDistinctGQuery).append(")");
            } else {
            // The IS NOT NULL condition leaves out triples that have no graph id.
            sb.append("SELECT DISTINCT "+gidCol);
            sb.append(" AS ").append(graphVar).append(vid_alias);
            sb.append("\n");
            sb.append("FROM ").append(link_tab);
            sb.append("\n");
            sb.append("WHERE ");
            sb.append(gidCol).append(" IS NOT NULL");
        }
      
        // The id-only query built above is wrapped as the inline view R and joined to the values
        // table as VG, to add the lexical columns.
        if (useNonTempTabs) {
          // The lexical value is the prefix and suffix concatenated in SQL.
          String gVals = new StringBuilder().append("VG").append(".").append(prefix_col).append(" || ").append("VG").append(".").append(suffix_col).toString();
      
          String gVid = "R." + graphVar + vid_alias;
          String gVtyp = "VG" + "." + vtype_col;
          String gPrefix = "VG" + "." + prefix_col;
          String gSuffix = "VG" + "." + suffix_col;
          String gLit = "VG" + "." + litType_col;
          String gLang = "VG" + "." + langType_col;
          String gLong = "VG" + "." + longLit_col;
          String gOnum = "VG" + "." + ordNum_col;
          String gOdate = "VG" + "." + ordDate_col;
          String gOtyp = "VG" + "." + ordType_col;
      
          String term =
              buildRDFTerm(gVals, gVtyp, gLit, gLang);


          // Inserted at position 0 so the id query ends up inside "FROM (". For graph variable G
          // this yields the columns G, G$RDFVID, G$RDFVTYP, G$_PREFIX, G$_SUFFIX, G$RDFLTYP,
          // G$RDFLANG, G$RDFTERM, optionally the three order columns, and G$RDFCLOB last.
          sb.insert(0, "SELECT " + gVals + " AS " + graphVar + ", " + gVid +
                       " AS " + graphVar + vid_alias + ", " + gVtyp + " AS " +
                       graphVar + vtype_alias + ", " + gPrefix + " AS " +
                       graphVar + prefix_alias + ", " + gSuffix + " AS " +
                       graphVar + suffix_alias + ", " + gLit + " AS " +
                       graphVar + litType_alias + ", " + gLang + " AS " +
                       graphVar + langType_alias + ", " + term + " AS " +
                       graphVar + term_alias + ", " +
                       (ctx.projectOrderCols && !getAllLexVars().contains(graphVar) ?                            
                                                   gOnum + " AS " +
                                                   graphVar + ordNum_alias + ", " + gOdate
                                                   + " AS " +
                                                   graphVar + ordDate_alias + ", " + gOtyp +
                                                   " AS " + graphVar + ordType_alias + ", " :
                       "") + 
                       gLong + " AS " + graphVar + longLit_alias + "\n" +
                       "FROM (");
          // Closes the parenthesis opened by the insert above; the two must stay paired.
          sb.append(") R,\n");
          sb.append(values_tab           
                    + " " + "VG" + "\n");
            sb.append("WHERE R.").append(graphVar).append(
                    vid_alias);
            sb.append("=").append("VG").append(".").append(vid_col);
        }
        return sb.toString();
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public Set<String> getBGPVars() {
        Set<String> vars = getTriplePatternVars(false);
        // The graph variable counts only in a graph query, and only when the active graph is a
        // variable or bind variable.
        if (graphQuery) {
            // atom type 0 is a variable, 9 a bind variable
            if (activeGraph != null &&
                (activeGraph.type == 0 ||
                 activeGraph.type == 9)) {
                vars.add(activeGraph.name.toUpperCase());
            }
        }

        return vars;
    }
    
    /**
     *   Return the mandatory variables of the current BGP
     */   
    public Set<String> getMandatoryBGPVars() {
        return Collections.unmodifiableSet(mandatoryVars);
    }

    public Set<String> getOptionalBGPVars() {
        return Collections.unmodifiableSet(optionalVars);
    }
    
    public Set<String> getBGPAndPushedVars() {
      Set<String> bgpVars = getBGPVars();
      if (hasPushedBGP) {
        bgpVars.addAll(pushedBGP.getBGPAndPushedVars());
      }
      return bgpVars;
    }

    /**
     * Do not include optional triples block variables in BGP vars.
     */
    public Set<String> getDefiniteBoundVars() {
      // Optional block variables are left out because they may be unbound in a result row.
      Set<String> bgpVars = getMandatoryTriplePatternVars(false);
      // The graph variable counts as definitely bound only outside an EXISTS context (bit value 4
      // of contextFlags is clear).
      if (graphVar != null && (ctx.contextFlags & 4) == 0) {
        bgpVars.add(graphVar);
      }
      return bgpVars;
    }

    public Set<String> getDefiniteBoundAndPushedVars() {
      Set<String> bgpVars = getDefiniteBoundVars();
      if (hasPushedBGP) {
        bgpVars.addAll(pushedBGP.getDefiniteBoundAndPushedVars());
      }
      return bgpVars;
    }

    
    public Set<String> getProjectVars() {
      Set<String> vars = new HashSet<String>();
      vars.addAll(projectVars);
      // Project variables were checked when added; lexical variables, including those of pushed
      // BGPs, are checked here.
      for (String v : getAllLexVars()) {
        if (!shouldRejectVar(v)) {
          vars.add(v);
        }
      }
      return vars;
    }

    public Set<String> getHintVars() {
        return hintG.getHintVars();
    }
    
    public Set<String> getLobVars() {
        // Computed once, on first call; changes to objVars or subPredGraphVars after that are not
        // reflected.
        if (null == lobVars) {
            lobVars = QueryUtils.getDistinctVars(objVars, subPredGraphVars);
        }
        return Collections.unmodifiableSet(lobVars);
    }

    public Set<String> getVcVars() {
        return Collections.unmodifiableSet(subPredGraphVars);
    }
    
    /**
     * A predicate occurrence within one triple pattern, together with the names of the SPM tables
     * that can serve it.
     */
    private static class SPMColDesc {
        public final int tripleId;
        public final String predId;
        public final String predUri;
        
        public Set<String> spmTabNameSet;
        
        public SPMColDesc(int tripleId, String predId) {
            this(tripleId, predId, null);
        }
        
        public SPMColDesc(int tripleId, String predId, String predUri) {
            this.tripleId = tripleId;
            this.predId = predId;
            this.predUri = predUri;
            spmTabNameSet = new HashSet<String>();
        }
        
        public String getFirstSpmTab() {
            // spmTabNameSet is a HashSet, so which table is "first" is unspecified when there are
            // several; returns null when the set is empty.
            return spmTabNameSet.size() > 0 ? spmTabNameSet.iterator().next() : null;
        }
        
        public String toString() {
            return "(T" + tripleId + ", pred=" + predId + ", uri=" + predUri + ", tables=" + spmTabNameSet + ")";
        }
    }
    
    
}
