/*
 * Translates one basic graph pattern into a single SQL SELECT over a link (triple) table and a
 * value table. The pattern can hold mandatory and optional triple patterns, filters, a pushed-down
 * pattern and a GRAPH context. Callers first add blocks, filters, projected and lexical variables.
 * They then call popSPMAuxTabsInfo, which builds the SP, PC and MV column maps, and finally toSQL,
 * which assembles the WITH, SELECT, FROM and WHERE text and wraps it for CLOB and secondary-filter
 * columns. Pattern i is read through link alias <link prefix>i, and every column reference passes
 * through getSPMOptimizedCol, so triples covered by SPM tables read those tables instead. Property
 * paths become inline views or LATERAL table-function calls.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.spatial.rdf.server.TriplesBlock.Element;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * A basic graph pattern made of mandatory and optional triples blocks,
 * with the state and SQL-fragment helpers used to translate it into SQL.
 */
public class SimpleBGP implements SPARQLBGP
{
    private static final String WITH_ALIAS = "BASIC_TRIPLES";
    private static final String PUSHED_BGP_ALIAS = "PBGP";
    private static final String GRAPH_ALIAS = "VG";
    private static final String NO_INDEX_HINT = "NO_INDEX";
    private static final String BLOOM_FILTER_HINT = "PX_JOIN_FILTER";
    private static final String LAT_PP_TAB_FUNC = "mdsys.sdo_rdf.sdo_rdf_pp";

    // default table and column names
    private String link_tab = "BASIC_TRIPLES";
    /**
     * Link-table column names. Pattern i's columns are referenced as <link prefix>i.START_NODE_ID
     * and so on, and getSPMOptimizedCol may later redirect any such reference to an SP, PC or MV
     * table column.
     */
    private String subjectCol = "START_NODE_ID";
    private String predicateCol = "P_VALUE_ID";
    private String canonObjCol = "CANON_END_NODE_ID";
    private String exactObjCol = "END_NODE_ID";
    private String gidCol = "G_ID";

    private String values_tab; // IMPORTANT - initialized inside constructor 

    /**
     * Value-table column names, qualified by a value alias to split an id into a term's parts.
     * addValColMapping uses the same nine names, from VNAME_PREFIX to ORDER_TYPE, as the keys it
     * reroutes to SPM value columns.
     */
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
     * Suffixes appended to a variable's name to name its projected columns: variable X yields
     * X$RDFVID, X$RDFVTYP, X$_PREFIX and so on. The pushed BGP references (PBGP.X$RDFVID), the
     * CLOB wrapper and wrapForSecondaryFilters all rely on these exact spellings.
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
    
    /**
     * Holds the triple patterns with mandatory ones before optional ones. TBList index i is also
     * the number in the link alias, and every index at or past optionalTbStartIdx is treated as
     * optional.
     */
    private BasicGraphPattern bgp;
    /**
     * Maps each variable or bind-variable name to the role string that bgp.BGPelements records for
     * its first occurrence. The role is 'Subject', 'Predicate' or anything else, which is handled
     * as object. The map is rebuilt from scratch whenever a block is added.
     */
    private Map<String, String> varset;
    private Set<String> mandatoryVars;
    private Set<String> optionalVars;
    private List<SPARQLTriplesBlock> myTrips, myOptionalTrips;
    /**
     * Variables whose value-table row must appear in FROM. popVarsToJoin recomputes it at the
     * start of toSQL from the projected variables present in the BGP plus each filter's join
     * variables.
     */
    private Set<String> variablesToBeJoined;
    private Set<ASTTripleAtom.BindVar> bindVarsToJoin;
    private List<Filter> filters;
    /**
     * Leading-order positions from the hint generator, keyed by upper-cased link alias. It stays
     * empty until toSQL fills it. It then orders optLinkAliasList and decides which alias
     * represents a variable in the extractFirst* methods.
     */
    private Map<String, Integer> hint0leadPosMap;
    private SQLGenContext ctx = null;
    
    /**
     * A pushed-down BGP appears in FROM under the fixed alias PBGP, and its variables are joined
     * through columns such as PBGP.X$RDFVID. hasPushedBGP guards every use of it.
     */
    private SPARQLBGP pushedBGP = null;
    private String pushedBGPAlias = "";
    private boolean hasPushedBGP = false;
    
    // for graph query
    private boolean graphQuery = false;
    private ASTTripleAtom activeGraph = null;
    /**
     * Upper-cased graph variable name, or the bind variable's name, set by setActiveGraph. It is
     * null for a constant graph, and buildWhere and buildGidExpr then use the placeholder name
     * '##'.
     */
    private String graphVar = null;
    /**
     * Set by setLocalSelectivity. While true, isSelective always answers false, so no property
     * path is made lateral. wantGIDCoalesce also stays false unless ngJoinFlags has bit value 2.
     */
    private boolean disconnected = false;    
    /**
     * Link aliases in the order the graph-id joins use them: hinted leading aliases first, then
     * the rest by index. genOptGIDJoinList builds it during toSQL, and buildWhere indexes it by
     * triple position.
     */
    private List<String> optLinkAliasList;
    
    private Set<String> projectVars;
    private Set<String> leftJoinVars;   // join variables registered for hint generation
    /**
     * Maps each variable to the value-table alias whose columns describe it. extractVarAliases
     * rebuilds it, and updateVarAliasesForAuxValues then redirects the entries of SPM-mapped
     * variables.
     */
    private Map<String, String> varAliases;
    /**
     * Maps each BGP variable to its id column after SPM rerouting. extractVarIDs builds it, and it
     * is passed to the filters when they render.
     */
    private Map<String, String> varIDs;
    private int id;
    
    private boolean m_bLog = false;
    
    private BGPAliasManager aliasManager;
    
    private boolean insideExists = false; // true if this BGP is a filter EXISTS BGP, 
                                          // false otherwise; for different alias prefix
    
    private HintGenerator hintG;
    /**
     * Hint text placed right after SELECT. The hint generator produces it in toSQL, and
     * bloom-filter hints may extend it.
     */
    private String sqlHint;
    private String userHint = "";    
    
    /**
     * Variables compared by RDF term rather than by id. getAllLexVars widens this set with
     * required and pushed lexical variables. buildWhere joins such variables to the pushed BGP
     * through their $RDFTERM columns.
     */
    private Set<String> lexVars;
    private Set<ASTTripleAtom.BindVar> bindVars;
    /**
     * objVars holds variables in object position, or in the subject of a path that contains a
     * reverse step. subPredGraphVars holds those in subject, predicate or graph position.
     * getLobVars derives lobVars from both sets, and any variable in subPredGraphVars projects a
     * NULL CLOB.
     */
    private Set<String> objVars;
    private Set<String> lobVars;
    
    private Set<String> subPredGraphVars; 
    
    private Map<Hint.QueryOption, String> queryOptions;
    
    /**
     * For each optional variable, a SQL condition its projection must meet; buildSelectListForVar
     * wraps each of its columns in CASE WHEN condition THEN column ELSE NULL END. Entries are
     * added while WHERE is built, when an optional pattern's join or dataset constraint falls on
     * an SPM table row that cannot be outer-joined by itself.
     */
    private Map<String, String> optVarProjCondMap;
    /**
     * WITH-clause entries, from name to subquery text; initLinkTab adds the link-table definition
     * when the USE_WITH option is present.
     */
    private Map<String, String> withMap;
    /**
     * Variables whose CLOB column wrapForClobs must fetch outside a DISTINCT inner select; filled
     * while the select list is built.
     */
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
    
    /**
     * Set while a DISTINCT select list projects a variable; toSQL then wraps the whole query with
     * wrapForClobs.
     */
    private boolean distinctCLOB = false;

    /**
     * Writes a newline and then the message to standard output; only the dump methods call it, and
     * only when ctx.dmpSQL is set.
     */
    private static void log(String msg) {
        System.out.print("\n");
        System.out.print(msg);
    }

    /**
     * Builds a condition that can never hold, because the subquery returns no rows (rownum < 1).
     * It is appended to a mandatory pattern's column when the constant there does not exist, so
     * the pattern matches nothing while the SQL stays valid.
     */
    private static String getNonExistingTermCondition(String pfx) {
        return " IN (SELECT NULL FROM " + QueryUtils.getLocalNamespaceDollarName(pfx) + " where rownum < 1)";
    }

    private static String buildOptNonExistingTermJoin(String colRef, String pfx) {
        // Optional counterpart of getNonExistingTermCondition. colRef(+) = NULL never matches a
        // row, while NOT EXISTS over an empty subquery is true. The outer-joined pattern therefore
        // adds only nulls instead of removing the row.
        return colRef + "(+) = NULL AND NOT EXISTS(SELECT 1 FROM " + QueryUtils.getLocalNamespaceDollarName(pfx)
                + " WHERE ROWNUM < 1)";
    }

    /**
     * @param id The instance number.
     * @param ctx The SQL generation context.
     * @param insideExists True if this BGP is inside FILTER EXISTS; false otherwise.
     */
    public SimpleBGP(int id, SQLGenContext ctx, boolean insideExists){
        // Every collection starts empty and the SPM maps start null. Only popSPMAuxTabsInfo
        // creates those maps, so it must run before toSQL, because getSPMOptimizedCol, buildFrom
        // and buildWhere dereference them.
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

        // The alias manager receives the instance id and the EXISTS flag, and every link, value,
        // SVP, PCN and MVP prefix below comes from it.
        aliasManager = new BGPAliasManager(id, insideExists);
        userHint = null;

        // ctx.useOldHintGenerator chooses between the two generators. Both share the alias
        // manager, so alias names in hints are built from the same prefixes as the FROM aliases.
        if (ctx.useOldHintGenerator) {
            hintG = new HintZeroHintGenerator(ctx, true, aliasManager);
        } else {
            hintG = new HintEngineAdapter(HintEngine.getDefaultInstance(),
                    ctx, aliasManager);
        }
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
          
          localSelectivity = 0;
          globalSelectivity = 0;

        // Defaults to the network's local value table and is replaced by ctx.localValues when that
        // is set. Every value alias, CLOB subquery and VG join reads this table.
        values_tab =
            QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
        if (ctx.localValues != null) {
            values_tab = ctx.localValues;
        }
        // queryOptions is still empty here. Unless a virtual model view is set, link_tab therefore
        // becomes the parenthesised default-graph filter. toSQL calls initLinkTab again once the
        // hint options are known.
        initLinkTab();
    }

    
    /**
     * Construct a SimpleBGP instance with the same triples blocks and pushed BGP
     * as the current BGP.
     */
    public SPARQLBGP shallowClone() throws RDFException {
        // Re-adds the same block objects, which rebuilds the clone's variable maps. Filters,
        // project and lexical variables, hints and graph settings are not carried over, while a
        // pushed BGP is cloned recursively through its own shallowClone.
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
        // Switching between default and named graphs changes link_tab or the filter text, so it is
        // recomputed at once rather than left for toSQL.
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

    
    public void setActiveGraph(ASTTripleAtom g) {
        // Only atom types 0 and 9 set graphVar; for any other type graphVar keeps its previous
        // value, which is null on a fresh instance. A bind variable is also added to bindVars so
        // that isBindVar and getBindVar resolve the graph name.
        activeGraph = g;
        // atom type 0 is a variable, 9 a bind variable
        if (activeGraph.type == 0) {
            graphVar = activeGraph.name.toUpperCase();
        } else if (activeGraph.type == 9) {
            ASTTripleAtom.BindVar bv = new ASTTripleAtom.BindVar(g.bindId, g.name); 
            bindVars.add(bv);
            graphVar = bv.bvName;
        } 
    }

    public void addUserHint(String hint) {
        // Keeps the hint for toString and for addAutoOptimizerHints, which may rewrite and re-add
        // it, and hands it to the hint generator.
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
        // The block goes into both myTrips and bgp. Then populateFromTBs rebuilds varset and the
        // role sets from every block so far, so they always describe all added blocks.
        myTrips.add(mandatoryBGP);
        bgp.addTriplesBlock(mandatoryBGP, ctx);
        populateFromTBs();
    }

    public void addOptionalTriplesBlock(SPARQLTriplesBlock optionalBGP) {
        myOptionalTrips.add(optionalBGP);
        bgp.addOptionalTriplesBlock(optionalBGP, ctx);
        populateFromTBs();
    }
    
    public List<SPARQLTriplesBlock> getTriplesBlocks() {
        // Returns a new list with mandatory blocks first and optional ones after; the block
        // objects themselves are shared, not copied.
        List<SPARQLTriplesBlock> blocks = 
                new ArrayList<SPARQLTriplesBlock>(myTrips.size()+myOptionalTrips.size());
        blocks.addAll(myTrips);
        blocks.addAll(myOptionalTrips);
        return blocks;
    }
       
    public List<SPARQLTriplesBlock> getMandatoryTriplesBlocks() {
        // Returns the internal list itself, not a copy.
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
        // When ctx.allRejectFilter is set, no filter is kept. Otherwise the first variable that
        // shouldRejectVar rejects makes the whole filter rejected. The return value reports
        // whether the filter was stored.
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
      // Each variable is tested with shouldRejectVar. An empty input gives an empty result, and
      // only the accepted variables are added to projectVars.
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
      // Union of three sources: variables added with addLexVar or addLexVars, every BGP variable
      // when lexJoinFlags has bit value 1, and, recursively, the pushed BGP's lexical variables. A
      // new set is built on every call.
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
      // Only bit value 1 of ctx.lexJoinFlags matters here. When it is clear the result is empty,
      // whether or not a pushed BGP exists.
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
        // Replaces any earlier pushed BGP. The alias is the text placed in FROM before PBGP, as
        // '<alias> PBGP'.
        this.pushedBGP = pushedBGP;
        this.pushedBGPAlias = alias;

        hasPushedBGP = true;
    }

    public boolean needsParentBGPPushDown() {
      return hintG.specifiesBGPPushDown();
    }

    // inside an EXISTS context, a lexical graph variable invalidates the pushed BGP
    public boolean verifyPushedBGP() {
      // The pushed BGP is dropped only when contextFlags has bit value 4 and the graph variable is
      // lexical. A false return signals that the push was undone.
      boolean pushed = true;
      if ((ctx.contextFlags & 4) == 4) {
      if (graphVar != null && getAllLexVars().contains(graphVar)) {
          // reset the pushed BGP
          hasPushedBGP = false;
          pushedBGP = null;
          pushedBGPAlias = "";

          pushed = false;
      }
      } 

      return pushed;
    }

    private int localSelectivity = 0;
    private int globalSelectivity = 0;

    public void setLocalSelectivity() {
    	// disconnected must be computed first, because isSelective returns false for a
    	// disconnected BGP. The null name means no variable is left out of the filter check. The 0
    	// or 1 result decides in buildFrom whether lateral property paths are tried.
    	setDisconnected();
    	if (isSelective(bgp.TBList, null)) localSelectivity = 1;
    	else localSelectivity = 0;
    }

    public int getLocalSelectivity() {
    	return localSelectivity;
    }

    public void setGlobalSelectivity(int parentGlobalSelectivity) {
    	// Combines this block's local selectivity with the parent's value. addAutoOptimizerHints
    	// adds all-hash hints only when the result is 0.
    	globalSelectivity = QueryUtils.combineSelectivity(localSelectivity,
	   				      parentGlobalSelectivity);
    }

    /**
     *  Join variables of both mandatory and optional triple patterns
     *  that appear in parent query and are visible in this block.
     */
    public void addJoinVarsForHint(Set<String> joinbles) {  
        leftJoinVars.addAll(joinbles); // not necessarily mandatory vars
    }

    public Set<String> getJoinVarsForHint() {
        return Collections.unmodifiableSet(leftJoinVars);
    }

    public Set<String> getBindVars() {
      // Returns the names of bind variables registered from patterns or from the active graph.
      Set<String> vars = new HashSet<String>();
      for (ASTTripleAtom.BindVar bv : bindVars) {
        vars.add(bv.bvName);
      }
      return vars;
    }
    
    public void popSPMAuxTabsInfo() {
      // Builds every SPM structure: SP clusters, PC chains, MV predicates, excluded table aliases
      // and value-column mappings. It must run before toSQL, which dereferences these maps.
      processSPMInfo();
    }
    
        
    public Set<String> getSPMAuxValueVars() {
      // Null until popSPMAuxTabsInfo has run. Afterwards it holds the variables whose value
      // columns come from SPM tables, and it is filled only when ctx.spmValueProjEnabled is set.
      return auxValueVars;
    }
    
    /**
     * 
     * @return true if an inline sub-query should be generated when projecting $CLOB column; false otherwise
     */
    private boolean useInlineClobSubQ() {
        // All three conditions must hold: an srid of zero or less, no CLOB aggregation and no CLOB
        // expression support, and the inlineClobSubQ request.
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
        // Delegates to QueryUtils, passing this BGP's value table, network name, inline-CLOB
        // decision and the outer value-alias prefix from the alias manager.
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
      // Subject, predicate and graph variables project RDFConstants.NULL_CLOB. Other variables get
      // an inline subquery built from the id and prefix expressions when useInlineClobSubQ holds,
      // or else the LONG_VALUE column passed in as notNullCond.
      String clobRef = null;
      if (subPredGraphVars.contains(var)) {
          clobRef = RDFConstants.NULL_CLOB;
      } else {
        if (useInlineClobSubQ()){
          clobRef = buildSubQForCLOB(var, innerAlias, outerAlias);
        } else {
           clobRef = notNullCond;
        }
      }
      return clobRef;
    }

    public String buildSubQForCLOB(String var, String innerAlias, String outerAlias)
            throws SQLException {
        // Uses getLobVars as the set of variables allowed a real subquery; any other variable
        // receives NULL_CLOB.
        return buildSubQForCLOB(var, innerAlias, outerAlias, getLobVars());
    }

    public String buildSubQForCLOB(String var, String innerAlias,
                                   String outerAlias, Set<String> clobVars) 
        throws SQLException {
        if (clobVars.contains(var)) {
            return QueryUtils.buildSubQForCLOB
                    (var, innerAlias, outerAlias, 
                     values_tab, ctx.clnNetworkName);
        } else {
            return RDFConstants.NULL_CLOB;
        }
    }
    
    public String distinctGraphsQuery(String graphVar, boolean useNonTempTabs) {
    StringBuffer sb = new StringBuffer("");
    
        // With a precomputed distinct-graph query, and the graph MV optimization not disabled,
        // that query's rows are used as they are. Otherwise graph ids are read from link_tab with
        // DISTINCT, skipping null G_ID.
        if (ctx.optDistinctGQuery != null && !ctx.disableGMVOpt) {
                sb.append("SELECT "+gidCol);
                sb.append(" AS ").append(graphVar).append(vid_alias);
                sb.append("\n");
                sb.append("FROM (").append(ctx.optDistinctGQuery).append(")");
            } else {
            sb.append("SELECT DISTINCT "+gidCol);
            sb.append(" AS ").append(graphVar).append(vid_alias);
            sb.append("\n");
            sb.append("FROM ").append(link_tab);
            sb.append("\n");
            sb.append("WHERE ");
            sb.append(gidCol).append(" IS NOT NULL");
        }
      
        // useNonTempTabs wraps the id query as R and joins one value row VG per graph id, giving
        // the graph variable its full column set. For example: SELECT VG.VNAME_PREFIX ||
        // VG.VNAME_SUFFIX AS G, R.G$RDFVID AS G$RDFVID, ... FROM (...) R, <values> VG WHERE
        // R.G$RDFVID=VG.VALUE_ID.
        if (useNonTempTabs) {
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


          // The three order columns are added only when ctx.projectOrderCols is set and the graph
          // variable is not lexical, the same rule buildSelectListForVar applies. LONG_VALUE
          // always comes last.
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
        // Leaves out internal PP$S$ variables and adds the active graph's name when that graph is
        // a variable or bind variable. A fresh set is returned, so callers may add to it.
        Set<String> vars = getTriplePatternVars(false);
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
      // getBGPVars returns a fresh set, so the pushed BGP's variables, gathered recursively, are
      // added to a local copy.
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
      // Counts only variables of mandatory patterns. The graph variable counts as bound only when
      // contextFlags lacks bit value 4.
      Set<String> bgpVars = getMandatoryTriplePatternVars(false);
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
      // Projected variables plus every lexical variable that shouldRejectVar accepts, so lexical
      // variables also reach the select list and receive their $RDFTERM column.
      Set<String> vars = new HashSet<String>();
      vars.addAll(projectVars);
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
        // Computed lazily from objVars and subPredGraphVars through QueryUtils.getDistinctVars and
        // then cached. extractVariables resets it to null whenever blocks change.
        if (null == lobVars) {
            lobVars = QueryUtils.getDistinctVars(objVars, subPredGraphVars);
        }
        return Collections.unmodifiableSet(lobVars);
    }

    public Set<String> getVcVars() {
        return Collections.unmodifiableSet(subPredGraphVars);
    }
    
    public boolean refsNonExistingTerm() {
        // Only mandatory patterns are checked. One constant subject, predicate or object missing
        // from the value table is enough to return true.
        for(int i=0;i<bgp.optionalTbStartIdx;i++) {
            TriplesBlock tb = bgp.TBList.get(i);
            if(!tb.getSubject().exists()
               || !tb.getPredicate().exists()
               || !tb.getObject().exists()) return true;
        }
        return false;
    }
    /*
     * Generate SQL for a single BGP.
     */
    public String toSQL( )
    throws RDFException
    {        
        // clear lex variables from filters
        if ( ! ctx.disableLocalLexFilterOpt) 
           clearLexVarsFromFilters();
        // optimize triple patterns
        popVarsToJoin();
        // extract aliases in the hints and filters
        extractVarAliases();
        // update data structure for auxiliary filter values
        updateVarAliasesForAuxValues();
        
        // Steps above run in a fixed order. popVarsToJoin must precede extractVarAliases, which
        // registers only joined variables with the hint generator. updateVarAliasesForAuxValues
        // needs auxVarMappedAliases from popSPMAuxTabsInfo. The auto hints below must be added
        // before generateHint reads the user hint.
        addAutoOptimizerHints();
        // Gives the hint generator the link and value aliases that SPM rewriting removed, and the
        // SP, MV and PC aliases it added, before the hint text is produced.
        hintG.setSPMInfo(excludedTripleTabs, excludedValueTabs, svpAliasSet, mvpAliasSet, pcnAliasSet);
        sqlHint = hintG.generateHint();
        
        if(ctx.useBloomFilter){
            int idx = 0;
            boolean sameAs_exist = false;
            for(TriplesBlock tb: bgp.TBList){
                if(tb.getPredicate().getName().equalsIgnoreCase("http://www.w3.org/2002/07/owl#sameAs")){
                    if(!sameAs_exist){
                        if(sqlHint.length() == 0)
                            sqlHint = "/*+ ";
                        else
                            sqlHint = sqlHint.replace("*/","");
                    }
                    sameAs_exist = true;
                    sqlHint = sqlHint.concat("NO_INDEX(" + getLinkAliasPfx() + idx + ") ");         
                    sqlHint = sqlHint.concat("PX_JOIN_FILTER(" + getLinkAliasPfx() + idx + ") ");
                }
                idx++;
            }
            if(sameAs_exist)
                sqlHint = sqlHint.concat("*/ ");
        }
        
        // update leading table order if needed
        // check if turn off leading options
        queryOptions = hintG.getQueryOptions();
        // initialize link table
        initLinkTab();
        // get leading table info
        if (! queryOptions.containsKey(Hint.QueryOption.NO_OPT_TRANS_FOR_LEADING))
            hint0leadPosMap = hintG.getTransOrderMap();
        
        // Must follow the leading-order map above, because it orders optLinkAliasList, which
        // buildGidExpr and the graph joins in buildWhere read.
        genOptGIDJoinList();
        
        // Runs after the SPM maps exist, so each id column is already rerouted. The filters and
        // optimizePPStartEndNodes use these ids.
        extractVarIDs();
        
        if(ctx.startPPOpt)
           optimizePPStartEndNodes();
        // Secondary filters and ancillary operators are pulled out of the filters before the
        // select list is built. The ancillary operators become extra select columns, and a
        // non-empty secondary list turns on NO_MERGE and the outer wrapper.
        List<Filter> sf_list = getSecondaryFilters();
        
        List<String[]> ancOps = getAncillaryOps();
        // buildWhere runs before buildSelect because it records optional projection conditions in
        // optVarProjCondMap that the select list then uses. buildSelect in turn sets distinctCLOB
        // and needCLOBVars, which are read below.
        String where = buildWhere();
        String with = buildWithClause();        
        String selectStub = "";
        try {
           // DISTINCT is used only for a graph query with no triples that scans the link table
           // itself. NO_MERGE is requested when secondary filters will wrap this query.
           selectStub = buildSelect(sf_list.size() > 0, 
                   isGraphQuery() && getNumTriples() == 0
                                && (ctx.optDistinctGQuery == null || ctx.disableGMVOpt), false, ancOps);
        } catch(SQLException e) { throw new RDFException(e.getMessage(), e); }
        String from = buildFrom();
        String sqlStub = with + selectStub + "\n" + from + "\n" + where;
        // Each filter receives the SQL stub built so far together with four variable sets, and its
        // rendered condition text is appended after the WHERE clause.
        String sfCondition = applyFilters(sqlStub, getBGPAndPushedVars(), getProjectVars(), getAllLexVars(), getBGPVars());
        
        String rownumCondition = "";
        // A graph query with no triples and no graph variable only needs to show that a graph
        // exists, so at most one row is returned.
        if(isGraphQuery() && getNumTriples() == 0 && graphVar == null) // existential query
             rownumCondition = " AND ROWNUM < 2";
        String rawCode = sqlStub + sfCondition + rownumCondition;
        // The CLOB wrapper and then the secondary-filter wrapper are applied in that order, so the
        // secondary-filter query is always the outermost when both apply.
        if(distinctCLOB) {
            try {
                rawCode = wrapForClobs(rawCode);
            } catch(SQLException e) { throw new RDFException(e.getMessage(), e); }
        }
        if(sf_list.size() > 0)
            rawCode = wrapForSecondaryFilters(sf_list, rawCode);
        return rawCode;
    }
    
    
    private void clearLexVarsFromFilters() {
        // Filters that contain EXISTS keep their lexical variables; every other filter clears
        // them. toSQL skips this step when ctx.disableLocalLexFilterOpt is set.
        Iterator<Filter> fit = filters.iterator();
        while(fit.hasNext()) {
            Filter f = fit.next();
            if(f.containsExists()) continue;
            f.clearLexVars();
        }
    }

    
    private List<Filter> getSecondaryFilters() throws RDFException {
    	// Collects each filter's extracted secondary part and skips filters that have none. The
    	// list's size decides the NO_MERGE hint and the outer wrapper in toSQL.
    	List<Filter> secList = new ArrayList();
    	Iterator<Filter> fit = filters.iterator();
    	while(fit.hasNext()) {
    		Filter f = fit.next();
    		Filter secFilter = f.extractSecondaryFilter();
    		if(secFilter != null)
    			secList.add(secFilter);
    	}
    	return secList;
    }
    
    private List<String[]> getAncillaryOps() throws RDFException {
    	// Each entry is a pair {function, column}, which buildSelect turns into 'function(column)
    	// as ANC$column'.
    	List<String[]> ancList = new ArrayList();
    	Iterator<Filter> fit = filters.iterator();
    	while(fit.hasNext()) {
    		Filter f = fit.next();
    		ancList.addAll(f.extractAncInfoForPrim());
    	}
    	return ancList;
    }
    
    /*
     * Determine if the BGP is disconnected, meaning some of the triple
     * pattern variables are not joined with others directly or indirectly.
     */
    private boolean isDisconnected() {
        // The seed is the first pattern containing any variable or bind variable. Without one the
        // BGP is reported as connected.
        TriplesBlock seedTB = null;
        for(TriplesBlock tb: bgp.TBList) {
            // if a triple pattern has a variable, we can start from this pattern
            if(tb.getSubject().isVariable() || tb.getSubject().isBindVariable()
               || tb.getPredicate().isVariable() || tb.getPredicate().isBindVariable()
               || tb.getObject().isVariable() || tb.getObject().isBindVariable() ){
                seedTB = tb;
                break;
            }
        }
        if(seedTB == null) return false;
        
        Set<String> connedVarSet = new HashSet();
        Stack<TriplesBlock> tbStack = new Stack();
        Set<TriplesBlock> checkedTBSet = new HashSet();
        String nme;
        tbStack.push(seedTB);
        checkedTBSet.add(seedTB);
        // traverse through each element
        while(!tbStack.isEmpty()) {
            TriplesBlock tb = tbStack.pop();
            TriplesBlock.Element[] elemarr = {tb.getSubject(), tb.getPredicate(), tb.getObject()};
            for(int k = 0; k < elemarr.length; k++){
                nme = elemarr[k].getName();
                if(elemarr[k].isVariable() || elemarr[k].isBindVariable())
                    connedVarSet.add(nme);
                // A pattern joins the component when its subject or object has the current name
                // and is a variable, bind variable or constant with a canonical id, or when its
                // variable predicate has that name. Shared constants therefore link patterns too,
                // for example two patterns with the same subject IRI.
                for(TriplesBlock tb2: bgp.TBList) {
                    if(((tb2.getSubject().isVariable() || tb2.getSubject().isBindVariable() 
                          || tb2.getSubject().getCanonicalID() != null) && tb2.getSubject().getName().equals(nme))
                       || ((tb2.getPredicate().isVariable() || tb2.getPredicate().isBindVariable())
                             && tb2.getPredicate().getName().equals(nme))
                       || ((tb2.getObject().isVariable() || tb2.getObject().isBindVariable() 
                             || tb2.getObject().getCanonicalID() != null) && tb2.getObject().getName().equals(nme)) ) {
                        if(checkedTBSet.contains(tb2)) continue;
                        tbStack.push(tb2);
                        checkedTBSet.add(tb2);
                    }
                }
            }
        }
        //check if all the vars are connected
        Set<String> patternVarSet = getTriplePatternVars(true);
        // Every pattern variable, internal ones included, must have been reached; bind variables
        // are compared through getBVStr. Example: in {?a :p ?b . ?c :q ?d} the first pattern
        // reaches only ?a and ?b, so ?c makes the BGP disconnected.
        Iterator<String> vit = patternVarSet.iterator();
        String var;
        while(vit.hasNext()) {
            var = vit.next();
            if(isBindVar(var))
                var = getBindVar(var).getBVStr();
            if(!connedVarSet.contains(var))
                return true;
        }
        return false;
    }
    
    private void setDisconnected() {
        disconnected = isDisconnected();
    }
    
    
    private boolean shouldRejectVar(String var) {
        // Rejects a variable only when contextFlags has bit value 4 and the variable is a BGP
        // variable but not definitely bound. That covers variables seen only in optional patterns
        // and, under that bit, the graph variable. Example: GRAPH ?g {?s :p ?o OPTIONAL {?s :q
        // ?z}} rejects ?z and ?g but accepts ?s and ?o.
        boolean rejectNull = false;
        if((ctx.contextFlags & 4) > 0
           && !(getDefiniteBoundVars().contains(var))
           && getBGPVars().contains(var) )
            rejectNull = true;
        return rejectNull;
    }
    
    private void initLinkTab() {
        
        // The graph filter text comes from ctx.defaultGraph, or from ctx.namedGraphs for a graph
        // query. A virtual model view replaces the link table with vmDefault or vmNamed. Otherwise
        // link_tab is either the name BASIC_TRIPLES with the filter stored in withMap (USE_WITH)
        // or the parenthesised filter used as an inline view.
        String gfilter = "(" + ctx.defaultGraph + ")";
        if(graphQuery)
            gfilter = "(" + ctx.namedGraphs + ")";
        if(ctx.vmViewName != null) {
            link_tab = ctx.vmDefault;
            if(graphQuery)
                link_tab = ctx.vmNamed;
        }
        else {
        	if(queryOptions.containsKey(Hint.QueryOption.USE_WITH)) {
        		link_tab = "BASIC_TRIPLES";
        		withMap.put(link_tab, gfilter);
        	}
        	else
                link_tab = gfilter;
        }
    }
    
	private void genOptGIDJoinList() {
		// Builds one alias per pattern for the graph-id joins. Two hint entries with the same
		// position are a conflict, and then hint order is ignored entirely. Entries whose alias
		// fails isValidTabAlias are dropped without counting as a conflict.
		optLinkAliasList = new ArrayList(bgp.TBList.size());
		// check leading order
        boolean conflictLead = false;
        SortedMap<Integer, String> tranOrderMap = new TreeMap();
        // check validation of order and list
		if(! hint0leadPosMap.isEmpty()){
			Iterator<Map.Entry<String, Integer>> eit = hint0leadPosMap.entrySet().iterator();
			while(eit.hasNext()){
				Map.Entry<String, Integer> ent = eit.next();
				if(! tranOrderMap.containsKey(ent.getValue())) {
					if(isValidTabAlias(ent.getKey().toUpperCase()))
						tranOrderMap.put(ent.getValue(), ent.getKey().toUpperCase());
				}
				else {
					conflictLead = true;
					break;
				}
			}
		}
		// Hinted order is used only without conflicts and when ngJoinFlags lacks bit value 4. The
		// TreeMap hands back the aliases in ascending position.
		if(conflictLead == false && ! hint0leadPosMap.isEmpty()
		   && (ctx.ngJoinFlags & 4) == 0){ 
			// user specification overwrite default setting.
			Iterator<Map.Entry<Integer, String>> teit = tranOrderMap.entrySet().iterator();
			while(teit.hasNext()){
				Map.Entry<Integer, String> tent = teit.next();
				optLinkAliasList.add(tent.getValue());				
			}
		}
		
		// The remaining aliases follow in index order, so each pattern's alias appears exactly
		// once. Example: with link prefix P, hint map {P2:0, P0:1} and three patterns gives [P2,
		// P0, P1].
		int i = 0;
		while(i < bgp.TBList.size()){
			if(! optLinkAliasList.contains(getLinkAliasPfx()+i))
				optLinkAliasList.add(getLinkAliasPfx()+i);
			
			i++;
		}
	}
    
    private boolean isValidTabAlias(String alias) {
    	// Accepts only aliases that start with 'T' and whose text after the link prefix parses to
    	// an index inside TBList. A non-numeric suffix or an out-of-range index makes the alias
    	// invalid.
    	int pos;
    	try {
	    	if(alias.startsWith("T"))
	    			pos = Integer.parseInt(alias.substring(getLinkAliasPfx().length()));
	    	else
	    		return false;
    	} catch(NumberFormatException nfe) {
    		return false;
    	}
    	if(pos < 0 || pos >= bgp.TBList.size()) {
    		return false;
    	}
    	return true;
    }
    
    
    /*
     * Check if the graph id expression should be built as a COALESCE over the link aliases.
     */
    private boolean wantGIDCoalesce() {       
    	// Coalescing graph ids needs ngJoinFlags bit value 1 to be clear. It also needs either a
    	// connected BGP or bit value 2.
    	return ( (ctx.ngJoinFlags & 1) == 0)
    		   && (! disconnected || (ctx.ngJoinFlags & 2) > 0);
    }
    
    /*
     * build gidCol (same as GIDCol in physical DB).  
     * @param zeroDefault: if used for default graph null value should be mapped to 0
     */
    private String buildGidExpr(boolean zeroDefault) {
        // The constant-graph branches run only when graphVar is null. Atom type 1 takes its id
        // from URImap, and type 10 takes name.VALUE_ID.
        String gidvar = "##"; // default graph
        String dgid = null;
        if(graphVar != null) gidvar = graphVar;
        else if(isGraphQuery() && activeGraph.type == 1) {
            dgid = ctx.URImap.get(activeGraph.name);
        }
        else if(isGraphQuery() && activeGraph.type == 9) {
            dgid = getBindVar(gidvar).getIdCol();
        }
        else if(isGraphQuery() && activeGraph.type == 10) {
        	dgid = activeGraph.name + "." + vid_col;
        }

        Set<String> pushvarset = new HashSet();
        if(hasPushedBGP)
            pushvarset = pushedBGP.getBGPAndPushedVars();
        
        StringBuffer gidbuf = new StringBuffer("");
        // exprlength counts COALESCE arguments: one per pattern, one for a pushed graph variable,
        // and one for the trailing 0 or NULL under contextFlags bit value 4. COALESCE is built
        // when bit 4 is set or coalescing is wanted with zeroDefault, and only for more than one
        // argument.
        int exprlength = 0 + bgp.TBList.size();
        if(pushvarset.contains(gidvar)) ++exprlength;
        if((ctx.contextFlags & 4) > 0) // null gid should be excluded
            ++exprlength;
        // Example: two patterns, bit value 4 set, zeroDefault, no pushed graph and no constant
        // graph give COALESCE(<p>0.G_ID, <p>1.G_ID, 0). Each G_ID column first passes through
        // getSPMOptimizedCol.
        if(((ctx.contextFlags & 4) > 0
        	|| wantGIDCoalesce() && zeroDefault) && exprlength > 1) {
            gidbuf.append("COALESCE(");
            for(int i = 0; i < bgp.TBList.size(); i++) {
                String gidbase = getLinkAliasPfx() + i + "." + gidCol; 
                QueryUtils.appendToList(gidbuf, getSPMOptimizedCol(gidbase), ", ", "COALESCE(");
            }
            if(pushvarset.contains(gidvar)) {
                QueryUtils.appendToList(gidbuf, "PBGP." + gidvar + vid_alias, ", ","COALESCE(");
            }
            else if(dgid != null) {
                QueryUtils.appendToList(gidbuf, dgid, ", ","COALESCE(");
            }
            if((ctx.contextFlags & 4) > 0) {
            	if(zeroDefault)
            		QueryUtils.appendToList(gidbuf, "0", ", ","COALESCE(");
            	else
            		QueryUtils.appendToList(gidbuf, "NULL", ", ","COALESCE(");
            }
            gidbuf.append(")");
        }
        else if(optLinkAliasList != null && !optLinkAliasList.isEmpty()) {
            // Without COALESCE, the first alias in optLinkAliasList stands for the graph id, or
            // alias 0 when the list has not been built yet. The graph joins in buildWhere equate
            // the other patterns' G_ID to this expression.
            String gidex = optLinkAliasList.get(0) + "." + gidCol;
            gidbuf.append(getSPMOptimizedCol(gidex));
        }
        else {
            String gidex = getLinkAliasPfx() + "0." + gidCol;
            gidbuf.append(getSPMOptimizedCol(gidex));
        }
        
        return gidbuf.toString();
    }
    
	private String buildGidNVL(String gidex, String replacement) {
		// Under contextFlags bit value 4 a null graph id is replaced, so a row from the default
		// graph compares equal to the replacement expression instead of failing the comparison.
		String c = getSPMOptimizedCol(gidex);
	    if(((ctx.contextFlags & 4) > 0)) {
	        c = "NVL(" + c + "," + replacement + ")";
	    }
	    return c;
    }
    
    /*
     * Return the set of variables that are used in triple patterns in the current BGP.
     */
    private Set<String> getTriplePatternVars(boolean internal_var) {
        // Returns the keys of varset. internal_var true also keeps names beginning with PP$S$.
        Set<String> tp = new HashSet();
        
        Iterator<String> vit = varset.keySet().iterator();
        while(vit.hasNext()) {
            String var = vit.next();
            if(! internal_var && var.startsWith("PP$S$"))
                continue;
            tp.add(var);
        }
        return tp;
    }
    
    private Set<String> getMandatoryTriplePatternVars(boolean internal_var) {
        // Keeps the keys of varset that extractVariables did not mark optional, with the same
        // PP$S$ rule as getTriplePatternVars.
        Set<String> optset = getOptionalBGPVars();
        Set<String> mp = new HashSet();
        
        Iterator<String> vit = varset.keySet().iterator();
        while(vit.hasNext()) {
            String var = vit.next();
            if(! internal_var && var.startsWith("PP$S$"))
                continue;
            if(!optset.contains(var))
                mp.add(var);
        }
        return mp;
    }
    
    /*
     * Build a with clause if necessary.
     */
    public String buildWithClause() {
    	// Returns an empty string when there are no WITH entries. Otherwise it gives, for example,
    	// 'WITH BASIC_TRIPLES AS (<graph filter>)\n', with entries separated by commas in HashMap
    	// order.
    	StringBuffer withBuf = new StringBuffer("");
        if(withMap != null && !withMap.isEmpty()) {
            withBuf.append("WITH ");
            boolean previous = false;
            Iterator<Map.Entry<String,String>> itt = withMap.entrySet().iterator();
            while(itt.hasNext()) {
                Map.Entry<String,String> ent = itt.next();
                if(previous)
                    withBuf.append(",\n");
                previous = true;
                withBuf.append(ent.getKey()).append(" AS (").append(ent.getValue()).append(")");
            }
            withBuf.append("\n");
        }
        return withBuf.toString();
    }
    
	// wrap query with outmost query to get CLOB 
    private String wrapForClobs(String fullCode) throws SQLException {
        // Outer query keeping every inner column plus one CLOB column per variable in
        // needCLOBVars, so the CLOBs stay outside the DISTINCT inner select. A lexical variable
        // gets NULL_CLOB; any other gets a subquery keyed by R.<var>$RDFVID and R.<var>$_PREFIX.
        StringBuffer queryB = new StringBuffer("SELECT R.*");
        String selStr = "";
        Iterator<String> nc_it = needCLOBVars.iterator();
        while(nc_it.hasNext()) {
            String var = nc_it.next();
            if(lexVars.contains(var)) // var is bound to literal
                selStr = RDFConstants.NULL_CLOB;
            else
                selStr = buildSubQForCLOB(var, "R."+var+vid_alias, "R."+var+prefix_alias);
            QueryUtils.appendToList(queryB, selStr + " AS " + var + longLit_alias, "\n, ", "");
        }
        return queryB + "\nFROM (" + fullCode + ") R";
    }
    
    private String wrapForSecondaryFilters(List<Filter> sf_list, String fullCode) throws RDFException {
    	// get set of secondary join vars
    	Set<String> sjvars = new HashSet();
    	// Gathers the variables the secondary filters must join to the value table. Each is given
    	// a fresh value alias numbered from 0, and every other BGP or pushed variable is read as
    	// R.<var> from the wrapped query.
    	Iterator<Filter> fit = sf_list.iterator();
    	while(fit.hasNext()) {
    		Filter f = fit.next();
    		sjvars.addAll(f.getSecondaryJoinVars());
    	}
    	// assign alias to these secondary vars
        Map<String,String> svaliaMap = new HashMap(); 
        Map<String,String> dummyMap = Collections.emptyMap();
        
        int idx = 0;
        Iterator<String> vit = sjvars.iterator();
        while(vit.hasNext()) {
        	String var = vit.next();
        	svaliaMap.put(var, getValueAliasPfx() + idx);
        	idx++;
        }
        // others should be under the outmost query
        Iterator<String> vt = getBGPAndPushedVars().iterator();
        while(vt.hasNext()) {
        	String v = vt.next();
        	if(! svaliaMap.containsKey(v))
        		svaliaMap.put(v, "R." + v);
        }
        
        StringBuffer queryB = new StringBuffer("");
        queryB.append("SELECT R.*\n");
        queryB.append("FROM\n");
        queryB.append("(").append(fullCode).append(") R\n");
    	vit = sjvars.iterator();
    	while(vit.hasNext()) {
    		String var = vit.next();
        	String valias = svaliaMap.get(var);
        	
            queryB.append(", ").append(values_tab).append(" ").append(valias).append("\n");            
        }
        // (1=1) gives the AND-joined conditions below a fixed start, so the wrapper is valid even
        // with no secondary join variables.
        queryB.append("WHERE (1=1)");
        
    	vit = sjvars.iterator();
    	while(vit.hasNext()) {
    		String var = vit.next();
        	String valias = svaliaMap.get(var);         
        	// Example: secondary variable X with alias <v>0 adds '<values> <v>0' to FROM and
        	// 'R.X$RDFVID = <v>0.VALUE_ID' here, making X's value columns available to the filter.
        	queryB.append("\n").append("AND ").append("R." + var + "$RDFVID" + " = " + valias + ".VALUE_ID");
        }
    	
    	fit = sf_list.iterator();
    	while(fit.hasNext()) {
    		Filter f = fit.next();
    		// if inside SPM query. we need to transform column name. 
    		f.setSpmValueColMapping(spmValColMap);
    		// Filters are rendered against value aliases only. The empty id map gives them no id
    		// columns, and the SPM value mapping is set first so rerouted columns are used.
    		queryB.append("\n").append("AND ").append(f.toSQL(svaliaMap, dummyMap, ctx.funcTypeMap, ctx.funcHandMap));
    	}
        return queryB.toString();
    }
    
    /*
     * Build the select clause of this BGP.
     */
    private String buildSelect(boolean nomerge, boolean distinct, boolean topDown, List<String[]> ancList)
    throws SQLException {
        // Builds one select-list entry per BGP or pushed variable. nCLOBVars, the lexical
        // variables, decides which variables also get a $RDFTERM column and lose their order
        // columns.
        StringBuffer queryB = new StringBuffer("");
        Set<String> nCLOBVars = getAllLexVars();
        Set<String> pushvarset = new HashSet();
        
        if(hasPushedBGP)
            pushvarset.addAll(pushedBGP.getBGPAndPushedVars());
        
        Iterator<String> vit = getBGPAndPushedVars().iterator();
        while(vit.hasNext()) {
            String var = vit.next();
            QueryUtils.appendToList(queryB, 
            	                    buildSelectListForVar(var, pushvarset, distinct, topDown, nCLOBVars), ",\n", "");
        }
         
        // contextFlags bit value 1 projects pattern 0's CTXT2 column, or NULL without patterns.
        // Bit value 2 projects a COALESCE over every pattern's CTXT2. Both are named <p>0_CTXT2.
        if ((ctx.contextFlags & 1) > 0) {
            if (bgp.TBList.size() > 0) {
               QueryUtils.appendToList(queryB, " " + getLinkAliasPfx() + "0.CTXT2 as " + getLinkAliasPfx() + "0_CTXT2 ", ",\n", "");
            } else {
               QueryUtils.appendToList(queryB, " NULL as " + getLinkAliasPfx() + "0_CTXT2 ", ",\n", "");
            }
        } else if ((ctx.contextFlags & 2) > 0) {
            StringBuffer coalesceClause = new StringBuffer();
            if (bgp.TBList.size() > 1) {
                coalesceClause.append(" COALESCE(" + getLinkAliasPfx() + "0.CTXT2");
                for (int i=1; i < bgp.TBList.size() ; i++) {
                    coalesceClause.append  (", " + getLinkAliasPfx() + i + ".CTXT2");
                }
                coalesceClause.append(") ");
            } else if (bgp.TBList.size() == 1) {
                coalesceClause.append(" " + getLinkAliasPfx() + "0.CTXT2 ");
            } else {
            	coalesceClause.append(" NULL ");
            }
            QueryUtils.appendToList(queryB, coalesceClause.toString() + " as " + getLinkAliasPfx() + "0_CTXT2 ", ",\n", "");
        }
        
        // Ancillary operators from the filters become extra columns named ANC$<column>.
        Iterator<String[]> ait = ancList.iterator();
        while(ait.hasNext()) {
        	String[] cols = ait.next();
        	QueryUtils.appendToList(queryB, (cols[0] + "(" + cols[1] + ")" + " as " + "ANC$" + cols[1]), ",\n", "");
        }
        
        // A BGP with nothing to project still needs a select list, so the constant 1 is used.
        if(queryB.length() == 0)
            queryB.append(" 1\n"); // constant query
        
        // The top-down option adds a BGP$<id> column taken from pattern 0's subject, SPM-mapped,
        // or the constant 1 when there are no patterns.
        if(ctx.topDownOpt){
            if(bgp.TBList.size() > 0){
                QueryUtils.appendToList(queryB, getSPMOptimizedCol(getLinkAliasPfx() + 0 + "." + subjectCol) + " AS BGP$" + getId(), ",\n","");
            }else{
                QueryUtils.appendToList(queryB, "1 AS BGP$" + getId(), ",\n","");
            }
        }
        
        String nomgStr = "";
        if(nomerge) nomgStr = "/*+ NO_MERGE */ ";
        String distStr = "";
        if(distinct) distStr = "DISTINCT ";
        return "SELECT " + nomgStr + distStr + sqlHint + queryB.toString();
    }
    
    private String buildVTYPCaseForVar(String var) {
        return QueryUtils.buildVTYPCaseForVar(var);
    }
    
    private String wrapForOptProjCondition(String condition, String projectionStr) {
        if(condition != null)
            return "(CASE WHEN (" + condition + ") THEN " + projectionStr + " ELSE NULL END)";
        else
            return projectionStr;
    }
  private String buildSelectListForVar(String varName, Set<String> pbgpVars, boolean clobDistinct, boolean compand4ResultTable, Set<String> needTermVars)
    throws SQLException
  {
         // Picks the source of a variable's columns. In result-table mode it reads R.<var>; with a
         // value alias it reads value-table columns through the SPM mappings; otherwise it reads
         // the pushed BGP's PBGP.<var> columns. Each row of selectionArray is an expression and a
         // suffix.
         StringBuffer selectList = new StringBuffer("");
         String vnameSubstr;

         String valuesTabAlias = varAliases.get(varName);
         String constVar = "PBGP." + varName;
         String subqueryVar = "R." + varName;
         String optProjCond = optVarProjCondMap.get(varName);
         // Normalises VALUE_TYPE: null stays null, 'UR' or 'URI' gives URI, 'BN' or 'BLN' gives
         // BLN, and anything else gives LIT.
         String vtypeExpr = " (CASE WHEN " + getSPMOptimizedValCol(valuesTabAlias + "." + "VALUE_TYPE") + 
                    " IS NULL THEN NULL WHEN " + getSPMOptimizedValCol(valuesTabAlias + "." + "VALUE_TYPE") +
                    " IN ('UR','" + "URI" + "') THEN '" + "URI" + "'\n" +
                    " WHEN " + getSPMOptimizedValCol(valuesTabAlias + "." + "VALUE_TYPE") + 
                    " IN ('BN', '" + "BLN"  + "') THEN '" + "BLN"  + "'\n" +
                    " ELSE '" + "LIT" + "'\n" +
                    "END) ";
         String[][] selectionArray = null;
         // Row 10, LONG_VALUE, is left out when the select is DISTINCT (wrapForClobs adds it
         // later) or in result-table mode, which buildSelect's call from toSQL never requests.
         if (clobDistinct || compand4ResultTable)
               selectionArray = new String[10][2];
         else
           selectionArray = new String[11][2];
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
            // For a bind variable, the prefix column is first converted through
            // QueryUtils.wrapClobToChar, and that converted form feeds the value, prefix and term
            // expressions.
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
            // A bind variable's term table gives no order columns, so the number, date and order
            // type are computed from the term's CANONTERMSTR().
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
            // Outside DISTINCT mode the CLOB column comes from buildOptClobColRef, which receives
            // the id and prefix expressions already built in rows 2 and 3.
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
            // With no value alias the variable must come from the pushed BGP, so every column is
            // the matching PBGP.<var> column. The id column still goes through getLocalVIDCol.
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
         
         // Projected variables emit the full column set; any other variable emits only
         // <var>$RDFVID, which joins and filters still need. With DISTINCT the variable is also
         // marked for the CLOB wrapper.
         if (getProjectVars().contains(varName))
         {  
            if (clobDistinct)
            {   // Mark varName as the one that will reference CLOBs
                this.distinctCLOB = true;
                this.needCLOBVars.add(varName);
            }
            for (int lineIdx = 0; lineIdx < selectionArray.length; lineIdx++)
            {
                 // Rows 7 to 9 (order number, date and type) are emitted only when
                 // ctx.projectOrderCols is set and the variable is not lexical; every other row is
                 // always emitted. Each expression is wrapped in the variable's optional
                 // projection condition.
                 if (lineIdx < 7 || lineIdx > 9 || ctx.projectOrderCols && !needTermVars.contains(varName))
                   QueryUtils.appendToList(selectList,
                   /* select expression: actual variable or its NULL binding */
                        wrapForOptProjCondition (optProjCond, selectionArray[lineIdx][0]) + " AS " + varName + selectionArray[lineIdx][1],
                                ", ",
                                "");
            }
            // Lexical variables add a $RDFTERM column. It is composed from the value columns,
            // copied from R in result-table mode, or taken from PBGP.<var>$RDFTERM.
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
  
  private String buildRDFTermForVar(String varName)
  {
    // A bind variable reads its term table, with the prefix column converted by wrapClobToChar.
    // Other variables read their value alias through the SPM mapping. vidStr carries the
    // LONG_VALUE column, which genVNameSubstr receives in its second argument.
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
      String valuesTabAlias = varAliases.get(varName);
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
    // Wraps the four parts into SEM_APIS.COMPOSE_RDF_TERM(term, type, literal type, language), the
    // expression used for every $RDFTERM column.
    return "SEM_APIS.COMPOSE_RDF_TERM(" + rdfTermOrSubstr + "," +
                      vtypeStr + "," + litTypeStr + "," + languageTypeStr + ")";
  }

  private String getLocalVIDCol(String varName, Set<String> pbgpVars)
  {    
    // Checked in order: a bind variable's id column; the graph variable, as buildGidExpr(false); a
    // pattern variable by role; then a pushed variable's PBGP.<var>$RDFVID. Anything else yields
    // an empty string. Example: ?x as subject of patterns 0 and 2 with no hints gives
    // <p>0.START_NODE_ID.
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
       if (varset.get(varName).equalsIgnoreCase("Subject"))  
          localVIDCol = extractFirstOutgoingEdge(varName) + "." + subjectCol;
       else if (varset.get(varName).equalsIgnoreCase("Predicate"))
          localVIDCol = extractFirstTableAlias(varName) + "." + predicateCol;
       else
       {
          // Objects use the canonical end-node column unless ctx.useExactValue is set; buildWhere
          // makes the same choice, so joins and projections agree.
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
  
  private String buildFrom() throws RDFException 
  {
      // FROM order is fixed: pushed BGP, patterns, SVP, PCN and MVP tables, lateral paths, the
      // graph-only table, value tables, bind-variable tables, and DUAL as the fallback.
      StringBuffer from = new StringBuffer("");
      if (hasPushedBGP)
        QueryUtils.appendToList(from, new StringBuilder().append(pushedBGPAlias).append(" ").append("PBGP").toString(), ", ", "");
      
      // Lateral path descriptors are collected in a set sorted by the pattern they depend on and
      // emitted after the other items.
      SortedSet<LateralPPDesc> latPps = new TreeSet<LateralPPDesc>();
      int pathCounter = 0;
      for (TriplesBlock curBlock : bgp.TBList)
      {
         if (curBlock.hasPropertyPath())
         {
            boolean latOptPpFound = false;
            LateralPPDesc[] latOptPPReqArr = null;
            // A path is tried as lateral only when this block is selective or ctx.forceLatPPOpt is
            // set, and lateralPPEnabled holds.
            if ((localSelectivity == 1 || ctx.forceLatPPOpt) && lateralPPEnabled())
            {
              latOptPPReqArr = new LateralPPDesc[1];
              latOptPpFound = isLateralOptimizable(curBlock, pathCounter, latOptPPReqArr);
            }
            // A lateral path that would form a dependency cycle with the ones already chosen falls
            // back to the ordinary translation.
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
              ppSQL = ppClauses + "\n" + ppSQL;
              QueryUtils.appendToList(from, 
                                      "\n(/*PP[*/" + ppSQL + "/*]PP*/) " + getLinkAliasPfx() + pathCounter,
                                      ", ", "");
            }
          }
          else // Take the short cut - treat as a simple triple pattern.
          {
            // A simple pattern whose link alias an SPM table covers is left out. pathCounter still
            // advances, so alias numbers always equal TBList indexes.
            if (!excludedTripleTabs.contains(getLinkAliasPfx() + pathCounter))
              QueryUtils.appendToList(from, link_tab + " " + 
                                            getLinkAliasPfx() + pathCounter, ", ", "");
          }
          pathCounter++;
       }
       // One SP table per surviving cluster, qualified by the network owner and quoted.
       // addSPMTabDatasetConstraints may turn it into an empty subquery, and ctx.spmUsedInQuery is
       // set for each table added.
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
       // MV tables take the first table of each predicate's set. Unlike the SP and PC names, the
       // owner is quoted here as well.
       for (SPMColDesc mvpTripPred : mvpPredList)
       {
         String mvpTabName = null;
         try
         {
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
      
      try
      {  // Lateral joins are added after the other FROM items.
        // Lateral paths come after every other item because each one references its dependent
        // pattern's columns.
        addLateralPropertyPaths(from, latPps);
      }
      catch (SQLException e)
      {
         throw new RDFException(e.getMessage(), e);
      }
      // A graph query with no patterns still needs a row source for graph ids, so it reads the
      // precomputed distinct-graph query or the link table as alias <p>0.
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
        // Bind variables use their own tables below. Value aliases that SPM value mapping replaced
        // are skipped, because their columns come from SPM tables.
        if (!isBindVar(var))
        {
           String valueTableAlias = varAliases.get(var);
           // Skip value table aliases which are marked as excluded.
           if (excludedValueTabs.contains(valueTableAlias))
             continue;
    
           QueryUtils.appendToList(from, values_tab + " " + varAliases.get(var), ", ", "");
        }
      }      
      for (ASTTripleAtom.BindVar bv : bindVarsToJoin)
        QueryUtils.appendToList(from, bv.getAlias() + " " + bv.getAlias(), ", ", "");

      if (from.length() == 0) // If FROM is still empty, select from DUAL.
        from.append("DUAL");
      return "FROM " + from.toString();
  }
    
    /**
     * This method generates the lateral property path code
     * @param sb - The buffer to store the LATERAL PP code
     * @param latPPPreds - The set of lateral PPs to process
     * @throws SQLException 
     */
    private void addLateralPropertyPaths(StringBuffer sb, SortedSet<LateralPPDesc> latPPPreds) throws SQLException
    {        
        // Process all the property paths in the order provided
        for(LateralPPDesc ppDesc : latPPPreds)
        {
            // What is the gid expression
            String gExpr = "null";
            // In a graph query the path is restricted to the dependent pattern's graph id and
            // flagged as fixed; otherwise null and 0 are passed.
            String isFixedGraph = "0";
            
            if(isGraphQuery()){
                gExpr = getLinkAliasPfx() + ppDesc.depAlias + "." + gidCol + "";
                isFixedGraph = "1";
            }
            
            //////////////// Same for each sdo_rdf_pp call //////////////////
            StringBuffer context = new StringBuffer("");

            // The context arguments are positional in the table-function call. Their order is
            // options, flag, models, index name, index id, index status, view name, default GIDs,
            // named GIDs, default model ids, default models, owner and network name.
            context.append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.queryOptions))).append("\n");
            context.append(",").append(ctx.optionsFlag).append("\n");
            context.append(",").append(QueryUtils.buildSQLCollectionStr("MDSYS.RDF_MODELS", ctx.models));
            context.append(",").append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.precompIdxName))).append("\n");
            context.append(",").append(ctx.precompIdxID).append("\n");
            context.append(",").append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.idxStatus))).append("\n");
            context.append(",").append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.vmViewName))).append("\n");
            
            // Default graph ids, named graph ids and default model ids
            context.append(",").append(QueryUtils.buildSQLCollectionStr("SYS.ODCINumberList", ctx.defaultGIDs, ctx));
            context.append(",").append(QueryUtils.buildSQLCollectionStr("SYS.ODCINumberList", ctx.namedGIDs, ctx));
            context.append(",").append(QueryUtils.buildSQLCollectionStr("SYS.ODCINumberList", ctx.defaultMIDs, ctx));

            context.append(",").append(QueryUtils.buildSQLCollectionStr("MDSYS.RDF_MODELS", ctx.defaultModels));

            context.append(",").append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.clnNetworkOwner))).append("\n");
            context.append(",").append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.clnNetworkName))).append("\n");

            // compute maximal property path expansion
            int ppMaxDepth = QueryUtils.getMaxPPDepth(queryOptions);
            
            // Non-range paths over a schema property are not expanded unless
            // that optimization is disabled
            if(ppDesc.ppType != LateralPPDesc.PPTypes.RANGE_FORWARD &&
               ppDesc.ppType != LateralPPDesc.PPTypes.RANGE_REVERSE &&
                    QueryUtils.isSchemaProperty(ppDesc.ppPred) && !ctx.disableSPPOpt)
                ppMaxDepth = 0;
            //////////////// end of same stuff //////////////////
            
            // Compute value for join columns
            String panchor = "null";
            // The anchor argument fixes the path's start node and the backward argument its end
            // node; each defaults to null. Forward types put the join column in the anchor for a
            // SUBJ join and in backward for an OBJ join, and reverse types swap them. Example:
            // PLUS_FORWARD joined at SUBJ passes the join column as the anchor.
            String pfrontier = ppDesc.ppPredId;
            String sbackward = "null";
            String isStar = "0";
            String min = "null";
            String max = "null";
            String exact = "0";
            
            if (ppDesc.ppType == LateralPPDesc.PPTypes.PLUS_FORWARD)
            {
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    panchor = ppDesc.ppJoinCol;
                else
                    sbackward = ppDesc.ppJoinCol;
            }
            else if (ppDesc.ppType == LateralPPDesc.PPTypes.PLUS_REVERSE)
            {
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    sbackward = ppDesc.ppJoinCol;
                else
                    panchor = ppDesc.ppJoinCol;
            }
            else if (ppDesc.ppType == LateralPPDesc.PPTypes.STAR_FORWARD)
            {
                isStar = "1";
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    panchor = ppDesc.ppJoinCol;
                else
                    sbackward = ppDesc.ppJoinCol;
            }
            else if (ppDesc.ppType == LateralPPDesc.PPTypes.STAR_REVERSE)
            {
                // Set the star flag and invert the anchor/backward columns
                // to simulate the reverse property path.
                isStar = "1";
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    sbackward = ppDesc.ppJoinCol;
                else
                    panchor = ppDesc.ppJoinCol;
            }
            else if (ppDesc.ppType == LateralPPDesc.PPTypes.RANGE_FORWARD)
            {
                // Range types also pass the minimum and maximum occurrences and 1 or 0 for an
                // exact range.
                min = String.valueOf(ppDesc.minOcc);
                max = String.valueOf(ppDesc.maxOcc);
                exact = (ppDesc.exact ? "1" : "0");
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    panchor = ppDesc.ppJoinCol;
                else
                    sbackward = ppDesc.ppJoinCol;
            }
            else if (ppDesc.ppType == LateralPPDesc.PPTypes.RANGE_REVERSE)
            {
                min = String.valueOf(ppDesc.minOcc);
                max = String.valueOf(ppDesc.maxOcc);
                exact = (ppDesc.exact ? "1" : "0");
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    sbackward = ppDesc.ppJoinCol;
                else
                    panchor = ppDesc.ppJoinCol;
            }
            
            // Generate all the column used in join...
            panchor = getSPMOptimizedCol(panchor);
            sbackward = getSPMOptimizedCol(sbackward);
            gExpr = getSPMOptimizedCol(gExpr);
            
            // Build the table variable
            String drawTabExpr = 
                "mdsys.sdo_rdf.sdo_rdf_pp(" + 
                panchor + "," +
                pfrontier + "," +
                sbackward + "," +
                gExpr + "," +
                isFixedGraph + "," +
                isStar + "," +
                ppMaxDepth + "," +
                context.toString();
            
            // min, max and exact are appended only when range support is enabled. An SPM table
            // literal is appended only when SPM support and ctx.spmPPEnabled are on and a table
            // exists for the predicate.
            if (this.lateralPPRangeEnabled())
            {
                drawTabExpr += "," + min + "," + max + "," + exact;
                if (this.lateralPPSpmEnabled())
                {
                    // Do we have an enabled SPM (for the PP) in the list of SPM?
                    if (ctx.spmPPEnabled)
                    {
                        String spmTabForPP = QueryUtils.getSPMTabForPP(ctx, ppDesc.ppPredId);
                        if (spmTabForPP != null)
                            drawTabExpr += "," + QueryUtils.enquoteLiteral(spmTabForPP);
                    }
                    
                }
            }
                
            drawTabExpr += ")";
            
            // Do we allow the duplicate or do we filter them out ?
            String sqlQualifier = "DISTINCT";
            // Duplicates are removed with DISTINCT unless ctx.allowPPDup is set. Reverse types
            // swap START_NODE_ID and CANON_END_NODE_ID in the select list, so outer joins can
            // treat every lateral view in forward orientation.
            if (ctx.allowPPDup)
                sqlQualifier = "";
            
            // Does this PP is using the reverse orientation
            if (ppDesc.ppType == LateralPPDesc.PPTypes.PLUS_REVERSE ||
                ppDesc.ppType == LateralPPDesc.PPTypes.STAR_REVERSE ||
                ppDesc.ppType == LateralPPDesc.PPTypes.RANGE_REVERSE)
            {
                // Swap the subject and end columns in the select list
                QueryUtils.appendToList(sb,
                                        "\nLATERAL (/*PP[*/SELECT " + sqlQualifier + " " + subjectCol + " AS " + canonObjCol + 
                                        ", " + canonObjCol + " AS " + subjectCol + "" +
                                        ", " + gidCol + 
                                        " FROM TABLE(" +
                                        drawTabExpr +
                                        ")/*]PP*/) " +
                                        getLinkAliasPfx() + ppDesc.alias, 
                                        ", ", "");                
            }
            else
            {
                // Forward orientation: keep the columns as they are
                QueryUtils.appendToList(sb,
                                        "\nLATERAL (/*PP[*/SELECT " + sqlQualifier + " " + subjectCol + 
                                        ", " + canonObjCol + 
                                        ", " + gidCol + 
                                        " FROM TABLE(" +
                                        drawTabExpr +
                                        ")/*]PP*/) " +
                                        getLinkAliasPfx() + ppDesc.alias, 
                                        ", ", "");
            }
        }
    }
    
    /**
     * Tells whether the table index belongs to an optional table.
     */
    private boolean isOptionalTidx(int tidx){
        // Indexes from optionalTbStartIdx on are optional, because TBList holds mandatory patterns
        // first.
        return tidx >= bgp.optionalTbStartIdx;
    }
    
    private boolean isOptionalLinkAlias(String linkAlias){
        // Only aliases starting with 'T' are parsed. Any other alias, such as an SPM alias or VG,
        // counts as not optional.
        if(linkAlias.startsWith("T")){
            return isOptionalTidx(Integer.parseInt(linkAlias.substring(getLinkAliasPfx().length())));        
        }
        return false;
    }

    private boolean isOptionalLinkRef(String linkRef){
        // Splits at the first dot and tests the alias part.
        return isOptionalLinkAlias(linkRef.split("\\.")[0]);
    }

    private boolean isFullOuterJoin(String t1Att, String t2Att){ 
        // True only when both sides are optional patterns. Such pairs cannot carry two (+)
        // markers, so the callers in buildWhere skip them and mark the variable instead.
        return isOptionalLinkAlias(t1Att) && isOptionalLinkAlias(t2Att);
    }

	private String buildWhere() throws RDFException {
		// Builds WHERE in sections: pushed-BGP joins, value-table joins, constant terms per
		// pattern, subject and object variable joins, predicate variable joins, graph joins, CTXT2
		// joins, and SPM dataset constraints. It ends with (1=1) if nothing was added.
		StringBuffer resBuf = new StringBuffer("");
		
		// Despite its name, mandatoryBGPVars holds every pattern variable, internal and optional
		// ones included.
		Set<String> mandatoryBGPVars=getTriplePatternVars(true);
		Set<String> optionalBGPVars=getOptionalBGPVars();
		Set<String> pushedVarSet=new HashSet<String>();
		if (hasPushedBGP) {
			pushedVarSet.addAll(pushedBGP.getDefiniteBoundAndPushedVars());
		}

		// '##' is the same placeholder buildGidExpr uses when there is no graph variable.
		String graphVarName="##";
        if (graphVar!=null) {
        	graphVarName=graphVar;
        }
        
        // zeroDefault makes the graph-id expression end with 0 under contextFlags bit value 4, so
        // the default graph compares as 0 instead of null.
        String ngIDExpr=buildGidExpr(true);
        String objColToUse=canonObjCol;
        if (ctx.useExactValue) {
        	objColToUse=exactObjCol;
        }
		
	    Set<String> lexvars=getAllLexVars();
	    // Mandatory variables shared with the pushed BGP are joined to it, except the graph
	    // variable, which is handled below. Lexical ones compare $RDFTERM with a term composed
	    // from this side, and the others compare ids.
	    if (hasPushedBGP) {
		     Set<String> commonVars=QueryUtils.getCommonVars(getMandatoryTriplePatternVars(false), pushedVarSet);
		     for (String var:commonVars) {
		    	 if (var.equals(graphVarName)) {
		    		 continue;
		    	 }
		    	 if ((lexvars.contains(var))) {
		    		 String rhs=buildRDFTermForVar(var);
		    		 QueryUtils.appendToList(resBuf,"PBGP."+var+term_alias+" = "+rhs," AND\n","");
		    	 } else {
		    		 QueryUtils.appendToList(resBuf,"PBGP."+var+vid_alias+" = "+
		    				 getSPMOptimizedCol(getLocalVIDCol(var,pushedVarSet))," AND\n",""); 
		    	 }
		     }
	    }
	    
	    boolean graphVarIsOptional=false;
	    // Joins each value alias to its variable's first link column, skipping bind variables and
	    // variables absent from the patterns. A value alias removed by SPM mapping leaves the
	    // placeholder 1=1. A variable seen in optional patterns gets (+) on the value side.
	    for (String s :this.variablesToBeJoined) {
	    	if (isBindVar(s)) {
	    		continue;
	    	}
	    	if (!mandatoryBGPVars.contains(s)) {
	    		continue;
	    	}
	    	String valAlias=varAliases.get(s);
	    	if (excludedValueTabs.contains(valAlias)) {
	    		QueryUtils.appendToList(resBuf,"1=1"," AND\n","");
	    		continue;
	    	}
	    	String v=varset.get(s);
	    	boolean isOptional=optionalBGPVars.contains(s);
	    	String otherTA=null;
	    	String otherCol=null;
	    	
	    	if(v.equalsIgnoreCase("Subject")) {
	    		otherTA=extractFirstOutgoingEdge(s);
	    	    otherCol=subjectCol;
	    	} 
	    	if (v.equalsIgnoreCase("Object")) {
	    		otherTA=extractFirstIncomingEdge(s);
	    		otherCol=objColToUse;
	    	} 
	    	if (v.equalsIgnoreCase("Predicate")) {
	    		otherTA=extractFirstTableAlias(s);
	    		otherCol=predicateCol;
	    	}
	    	// When the graph variable's first occurrence is in an optional pattern, no value join
	    	// is made here. The flag makes the graph section add a VG join instead.
	    	if (this.graphVar!=null && this.graphVar.equals(s)) {
	    		if (isOptionalLinkAlias(otherTA)) {
	    			graphVarIsOptional=true;
	    		   continue;	
	    		}	    		
	    	}
	    	
	    	QueryUtils.appendToList(resBuf,valAlias+"."+vid_col + (isOptional ? "(+)" : "") + " = "+
	    			getSPMOptimizedCol(otherTA+"."+otherCol),
	    			" AND\n",""); 
	    }
	    
		
		int tCounter=0;
		// Per pattern, each non-variable position is bound to its constant. The value used is the
		// canonical id (commented with the value name when ctx.dmpSQL), a bind variable's id
		// column, or name.VALUE_ID for another bind form.
		for (TriplesBlock tb:bgp.TBList) {	
			
			TriplesBlock.Element e=tb.getSubject();
			TriplesBlock.Element p=tb.getPredicate();
			TriplesBlock.Element o=tb.getObject();		     
		    
			Long id;
			String edgeSideIDstr;
			Long predID;
			String predIDstr;
			Long oID;
			String oIDstr;
			
			if (!e.isVariable()) {
				id = e.getCanonicalID();
				edgeSideIDstr="";
				if (id!=null) {
					edgeSideIDstr=id.toString();	
					if (ctx.dmpSQL) {
						edgeSideIDstr+=QueryUtils.wrapWithSQLComment(e.getValueName());	
					}
				}				
				
				
				if (e.isBindVariable()) {
		    		 ASTTripleAtom.BindVar bv=new ASTTripleAtom.BindVar(e.getName());
		    		 ASTTripleAtom.BindVar bvObj=getBindVar(bv.bvName);
		    		 edgeSideIDstr=bvObj.getIdCol();
		    	}									
		 
				if (e.isOraBindVariable()) {
		    		 edgeSideIDstr=e.getName()+"."+vid_col;
		    	}
				
				// An existing term is matched by equality, with (+) for an optional pattern. A
				// missing term uses the never-true subquery for mandatory patterns and the
				// outer-join form for optional ones.
				if  (e.exists()){ 
					QueryUtils.appendToList(resBuf, getSPMOptimizedCol(getLinkAliasPfx()+tCounter+"."+subjectCol)+(isOptionalTidx(tCounter) ? "(+)" : "")+" = " + edgeSideIDstr, " AND\n", "");				
					
				} 
				
				else {
					if (!isOptionalTidx(tCounter)) {
					  QueryUtils.appendToList(resBuf, getSPMOptimizedCol(getLinkAliasPfx()+tCounter+"."+subjectCol)+ getNonExistingTermCondition(ctx.clnPfxForRdfObjName), " AND\n", "");	
					} else {
					  QueryUtils.appendToList(resBuf, buildOptNonExistingTermJoin(getLinkAliasPfx()+tCounter+"."+subjectCol,ctx.clnPfxForRdfObjName), " AND\n", "");
					}
				}		   
			} 
         
			// Predicates of type 8 are skipped. When the predicate column is SPM-mapped, only a
			// mandatory SVP mapping adds 'column IS NOT NULL', because the SP column itself stands
			// for the predicate; a PC or MV mapping adds nothing.
			if (!p.isVariable() && p.getType()!=8) {
				
				predID=null;
				predIDstr="";
				predID = p.getCanonicalID();
				if (predID!=null) { predIDstr =predID.toString(); 
				  if (ctx.dmpSQL) {
					  predIDstr+=QueryUtils.wrapWithSQLComment(p.getValueName());
				  } 
				}
						
				if (p.isBindVariable()){
					 ASTTripleAtom.BindVar bv=new ASTTripleAtom.BindVar(p.getName());
        		     ASTTripleAtom.BindVar bvObj=getBindVar(bv.bvName);
        		     predIDstr=bvObj.getIdCol();
				}
			
				if (p.isOraBindVariable()){
					predIDstr=p.getName()+"."+vid_col;
				}
			
				String predColName=getLinkAliasPfx()+tCounter+"."+predicateCol;
				if (p.exists()) {
					String optimizedPredColName=getSPMOptimizedCol(predColName);
					if (!optimizedPredColName.equals(predColName)) {
						if (!isOptionalTidx(tCounter) && optimizedPredColName.startsWith("SVP")) {
							QueryUtils.appendToList(resBuf,optimizedPredColName+" IS NOT NULL"," AND\n","");
						} 
					} else {
						QueryUtils.appendToList(resBuf, predColName+(isOptionalTidx(tCounter) ? "(+)" : "")+" = " + predIDstr, " AND\n", "");
					}
				} else {
					if (!isOptionalTidx(tCounter)) {
					  QueryUtils.appendToList(resBuf, getLinkAliasPfx()+tCounter +"."+predicateCol+getNonExistingTermCondition(ctx.clnPfxForRdfObjName), " AND\n", "");
					} else {
					  QueryUtils.appendToList(resBuf, buildOptNonExistingTermJoin(getLinkAliasPfx()+tCounter +"."+predicateCol,ctx.clnPfxForRdfObjName), " AND\n", "");
				    }
				}
				
			} 
			
			if (!o.isVariable()) {
				oID=null;
				oIDstr="";
				oID = o.getCanonicalID();
				if (oID!=null) { 
					oIDstr=oID.toString();
					if  (ctx.dmpSQL) {
						oIDstr+=QueryUtils.wrapWithSQLComment(o.getValueName()); 
					}	
				}
				
	    	
				// A system-context function object is written by its name instead of an id.
				if  (o.isSysCtxFunction()) {
					oIDstr=o.getName();
				}
	    	
				if (o.isBindVariable()){
					ASTTripleAtom.BindVar bv=new ASTTripleAtom.BindVar(o.getName());
        		     ASTTripleAtom.BindVar bvObj=getBindVar(bv.bvName);
        		     oIDstr=bvObj.getIdCol();					
				}
		    	
				if (o.isOraBindVariable()) {
					oIDstr=o.getName()+"."+vid_col;
				}
				
				if  (o.exists()) {					
					QueryUtils.appendToList(resBuf, getSPMOptimizedCol(getLinkAliasPfx()+tCounter+"."+objColToUse) + (isOptionalTidx(tCounter) ? "(+)" : "")+" = " + oIDstr, " AND\n", "");
				} else {					
					if (!isOptionalTidx(tCounter)) {
					   QueryUtils.appendToList(resBuf, getSPMOptimizedCol(getLinkAliasPfx()+tCounter+"."+objColToUse)+ getNonExistingTermCondition(ctx.clnPfxForRdfObjName), " AND\n", "");
					} else {
						QueryUtils.appendToList(resBuf, buildOptNonExistingTermJoin(getLinkAliasPfx()+tCounter+"."+objColToUse,ctx.clnPfxForRdfObjName), " AND\n", "");
					}
				}

			}    	
    	
		   tCounter++;
		   
		   
		}
		
		
		// Variables appearing several times as objects get equalities between their first incoming
		// edge and each other incoming edge, and the same is done for outgoing edges. Pairs that
		// are both optional are skipped and mark the variable optional. Example: ?x as object of
		// patterns 0 and 2 gives <p>0.CANON_END_NODE_ID = <p>2.CANON_END_NODE_ID.
		for (String s:mandatoryBGPVars) {
			boolean isOptional=false;
			if (isBindVar(s)) {
				continue;
			}
			
			if  (bgp.BGPelements.containsKey(s+",2") &&
					(bgp.BGPelements.get(s+",2")).position.equalsIgnoreCase("Object") &&
				    bgp.BGPelements.get(s+",2").in_degree>1) {
				
				List<String> inCols=extractIncomingEdges(s);
				String firstInCol=extractFirstIncomingEdge(s);
				for (String inCol:inCols) {
					if (!inCol.equals(firstInCol)) {
						boolean IsNgIDBasedFullJoin=isFullOuterJoin(firstInCol,inCol);	
						if (IsNgIDBasedFullJoin) {
							isOptional=true;
							continue;
						}					
						QueryUtils.appendToList(resBuf,buildOptimizedTpJoin(firstInCol+"."+objColToUse ,inCol+"."+objColToUse)," AND\n","");
					}
				}								
			}   	
		
			
			if  (bgp.BGPelements.containsKey(s+",0") &&
					(bgp.BGPelements.get(s+",0")).position.equalsIgnoreCase("Subject") &&
				    bgp.BGPelements.get(s+",0").out_degree>1) {					
					
				List<String> outCols=extractOutgoingEdges(s);
				String firstOutCol=extractFirstOutgoingEdge(s);
				for (String outCol:outCols) {
					if (!outCol.equals(firstOutCol)) {
						boolean IsNgIDBasedFullJoin=isFullOuterJoin(firstOutCol,outCol);	
						if (IsNgIDBasedFullJoin) {
							isOptional=true;
							continue;
						}
						QueryUtils.appendToList(resBuf,buildOptimizedTpJoin(firstOutCol+"."+subjectCol ,outCol+"."+subjectCol) ," AND\n","");
					}
				}								
			}
      	
			if (bgp.BGPelements.containsKey(s+",2") && 
			    bgp.BGPelements.containsKey(s+",0")) {
				
				// A variable used both as object and as subject joins its first incoming object
				// column to its first outgoing subject column. When a both-optional pair is
				// involved, the incoming edge is instead joined to every outgoing edge it can be
				// outer-joined with.
				if (bgp.BGPelements.get(s+",2").in_degree>0 &&
				    bgp.BGPelements.get(s+",0").out_degree>0)  {		
					
					
					String inCol=extractFirstIncomingEdge(s);
				
					if (!isOptional) {
					   String outCol=extractFirstOutgoingEdge(s);	
					   boolean IsNgIDBasedFullJoin=isFullOuterJoin(outCol,inCol);	
					   if (!IsNgIDBasedFullJoin) {
					       QueryUtils.appendToList(resBuf,buildOptimizedTpJoin(inCol+"."+objColToUse,outCol+"."+subjectCol)," AND\n","");
					   } else {
						   isOptional=true;
					   }
					}
					
					// a full outer join was seen: join the incoming edge with every outgoing edge instead
					if (isOptional) {
						List<String> outcols=
								extractOutgoingEdges(s);
						
						for (String outCol:outcols) {
							boolean IsNgIDBasedFullJoin=isFullOuterJoin(inCol,outCol);	
							if (!IsNgIDBasedFullJoin) {
							    QueryUtils.appendToList(resBuf,buildOptimizedTpJoin(inCol+"."+objColToUse,outCol+"."+subjectCol)," AND\n","");
						    }   
						}
					}
				}
			}
		}
		
		// Predicate variables follow the same scheme. Repeated predicates are equated with (+) on
		// optional sides, then the predicate column is joined to the variable's subject and object
		// columns. A both-optional pair switches to joining every predicate occurrence.
		for (String s:mandatoryBGPVars) {
			boolean isOptional=false;
			if (isBindVar(s)) {
				continue;
			}
			
			if (bgp.BGPelements.containsKey(s+",1") &&
			    (bgp.BGPelements.get(s+",1")).position.equalsIgnoreCase("Predicate") &&
			    bgp.BGPelements.get(s+",1").occurences>1) {
				List<String> predCols=extractAllTableAliases(s);
				String firstPredCol=extractFirstTableAlias(s);				
				for (String predCol:predCols) {
					if (!predCol.equalsIgnoreCase(firstPredCol)) {	
						
						boolean IsNgIDBasedFullJoin=isFullOuterJoin(firstPredCol,predCol);	
						if (IsNgIDBasedFullJoin) {
							isOptional=true;
							continue;
						}						
						QueryUtils.appendToList(resBuf,firstPredCol+"."+predicateCol+ (isOptionalLinkAlias(firstPredCol) ? "(+)" : "")+" = "+predCol+"."+predicateCol+ (isOptionalLinkAlias(predCol) ? "(+)" : "")," AND\n","");
					}
				}												
			}   				 					
			
			if (bgp.BGPelements.containsKey(s+",1") && 
				bgp.BGPelements.containsKey(s+",0")
					) {
				String subjCol=extractFirstOutgoingEdge(s);
				if (!isOptional) {
				   String firstPredCol=extractFirstTableAlias(s);
				   boolean IsNgIDBasedFullJoin=isFullOuterJoin(firstPredCol,subjCol);	
				   if (!IsNgIDBasedFullJoin) {
				       QueryUtils.appendToList(resBuf,firstPredCol+"."+predicateCol+(isOptionalLinkAlias(firstPredCol) 
				       ? "(+)" : "")+" = "+
				       getSPMOptimizedCol(subjCol+"."+subjectCol)+(isOptionalLinkAlias(subjCol) ? "(+)" : "")," AND\n","");
				   } else {
					  isOptional=true; 
				   }
				}
				
				if (isOptional) {
					
					List<String> predCols=extractAllTableAliases(s);
					for (String predCol:predCols) {						
						boolean IsNgIDBasedFullJoin=isFullOuterJoin(subjCol,predCol);	
						if (!IsNgIDBasedFullJoin) {
					      QueryUtils.appendToList(resBuf,predCol+"."+predicateCol+ (isOptionalLinkAlias(predCol) ? "(+)" : "")+" = "+
					    		  getSPMOptimizedCol(subjCol+"."+subjectCol)+(isOptionalLinkAlias(subjCol) ? "(+)" : "")," AND\n","");   
						}
					}
				}
			} 
			
			if (bgp.BGPelements.containsKey(s+",1") && 
				bgp.BGPelements.containsKey(s+",2")
					) {
				String objCol=extractFirstIncomingEdge(s);	
				if (!isOptional) {
				  String firstPredCol=extractFirstTableAlias(s);				
				
				  boolean IsNgIDBasedFullJoin=isFullOuterJoin(firstPredCol,objCol);	
				  if (!IsNgIDBasedFullJoin) {
				     QueryUtils.appendToList(resBuf,firstPredCol+"."+predicateCol+(isOptionalLinkAlias(firstPredCol) ? "(+)" : "")+" = "+getSPMOptimizedCol(objCol+"."+objColToUse)+(isOptionalLinkAlias(objCol) ? "(+)" : "")," AND\n","");
				  } else {
					 isOptional=true;  
				  }
				}
				   if (isOptional) {					   
					   List<String> predCols=extractAllTableAliases(s);
					   for (String predCol:predCols) {
						   boolean IsNgIDBasedFullJoin=isFullOuterJoin(objCol,predCol);	
						   if (!IsNgIDBasedFullJoin) {
						      QueryUtils.appendToList(resBuf,predCol+"."+predicateCol+ (isOptionalLinkAlias(predCol) ? "(+)" : "")+" = "+getSPMOptimizedCol(objCol+"."+objColToUse)+(isOptionalLinkAlias(objCol) ? "(+)" : "")," AND\n","");							   
						   }
					   }
				   }
			} 
		}
		
		if (graphQuery) {
		
		 // the first triple is skipped unless graph ids are indexed or coalesced
		 for (int t=(((ctx.contextFlags & 4)>0 || wantGIDCoalesce()) ? 0 : 1) 
				  ; t<bgp.TBList.size(); t++) {
			// Each pattern's graph id is equated to the graph-id expression. Index 0 is skipped
			// only when that expression is the first alias's own G_ID column, that is, without
			// coalescing and without contextFlags bit value 4.
			String linkAlias=optLinkAliasList.get(t);
			QueryUtils.appendToList(resBuf,buildOptimizedNgJoin(ngIDExpr,linkAlias+"."+ this.gidCol,isOptionalLinkAlias(linkAlias))," AND\n","");
		}
		 
		// For a graph variable (type 0), a pushed graph variable is matched by term when lexical,
		// and otherwise by id through NVL.
		if (activeGraph.type==0) {
			
			if (pushedVarSet.contains(graphVarName)) {
				if (lexvars.contains(graphVarName)) {
				   String lhs=buildRDFTermForVar(graphVarName);
				   String rhs="PBGP."+graphVarName+term_alias;															   
				   QueryUtils.appendToList(resBuf,lhs+" = "+rhs," AND\n","");
				}
				else {
				  QueryUtils.appendToList(resBuf,buildGidNVL("PBGP."+graphVarName+vid_alias,ngIDExpr)+" = "+ngIDExpr," AND\n","");
				}
				
			}
			
			// A graph variable also used as a term in a mandatory pattern ties the graph id to
			// that column. Object is checked first, then subject, then predicate. Optional
			// occurrences are joined separately below with the optional flag.
			String valCol=null;
		    if (bgp.BGPelements.containsKey(graphVarName+",2") &&
		    	    !isOptionalLinkAlias(extractFirstIncomingEdge(graphVarName))	) {
				valCol=extractFirstIncomingEdge(graphVarName)+"."+objColToUse;
			} 
			else if (bgp.BGPelements.containsKey(graphVarName+",0") &&
					 !isOptionalLinkAlias(extractFirstOutgoingEdge(graphVarName))) {				 
				valCol=extractFirstOutgoingEdge(graphVarName)+"."+subjectCol;
			} else 
			if (bgp.BGPelements.containsKey(graphVarName+",1") &&
					!isOptionalLinkAlias(extractFirstTableAlias(graphVarName))) {				 
					valCol=extractFirstTableAlias(graphVarName)+"."+predicateCol;
			} 
			
			if (valCol!=null) {				    			
				QueryUtils.appendToList(resBuf,buildOptimizedNgJoin(ngIDExpr,valCol,false),
					    " AND\n","");
			} 
			
			
	
		    if (bgp.BGPelements.containsKey(graphVarName+",2")) {
				List<String> inCols=extractIncomingEdges(graphVarName);
				for (String inCol:inCols) {
					if (isOptionalLinkAlias(inCol)) {
						QueryUtils.appendToList(resBuf,buildOptimizedNgJoin(ngIDExpr,inCol+"."+objColToUse,true),
								    " AND\n","");
					}
				}
	    	}
		    
		    if (bgp.BGPelements.containsKey(graphVarName+",0")) {
				List<String> outCols=extractOutgoingEdges(graphVarName);
				for (String outCol:outCols) {
					if (isOptionalLinkAlias(outCol)) {
						QueryUtils.appendToList(resBuf,buildOptimizedNgJoin(ngIDExpr,outCol+"."+subjectCol,true),
								    " AND\n","");
					}
				}
		    }
		    
		    if (bgp.BGPelements.containsKey(graphVarName+",1")) {
				List<String> predCols=extractAllTableAliases(graphVarName);
				for (String predCol:predCols) {
					if (isOptionalLinkAlias(predCol)) {
						QueryUtils.appendToList(resBuf,buildOptimizedNgJoin(ngIDExpr,predCol+"."+predicateCol,true),
							    " AND\n","");
					}
			    }
			}
		   
		   // When the graph variable needs a value row but is not in a mandatory pattern, or was
		   // first seen in an optional one, VG is joined to the graph id. Under contextFlags bit
		   // value 4 that join is an outer join.
		   if (variablesToBeJoined.contains(graphVarName) &&
			   (!mandatoryBGPVars.contains(graphVarName) || graphVarIsOptional)) {
			   if ((ctx.contextFlags & 4)>0) {			     			
				  QueryUtils.appendToList(resBuf,"VG."+vid_col+"(+) = "+ngIDExpr," AND\n",""); 				  
			   } else {
				  QueryUtils.appendToList(resBuf,"VG."+vid_col+" = "+ngIDExpr," AND\n","");
			   }			
           }
	     }   
		
		// A constant graph of type 1, 9 or 10 binds the graph-id expression to that graph's id
		// through buildGidNVL. A type-1 IRI missing from URImap leaves ngAlias null, and the
		// never-true condition then empties the result.
		if (activeGraph.type==1 ||
			activeGraph.type==9 ||
			activeGraph.type==10) {
			
			String ngAlias=null;
			if (activeGraph.type==1) {
			  ngAlias = this.ctx.URImap.get(activeGraph.name);				
			  if (ctx.dmpSQL) {
				  ngAlias+=QueryUtils.wrapWithSQLComment(activeGraph.name); 
			  }							
			}
			else if (activeGraph.type==9) {
				ngAlias=getBindVar(graphVarName).getIdCol();
			} else if (activeGraph.type==10) {
				ngAlias=activeGraph.name+"."+vid_col;
			}
			
            if (ngAlias!=null) {    	  
        	 QueryUtils.appendToList(resBuf, buildGidNVL(ngAlias,ngIDExpr) +" = " +ngIDExpr, " AND\n", "");
       	  } else {
       		 String ngColForQuery= getSPMOptimizedCol(getLinkAliasPfx()+"0."+gidCol);		
       		 QueryUtils.appendToList(resBuf,ngColForQuery+ getNonExistingTermCondition(ctx.clnPfxForRdfObjName), " AND\n", "");
       	  } 			
		}		
	 }
		
		 // contextFlags bit value 1 requires all patterns to share pattern 0's CTXT2. Bit value 2
		 // compares each pattern's CTXT2, defaulting to the COALESCE, against the COALESCE of all
		 // of them, with 'RDFCTX$NULLCTX' as the final fallback.
		 if ((ctx.contextFlags & 1)>0 && bgp.TBList.size()>1) {	        	
	      	 for (int c=1; c<bgp.TBList.size(); c++) { 	        			
	      		QueryUtils.appendToList(resBuf,getLinkAliasPfx()+"0.CTXT2 = "+getLinkAliasPfx()+c+".CTXT2 ", " AND\n", "");      			
	      	 }     		
	     } else if ((ctx.contextFlags & 2)>0 && bgp.TBList.size()>1) {
	    	 StringBuffer coalescedTerm=new StringBuffer(" COALESCE(");
	    	 for (int c=0; c<bgp.TBList.size(); c++) {
	    		 coalescedTerm.append(getLinkAliasPfx()+c+".CTXT2,");
	    	 }
	    	 coalescedTerm.append("'RDFCTX$NULLCTX')");
	    	 for (int c=1; c<bgp.TBList.size(); c++) {	    		 
	    		 QueryUtils.appendToList(resBuf,coalescedTerm.toString()+" = NVL("+getLinkAliasPfx()+c+".CTXT2, "+coalescedTerm.toString()+") ", " AND\n", "");      	
	    	 }
	     }    
		
		// add dataset constraints for every existing constant predicate
			for (int i=0; i<bgp.TBList.size(); i++) {
				  // Dataset constraints are added only for constant, existing, non-bind predicates
				  // whose column is SPM-mapped, since the link table's own graph filter does not
				  // reach SPM tables.
				  TriplesBlock tElement=bgp.TBList.get(i);
				  TriplesBlock.Element pred=tElement.getPredicate();
				  
				  if (!pred.isVariable() && pred.getType()!=8 &&
					  !pred.isBindVariable() && !pred.isOraBindVariable()						  
						  ) {					
				 
					     if (pred.exists()) {
							addSPMDatasetConstraints(resBuf,pred,i) ;		    		
				     }			       
				}		
      	
			}
		
		// An empty condition list still needs a valid WHERE, so (1=1) is used.
		if (resBuf.length()==0) {
			resBuf.append("(1=1)");
		}
		
										
		return "WHERE "+resBuf.toString();
	}

     private String applyFilters(String currSql,
                                 Set<String> lexVarFixedAliases,
                                 Set<String> bgpVars,
                                 Set<String> bgpOptVars,
                                 Set<String> projVars
                                ) throws RDFException {
    // Each filter receives the SQL so far and four variable sets, passed in the order toSQL
    // supplies them. It is given the SPM value mapping, then rendered against varAliases and
    // varIDs, and the results are joined with ' AND\n'.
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

  private void popVarsToJoin() {
    // Recomputed on every toSQL call. It holds the projected variables present in the BGP, every
    // registered bind variable, and each filter's join variables and bind-variable objects.
    variablesToBeJoined = new HashSet<String>();
    variablesToBeJoined.addAll(QueryUtils.getCommonVars(getProjectVars(), getBGPVars()));
    bindVarsToJoin = new HashSet<ASTTripleAtom.BindVar>();
    bindVarsToJoin.addAll(bindVars);
    for (Filter f: filters) {
      variablesToBeJoined.addAll(f.getfJoinVars());
      bindVarsToJoin.addAll(f.getBindVarObjs());
    }
  }

  private void populateFromTBs() {
    // varset is replaced rather than cleared, then refilled from every pattern.
    varset = new HashMap<String,String>();
    extractVariables();
  }

  private void extractVariables() {
    // Every derived set is reset first, so the same instance can be rebuilt after more blocks are
    // added. bindVars is only added to.
    mandatoryVars.clear(); // to ensure BGP re-usability!!!
    optionalVars.clear();
    lobVars = null;
    objVars.clear();
    subPredGraphVars.clear();

    // A variable or bind-variable graph is always counted as mandatory and as a
    // subject/predicate/graph variable, even when no pattern uses it.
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
      // For a path containing a reverse step, the subject position can hold object values, so its
      // variable is classed with the object variables.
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
        // Only the first occurrence sets a variable's role in varset. Bind variables are keyed by
        // their bvName and registered in bindVars.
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

            // Mandatory patterns come first, so a variable already seen in one is never marked
            // optional. Example: ?s in mandatory pattern 0 and optional pattern 1 stays mandatory
            // only.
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
    // Each variable's value alias is the value prefix plus the unique id of the element at its
    // recorded role. A bind variable uses its term table alias instead. Aliases are registered
    // with the hint generator only for variables in variablesToBeJoined.
    varAliases = new HashMap<String,String>();
    Iterator<Map.Entry<String,String>> it = varset.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String,String> pairs = it.next();
      String var = pairs.getKey();
      String elementRole = pairs.getValue();

      // a graph var first found in an optional triple pattern gets no value alias here
      boolean isOptionalGraphRef = false;
      // A graph variable whose representative pattern is optional gets no value alias here and
      // falls through to VG below, matching the VG join built in buildWhere.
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

          if (hintG != null && variablesToBeJoined.contains(var.toUpperCase())) {
              hintG.addVarAlias(var, tabAliasCol);
          }
      }
    }

    // A graph variable with no alias yet, for example one used in no pattern, reads its values
    // from VG, or from its term table when it is a bind variable.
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
                    // An SPM-mapped variable switches to the value alias its SPM columns were
                    // registered under, so lookups of '<alias>.<column>' in spmValColMap find
                    // them.
                    if (auxMappedVal != null && !auxMappedVal.equals(currvalAliasVal)) {
                        pairs.setValue(auxMappedVal);
                    }
                }
    }

    private String addSPMTabDatasetConstraints(String currTab) {
        // An SP, PC or MV table never matches when the dataset excludes it. A GRAPH block with
        // default graphs but no named graphs, or a plain block with named graphs but no default
        // graphs, gets an empty subquery instead of the table.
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
        // Acts only when the pattern's predicate column is SPM-mapped. For an optional pattern,
        // each condition is appended to its optional variables' projection conditions instead of
        // WHERE, because the SPM row is shared and cannot be outer-joined per pattern.
        String predLinkAliasCol = getLinkAliasPfx() + idx + "." + predicateCol;
        String tabAliasPlusPredOptCol = getSPMOptimizedCol(predLinkAliasCol);
        boolean isDefaultGraph = (ctx.contextFlags&4) > 0;

        if (!tabAliasPlusPredOptCol.equals(predLinkAliasCol)) {
            // subPred optimization is available for the given predicate!
            // need to consider named_gids:
            String gidOptCol = getSPMOptimizedCol(getLinkAliasPfx() + idx + "." + gidCol);
            // For a graph block, the graph id must not be null unless contextFlags has bit value
            // 4. It must lie in the named graph ids, and a null graph id is also accepted under
            // that bit.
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

  private void extractVarIDs() {
    // Passes an empty pushed set, so a variable known only to the pushed BGP maps to an empty
    // string. Each id column is then SPM-rerouted.
    varIDs = new HashMap<String,String>();
    for (String var : getBGPVars()) {
      String idCol = getLocalVIDCol(var, new HashSet<String>());
      idCol = getSPMOptimizedCol(idCol);
      varIDs.put(var, idCol);
    }
  }

    private List<String> extractIncomingEdges(String var) {
        // Lists the link aliases of patterns whose object is a variable with this name, compared
        // ignoring case, in index order.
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

    private String extractFirstIncomingEdge(String var) {
          // Starts from the first incoming alias and, when hints exist, moves to the alias with
          // the smallest leading position among the hinted ones. It never replaces a mandatory
          // first alias with an optional one. The variable must occur as an object, or get(0)
          // fails. Example: objects in patterns 1 and 3 with hints {<p>3:0, <p>1:2} give <p>3.
          List<String> targetAliases = extractIncomingEdges(var);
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

  private String extractFirstOutgoingEdge(String var) {
        // Same selection as extractFirstIncomingEdge over subject occurrences. The variable must
        // occur as a subject.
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


    private String extractFirstTableAlias(String var) {
          // Same selection over predicate occurrences. The variable must occur as a predicate.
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

    private List<String> extractAllTableAliases(String var) {
        // Lists the link aliases of patterns whose predicate is a variable with this name,
        // compared ignoring case.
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

  public String toString(String qPre) {
    // Debug text, each line starting with qPre: the graph, the patterns, id, user hint, required
    // and all lexical variables, the optional blocks and the optional variables.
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

    private boolean isMultiTriplePatternVar(String var) {
        // True when the variable reaches more than one link alias across all roles, or when it is
        // the graph variable.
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


    private boolean isBindVar(String vname) {
        // Linear search by bvName; getBindVar below returns null for an unknown name.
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
        // Each filter adds node sets keyed by element text to the map. Paths whose subject or
        // object text appears there get those sets as their start or end nodes.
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

    private boolean isLateralOptimizable(TriplesBlock tb,
                                         int origPos,
                                         LateralPPDesc[] desc
    ) {
        // Only a single-IRI path with *, + or a range modifier and no constrained end bound to a
        // canonical id qualifies. Ranges also need range support enabled. The casts below rely on
        // getPPType accepting only that shape.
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

                    // The first attached pattern that shares exactly one end with the path wins.
                    // Its subject or canonical object column becomes the join column, and SUBJ or
                    // OBJ records which path end it binds. Example: ?a :p+ ?b with attached ?a :q
                    // ?c gives SUBJ and <p>n.START_NODE_ID.
                    if (attTbList != null) {
                        for (TriplesBlockLocPair tbPair : attTbList) {
                            TriplesBlock currTb = tbPair.tb;
                            int currPos = tbPair.tbPos;

                            String currS = currTb.getSubject().toString();
                            String currO = currTb.getObject().toString();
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
        // The path's own pattern, origPos, is left out of both components. The object-side
        // component is computed only when the subject side is not selective.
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
    
    private boolean isUnconstrainedPP(PPNode ipp) {
        // a constrained end whose node has a canonical ID makes the path constrained
        if (ipp.hasConstrainedStart()) {
            // A start or end node constrained to a term with a canonical id makes the path
            // constrained, and such paths are not made lateral.
            for (ASTTripleAtom ta : ipp.getStartNodes()) {
                TriplesBlock.Element e = TriplesBlock.getElementForNode(ta, ctx);
                if (e.getCanonicalID() != null)
                    return false;
            }
        }
        if (ipp.hasConstrainedEnd()) {
            for (ASTTripleAtom ta : ipp.getEndNodes()) {
                TriplesBlock.Element e = TriplesBlock.getElementForNode(ta, ctx);
                if (e.getCanonicalID() != null)
                    return false;
            }
        }
        return true;
    }
    
    private LateralPPDesc.PPTypes getPPType(PPNode ppnode) {
        // Forward or reverse depends on whether the modifier's direction equals the IRI's
        // direction. Example: modifier 2 with equal directions gives PLUS_FORWARD, and with
        // different directions gives PLUS_REVERSE; any other shape gives OTHER.
        if (ppnode instanceof PPModNode) {
            PPModNode ppmod = (PPModNode)ppnode;
            // modifiers: 1 = '*', 2 = '+', 3 = range
            if ((ppmod.getModifier() == 1 || ppmod.getModifier() == 2 || ppmod.getModifier() == 3) && ppmod.getNumChildren() == 1 && ppmod.getChild(0) instanceof PPIRINode) {
                PPIRINode ppiri = (PPIRINode)ppmod.getChild(0);
                if (ppmod.getDirection() == ppiri.getDirection()) {
                    return (ppmod.getModifier() == 1 ? LateralPPDesc.PPTypes.STAR_FORWARD : (ppmod.getModifier() == 3 ? LateralPPDesc.PPTypes.RANGE_FORWARD : LateralPPDesc.PPTypes.PLUS_FORWARD));
                } else {
                    return (ppmod.getModifier() == 1 ? LateralPPDesc.PPTypes.STAR_REVERSE : (ppmod.getModifier() == 3 ? LateralPPDesc.PPTypes.RANGE_REVERSE : LateralPPDesc.PPTypes.PLUS_REVERSE));
                }
            }
        }
        return LateralPPDesc.PPTypes.OTHER;
    }
    
    private boolean isSelective(List<TriplesBlock> tbList, String currVarName) {
        // A disconnected BGP is never selective. Any pattern with a non-variable subject, or a
        // non-variable object whose predicate is not unselective, makes the list selective.
        // Otherwise the collected variables, minus currVarName, are offered to each filter's
        // isSelective.
        if (disconnected)
            return false;
        Set<String> varNameSet = new HashSet<String>();
        TriplesBlock.Element eSubj, ePred, eObj;
        for (TriplesBlock currTB : tbList) {
          eSubj = currTB.getSubject();
          ePred = currTB.getPredicate();
          eObj = currTB.getObject();
          // The object is ignored when the predicate has type 1 and
          // QueryUtils.isUnselectiveProperty accepts its value name.
          boolean is_unsel = (ePred.getType() == 1 && QueryUtils.isUnselectiveProperty(ePred.getValueName()));
          if (eSubj.getType() != 0)
              return true;
          varNameSet.add(eSubj.getName());
          if (!is_unsel) {
              if (eObj.getType() != 0)
                  return true;
              varNameSet.add(eObj.getName());
          }
        }
        if (currVarName != null) {
            varNameSet.remove(currVarName);
        }
        for (Filter f : filters) {
            if (f.isSelective(varNameSet)) {
                return true;
            }
        }
        return false;
    }

    private boolean lateralPPEnabled() { 
        // Lateral paths need the optimization enabled, no minimum label, no as-of clause, and
        // ctx.lateralPPOptEnabled.
        return (!ctx.disableLatPPOpt && (ctx.minLabel.length() == 0) && (ctx.asOfClause == null) && ctx.lateralPPOptEnabled); 
    }

    private boolean lateralPPRangeEnabled() { 
        return ctx.lateralPPRangeOptEnabled;
    }
    
    private boolean lateralPPSpmEnabled() {
        return ctx.lateralPPSpmEnabled;
    }
    
    //---- generate next connected component ----
    private List<TriplesBlockLocPair> getConnectedComponent(String sNode, int firstIndex) {
        // Grows a node set from sNode, repeatedly adding any unused pattern whose subject or
        // object text is already in the set, until a pass adds nothing. The starting pattern is
        // marked used, so it is never included.
        List<TriplesBlockLocPair> compList = new ArrayList<TriplesBlockLocPair>();
        boolean[] tbUsed = new boolean[bgp.TBList.size()];
        Arrays.fill(tbUsed, false);
        tbUsed[firstIndex] = true;
        Set<String> nodeSet = new HashSet<String>();
        nodeSet.add(sNode);
        boolean changed = true;
        while (changed) {
            changed = false;
            int tbIndex = 0;
            for (TriplesBlock tb : bgp.TBList) {
                if (!tbUsed[tbIndex]) {
                    String sSubj = tb.getSubject().toString();
                    String sObj = tb.getObject().toString();
                    if (nodeSet.contains(sSubj)) {
                        compList.add(new TriplesBlockLocPair(tb, tbIndex));
                        nodeSet.add(sObj);
                        tbUsed[tbIndex] = true;
                        changed = true;
                    } else if (nodeSet.contains(sObj)) {
                        compList.add(new TriplesBlockLocPair(tb, tbIndex));
                        nodeSet.add(sSubj);
                        tbUsed[tbIndex] = true;
                        changed = true;
                    }
                }
                tbIndex++;
            }
        }
        return compList;
    }
    
    private boolean createsLateralCycle(LateralPPDesc newLdesc, SortedSet<LateralPPDesc> stmtSet) {
        // The candidate is added to the set for the check and always removed afterwards. Nodes are
        // pattern indexes, with an edge from depAlias to alias, and each unvisited dependency
        // alias starts a depth-first search.
        if (stmtSet.isEmpty())
            return false;        
        stmtSet.add(newLdesc);
        //---- detect cycle using DFS ----
        boolean hasCycle = false;
        Stack<Integer> stack = new Stack<Integer>();
        Set<Integer> doneNodeSet = new HashSet<Integer>();
        Integer nextNode = -1;
        while (nextNode != null && !hasCycle) {
            nextNode = getNextStartAlias(stmtSet, doneNodeSet);
            if (nextNode != null) {
                stack.push(nextNode);
                doneNodeSet.add(nextNode);
                hasCycle = dfsFindCycle(stmtSet, stack, doneNodeSet);
            }
        }
        stmtSet.remove(newLdesc);
        return hasCycle;
   }
    
    private Integer getNextStartAlias(SortedSet<LateralPPDesc> ldescSet, Set<Integer> doneNodeSet) {
        // Returns the first dependency alias not yet visited, in the set's depAlias order, or null
        // when every start has been used.
        for (LateralPPDesc ldesc : ldescSet) {
            Integer aIdx = ldesc.depAlias;
            if (!doneNodeSet.contains(aIdx)) {
                return aIdx;
            }
        }
        return null;
    }
    
    private boolean dfsFindCycle(SortedSet<LateralPPDesc> ldescSet, Stack<Integer> stack, Set<Integer> doneNodeSet) {
        // A cycle exists when an outgoing alias is already on the current stack. The loop stops at
        // the first cycle found.
        Integer topNode = stack.peek();
        List<Integer> nextNodes = getOutgoingAliases(topNode, ldescSet);
        boolean hasCycle = false;
        for (Iterator<Integer> iter = nextNodes.iterator(); !hasCycle && iter.hasNext(); ) {
            Integer aIdx = iter.next();
            doneNodeSet.add(aIdx);
            if (stack.contains(aIdx)) {
                hasCycle = true;
            }
            if (!hasCycle) {
                stack.push(aIdx);
                hasCycle = dfsFindCycle(ldescSet, stack, doneNodeSet);
                stack.pop();
            }
        }
        return hasCycle;
    }
    
    private List<Integer> getOutgoingAliases(Integer aliasIdx, SortedSet<LateralPPDesc> ldescSet) {
        // Outgoing aliases are the path patterns that depend on aliasIdx.
        List<Integer> nextNodes = new ArrayList<Integer>();
        for (LateralPPDesc ds : ldescSet) {
            if (aliasIdx.equals(ds.depAlias)) {
                nextNodes.add(ds.alias);
            }
        }
        return nextNodes;
    }
    
    private void addAutoOptimizerHints() {
        // Acts only when ctx.useAutoHints is set and the global selectivity is 0. It then rewrites
        // the user hint into all-hash joins for value tables (if enabled) and for link tables when
        // there is more than one triple, and re-adds it.
        if (ctx.useAutoHints) {
            String sNewHint = userHint;
            boolean needToAddHint = false;
            if ((globalSelectivity == 0)) {
                needToAddHint = true;
                if (ctx.useAutoValueHints) {
                    sNewHint = QueryUtils.updateValueHintForAllHash(sNewHint);
                }
                if (bgp.numTriples() > 1 && ctx.useAutoLinkHints) {
                   sNewHint = QueryUtils.updateLinkHintForAllHash(sNewHint);
                }
            }
            if (needToAddHint) {
                addUserHint(sNewHint);
            }
        }
    }
    
    private static String nullToEmptyString(String s) {
        return (s != null ? s : "");
    }
    
    // convenience methods calling BGPAliasManager
    private String getLinkAliasPfx() {
        return aliasManager.getLinkAliasPfx();
    }
    
    private String getValueAliasPfx() {
        return aliasManager.getValueAliasPfx();
    }
    
    private String getSVPAliasPfx() {
        return aliasManager.getSVPAliasPfx();
    }
    
    private String getMVPAliasPfx() {
        return aliasManager.getMVPAliasPfx();
    }
    
    private String getPCNAliasPfx() {
        return aliasManager.getPCNAliasPfx();
    }
    
    private List<String> findOptVarsForLinkRef(String linkRef) {
        // Parses the pattern index from '<link prefix><n>.<column>' and returns the optional
        // variables anchored on that pattern.
        return getOptVarsForTpIdx(Integer.parseInt(linkRef.split("\\.")[0].substring(getLinkAliasPfx().length())));
    }
    
    private List<String> getOptVarsForTpIdx(int tripleIndex) {
        // An optional variable belongs to pattern n when its local id column, such as
        // <p>n.START_NODE_ID, names link alias n.
        Set<String> optVarSet = getOptionalBGPVars();
        List<String> optVarList = new ArrayList<String>();
        for (String varName : optVarSet) {
            int idx = Integer.parseInt(getLocalVIDCol(varName, Collections.<String>emptySet()).split("\\.")[0].substring(getLinkAliasPfx().length()));
            if (idx == tripleIndex)
                optVarList.add(varName);
        }
        return optVarList;
    }
    
    private String buildOptimizedNgJoin(String leftLinkOrValCol, String rightLinkOrValCol, boolean isOptional) {
        // When both sides are on the same table and the right side is optional, an outer join is
        // not possible. The condition is then stored as a projection condition of that pattern's
        // optional variables, and 1=1 is returned. Otherwise the result is 'left = NVL-wrapped
        // right', followed by (+) when optional.
        String rightLinkOrValColOpt = getSPMOptimizedCol(rightLinkOrValCol);
        if (!leftLinkOrValCol.contains("COALESCE(")) {
            String[] tleft = leftLinkOrValCol.split("\\.");
            String[] tright = rightLinkOrValColOpt.split("\\.");
            if (tleft[0].equals(tright[0]) && isOptional) { // if on same table do noop for optionals, but record to add projection later 
                String cond = buildGidNVL(rightLinkOrValColOpt, leftLinkOrValCol) + " = " + leftLinkOrValCol;
                for (String optVarName : findOptVarsForLinkRef(rightLinkOrValCol)) {
                    String newCond = (optVarProjCondMap.get(optVarName) != null ? (optVarProjCondMap.get(optVarName) + " AND " + cond) : cond);
                    optVarProjCondMap.put(optVarName, newCond);
                }
                return "1=1";
            }
        }        
        return leftLinkOrValCol + " = " + buildGidNVL(rightLinkOrValColOpt, leftLinkOrValCol) + (isOptional ? "(+)" : "");
    }
    
    private String buildOptimizedTpJoin(String leftLinkOrValCol, String rightLinkOrValCol) {
        boolean isLeftOptional = isOptionalLinkRef(leftLinkOrValCol);
        boolean isRightOptional = isOptionalLinkRef(rightLinkOrValCol);
        String leftLinkOrValColOpt = getSPMOptimizedCol(leftLinkOrValCol);
        String rightLinkOrValColOpt = getSPMOptimizedCol(rightLinkOrValCol);
        String[] tleft = leftLinkOrValColOpt.split("\\.");
        String[] tright = rightLinkOrValColOpt.split("\\.");
        boolean fullCond = false;
        boolean isSpm = false;
        List<String> optVarList = Collections.<String>emptyList();
        // Both sides mapped to one SPM alias are handled specially. Two SVP subject columns, or
        // the same PCN column, are the same row, so the condition becomes 1=1. Other SVP pairs
        // with one optional side move the condition into that side's optional projections, and two
        // optional sides throw.
        if (tleft[0].equals(tright[0])) {
            if (tleft[0].startsWith("SVP"))
                isSpm = true;
            if (tleft[0].startsWith("SVP") && tleft[1].equals(subjectCol) && tright[1].equals(subjectCol))
                fullCond = true;
            if (tleft[0].startsWith("PCN") && tleft[1].equals(tright[1]))
                fullCond = true;
            if (!fullCond && isSpm) {
                if (isLeftOptional && isRightOptional) {
                    throw new RuntimeException("Self full outer join not allowed");
                } else if (isLeftOptional) {
                    optVarList = findOptVarsForLinkRef(leftLinkOrValCol);
                } else if (isRightOptional) {
                    optVarList = findOptVarsForLinkRef(rightLinkOrValCol);
                }
            }
        }
        // The (+) marker is dropped when the condition is moved into projections, because it then
        // no longer appears in WHERE.
        String opt_op_left = (isLeftOptional && optVarList.isEmpty() ? "(+)" : "");
        String opt_op_right = (isRightOptional && optVarList.isEmpty() ? "(+)" : "");
        String cond = (fullCond ? "1=1" : leftLinkOrValColOpt + opt_op_left + " = " + rightLinkOrValColOpt + opt_op_right);
        if (isSpm && (isLeftOptional || isRightOptional)) {
            for (String optVarName : optVarList) { // add projection of optional condition to full outer join
                String newCond = (optVarProjCondMap.get(optVarName) != null ? (optVarProjCondMap.get(optVarName) + " AND " + cond) : cond);
                optVarProjCondMap.put(optVarName, newCond);
            }
            return "1=1";  // if on same table do noop, but record to add projection later
        } else {
            return cond;
        }
    }
    
    // convenience methods calling SPM data structures
    private String getSPMOptimizedCol(String linkOrValCol) {
        // Lookup order is SVP, then PCN, then MVP; an unmapped reference is returned unchanged.
        // Example: a link subject covered by SP cluster 0 maps to <svp>0.START_NODE_ID.
        String c = svpColMap.get(linkOrValCol);
        if (c == null) {
            c = pcnColMap.get(linkOrValCol);
            if (c == null)
                c = mvpColMap.get(linkOrValCol);
        }
        return (c != null ? c : linkOrValCol);
    }
    
    private String getSPMOptimizedValCol(String valCol) {
        // ORDER_TYPE is mapped directly only when the SPM table has such a column
        // (colRefsWithMappedOType). Otherwise it is computed from the mapped type columns.
        String c = spmValColMap.get(valCol);
        if (c != null) {
            if (valCol.endsWith(ordType_col)) {
                return (colRefsWithMappedOType.contains(valCol) ? c : genSPMOrderTypeExpr(valCol));
            } else {
                return c;
            }
        } else {
            return valCol;
        }
    }
    
    private String genSPMOrderTypeExpr(String valCol) {
        // The sibling columns are found by replacing ORDER_TYPE in the reference, so
        // '<v>.ORDER_TYPE' reads '<v>.VALUE_TYPE', '<v>.LITERAL_TYPE' and '<v>.LANGUAGE_TYPE'
        // through the SPM mapping.
        String valType = getSPMOptimizedValCol(valCol.replace(ordType_col, vtype_col));
        String litType = getSPMOptimizedValCol(valCol.replace(ordType_col, litType_col));
        String langType = getSPMOptimizedValCol(valCol.replace(ordType_col, langType_col));
        // order: null, blank node, URI, plain literal, typed literal, language-tagged literal
        return "(CASE WHEN " + valType + " IS NULL THEN 0 WHEN " + valType + " IN ('BN','BLN') THEN 1 WHEN " + valType + " IN ('UR','URI') THEN 2 WHEN " 
        + litType + " IS NOT NULL THEN 4 WHEN " + langType + " IS NOT NULL THEN 5 ELSE 3 END)";
    }
    
    private void processSPMInfo() {
        // Build order matters because each structure claims triples in spmCoveredTripleIds. With
        // preferPcn, PC chains claim first and SP clusters skip their triples; otherwise SP
        // clusters go first. MV predicates take only what is left, and the excluded aliases and
        // value mappings are derived last.
        minClusterSize = ctx.minSvpClusterSize;
        spmCoveredTripleIds = new HashSet<Integer>();
        
        if (ctx.preferPcn) {
            buildPCNChainList();
            buildPCNColMapping();
        }
        buildSVPClusterList();
        if (ctx.dmpSQL)
            dumpSVPClusterList();
        filterSVPClusterList();
        buildSVPColMapping();
        if (!ctx.preferPcn) {
            buildPCNChainList();
            buildPCNColMapping();
        }
        buildMVPPredList();
        buildMVPColMapping();
        buildExcludedTripleTabsSet();
        popSPMAuxValInfo();
        
        if (ctx.dmpSQL) {
            dumpSVPClusterList();
            dumpSVPColMap();
            dumpSVPAliasSet();
            dumpPCNChainList();
            dumpPCNColMap();
            dumpPCNAliasSet();
            dumpMVPPredList();
            dumpMVPColMap();
            dumpMVPAliasSet();
            dumpExcludedTabs();
            dumpSPMValColMap();
            dumpExcludedValTabs();
            dumpAuxValueVars();
        }
    }
    
    private void buildSVPClusterList() {
        // Groups constant, existing predicates (type 1) by element. Each triple adds a forward
        // column to its subject's cluster and a reverse column to its object's cluster. Example:
        // ?s :p ?o . ?s :q ?z gives ?s {p, q}, ?o {^p} and ?z {^q}.
        Map<TriplesBlock.Element, List<SPMColDesc>> predClusterMap = new HashMap<TriplesBlock.Element, List<SPMColDesc>>();
        int tid = 0;
        for (TriplesBlock currTb : bgp.TBList) {
            TriplesBlock.Element ePred = currTb.getPredicate();
            if (ePred.getType() == 1 && ePred.exists() && !spmCoveredTripleIds.contains(tid)) {
                Long predId = ePred.getCanonicalID();
                List<SPMColDesc> sList = predClusterMap.get(currTb.getSubject());
                List<SPMColDesc> oList = predClusterMap.get(currTb.getObject());
                if (sList == null) {
                    sList = new ArrayList<SPMColDesc>();
                    predClusterMap.put(currTb.getSubject(), sList);
                }
                if (oList == null) {
                    oList = new ArrayList<SPMColDesc>();
                    predClusterMap.put(currTb.getObject(), oList);
                }
                sList.add(new SPMColDesc(tid, QueryUtils.getForwardPredCol(predId.toString()), ePred.getValueName()));
                oList.add(new SPMColDesc(tid, QueryUtils.getReversePredCol(predId.toString()), ePred.getValueName()));
            }
            tid++;
        }
        svpClusterList = new ArrayList<List<SPMColDesc>>();
        svpBestTabNameList = new ArrayList<String>();
        // Cluster i and best-table slot i stay aligned through filtering. Each cluster's predicate
        // list, with '^' marking reverse columns, is also registered in spmComps.
        for (Map.Entry<TriplesBlock.Element,List<SPMColDesc>> entry : predClusterMap.entrySet()) {
            svpClusterList.add(entry.getValue());
            svpBestTabNameList.add(null);
            List<String> predUriList = new ArrayList<String>();
            for (SPMColDesc pcDesc : entry.getValue()) {
                String puri = pcDesc.predUri;
                if (QueryUtils.isReversePred(pcDesc.predId)) {
                    puri = "^" + puri;
                }
                predUriList.add(puri);
            }
            spmComps.addSvpCluster(predUriList);
        }
    }
    
    private void filterSVPClusterList() {
        // Each column keeps the SP tables whose property set contains it, and columns with no
        // table are dropped. A cluster survives if some table covers at least minClusterSize
        // columns. The best table covers the most columns, breaking ties by the smallest property
        // set and then by name order, and columns outside it are removed.
        int maxTripleId = 0;
        Iterator<List<SPMColDesc>> iter = svpClusterList.iterator();
        ListIterator<String> lIter = svpBestTabNameList.listIterator();
        while (iter.hasNext()) {
            List<SPMColDesc> currCluster = iter.next();
            lIter.next();
            for (Iterator<SPMColDesc> descIter = currCluster.iterator(); descIter.hasNext(); ) {
                SPMColDesc desc = descIter.next();
                maxTripleId = (desc.tripleId > maxTripleId ? desc.tripleId : maxTripleId);
                for (String tabName : ctx.svpPropSetMap.keySet()) {
                    if (ctx.svpPropSetMap.get(tabName).contains(desc.predId)) {
                        desc.spmTabNameSet.add(tabName);
                    }
                }
                if (desc.spmTabNameSet.size() == 0) {
                    descIter.remove();
                }
            }
            if (currCluster.size() < minClusterSize) {
                iter.remove();
                lIter.remove();
            } else {
                Iterator<SPMColDesc> descIter = currCluster.iterator();
                Map<String,Integer> clustMap = new TreeMap<String,Integer>();
                int maxCount = 0;
                while (descIter.hasNext()) {
                    SPMColDesc desc = descIter.next();
                    for (String spmTabName : desc.spmTabNameSet) {
                        int count = (!clustMap.containsKey(spmTabName) ? 0 : clustMap.get(spmTabName));
                        clustMap.put(spmTabName, count + 1);
                        if (maxCount < count + 1) {
                            maxCount = count + 1;
                        }
                    }
                }
                if (maxCount < minClusterSize) {
                    iter.remove();
                    lIter.remove();
                } else {
                    String maxTabName = null;
                    int minTabSize = Integer.MAX_VALUE;
                    for (Map.Entry<String,Integer> entry : clustMap.entrySet()) {
                        String tabName = entry.getKey();
                        int count = entry.getValue();
                        if (count == maxCount) {
                            int tabSize = ctx.svpPropSetMap.get(tabName).size();
                            if (tabSize < minTabSize) {
                                minTabSize = tabSize;
                                maxTabName = tabName;
                            }
                        }
                    }
                    // Example: columns p, q and r with p in {A, B}, q in {A} and r in {B} give
                    // counts A=2 and B=2. If B's property set is smaller, B is chosen and q is
                    // removed.
                    if (maxCount < currCluster.size()) {
                        descIter = currCluster.iterator();
                        while (descIter.hasNext()) {
                            SPMColDesc desc = descIter.next();
                            if (!desc.spmTabNameSet.contains(maxTabName)) {
                                descIter.remove();
                            }
                        }
                    }
                    lIter.set(maxTabName);
                } // endelse
            } // endelse
        } // endwhile
        // a triple kept in two clusters stays only in the larger one
        for (int tId = 0; tId <= maxTripleId; tId++) {
            // A triple left in more than one cluster is removed from one of them per pass. The
            // later cluster loses it unless it is larger than the first cluster found.
            boolean tIdFound = false;
            int prevSize = 0;
            Iterator<List<SPMColDesc>> clIter = svpClusterList.iterator();
            Iterator<SPMColDesc> cldIter = null;
            while (clIter.hasNext()) {
                List<SPMColDesc> cluster = clIter.next();
                prevSize = cluster.size();
                cldIter = cluster.iterator();
                while (cldIter.hasNext()) {
                    SPMColDesc desc = cldIter.next();
                    if (tId == desc.tripleId) {
                        tIdFound = true;
                        break;
                    }
                }
                if (tIdFound) {
                    break;
                }
            }
            if (tIdFound) {
                boolean removed = false;
                while (clIter.hasNext()) {
                    List<SPMColDesc> cluster = clIter.next();
                    int currSize = cluster.size();
                    Iterator<SPMColDesc> currIter = cluster.iterator();
                    while (currIter.hasNext()) {
                        SPMColDesc desc = currIter.next();
                        if (tId == desc.tripleId) {
                            removed = true;
                            if (prevSize >= currSize) {
                                currIter.remove();
                            } else {
                                cldIter.remove();
                            }
                            break;
                        }
                    }
                    if (removed) {
                        break;
                    }
                }
            }
        }
        // Clusters emptied or shrunk by the removal above are dropped together with their
        // best-table slot.
        iter = svpClusterList.iterator();
        lIter = svpBestTabNameList.listIterator();
        while (iter.hasNext()) {
            List<SPMColDesc> cluster = iter.next();
            lIter.next();
            if (cluster.size() < minClusterSize || cluster.size() == 0) {
                iter.remove();
                lIter.remove();
            }
        }
    }
    
  /**
   * Processes the SVP table clusters identified by the BGP optimizer.
   * Cluster i has the SVP alias prefix followed by i as its alias.
   */
  private void buildSVPColMapping() {
    // For a reverse column the start and end are swapped: the link's subject maps to the SP
    // table's predicate column and its object to START_NODE_ID. The graph id maps to G plus the
    // predicate id without its SPM prefix.
    svpColMap = new HashMap<String, String>();
    svpAliasSet = new HashSet<String>();
    
    // loop over the clusters, building one alias for each SVP
    int svpId = 0;
    for (List<SPMColDesc> l : svpClusterList) {      // for every cluster
      
      String svpAlias = getSVPAliasPfx()+svpId;    // alias of this SVP
      svpAliasSet.add(svpAlias);
      
      for (SPMColDesc colDesc : l) {          // for all columns in the same SVP
        String ns = svpAlias+"."+subjectCol;             // "start node" column
        String ce = svpAlias+"."+colDesc.predId;         // column associated to end node
        
        if (QueryUtils.isReversePred(colDesc.predId)) {  // if reversed swap ns and ce
          String tc = ns; ns = ce; ce = tc;
        }
        
        String linkAlias = getLinkAliasPfx()+colDesc.tripleId;
        this.spmCoveredTripleIds.add(colDesc.tripleId);
        
        svpColMap.put(linkAlias+"."+subjectCol, ns);
        svpColMap.put(linkAlias+"."+predicateCol, svpAlias+"."+colDesc.predId);
        svpColMap.put(linkAlias+"."+canonObjCol, ce);
        svpColMap.put(linkAlias+"."+gidCol, svpAlias+".G"+QueryUtils.removeSpmPfxFromPred(colDesc.predId));
      }
      
      svpId++;
    }
  }
  
  /**
   * Collects the chains in the BGP that match the PCN tables identified by the BGP optimizer.
   */
  private void buildPCNChainList() {
    // I need to loop over all possible instantiations in the given BGP
    // for the properties identified by the optimizer
    
    pcnChainList = new ArrayList<List<SPMColDesc>>();

    // use the sorted property list of the context
    for (Map.Entry<String,List<String>> e : ctx.sortedPcnPropList) {
      // Tables are tried in ctx.sortedPcnPropList order. Each table keeps matching chains until
      // none is left, and every match marks its triples covered so the next search finds different
      // ones.
      String spmTabName = e.getKey();
      List<String> predList = e.getValue();
      
      boolean done = false;
      while (!done) {
        List<SPMColDesc> match = matchChain(spmTabName, predList);
        if (match != null) {
          for (SPMColDesc s : match)
            spmCoveredTripleIds.add(s.tripleId);
          pcnChainList.add(match);
        } else 
          done = true;
      }
    }
    // pcnChainList is a list of possible chains in the bgp as specified by 
    // the given spmTabName in ctx.sortedPcnPropList
  }
  
  /**
   * Returns the chain of triples matching propList, or null if there is no match.
   */
  private List<SPMColDesc> matchChain(String spmTabName, List<String> propList) {
    // Returns the matched column descriptors in chain order, or null when the whole property list
    // cannot be matched.
    ArrayList<SPMColDesc> out = new ArrayList<SPMColDesc>();

    // start build the chain
    if (!matchChain(spmTabName, propList, 0, null, null, out))
      out = null;     // fail to match!
    
    return out;
  }
  
  private boolean matchChain(String spmTabName, List<String> propList, int propIdx, Element ns, Element ce, List<SPMColDesc> out) {
    // Backtracking search over mandatory patterns. Each found triple fixes the next step's start:
    // its object for a forward property, its subject for a reverse one. A failed continuation
    // resumes scanning after the found index. Example: [p, q] matches ?a p ?b in pattern 0 then ?b
    // q ?c in pattern 3.
    if (propIdx >= propList.size())
      return true;       // base case

    // try match
    TriplesBlock[] tripleFound = new TriplesBlock[1];     // to store result
    int[] indexFound = new int[1];
    
    String pid = propList.get(propIdx);       // id of property to match
    int tbIdx = 0;                            // index of triple block
    tbIdx = 0;
    while (tbIdx < bgp.TBList.size() && tbIdx < bgp.optionalTbStartIdx) {
      if (!findMatch(ns, pid, ce, tbIdx, tripleFound, indexFound, out))   // find a match first
        return false;
      
      // ok we found it!
      SPMColDesc colDesc = new SPMColDesc(indexFound[0], pid);
      colDesc.spmTabNameSet.add(spmTabName);
      out.add(colDesc);                           // mark with the 'name' of the table
      
      Element nns = QueryUtils.isForwardPred(pid) ? tripleFound[0].getObject() : tripleFound[0].getSubject();
      if (matchChain(spmTabName, propList, propIdx+1, nns, null, out))
        return true;                              // continue with next element 

      // we need to retry if this failed... (otherwise we can't really match)
      tbIdx = indexFound[0]+1;
      out.remove(out.size()-1);
    }
    return false;   // fail
  }
  
  private boolean findMatch(Element ns, String predId, Element ce, int tbIdx, 
                            TriplesBlock[] tpFound, int[] indexFound, List<SPMColDesc> out) {
    // Scans from tbIdx over uncovered mandatory patterns not already in the chain, looking for an
    // existing constant predicate whose id matches predId and whose subject and object agree with
    // any fixed ends.
    boolean flag = false;
    while (tbIdx < bgp.TBList.size() && tbIdx < bgp.optionalTbStartIdx && !flag) {
      boolean indexUsed = false;
      for (SPMColDesc m2 : out) {
        if (m2.tripleId == tbIdx) {
          indexUsed = true;
          break;
        }
      }

      TriplesBlock tb = bgp.TBList.get(tbIdx);

      // now we need to search for the next one available
      if (!spmCoveredTripleIds.contains(tbIdx) && !indexUsed) {
        Element pred = tb.getPredicate();
        if (pred.getType() == 1 && pred.exists()) {
          if (QueryUtils.predMatchesSpmPid(pred.getCanonicalID().toString(), predId)) {
            // property match now match s,o if it is applicable
            flag = true;
            Element ele1 = ns;
            Element ele2 = ce;
      
            // if a given 'ns' is fixed and not matching then we fail!
            if (QueryUtils.isReversePred(predId)) {  
              // For a reverse property the fixed start applies to the pattern's object, so the two
              // constraints are swapped.
              Element tmp = ele1; ele1 = ele2; ele2 = tmp;
            }
  
            if (ele1 != null && !tb.getSubject().equals(ele1))
              flag = false;
            if (ele2 != null && !tb.getObject().equals(ele2))
              flag = false;

            // we found one
            if (flag) {
              tpFound[0] = tb;
              indexFound[0] = tbIdx;
            }
          }
        }
      }
      tbIdx++;
    }
    return flag;
  }
  
  private void buildPCNColMapping() {
    // The first triple's ends map to START_NODE_ID and its own property column, swapped for a
    // reverse property. Later triples' start maps to the previous property's column and their end
    // to their own. Example: forward [p, q] maps pattern 0's end and pattern 3's start both to
    // <pcn>0.p.
    this.pcnColMap = new HashMap<String, String>();
    this.pcnAliasSet = new HashSet<String>();
    
    int pcnId = 0;
    for (List<SPMColDesc> chain : pcnChainList) {  // for each chain
      String pcnAlias = getPCNAliasPfx() + pcnId;         // pcn table alias
      pcnAliasSet.add(pcnAlias);
      
      for (int i = 0; i < chain.size(); i++) {               // for each property in the chain...
        SPMColDesc colDesc = chain.get(i);
        String linkAlias = getLinkAliasPfx()+colDesc.tripleId;
        String ns = subjectCol, ce = canonObjCol;         // start as normal

        if (QueryUtils.isReversePred(colDesc.predId)) {  // if reversed swap ns and ce
          String tc = ns; ns = ce; ce = tc;
        }
        
        if (i == 0) {       // first predicate is mapped to the start
          String ns2;
          ns2 = pcnAlias+(QueryUtils.isReversePred(colDesc.predId) ? "."+colDesc.predId : "."+subjectCol);
          pcnColMap.put(linkAlias+"."+subjectCol, ns2);
      
          String ce2;
          ce2 = pcnAlias+(QueryUtils.isReversePred(colDesc.predId) ? "."+subjectCol : "."+colDesc.predId);
          pcnColMap.put(linkAlias+"."+canonObjCol, ce2);
        } else {                   // the rest are mapped to the properties 
          SPMColDesc prevColDesc = chain.get(i-1);
          pcnColMap.put(linkAlias+"."+ns, pcnAlias+"."+prevColDesc.predId);
          pcnColMap.put(linkAlias+"."+ce, pcnAlias+"."+colDesc.predId);
        }
        pcnColMap.put(linkAlias+"."+predicateCol, pcnAlias+"."+colDesc.predId);   // canonical predicate
        pcnColMap.put(linkAlias+"."+gidCol, pcnAlias+".G"+QueryUtils.removeSpmPfxFromPred(colDesc.predId));
      }
      
      pcnId++;
    }
    // pcnColMap now has a mapping from <tidx>.<cname> to the corresponding PCN column for every triple in a chain
  }
  
  private void buildMVPPredList() {
    // Only triples not covered by SP or PC tables are considered. Only the first table of each
    // property's MV set is recorded, and the triple is then marked covered.
    mvpPredList = new ArrayList<SPMColDesc>();

    // goes to every uncovered triple and asks if it is covered by an MVP table
    for (int i = 0; i < bgp.TBList.size(); i++) {
      if (!spmCoveredTripleIds.contains(i)) {
        TriplesBlock tb = bgp.TBList.get(i);
        Element pred = tb.getPredicate();
        if (pred.getType() == 1 && pred.exists()) {
          String ustr = pred.getCanonicalID().toString();
          if (ctx.mvpPropSetMap.containsKey(ustr)) { 
            SPMColDesc colDesc = new SPMColDesc(i, ustr);
            Set<String> tabSet = ctx.mvpPropSetMap.get(ustr);
            colDesc.spmTabNameSet.add(tabSet.iterator().next());
            mvpPredList.add(colDesc);
            spmCoveredTripleIds.add(i);
          }
        }
      }
    }
  }
  
  private void buildMVPColMapping() {
    // Both the predicate and the object map to the P<predId> column, the subject to START_NODE_ID,
    // and the graph id to G<predId>.
    mvpColMap = new HashMap<String, String>();
    mvpAliasSet = new HashSet<String>();   // all the mvp aliases
    
    // for all the mvps, we do the mapping
    int mvpId = 0;
    for (SPMColDesc colDesc : mvpPredList) {
      // for each property we do the corresponding mapping...
      String mvpAlias = getMVPAliasPfx()+mvpId;
      mvpAliasSet.add(mvpAlias);                                              // mvp aliases
  
      String linkAlias = getLinkAliasPfx()+colDesc.tripleId;                  // linked alias
      
      mvpColMap.put(linkAlias+"."+subjectCol, mvpAlias+"."+subjectCol);       // subject column
      mvpColMap.put(linkAlias+"."+predicateCol, mvpAlias+".P"+colDesc.predId);         // P... column
      mvpColMap.put(linkAlias+"."+canonObjCol, mvpAlias+".P"+colDesc.predId);    // object taken from the P... column
      mvpColMap.put(linkAlias+"."+gidCol, mvpAlias+".G"+colDesc.predId);       // G... column
      
      mvpId++;
    }
  }
  
  
  /**
   * The goal of this method is to populate spmValColMap with the needed 
   * values once we process the given BGP, this map is used later to
   * do the mapping
   *
   * Here we also populate the set 'auxValueVars'
   * Possible optimizable combinations are:
   *  Resource subject var + basic SVP call + value_name... columns
   *  Literal object var + basic SVP call + value_name... columns
   */
  private void popSPMAuxValInfo() {
    // All maps are replaced on every call and stay empty unless the SPM values optimization
    // applies. Only triples with a constant, existing predicate are examined, first for their
    // subject and then for their object variable.
    this.spmValColMap = new HashMap<String, String>();
    this.excludedValueTabs = new HashSet<String>();
    this.auxValueVars = new HashSet<String>();
    this.auxVarMappedAliases = new HashMap<String, String>();
    this.colRefsWithMappedOType = new HashSet<String>();

    if (isValidForSPMValuesOpt()) {
      String pred;
      int tripleId = 0;
      HashSet<String> mappedVars = new HashSet<String>();
      for (TriplesBlock tb : bgp.TBList) {
        Element subj = tb.getSubject();
        Element pobj = tb.getPredicate();
        Element obj = tb.getObject();
      
        if (pobj.getType() == 1 && pobj.exists()) {
          pred = pobj.getCanonicalID().toString();                      // canonical id of the predicate
      
          if (subj.isVariable())       // we have a variable
            popSPMAuxValInfoForSubj(tripleId, pred, subj, mappedVars);
      
          // if its valuable try the objects
          if (obj.isVariable())       // and the object is a variable
            popSPMAuxValInfoForObj(tripleId, pred, obj, mappedVars);
        }

        tripleId++;
      }
    }
  }
  
  private void popSPMAuxValInfoForSubj(int tripleId, String pred, Element subj, Set<String> mappedVars) {
    // A variable mapped once in this pass, or an optional pattern's variable that also occurs in
    // other patterns, is skipped. Sources are tried in order: the SP table, then the PC chain,
    // then the MV table.
    String currVar = subj.getName();            // for now leaves its original name
    String subjFullName = "";

    if (mappedVars.contains(currVar))           // if its been mapped right here its fine!
      return;
      
    // if it is an optional variable we will not use optimizations in this step
    if (isOptionalTidx(tripleId) && isMultiTriplePatternVar(currVar))
      return;
    
    boolean mapped = false;

    // single value
    SPMTabRefDesc ttrr = getSPMTabRefDesc(tripleId, pred, svpClusterList);
    String tabVer = null;
    if (ttrr != null) {
      tabVer = svpBestTabNameList.get(ttrr.spmTabId);
    }

    // SP value columns for a subject: 'S_' when the table stores subject values and the column is
    // forward; '<pred>_' when the column is reverse and the table stores values for it.
    if (ttrr != null && tabVer != null) {
      if (ctx.svpSubjValTabs.contains(tabVer) && QueryUtils.isForwardPred(ttrr.predId)) {
        // we have subject information available       
        mapped = true;
        subjFullName = getSVPAliasPfx()+ttrr.spmTabId+".S_";
      } else if (ctx.svpValuePropSetMap.get(tabVer).contains(ttrr.predId) && QueryUtils.isReversePred(ttrr.predId)) {
        // we can do object extraction
        mapped = true;
        subjFullName = getSVPAliasPfx()+ttrr.spmTabId+"."+ttrr.predId+"_";
      }
      
      // The value alias of the variable's subject element is rerouted to the SP columns. The
      // ORDER_TYPE column is mapped directly only if the SP table has one.
      if (mapped) {
        String fe = getValueAliasPfx()+bgp.BGPelements.get(currVar+",0").uniqueId;
        
        addVarMapping(fe, subjFullName, currVar);
        mappedVars.add(currVar);
        
        if (ctx.spmTabColMap.get(tabVer).contains(subjFullName.substring(subjFullName.indexOf(".")+1)+"ORDER_TYPE"))
          colRefsWithMappedOType.add(fe+"."+"ORDER_TYPE");
      } 
    }
    
    // otherwise the mapped value is still false...
    if (!mapped) {
      // we got nothing!, now try to map it to a chain
      ttrr = getSPMTabRefDesc(tripleId, pred, pcnChainList);
      // A PC chain supplies subject values for a forward property that starts the chain in a table
      // storing subject values, or for a reverse property whose values that table stores.
      if (ttrr != null && isFirstPredInChain(ttrr) && 
          QueryUtils.isForwardPred(ttrr.predId) && ctx.pcnSubjValTabs.contains(getPcnTabNameForChainId(ttrr.spmTabId)) ||
          ttrr != null && QueryUtils.isReversePred(ttrr.predId) && ctx.pcnValuePropSetMap.get(getPcnTabNameForChainId(ttrr.spmTabId)).contains(ttrr.predId)) {
        mapped = true;
        String pv = QueryUtils.isForwardPred(ttrr.predId) ? "S_" : ttrr.predId+"_";
        String fe = getValueAliasPfx()+bgp.BGPelements.get(currVar+",0").uniqueId;
        String pval = getPCNAliasPfx()+ttrr.spmTabId+"."+pv;
        
        addVarMapping(fe, pval, currVar);
        mappedVars.add(currVar);
        
        if (ctx.spmTabColMap.get(getPcnTabNameForChainId(ttrr.spmTabId)).contains(pval.substring(pval.indexOf(".")+1)+"ORDER_TYPE"))
          colRefsWithMappedOType.add(fe+"."+"ORDER_TYPE");
      }
    }
 
    // otherwise the mapped value is still false...
    if (!mapped) {
      // we got nothing!, finally try with mvp
      String ptmp = "";
      for (SPMColDesc tt : mvpPredList) {
        if (tt.predId.equals(pred)) {
          ptmp = tt.getFirstSpmTab();
          break;
        }
      }
      
      // An MV table supplies subject values through its 'S_' columns when it stores subject values
      // and holds this triple's predicate.
      if (ctx.mvpSubjValTabs.contains(ptmp)) {
        int spmTabIdx = getMVPAliasIdForPred(tripleId, pred);
        if (spmTabIdx >= 0) {
          String fe = getValueAliasPfx()+bgp.BGPelements.get(currVar+",0").uniqueId;
          String mpvname = getMVPAliasPfx()+spmTabIdx+".S_";
          
          addVarMapping(fe, mpvname, currVar);
          mappedVars.add(currVar);
          
          if (ctx.spmTabColMap.get(ptmp).contains(mpvname.substring(mpvname.indexOf(".")+1)+"ORDER_TYPE"))
            colRefsWithMappedOType.add(fe+"."+"ORDER_TYPE");
        }
      }
    }
  }
  
  private void popSPMAuxValInfoForObj(int tripleId, String pred, Element obj, Set<String> mappedVars) {
    // Mirror image of popSPMAuxValInfoForSubj for the object element. Forward and reverse swap
    // roles: a forward column reads '<pred>_' values and a reverse column reads 'S_'.
    String currVar = obj.getName();            // for now leaves its original name
    String objFullName = "";
    
    if (mappedVars.contains(currVar))
      return;
    
    // if it is an optional variable we will not use optimizations in this step
    if (isOptionalTidx(tripleId) && isMultiTriplePatternVar(currVar))
      return;

    boolean mapped = false;

    // single value
    SPMTabRefDesc ttrr = getSPMTabRefDesc(tripleId, pred, svpClusterList);
    String tabVerObj = null;
    if (ttrr != null) {
      tabVerObj = svpBestTabNameList.get(ttrr.spmTabId);
    }

    if (ttrr != null && tabVerObj != null) {
      if (ctx.svpSubjValTabs.contains(tabVerObj) && QueryUtils.isReversePred(ttrr.predId)) {
        // we have subject information available       
        mapped = true;
        objFullName = getSVPAliasPfx()+ttrr.spmTabId+".S_";
      } else if (ctx.svpValuePropSetMap.get(tabVerObj).contains(ttrr.predId) && QueryUtils.isForwardPred(ttrr.predId)) {
        // we can do object extraction
        mapped = true;
        objFullName = getSVPAliasPfx()+ttrr.spmTabId+"."+ttrr.predId+"_";
      }
      
      if (mapped) {
        String fe = getValueAliasPfx()+bgp.BGPelements.get(obj.getName()+",2").uniqueId;
        
        addVarMapping(fe, objFullName, currVar);
        mappedVars.add(currVar);
        
        if (ctx.spmTabColMap.get(tabVerObj).contains(objFullName.substring(objFullName.indexOf(".")+1)+"ORDER_TYPE"))
          colRefsWithMappedOType.add(fe+"."+"ORDER_TYPE");
      }
    }
    
    if (!mapped) {
      // we got nothing!, now try to map it to a chain
      ttrr = getSPMTabRefDesc(tripleId, pred, pcnChainList);
      // A PC chain supplies object values for a forward property whose values the table stores, or
      // for a reverse property that starts the chain in a table storing subject values.
      if (ttrr != null && !QueryUtils.isReversePred(ttrr.predId) &&
          ctx.pcnValuePropSetMap.get(getPcnTabNameForChainId(ttrr.spmTabId)).contains(ttrr.predId) ||
          ttrr != null && isFirstPredInChain(ttrr) &&
          QueryUtils.isReversePred(ttrr.predId) && ctx.pcnSubjValTabs.contains(getPcnTabNameForChainId(ttrr.spmTabId))) {
        mapped = true;
        String pv = !QueryUtils.isReversePred(ttrr.predId) ? ttrr.predId+"_" : "S_";
        String fe = getValueAliasPfx()+bgp.BGPelements.get(currVar+",2").uniqueId;
        String pval = getPCNAliasPfx()+ttrr.spmTabId+"."+pv;
        
        addVarMapping(fe, pval, currVar);
        mappedVars.add(currVar);
      
        if (ctx.spmTabColMap.get(getPcnTabNameForChainId(ttrr.spmTabId)).contains(pval.substring(pval.indexOf(".")+1)+"ORDER_TYPE"))
          colRefsWithMappedOType.add(fe+"."+"ORDER_TYPE");
      }
    }
    
    if (!mapped) {
      // we got nothing!, finally try with mvp
      String ptmp = "";
      for (SPMColDesc tt : mvpPredList) {
        if (tt.predId.equals(pred)) {
          ptmp = tt.getFirstSpmTab();
          break;
        }
      }
      
      // An MV table supplies object values through its 'P<pred>_' columns when it stores object
      // values.
      if (ctx.mvpObjValTabs.contains(ptmp)) {
        int spmTabIdx = getMVPAliasIdForPred(tripleId, pred);
        if (spmTabIdx >= 0) {
          String fe = getValueAliasPfx()+bgp.BGPelements.get(obj.getName()+",2").uniqueId;
          String mpvname = getMVPAliasPfx()+spmTabIdx+".P"+pred+"_";
          
          addVarMapping(fe, mpvname, currVar);
          mappedVars.add(currVar);
          
          if (ctx.spmTabColMap.get(ptmp).contains(mpvname.substring(mpvname.indexOf(".")+1)+"ORDER_TYPE"))
            colRefsWithMappedOType.add(fe+"."+"ORDER_TYPE");
        }
      }
    }
  }
  
  private boolean isFirstPredInChain(SPMTabRefDesc ttrr) {
    // True when the referenced property is the first one of its chain.
    if (ttrr != null) {
      int id = ttrr.spmTabId;                           // id of the chain
      List<SPMColDesc> spmDeps = pcnChainList.get(id);  // dependency list
      if (ttrr.predId.equals(spmDeps.get(0).predId)) {  // it appears first?
        return true;
      }
    }
    return false;
  }
  
  private void addVarMapping(String tabAlias, String fullName, String currVar) {
    // Registers the column rerouting and marks the value alias as excluded, so buildFrom drops
    // that value table and buildWhere writes 1=1 for its join.
    addValColMapping(this.spmValColMap, currVar, tabAlias, fullName);
    excludedValueTabs.add(tabAlias);
    if (ctx.spmValueProjEnabled)
      auxValueVars.add(currVar);
  }

  private void addValColMapping(Map<String, String> colValMap, String newName, String toConvertAlias, String fullName) {
    // Maps each of the nine value columns as '<alias>.<column>' to '<fullName><column>', for
    // example '<value alias>.VNAME_PREFIX' to '<svp>0.S_VNAME_PREFIX'. It also records which alias
    // the variable was mapped under.
    String[] colNames = new String[] { 
        "VNAME_PREFIX", "VNAME_SUFFIX", "VALUE_TYPE", "LONG_VALUE", "LITERAL_TYPE", 
        "LANGUAGE_TYPE", "ORDER_NUM", "ORDER_DATE", "ORDER_TYPE"
    };
    
    if (!colValMap.containsKey(toConvertAlias+colNames[0])) {
      for (int i = 0; i < colNames.length; i++)
        colValMap.put(toConvertAlias+"."+colNames[i], fullName+colNames[i]);
      auxVarMappedAliases.put(newName, toConvertAlias);
    }
  }

  private String getPcnTabNameForChainId(int id) {
    // A chain's table is the first table name of its first descriptor.
    List<SPMColDesc> spmDeps = pcnChainList.get(id);  // dependencies
    return spmDeps.get(0).spmTabNameSet.iterator().next();
  }
  
  private SPMTabRefDesc getSPMTabRefDesc(int tripleId, String predicate, 
                                     List<List<SPMColDesc>> predListList) {
    // Returns the index of the first cluster or chain holding this triple with a matching
    // predicate, together with that descriptor's id, or null.
    int i = 0;
    for (List<SPMColDesc> colList : predListList) {
      for (SPMColDesc colIm : colList) {
         if (colIm.tripleId == tripleId && QueryUtils.predMatchesSpmPid(predicate, colIm.predId)) 
           return new SPMTabRefDesc(i, colIm.predId);
      }
      i++;
    }
    return null;
  }

	// Position of the triple/predicate pair in mvpPredList, or -1 if absent.
	private int getMVPAliasIdForPred(int tripleId, String predId) {
		int i = 0;
		for (SPMColDesc pcd : mvpPredList) {
			if ((pcd.tripleId == tripleId) && (pcd.predId.equals(predId))) {
				return i;
			}
			i++;
		}

		return -1; // Not found.
	}

	/**
	 * Collects the link aliases of every triple covered by an SP cluster, PC chain or MV
	 * predicate; buildFrom leaves them out of FROM.
	 */
	private void buildExcludedTripleTabsSet() {
		excludedTripleTabs = new HashSet<String>();
		for (List<SPMColDesc> pcl : svpClusterList) {
			for (SPMColDesc pred : pcl) {
				String tabAlias = getLinkAliasPfx() + pred.tripleId;
				excludedTripleTabs.add(tabAlias);
			}
		}

		for (List<SPMColDesc> pcl : pcnChainList) {
			for (SPMColDesc pred : pcl) {
				String tabAlias = getLinkAliasPfx() + pred.tripleId;
				excludedTripleTabs.add(tabAlias);
			}
		}

		for (SPMColDesc pred : mvpPredList) {
			String tabAlias = getLinkAliasPfx() + pred.tripleId;
			excludedTripleTabs.add(tabAlias);
		}
	}

	// Check whether the SPM values optimization applies: it must be enabled,
	// CLOB expressions must not be supported, and no FILTER may use spatial
	// functions or (unless allowed) Oracle Text functions.
	private boolean isValidForSPMValuesOpt() {
		if (ctx.spmValuesEnabled == false) {
			return false;
		}

		if (ctx.clobExpSupport == true) {
			return false;
		}

		// No spatial or oracle text functions in FILTER.
		for (Filter filter : filters) {
			if (filter.hasSpatialFunction()
					|| (filter.hasOracleTextFunction() && !ctx.spmAllowText)) {
				return false;
			}
		}

		return true;
	}

	// ================================================================================
	// Dump methods
	// ================================================================================

	// Dump on svpClusterList/svpColMap/svpAliasSet
	private void dumpSVPClusterList() {
		// Each dump prints one SPM structure between banner lines through log. processSPMInfo
		// calls them only when ctx.dmpSQL is set, and dumpSVPClusterList both before and after
		// filtering.
		StringBuffer sb = new StringBuffer("");

		sb.append("=============== svpClusterArray ===============\n");
		int idx = 0;
		for (List<SPMColDesc> cluster : svpClusterList) {
			sb.append("[" + idx + "]->").append(cluster);
			sb.append("\n");
			idx++;
		}
		sb.append("===============================================\n");
		log(sb.toString());
	}

	private void dumpSVPColMap() {
		StringBuffer sb = new StringBuffer("");

		sb.append("=============== svpColMap =====================\n");
		for (Map.Entry<String, String> entry : svpColMap.entrySet()) {
			String k = entry.getKey();
			String v = entry.getValue();
			sb.append(k).append("->").append(v);
			sb.append("\n");
		}
		sb.append("===============================================\n");
		log(sb.toString());
	}

	private void dumpSVPAliasSet() {
		StringBuffer sb = new StringBuffer("");

		sb.append("=============== svpAliasSet ===================\n");
		sb.append(svpAliasSet.toString()).append("\n");
		sb.append("===============================================\n");
		log(sb.toString());
	}

	// Dump on pcnChainList/pcnColMap/pcnAliasSet
	private void dumpPCNChainList() {
		StringBuffer sb = new StringBuffer("");

		sb.append("=============== pcnChainList ==================\n");
		int idx = 0;
		for (List<SPMColDesc> chain : pcnChainList) {
			sb.append("[" + idx + "]->").append(chain);
			sb.append("\n");
			idx++;
		}
		sb.append("===============================================\n");
		log(sb.toString());
	}

	private void dumpPCNColMap() {
		StringBuffer sb = new StringBuffer("");

		sb.append("=============== pcnColMap =====================\n");
		for (Map.Entry<String, String> entry : pcnColMap.entrySet()) {
			String k = entry.getKey();
			String v = entry.getValue();
			sb.append(k).append("->").append(v);
			sb.append("\n");
		}
		sb.append("===============================================\n");
		log(sb.toString());
	}

	private void dumpPCNAliasSet() {
		StringBuffer sb = new StringBuffer("");

		sb.append("=============== pcnAliasSet ===================\n");
		sb.append(pcnAliasSet.toString()).append("\n");
		sb.append("===============================================\n");
		log(sb.toString());
	}

	// Dump on mvpPredList/mvpColMap/mvpAliasSet
	private void dumpMVPPredList() {
		StringBuffer sb = new StringBuffer("");

		sb.append("=============== mvpPredList ==================\n");
		for (SPMColDesc pd : mvpPredList) {
			sb.append(pd.toString());
			sb.append("\n");
		}
		sb.append("===============================================\n");
		log(sb.toString());
	}

	private void dumpMVPColMap() {
		StringBuffer sb = new StringBuffer("");

		sb.append("=============== mvpColMap =====================\n");
		for (Map.Entry<String, String> entry : mvpColMap.entrySet()) {
			String k = entry.getKey();
			String v = entry.getValue();
			sb.append(k).append("->").append(v);
			sb.append("\n");
		}
		sb.append("===============================================\n");
		log(sb.toString());
	}

	private void dumpMVPAliasSet() {
		StringBuffer sb = new StringBuffer("");

		sb.append("=============== mvpAliasSet ===================\n");
		sb.append(mvpAliasSet.toString()).append("\n");
		sb.append("===============================================\n");
		log(sb.toString());
	}

	private void dumpExcludedTabs() {
		StringBuffer sb = new StringBuffer("");

		sb.append("=========== excludedTripleTabs ================\n");
		sb.append(excludedTripleTabs.toString()).append("\n");
		sb.append("===============================================\n");
		log(sb.toString());
	}

	private void dumpSPMValColMap() {
		StringBuffer sb = new StringBuffer("");

		sb.append("============= spmValColMap ====================\n");
		for (Map.Entry<String, String> entry : spmValColMap.entrySet()) {
			String k = entry.getKey();
			String v = entry.getValue();
			sb.append(k).append("->").append(v);
			sb.append("\n");
		}
		sb.append("===============================================\n");
		log(sb.toString());
	}

	private void dumpExcludedValTabs() {
		StringBuffer sb = new StringBuffer("");

		sb.append("=========== excludedValueTabs =================\n");
		sb.append(excludedValueTabs.toString()).append("\n");
		sb.append("===============================================\n");
		log(sb.toString());
	}

	private void dumpAuxValueVars() {
		StringBuffer sb = new StringBuffer("");

		sb.append("============= auxValueVars ====================\n");
		sb.append(auxValueVars.toString()).append("\n");
		sb.append("===============================================\n");
		log(sb.toString());
	}

	// ================================================================================
	// SPM component extraction
	// ================================================================================

	@Override
	public SPMComponents extractSPMComponents() {
		// Adds every mandatory predicate chain found in the patterns to spmComps and returns that
		// shared object. It also holds any SP clusters that buildSVPClusterList registered.
		extractAllPcnLists();

		return spmComps;
	}

	private void extractAllPcnLists() {
		// Collects the distinct subjects and objects of mandatory patterns, stopping at the first
		// optional index.
		Set<TriplesBlock.Element> subjs = new HashSet<TriplesBlock.Element>();
		Set<TriplesBlock.Element> objs = new HashSet<TriplesBlock.Element>();

		for (int i = 0; i < bgp.TBList.size(); i++) {
			if (isOptionalTidx(i)) {
				break;
			}

			TriplesBlock tb = bgp.TBList.get(i);
			if (!subjs.contains(tb.getSubject()))
				subjs.add(tb.getSubject());
			if (!objs.contains(tb.getObject()))
				objs.add(tb.getObject());
		}

		// subjMap lists the patterns starting at each subject and objMap those ending at each
		// object. Only non-path patterns with IRI predicates are included.
		Map<TriplesBlock.Element, List<TriplesBlock>> subjMap = new HashMap<TriplesBlock.Element, List<TriplesBlock>>();
		initAdjList(subjMap, 0, subjs);

		Map<TriplesBlock.Element, List<TriplesBlock>> objMap = new HashMap<TriplesBlock.Element, List<TriplesBlock>>();
		initAdjList(objMap, 1, objs);

		// Chains are searched twice: once starting forward from each pattern, and once starting in
		// reverse.
		searchFromPosition(subjMap, objMap, 0, subjs, objs);
		searchFromPosition(subjMap, objMap, 1, subjs, objs);
	}

	private void extractAllPcnListsDFS(TriplesBlock currTb,
			Map<TriplesBlock.Element, List<TriplesBlock>> subjMap,
			Map<TriplesBlock.Element, List<TriplesBlock>> objMap, Set<TriplesBlock.Element> subjs,
			Set<TriplesBlock.Element> objs, TriplesBlock[] currChain,
			boolean[] currChainFromObj, List<List<String>> predChainList,
			int numTbs, int tbLevel) {
		// From depth 2 on, every chain prefix is recorded as predicate names, with '^' for steps
		// taken in reverse. The search stops at numTbs steps, or when the chain's end node starts
		// or ends no mandatory pattern.
		if (tbLevel >= 2) {
			List<String> predChain = new ArrayList<String>();
			for (int i = 0; i < tbLevel; i++) {
				String revStr = currChainFromObj[i] ? "^" : "";
				predChain.add(revStr
						+ currChain[i].getPredicate().getName());
			}

			predChainList.add(predChain);
			if (tbLevel >= numTbs) {
				return;
			}

			// Checks that there are further predicates linked to the chain.
			if (currChainFromObj[tbLevel - 1] == false
					&& (!subjs.contains(currTb
							.getObject()))
					&& (!objs.contains(currTb
							.getObject()))) {
				return;
			} else if (currChainFromObj[tbLevel - 1] == true
					&& (!subjs.contains(currTb
							.getSubject()))
					&& (!objs.contains(currTb
							.getSubject()))) {
				return;
			}
		}

		// Search forward.
		TriplesBlock.Element searchElem = currChainFromObj[tbLevel - 1] == false ? currTb
				.getObject() : currTb.getSubject();
		// The end node is the object after a forward step and the subject after a reverse one.
		// Patterns starting there extend forward and patterns ending there extend in reverse. A
		// pattern already in the chain is never reused.
		if (subjs.contains(searchElem)) {
			List<TriplesBlock> nextTbs = subjMap
					.get(searchElem);
			for (TriplesBlock nextTb : nextTbs) {
				if (elementContained(currChain, nextTb, tbLevel)) {
					continue;
				}

				currChain[tbLevel] = nextTb;
				currChainFromObj[tbLevel] = false;
				extractAllPcnListsDFS(nextTb, subjMap, objMap, subjs, objs,
						currChain, currChainFromObj, predChainList, numTbs,
						tbLevel + 1);
			}
		}

		// Search reverse
		if (objs.contains(searchElem)) {
			List<TriplesBlock> nextTbs = objMap
					.get(searchElem);
			for (TriplesBlock nextTb : nextTbs) {
				if (elementContained(currChain, nextTb, tbLevel)) {
					continue;
				}

				currChain[tbLevel] = nextTb;
				currChainFromObj[tbLevel] = true;
				extractAllPcnListsDFS(nextTb, subjMap, objMap, subjs, objs,
						currChain, currChainFromObj, predChainList, numTbs,
						tbLevel + 1);
			}
		}
	}

	private void initAdjList(Map<TriplesBlock.Element, List<TriplesBlock>> adjMap, int dir,
			Set<TriplesBlock.Element> roots) {
		// Every root gets a list, possibly empty. Patterns are added only while mandatory and only
		// when they have an IRI predicate and no path.
		for (TriplesBlock.Element e : roots) {
			adjMap.put(e, new ArrayList());
		}

		if (roots.size() < 1) {
			return;
		}

		for (int i = 0; i < bgp.TBList.size(); i++) {
			if (isOptionalTidx(i)) {
				break;
			}

			TriplesBlock tb = bgp.TBList.get(i);
			TriplesBlock.Element checkElem = dir == 0 ? tb.getSubject() : tb.getObject();
			if ((roots.contains(checkElem))
					&& (!tb.hasPropertyPath() && tb.getPredicate().isURI())) {
				adjMap.get(checkElem).add(tb);
			}
		}
	}

	private boolean elementContained(TriplesBlock[] currChain,
			TriplesBlock nextTb, int tbLevel) {
		// Compares by reference against the first tbLevel chain entries.
		for (int i = 0; i < tbLevel; ++i) {
			if (currChain[i] == nextTb) {
				return true;
			}
		}

		return false;
	}

	private void searchFromPosition(Map<TriplesBlock.Element, List<TriplesBlock>> subjMap,
			Map<TriplesBlock.Element, List<TriplesBlock>> objMap, int direction,
			Set<TriplesBlock.Element> subjs, Set<TriplesBlock.Element> objs) {
		// Every non-path IRI-predicate mandatory pattern starts a chain with the direction flag
		// given. All recorded chains go into spmComps, duplicates included.
		int numElems = direction == 0 ? subjs.size() : objs.size();
		if (numElems < 1) {
			return;
		}

		boolean chainStartFromObj = direction == 1;
		int numTbs = bgp.TBList.size();
		boolean[] chainFromObjFlags = new boolean[numTbs];
		TriplesBlock[] currChain = new TriplesBlock[numTbs];
		List<List<String>> currPathPred = new ArrayList();

		for (int i = 0; i < numTbs; i++) {
			if (isOptionalTidx(i)) {
				break;
			}

			TriplesBlock startTb = bgp.TBList.get(i);
			TriplesBlock.Element startElem = direction == 0 ? startTb.getObject() :
					startTb.getSubject();

			if (!startTb.hasPropertyPath() && startTb.getPredicate().isURI()) {
				currChain[0] = startTb;
				chainFromObjFlags[0] = chainStartFromObj;
				extractAllPcnListsDFS(startTb, subjMap, objMap, subjs, objs,
						currChain, chainFromObjFlags, currPathPred, numTbs, 1);
			}
		}

		if (currPathPred.size() > 0) {
			for (List<String> onePred : currPathPred) {
				spmComps.addPcnSequence(onePred);
			}
		}
	}
    
    /**
     * Describes one triple's predicate as an SPM column: its TBList index, its column-style
     * predicate id (forward or reverse per QueryUtils), its IRI when known, and the SPM tables
     * that can supply it.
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
        
        /**
         * Returns one element of the table set, or null when it is empty. With several tables the
         * pick follows HashSet iteration order.
         */
        public String getFirstSpmTab() {
            return spmTabNameSet.size() > 0 ? spmTabNameSet.iterator().next() : null;
        }
        
        public String toString() {
            return "(T" + tripleId + ", pred=" + predId + ", uri=" + predUri + ", tables=" + spmTabNameSet + ")";
        }
    }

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
     * Drops the positions, keeping the patterns in list order, for isSelective.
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
   * Points into a cluster or chain list by index (spmTabId), with the predicate id that matched
   * there.
   */
  private static class SPMTabRefDesc {
    public final int spmTabId;
    public final String predId;
    
    public SPMTabRefDesc(int spmTabId, String predId) { this.spmTabId = spmTabId; this.predId = predId; };
    public String toString() { return "(spmTabId=" + spmTabId + ", predId=" + predId + ")"; }
  }

	/**
	 * A lateral path translation. alias is the path pattern's index and depAlias the index of the
	 * pattern it joins. The join column belongs to depAlias, and ppPredId is the id passed to the
	 * table function, while ppPred is the IRI name.
	 */
	private static class LateralPPDesc implements Comparable<LateralPPDesc> {
		public final int alias;
		public final int depAlias;
		public final PPJoinPositions ppJoinPos;
		public final String ppJoinCol;
		public final PPTypes ppType;
		public final String ppPredId;
		public final String ppPred;
		public final int minOcc;
		public final int maxOcc;
		public final boolean exact;

		public static enum PPTypes {
			STAR_FORWARD, PLUS_FORWARD, RANGE_FORWARD, STAR_REVERSE, PLUS_REVERSE, RANGE_REVERSE, OTHER
		};

		public static enum PPJoinPositions {
			SUBJ, OBJ
		};

		public LateralPPDesc(int alias, int depAlias,
				PPJoinPositions ppJoinPos, String ppJoinCol, PPTypes ppType,
				String ppPredId, String ppPred, int minOcc, int maxOcc,
				boolean exact) {
			this.alias = alias;
			this.depAlias = depAlias;
			this.ppJoinPos = ppJoinPos;
			this.ppJoinCol = ppJoinCol;
			this.ppType = ppType;
			this.ppPredId = ppPredId;
			this.ppPred = ppPred;
			this.minOcc = minOcc;
			this.maxOcc = maxOcc;
			this.exact = exact;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (!(o instanceof LateralPPDesc)) {
				return false;
			}

			LateralPPDesc opdObj = (LateralPPDesc) o;
			if ((this.alias == opdObj.alias)
					&& (this.depAlias == opdObj.depAlias)
					&& (this.ppJoinPos.equals(opdObj.ppJoinPos))
					&& (this.ppJoinCol.equals(opdObj.ppJoinCol))
					&& (this.ppType.equals(opdObj.ppType))
					&& (this.ppPredId.equals(opdObj.ppPredId))
					&& (this.ppPred.equals(opdObj.ppPred))
					&& (this.minOcc == opdObj.minOcc)
					&& (this.maxOcc == opdObj.maxOcc)
					&& (this.exact == opdObj.exact)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Sorts by depAlias, so the lateral paths are emitted grouped by the pattern they depend
		 * on. Within a group equal descriptors compare as 0, and others are ordered by alias.
		 */
		@Override
		public int compareTo(LateralPPDesc other) {
			if (this.depAlias < other.depAlias) {
				return -1;
			} else if (this.depAlias > other.depAlias) {
				return 1;
			}

			// In case they are equal
			if (this.equals(other)) {
				return 0;
			}

			// Now we should distinguish them somehow
			if (this.alias < other.alias) {
				return -1;
			} else {
				return 1;
			}
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("[");
			sb.append(alias).append(",").append(depAlias).append(",")
					.append(ppJoinPos).append(",").append(ppJoinCol)
					.append(",").append(ppType).append(",").append(ppPredId)
					.append(",").append(ppPred).append(",").append(minOcc)
					.append(",").append(maxOcc).append(",").append(exact)
					.append("]");

			return sb.toString();
		}
	}
    
    
}
