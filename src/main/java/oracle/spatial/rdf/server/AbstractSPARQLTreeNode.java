/*
 * Models one node of a SPARQL query tree and turns it into SQL text built around the SEM_APIS
 * functions. Each node owns a basic graph pattern (its kind is picked from the context flags), a
 * list of filters and an ordered list of children. Most public methods walk the tree recursively.
 * Some pass information top-down: scope, lexical and definitely bound vars, filter allocation, BGP
 * push-down and selectivity. Others fold variable sets bottom-up into lazy caches, most of which
 * stay fixed until resetVarLists clears them. The protected builders assemble projection lists,
 * RDF term expressions, optimizer hints, a WITH clause for bind values and escape/unescape
 * wrappers, all driven by switches on the shared SQLGenContext.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Holds the state shared by all node kinds; the type field is compared with MINUS_NODE, JOIN_NODE
 * and OPT_NODE to change how each child contributes to its parent.
 */
public abstract class AbstractSPARQLTreeNode implements SPARQLTreeNode {
	protected static final String LHS_ALIAS = "r1";

	protected static final String RHS_ALIAS = "r2";

	/**
	 * Alias of the wrapped subquery in wrapForUnescape and wrapForEscapeSpecialChars, and the
	 * first entry of the LEADING hint built by buildFinalValueJoinHint.
	 */
	protected static final String MAIN_ALIAS = "R";

	/**
	 * Canonical-term function passed by buildCanonRDFTForVar; buildRDFTForVar never takes its
	 * in-line shortcut for this function.
	 */
	protected static final String RDFCT_FUNC = "SEM_APIS.COMPOSE_CANON_TERM";

	/**
	 * Default term-composing function used by buildRDFTForVar and composeRDFTForVar.
	 */
	protected static final String RDFT_FUNC = "SEM_APIS.COMPOSE_RDF_TERM";

	/**
	 * Positions into the eight-entry argument list laid out in updateVnameForSubstr; this set adds
	 * position 5, the CLOB argument, and is picked when useClobs is true.
	 */
	protected static final int RDFT_CLOB_COLS[] = { 0, 4, 6, 7, 5 };

	/**
	 * Same positions without the CLOB argument; this is the default set in buildRDFTForVar.
	 */
	protected static final int RDFT_VC_COLS[] = { 0, 4, 6, 7 };
	
	protected static final String LIT_DOESC_FUNC = "SEM_APIS.escape_rdf_value";
	
	protected static final String CLOB_LIT_DOESC_FUNC = "SEM_APIS.escape_clob_value";
	
	/**
	 * wrapForEscapeSpecialChars uses this for the term column when ctx.vcTerms is set, and the
	 * CLOB variant below otherwise.
	 */
	protected static final String TERM_DOESC_FUNC = "SEM_APIS.escape_rdf_term";
	
	protected static final String CLOB_TERM_DOESC_FUNC = "SEM_APIS.escape_clob_term";
	
	/**
	 * Applied by wrapForUnescape to the value, prefix, suffix, literal type and language columns;
	 * CLOB_LIT_ESC_FUNC covers the long literal column.
	 */
	protected static final String LIT_ESC_FUNC = "SEM_APIS.unescape_rdf_value";
	
	protected static final String CLOB_LIT_ESC_FUNC = "SEM_APIS.unescape_clob_value";
	
	/**
	 * Term-column function in wrapForUnescape when ctx.vcTerms is set; the CLOB variant is used
	 * otherwise.
	 */
	protected static final String TERM_ESC_FUNC = "SEM_APIS.unescape_rdf_term";
	
	protected static final String CLOB_TERM_ESC_FUNC = "SEM_APIS.unescape_clob_term";
	
	/**
	 * Shared generation context; its flags and switches decide the BGP kind, the hints and which
	 * columns are built.
	 */
	protected SQLGenContext ctx;
	
	protected int type;

	/**
	 * Created in the constructor; almost every variable set of this node starts from it.
	 */
	protected SPARQLBGP myBGP;
	
	/**
	 * Only stored, returned and printed by toString here.
	 */
	protected int overloadedServiceInfo;
	
	protected String sparqlText;

	/**
	 * Every filter attached to this node; getLocalFilters and getNonLocalFilters split it by the
	 * cumulative vars.
	 */
	protected List<Filter> myFilters;

	/**
	 * Stays -1 from the constructor until setLimit is called.
	 */
	protected int limit;

	/**
	 * Set by the push step once this node's own BGP has been cloned into a child.
	 */
	protected boolean pushingMyBGP;

	/**
	 * Name sent along with this node's BGP when it is pushed; for example, varIdx 3 gives "RBGP3".
	 */
	protected String myBgpWithAlias;

	/**
	 * True when a BGP pushed from above was kept here because this node has no triples; parentBGP
	 * and parentBGPAlias then hold it for forwarding to children.
	 */
	protected boolean pushingParentBGP;

	protected String parentBGPAlias;

	protected SPARQLBGP parentBGP;
	
	/**
	 * A null parent makes this node act as the root in the PLS checks of the scope passes.
	 */
	protected SPARQLTreeNode parent;

	/**
	 * Order matters: the scope, hint and selectivity passes give each child what its left siblings
	 * produced.
	 */
	protected List<SPARQLTreeNode> children;

	// Set of variables that are to be explicitly projected out
	protected Set<String> projectVars;
	
	// List of columns to be added for each variable
	protected String varProjColumns[];

	/**
	 * Position of vid_alias in varProjColumns.
	 */
	protected int vidProjIdx;

	// List of columns to be displayed for each variable in the final results
	protected String finalCols[];

	/**
	 * Position of vid_alias in finalCols.
	 */
	protected int vidFinalIdx;
	
	/**
	 * Column suffixes appended to a variable name, so variable x maps to columns x$RDFVID,
	 * x$RDFVTYP and so on; the bare name is the value column.
	 */
	protected String vid_alias = "$RDFVID";

	protected String vtype_alias = "$RDFVTYP";

	protected String prefix_alias = "$_PREFIX";

	protected String suffix_alias = "$_SUFFIX";

	protected String litType_alias = "$RDFLTYP";

	protected String langType_alias = "$RDFLANG";

	protected String longLit_alias = "$RDFCLOB";

	protected String term_alias = "$RDFTERM";
	
	protected String srt_alias = "$SRT";

	protected String onum_alias = "$RDFONUM";

	protected String odate_alias = "$RDFODTE";

	protected String otype_alias = "$RDFOTYP";

	// Set of variables that participate in a lexical predicate   
	protected Set<String> lexVars;

	// Lists of filters that are local to the node - involve only the BGP vars
	protected List<Filter> localBGPFilters;
	
	// Lists of local filters that also involve non-BGP vars
	protected List<Filter> localNonBGPFilters;
	
	// Lists of non-local filters of the children
	// One entry per child
	protected List<List<Filter>> childJoinFilters;
	
	// Flag to indicate if this is a graph query
	protected boolean graphQuery = false;
	
	// Active graph, if any
	protected ASTTripleAtom activeGraph = null;
	
	// List of filters rejected by the BGP
	protected List<Filter> rejectedBGPFilters;

	// PLS info available at the current node
	protected Set<String> plsVars;

	/**
	 * PLS sets grow from the arguments of the scope passes and are added to the filter sets only
	 * at an OPT_NODE or at the root.
	 */
	protected Set<String> plsLexVars;

	protected Set<String> plsDefBoundVars;

	// Boolean that indicates if the final projection requires the matching GRAPH
	protected boolean unmaskGraph = false;

	/**
	 * Sorted, so buildWithForBind emits its BV entries in ascending id order; it starts as an
	 * empty set.
	 */
	private SortedSet<Integer> bindIds;

	/**
	 * Set by addChild when a MINUS_NODE child is added.
	 */
	protected boolean containsMinus = false;
	
	/**
	 * Lazy caches; null means not yet computed, and each is stored as an unmodifiable set once
	 * built.
	 */
	protected Set<String> myCumulativeVars = null;
	protected Set<String> myCumulativeAndPushedVars = null;
	protected Set<String> myRequiredLexVars = null;
	protected Set<String> myAllLexVars = null;
	protected Set<String> myDefBoundVars = null;
	protected Set<String> myDefBoundAndPushedVars = null;
	protected Set<String> myPushCandidates = null;
	protected Set<String> myCumulativeHintVars = null;
	protected Set<String> myProjectVars = null;
	protected Set<String> myCumulativeBindVars = null;
	protected Set<String> myLobVars = null;
	protected Set<String> myVcVars = null;
	protected Set<String> myValuesVars = null;
	
	/**
	 * Zero until setGlobalSelectivity stores the total; buildFinalValueJoinHint reads it for
	 * automatic hints.
	 */
	protected int nodeSelectivity = 0;
	
	/**
	 * The result is NULL for a NULL vid. Otherwise it is SEM_APIS.RES2VID on the term, falling
	 * back to the vid hash when that returns NULL. Doubling single quotes keeps rdft inside one
	 * SQL literal; for example, a'b becomes 'a''b'. The max-length argument from
	 * QueryUtils.getMaxVcLenArg follows op2 directly.
	 */
	public String buildRes2VidCall(String vid, String op1, String op2, String rdft)
	{
		String gvlStr =  QueryUtils.getMaxVcLenArg(ctx);
    	String cmd = "NVL2(" + vid + ",NVL(SEM_APIS.RES2VID('" + rdft.replace("'", "''") +
            "'," + vid + "," + op1 + "," + op2 + gvlStr + ")," +
             QueryUtils.buildVidHash(vid) + "),NULL)";		
		return cmd;
	}
	
	/**
	 * Needs at least eight entries, in the order listed below. Works on a copy, so a list taken
	 * from a column map keeps its original name entry. Only entry 0 changes: it becomes the
	 * expression QueryUtils.genVNameSubstr builds from the name, CLOB, language and literal type
	 * entries.
	 */
	protected List<String> updateVnameForSubstr(List<String> vMetaList)
	{
		//
		// The parameters to RDFT_func are 
		// 0: $vname$, 			This is a colName
		// 1: $vname_vid$,
		// 2: $vname_pref$,
		// 3: $vname_suff$,
		// 4: $vname_type$,		This is a vtype
		// 5: $vname_clob$,
		// 6: $vname_ltyp$,
		// 7: $vname_lang$
		//
		String vname = vMetaList.get(0), vclob = vMetaList.get(5);
		String vname7 = vMetaList.get(7), vname6 = vMetaList.get(6);
		//
		// Now, update vname
		//
		String newname = QueryUtils.genVNameSubstr(vname, vclob, vname7, vname6, this.ctx);
		//
		// Replace vname in the vMetaList, and pass it to RDFT
		//
		List<String> mcopy = new ArrayList<String>(vMetaList);		
		// Removing and then inserting at 0 replaces the name in place, so the other seven
		// positions keep their indexes.
		mcopy.remove(0);
		mcopy.add(0, newname);
		
		return(mcopy);
	}
	
	/**
	 * Same as the four-argument form, with late materialization off.
	 */
	public AbstractSPARQLTreeNode(int type, SQLGenContext ctx,
			int varIdx) {
		this(type, ctx, varIdx, false);
	}
	
	
	/**
	 * The BGP kind is chosen once. RelationalBGP is used when isRdfVWModel is set, even if flag
	 * value 8 is also set. InmemoryVMBGP is used for flag value 8. Otherwise SimpleBGP is used,
	 * the only kind that receives lateMat.
	 */
	public AbstractSPARQLTreeNode(int type, SQLGenContext ctx,
			int varIdx, boolean lateMat) {

		this.ctx = ctx;
		
		this.type = type;

		if(ctx.isRdfVWModel) {
			myBGP = new RelationalBGP(varIdx, ctx);
		}
		else if ((ctx.contextFlags & 8)>0)
		{
			myBGP = new InmemoryVMBGP(varIdx, ctx);
		}
		else
		{	
			myBGP = new SimpleBGP(varIdx, ctx, lateMat);
		}
		myFilters = new ArrayList<Filter>();

		projectVars = new HashSet<String>();
		// Twelve suffixes, read by position in buildSelectForVar: vid first, then the bare value
		// column, type, prefix, suffix, literal type, language and CLOB, then positions 8 to 10
		// for the order columns, and the term column last.
		varProjColumns = new String[12];
		varProjColumns[0] = vid_alias;
		varProjColumns[1] = "";
		varProjColumns[2] = vtype_alias;
		varProjColumns[3] = prefix_alias;
		varProjColumns[4] = suffix_alias;
		varProjColumns[5] = litType_alias;
		varProjColumns[6] = langType_alias;
		varProjColumns[7] = longLit_alias;
		varProjColumns[8] = onum_alias;
		varProjColumns[9] = odate_alias;
		varProjColumns[10] = otype_alias;
		varProjColumns[11] = term_alias;
		vidProjIdx = 0;

		// Same suffixes in the order of the term function's arguments (value, vid, prefix, suffix,
		// type, CLOB, literal type, language), followed by the three order columns.
		finalCols = new String[11];
		finalCols[0] = "";
		finalCols[1] = vid_alias;
		finalCols[2] = prefix_alias;
		finalCols[3] = suffix_alias;
		finalCols[4] = vtype_alias;
		finalCols[5] = longLit_alias;
		finalCols[6] = litType_alias;
		finalCols[7] = langType_alias;
		finalCols[8] = onum_alias;
		finalCols[9] = odate_alias;
		finalCols[10] = otype_alias;
		vidFinalIdx = 1;

		lexVars = new HashSet<String>();

		pushingMyBGP = false;
		myBgpWithAlias = "RBGP" + varIdx;

		pushingParentBGP = false;
		parentBGPAlias = "";
		parentBGP = null;

		parent = null;
		children = new ArrayList<SPARQLTreeNode>();

		localBGPFilters = new ArrayList<Filter>();
		localNonBGPFilters = new ArrayList<Filter>();
		childJoinFilters = new ArrayList<List<Filter>>();

		limit = -1;

		graphQuery = false;
		
		activeGraph = null;
		
		rejectedBGPFilters = new ArrayList<Filter>();

		plsVars = new HashSet<String>();
		plsLexVars = new HashSet<String>();
		plsDefBoundVars = new HashSet<String>();

		bindIds = new TreeSet<Integer>();

		containsMinus = false;
		
		overloadedServiceInfo = 0;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Setting null makes this node count as the root for PLS handling and in isEmpty's parent
	 * check.
	 */
	public void setParent(SPARQLTreeNode parent) {
		this.parent = parent;
	}

	/**
	 * Adding a MINUS_NODE child sets containsMinus. removeChild never clears it.
	 */
	public void addChild(SPARQLTreeNode child) {
		children.add(child);
		if (child.getType() == MINUS_NODE)
			containsMinus = true;
	}

	/**
	 * Inserting shifts later children up one place; the MINUS flag rule is the same as in
	 * addChild.
	 */
	public void addChild(SPARQLTreeNode child, int idx) {
		children.add(idx, child);
		if (child.getType() == MINUS_NODE)
			containsMinus = true;		
	}

	public void addTriplesBlock(SPARQLTriplesBlock triplesBlock)
			throws RDFException {
		myBGP.addTriplesBlock(triplesBlock);
	}

	public void addOptionalTriplesBlock(SPARQLTriplesBlock triplesBlock)
			throws RDFException {
		myBGP.addOptionalTriplesBlock(triplesBlock);
	}

	public void addFilter(Filter filter) {
		myFilters.add(filter);
	}

	public void addUserHint(String userHint) {
		myBGP.addUserHint(userHint);
	}
	
	/**
	 * Asks this node's BGP when it has triples, otherwise the first child, so a chain of
	 * triple-less nodes is followed down their first children; with neither, the hint is empty.
	 */
	public String getJoinHint(String leftVar, String rightVar) {
		String jh = "";
		
		if (myBGP.getNumTriples() > 0) {
			jh = myBGP.getJoinHint(leftVar, rightVar);
		} else if (getNumChildren() > 0) {
			jh = getChild(0).getJoinHint(leftVar, rightVar);
		}

		return (jh);
	}

	
	/**
	 * Resolved the same way as getJoinHint.
	 */
	public String getAntiJoinHint() {
		String jh = "";
		
		if (myBGP.getNumTriples() > 0) {
			jh = myBGP.getAntiJoinHint();
		} else if (getNumChildren() > 0) {
			jh = getChild(0).getAntiJoinHint();
		}
		
		return(jh);
	}
	
	/**
	 * A MINUS_NODE ignores the push. A node without triples keeps the pushed BGP so setPushedBGPs
	 * can forward it to its children.
	 */
	public void pushBGP(SPARQLBGP bgp, String bgpName) {
		if (getType()!=MINUS_NODE) {	
			// A node with triples merges the pushed BGP into its own instead of keeping it for
			// forwarding.
			if (myBGP.getNumTriples() > 0) {
				myBGP.pushBGP(bgp, bgpName);
			} else {
				pushingParentBGP = true;
				parentBGPAlias = bgpName;
				parentBGP = bgp;
			}
		}	
	}

	/**
	 * A MINUS_NODE always returns false. A node without triples returns true if any child needs the
	 * push.
	 */
	public boolean needsParentBGPPushDown() {
		
		boolean rv = false;
		
		if (getType()!=MINUS_NODE) {
			if (myBGP.getNumTriples() > 0) {
				rv = myBGP.needsParentBGPPushDown();
			} else {
				for (int childIdx = 0; childIdx < getNumChildren(); childIdx++) {
					if (getChild(childIdx).needsParentBGPPushDown()) {
						// Stops at the first child that needs the push.
						return (true);
					}
				}
			} 
		}
		
		return (rv);		
	}

	/**
	 * Returns the live list, so changes made by a caller show up in every later filter pass.
	 */
	public List<Filter> getAllFilters() {
		return (myFilters);
	}

	public Set<String> getBGPVars() {
		return (myBGP.getBGPVars());
	}

	public Set<String> getOptionalBGPVars() {
		return (myBGP.getOptionalBGPVars());
	}

	public List<SPARQLTriplesBlock> getBGPMandatoryTriplesBlocks() {
		return (myBGP.getMandatoryTriplesBlocks());
	}

	public List<SPARQLTriplesBlock> getBGPTriplesBlocks() {
		return (myBGP.getTriplesBlocks());
	}

	public List<SPARQLTriplesBlock> getBGPOptionalTriplesBlocks() {
		return (myBGP.getOptionalTriplesBlocks());
	}

	/**
	 * Keeps the node flag and the BGP flag in step; isEmpty and toString read the node flag.
	 */
	public void setIsGraphQuery(boolean signal) {
		graphQuery = signal;
		myBGP.setIsGraphQuery(signal);
	}
	
	public boolean isGraphQuery() {
		return(graphQuery);
	}
	
	public void setActiveGraph(ASTTripleAtom graph) {
		activeGraph = graph;
		myBGP.setActiveGraph(graph);
	}
	
	public ASTTripleAtom getActiveGraph() {
		return(activeGraph);
	}
	
	public void addJoinVarsForHint(Set<String> hintVars) {
		myBGP.addJoinVarsForHint(hintVars);
	}

	/**
	 * Builds one set for this node's filters from the required lex vars, the local lex vars and,
	 * where allowed, the PLS lex vars. Each child then builds its own set; nothing from this set
	 * is passed down.
	 */
	public void propagateLexVars() throws RDFException {
		Set<String> allLexVars = new HashSet<String>(getRequiredLexVars());
		
		// Add local lexical vars
		allLexVars.addAll(QueryUtils.getDistinctVars(getAllLexVars(), getBGPVars()));

		// As in setInScopeVars, PLS lex vars are added only at an OPT_NODE or at the root.
		if (type == OPT_NODE || getParent()==null) {
			allLexVars.addAll(plsLexVars);
		}
		
		List<Filter> filterList = getAllFilters();
		for (Filter myFilter : filterList) {
			myFilter.setLexVars(allLexVars);
		}

		SPARQLTreeNode childNode = null;
		int numChildren = getNumChildren();
		for (int i = 0; i < numChildren; i++) {
			childNode = getChild(i);
			childNode.propagateLexVars();
		}
	}

	/**
	 * Each child is given the vars visible to its left: this node's BGP vars plus the cumulative
	 * vars of earlier siblings. With children c0 and c1, c0 sees only the BGP vars while c1 also
	 * sees every var of c0. Filters then get the cumulative vars twice: once with the PLS vars
	 * added at an OPT_NODE or the root, and once as the bind-var set without them.
	 */
	public void setInScopeVars(Set<String> plsVars) throws RDFException {
		this.plsVars.addAll(plsVars);

		Set<String> inScopeVars = new HashSet<String>();
		inScopeVars.addAll(getBGPVars());

		SPARQLTreeNode child = null;
		int numChildren = getNumChildren();
		for (int i = 0; i < numChildren; i++) {
			child = getChild(i);
			child.setInScopeVars(inScopeVars);
			// Added only after the child call, so a child never sees its own vars or those of
			// later siblings.
			inScopeVars.addAll(child.getCumulativeVars());
		}

		//
		// Create a vars for filters that include PLS vars and all child BGP vars
		// accessible through bind variables
		//
		Set<String> filtersVar = new HashSet<String>(getCumulativeVars());
		Set<String> bindVar = new HashSet<String>(filtersVar);

		// Add PLS
		if (type == OPT_NODE || getParent()==null) {
			filtersVar.addAll(this.plsVars);
		}
		
		List<Filter> filterList = getAllFilters();
		for (Filter myFilter : filterList) {
			myFilter.setInScopeVars(filtersVar, bindVar);
		}
	}

	/**
	 * Same left-to-right scheme as setInScopeVars, over lexical vars and without a filter step.
	 */
	public void setInScopeLexVars(Set<String> plsLexVars) throws RDFException {
		this.plsLexVars.addAll(plsLexVars);

		Set<String> inScopeVars = new HashSet<String>();
		inScopeVars.addAll(myBGP.getAllLexVars());

		SPARQLTreeNode child = null;
		int numChildren = getNumChildren();
		for (int i = 0; i < numChildren; i++) {
			child = getChild(i);
			child.setInScopeLexVars(inScopeVars);
			inScopeVars.addAll(child.getAllLexVars());
		}
	}

	/**
	 * Same left-to-right scheme over definitely bound vars. Filters then get this node's
	 * definitely bound vars, plus the PLS ones at an OPT_NODE or the root.
	 */
	public void setDefBoundVars(Set<String> plsDefBoundVars)
			throws RDFException {
		this.plsDefBoundVars.addAll(plsDefBoundVars);

		Set<String> defBoundVars = new HashSet<String>();
		defBoundVars.addAll(myBGP.getDefiniteBoundVars());

		SPARQLTreeNode child = null;
		int numChildren = getNumChildren();
		for (int i = 0; i < numChildren; i++) {
			child = getChild(i);
			child.setDefBoundVars(defBoundVars);
			defBoundVars.addAll(child.getDefiniteBoundVars());
		}

		Set<String> defBoundVarsFilters = new HashSet<String>(
				getDefiniteBoundVars());

		// Add PLS
		if (type == OPT_NODE || getParent()==null) {
			defBoundVarsFilters.addAll(this.plsDefBoundVars);
		}
		
		List<Filter> filterList = getAllFilters();
		for (Filter myFilter : filterList) {
			myFilter.setDefBoundVars(defBoundVarsFilters);
		}
	}

	/**
	 * Filters are first split by the cumulative vars, then the local ones by the BGP vars. Take
	 * BGP vars {x,y} and a child binding z: a filter on x goes to the BGP, one on x and z stays in
	 * localNonBGPFilters, and one on w is non-local and lands in the parent's childJoinFilters
	 * entry for this node.
	 */
	public void allocateFilters() throws RDFException {
		//
		// Rebuild the lists of filters
		//
		localBGPFilters = new ArrayList<Filter>();
		localNonBGPFilters = new ArrayList<Filter>();
		childJoinFilters = new ArrayList<List<Filter>>();

		Set<String> bgpVars = getBGPVars();

		//
		// Split local filters into those covered by the BGP vars and the rest
		//
		List<Filter> localFilters = getLocalFilters();
		int size = localFilters.size();
		for (int i = 0; i < size; i++) {
			Filter lfilter = localFilters.get(i);
			if (bgpVars.containsAll(lfilter.getVars()))
				localBGPFilters.add(lfilter);
			else
				localNonBGPFilters.add(lfilter);
		}

		//
		// BGP filters are added to the BGP query. They need not be removed from
		// myFilters
		//
		for (Filter localFilter : localBGPFilters) {
			// A refused filter also stays in myFilters and localBGPFilters besides joining the
			// rejected list.
			if (!myBGP.addFilter(localFilter))
			{ 	
				//
				// If this filter is rejected by the BGP then it must be added to a local internal list
				//
				rejectedBGPFilters.add(localFilter);
			}
		}

		//
		// Collect the non-local filters of each child
		//
		SPARQLTreeNode child = null;
		// Entry i of childJoinFilters belongs to child i; each entry is a fresh copy of that
		// child's non-local filters.
		int numChildren = getNumChildren();
		for (int i = 0; i < numChildren; i++) {
			child = getChild(i);
			List<Filter> myNonLocalFilters = new ArrayList<Filter>();
			myNonLocalFilters.addAll(child.getNonLocalFilters());
			childJoinFilters.add(myNonLocalFilters);
		}

		//
		// Now allocate filters within each child node
		//
		for (int i = 0; i < numChildren; i++) {
			// Recursion starts only after every child's entry has been collected.
			child = getChild(i);
			child.allocateFilters();
		}
	}

	/**
	 * Visits this node's BGP before its children, in preorder.
	 */
	public void popSPMAuxTabsInfo() {
		SPARQLTreeNode child = null;
		int numChildren = getNumChildren();
		
		myBGP.popSPMAuxTabsInfo();
		
		for (int i=0; i<numChildren; i++) {
			child = getChild(i);
			child.popSPMAuxTabsInfo();
		}			
	}

	/**
	 * A child that needs a BGP receives a shallow clone. It gets the one forwarded from above if
	 * this node holds one, otherwise this node's own BGP if it has triples; with neither, the
	 * child gets nothing. All pushes at this level finish before the recursion, so a triple-less
	 * child that kept a forwarded BGP can pass it further down.
	 */
	public void setPushedBGPs() throws RDFException {
		SPARQLTreeNode child = null;
		int numChildren = getNumChildren();
		for (int i = 0; i < numChildren; i++) {
			child = getChild(i);

			if (child.needsParentBGPPushDown()) {
				if (pushingParentBGP) {
					// Must use a shallow clone
					child.pushBGP(parentBGP.shallowClone(), parentBGPAlias);
				} else if (myBGP.getNumTriples() > 0) {
					pushingMyBGP = true;
					// Must use a shallow clone
					child.pushBGP(myBGP.shallowClone(), myBgpWithAlias);
				}
			}
		}

		// Now recurse into the children
		for (int i = 0; i < numChildren; i++) {
			child = getChild(i);
			child.setPushedBGPs();
		}
	}

	/**
	 * Each child receives those of this node's lex vars that are common with the child's
	 * cumulative vars; the children then repeat the step for their own children.
	 */
	public void setLexVars() throws RDFException {

		Set<String> myLexVars = getAllLexVars();
		SPARQLTreeNode child = null;
		int numChildren = getNumChildren();
		for (int i = 0; i < numChildren; i++) {
			child = getChild(i);
			child.addLexVars(QueryUtils.getCommonVars(myLexVars, child.getCumulativeVars()));
		}

		// Now recurse into the children
		for (int i = 0; i < numChildren; i++) {
			child = getChild(i);
			child.setLexVars();
		}
	}

	/**
	 * Initializes this node's filters before any child's.
	 */
	public void initFilters() throws RDFException {
		for (Filter myFilter : myFilters) {
			myFilter.init();
		}

		SPARQLTreeNode child = null;
		int numChildren = getNumChildren();
		for (int i = 0; i < numChildren; i++) {
			child = getChild(i);
			child.initFilters();
		}
	}

	public boolean verifyPushedBGPs() throws RDFException {
		boolean rv = myBGP.verifyPushedBGP();

		// Children are always verified, even if the local check failed
		for (int i = 0; i < getNumChildren(); i++) {
			if (!getChild(i).verifyPushedBGPs()) {
				rv = false;
			}
		}
		
		return (rv);
	}
	
	/**
	 * Preorder: this node's BGP first, then each child.
	 */
	public void setLocalSelectivity() {
		myBGP.setLocalSelectivity();
		
		SPARQLTreeNode child = null;
		int numChildren = getNumChildren();
		for (int childIdx=0; childIdx<numChildren; ++childIdx) {
			child = getChild(childIdx);
			child.setLocalSelectivity();
		}
	}


	/**
	 * Each child is given the running total. A JOIN_NODE child's result is folded into the total that
	 * later siblings see. The BGP's global selectivity is set once, after the first child.
	 */
	public int setGlobalSelectivity(int parentSel) {    
		// Take children [JOIN, OPT]. T starts as the combination of the local and parent values.
		// The JOIN child gets T and returns s, so T becomes combine(s, T), which is also given to
		// the BGP. The OPT child then gets that T, and its result is dropped. The final T is
		// stored in nodeSelectivity and returned.
		int myTotalSelectivity = QueryUtils.combineSelectivity(myBGP.getLocalSelectivity(), parentSel);
		int numChildren = getNumChildren();

		if (numChildren > 0) {
			SPARQLTreeNode child = null;
			for (int childIdx=0; childIdx<numChildren; ++childIdx) {
				child = getChild(childIdx);
				int childSelectivity = child.setGlobalSelectivity(myTotalSelectivity);
				
				// Selectivity of a BGP child is folded into what later siblings see
				if (child.getType() == JOIN_NODE) {
					myTotalSelectivity = QueryUtils.combineSelectivity(childSelectivity, myTotalSelectivity);	
				}
				if (childIdx == 0) {
					myBGP.setGlobalSelectivity(myTotalSelectivity);
				}
			}
		} 
		else {
			myBGP.setGlobalSelectivity(myTotalSelectivity);
		}

		nodeSelectivity = myTotalSelectivity;
	    return (myTotalSelectivity);
	}

	public void markForUnmask() {
		unmaskGraph = true;
	}
	
	public void unmarkForUnmask() {
		unmaskGraph = false;
	}
	/**
	 * Clears the cached sets here and in every child; myLobVars, myVcVars and myValuesVars are not
	 * cleared and keep their first values.
	 */
	public void resetVarLists() {
		myCumulativeVars = null;
		myCumulativeAndPushedVars = null;
		myRequiredLexVars = null;
		myAllLexVars = null;
		myDefBoundVars = null;
		myDefBoundAndPushedVars = null;
		myPushCandidates = null;
		myCumulativeHintVars = null;
		myProjectVars = null;
		myCumulativeBindVars = null;
		int numChildren = getNumChildren();
		SPARQLTreeNode child = null;
		for (int childIdx=0; childIdx<numChildren; ++childIdx) {
			child = getChild(childIdx);
			child.resetVarLists();
		}	
	}
	
	protected String getTopLevelHint() {
    	String hint = "";
    	
    	if (ctx.optParamHint != null && ctx.optParamHint.length() > 0)
    		hint =  " /*+ " + ctx.optParamHint + " */ ";
    		
    	return(hint);
    }
	
	public int getBGPId() {
		return(myBGP.getId());
	}

	
	public void addProjectVars(Set<String> vars){
		projectVars.addAll(vars);
	}

	public void addProjectVar(String var){
		projectVars.add(var);
	}

	/**
	 * When bit 8 of contextFlags is set this is always empty. MINUS_NODE children are skipped.
	 */
	public Set<String> getLobVars() {
		if (myLobVars == null) {
			if ((ctx.contextFlags & 8)>0)
			{
				myLobVars = Collections.emptySet();
			}
			else
			{	
				// Joins the BGP's LOB vars with each non-MINUS child's LOB vars, passed through
				// QueryUtils.getDistinctVars against this node's vc vars.
				Set<String> vc_vars = getVcVars();
				myLobVars = new HashSet<String>();
		
				if (myBGP != null)
				{
					myLobVars.addAll(myBGP.getLobVars());				
				}
				
				int numChildren = getNumChildren();
				SPARQLTreeNode child = null;
				for (int childIdx=0; childIdx<numChildren; ++childIdx) {
					child = getChild(childIdx);
					if(child.getType() != MINUS_NODE)
						myLobVars.addAll(QueryUtils.getDistinctVars(child.getLobVars(), vc_vars));
				}	
			}
			myLobVars = Collections.unmodifiableSet(myLobVars);
		}

		return(myLobVars);
	}

	/**
	 * With flag value 8 this is an unmodifiable view of the BGP var set. Otherwise it is a new set
	 * of the BGP's vc vars plus those of JOIN children.
	 */
	public Set<String> getVcVars() {
		if (myVcVars == null) {
			if ((ctx.contextFlags & 8)>0)
			{
				myVcVars = getBGPVars();
			}
			else
			{	
				myVcVars = new HashSet<String>();
		
				if (myBGP != null)
				{
					myVcVars.addAll(myBGP.getVcVars());				
				}
				
				int numChildren = getNumChildren();
				SPARQLTreeNode child = null;
				for (int childIdx=0; childIdx<numChildren; ++childIdx) {
					child = getChild(childIdx);
					// Only JOIN_NODE children add their vars.
					if(child.getType() == JOIN_NODE)
						myVcVars.addAll(child.getVcVars());
				}	
			}
			myVcVars = Collections.unmodifiableSet(myVcVars);
		}

		return(myVcVars);
	}
	
	
	/**
	 * Collects only from children, so a node without children yields an empty set; this node's BGP
	 * adds nothing here.
	 */
	public Set<String> getValuesVarsPotentiallyLex() {
		if (myValuesVars == null) {
			myValuesVars = new HashSet<String>();
			int numChildren = getNumChildren();
			SPARQLTreeNode child = null;
			for (int childIdx=0; childIdx<numChildren; ++childIdx) {
				child = getChild(childIdx);
				myValuesVars.addAll(child.getValuesVarsPotentiallyLex());
			}	
			myValuesVars = Collections.unmodifiableSet(myValuesVars);
		}

		return(myValuesVars);		
	}
	
	/**
	 * Cached: lex vars added by addLexVar or setLexVars after the first call appear only after
	 * resetVarLists.
	 */
	public Set<String> getAllLexVars() {
		if (myAllLexVars == null) {
			myAllLexVars = new HashSet<String>();
			myAllLexVars.addAll(lexVars);
			myAllLexVars.addAll(getRequiredLexVars());
			myAllLexVars = Collections.unmodifiableSet(myAllLexVars);
		}

		return(myAllLexVars);
	}
	
	/**
	 * Collects the BGP's required lex vars, each child's required lex vars (kept only where common
	 * with that child's cumulative vars) and every filter's required lex vars.
	 */
	public Set<String> getRequiredLexVars() {
		if (myRequiredLexVars == null) {
			myRequiredLexVars = new HashSet<String>();

			if (myBGP != null)
			{
				myRequiredLexVars.addAll(myBGP.getRequiredLexVars());				
			}
			
			for (int childIdx=0; childIdx<getNumChildren(); ++childIdx) {
				//
				// Filter out those that are not in scope
				//
				myRequiredLexVars.addAll(QueryUtils.getCommonVars(
						getChild(childIdx).getRequiredLexVars(),
						getChild(childIdx).getCumulativeVars()));
			}	
	
			for (Filter requiredFilter : myFilters) {
				myRequiredLexVars.addAll(requiredFilter.getRequiredLexVars());
			}
			myRequiredLexVars = Collections.unmodifiableSet(myRequiredLexVars);
		}

		return(myRequiredLexVars);
	}

	public void addLexVar(String lexVar) {
		lexVars.add(lexVar);
	}

	public void addLexVars(Set<String> lexVars) {
		this.lexVars.addAll(lexVars);
	}

	/**
	 * Returns true only for a node with no children, no triples and no filters. It returns false
	 * whenever the parent is a UnionSPARQLTreeNode, the node is a graph query, or flag value 1 or
	 * 2 is set in contextFlags.
	 */
	public boolean isEmpty() {		
	  	if (getParent() instanceof UnionSPARQLTreeNode)
	  		return(false);
	  	
	  	if(((this.ctx.contextFlags & 3) > 0))
	  		return(false);
	  	
		if (isGraphQuery())
			return(false);
		
		if ((getNumChildren()==0) && (myBGP==null||myBGP.getNumTriples()==0) &&
			(myFilters.isEmpty())) {
			return(true);
		}	
		else {
			return(false);
		}
	}

	/**
	 * True if this node or any descendant, MINUS children included, has no triples, subject to the
	 * flag check in containsEmptyLocalBGP.
	 */
	public boolean containsEmptyBGP() {
		if (containsEmptyLocalBGP())
			return(true);

		for (int childIdx=0; childIdx<getNumChildren(); ++childIdx) {
			if(getChild(childIdx).containsEmptyBGP())
				return(true);
		}
	
		return(false);
	}
	
	/**
	 * Flag values 1 and 2 make every BGP count as non-empty.
	 */
	public boolean containsEmptyLocalBGP() {
	  	if(((this.ctx.contextFlags & 3) > 0))
	  		return(false);

		if (myBGP==null||myBGP.getNumTriples()==0)
			return(true);
	
		return(false);
	}

	/**
	 * Cached until resetVarLists, like the other variable sets.
	 */
	public Set<String> getDefiniteBoundVars() { 
		if (myDefBoundVars == null) {
			myDefBoundVars = new HashSet<String>();
			myDefBoundVars.addAll(myBGP.getDefiniteBoundVars());			
	
			for (int childIdx=0; childIdx<getNumChildren(); ++childIdx) {
				SPARQLTreeNode child = getChild(childIdx);
				// Only JOIN_NODE children add their definitely bound vars.
				if(child.getType() == JOIN_NODE)
					myDefBoundVars.addAll(child.getDefiniteBoundVars());
			}
			myDefBoundVars = Collections.unmodifiableSet(myDefBoundVars);
		}

		return(myDefBoundVars);
	}

	/**
	 * Same JOIN-only rule as getDefiniteBoundVars, with pushed vars included.
	 */
	public Set<String> getDefiniteBoundAndPushedVars() {
		if (myDefBoundAndPushedVars == null) {
			myDefBoundAndPushedVars = new HashSet<String>();
			myDefBoundAndPushedVars.addAll(myBGP.getDefiniteBoundAndPushedVars());			
	
			for (int childIdx=0; childIdx<getNumChildren(); ++childIdx) {
				SPARQLTreeNode child = getChild(childIdx);
				if(child.getType() == JOIN_NODE)
					myDefBoundAndPushedVars.addAll(child.getDefiniteBoundAndPushedVars());
			}
			myDefBoundAndPushedVars = Collections.unmodifiableSet(myDefBoundAndPushedVars);
		}
		return(myDefBoundAndPushedVars);
	}

	public int getType() {
		return (type);
	}

	public SPARQLTreeNode getParent() {
		return (parent);
	}

	public SPARQLTreeNode getChild(int childIdx) {
		return (children.get(childIdx));
	}

	/**
	 * Leaves containsMinus and the cached variable sets untouched.
	 */
	public SPARQLTreeNode removeChild(int childIdx) {
		return (children.remove(childIdx));
	}

	public int getNumChildren() {
		return (children.size());
	}

	/**
	 * The test is against the cumulative vars, which exclude MINUS_NODE children.
	 */
	public List<Filter> getLocalFilters() {
		Set<String> vars = getCumulativeVars();

		List<Filter> myLocalFilters = new ArrayList<Filter>();

		for (Filter myFilter : myFilters) {
			// A filter with no vars counts as local, since containsAll of an empty set is true.
			// With cumulative vars {x,y}, a filter on x is local and one on x and z is not.
			if (vars.containsAll(myFilter.getVars())) {
				myLocalFilters.add(myFilter);
			}
		}

		return (myLocalFilters);
	}

	/**
	 * The exact complement of getLocalFilters, so each filter falls into exactly one of the two
	 * lists.
	 */
	public List<Filter> getNonLocalFilters() {
		Set<String> vars = getCumulativeVars();

		List<Filter> myNonLocalFilters = new ArrayList<Filter>();
		for (Filter myFilter : myFilters) {
			if (!vars.containsAll(myFilter.getVars())) {
				myNonLocalFilters.add(myFilter);
			}
		}
		return (myNonLocalFilters);
	}

	/**
	 * True when a filter names a var that comes from a non-MINUS child but not from this node's
	 * BGP. With BGP {x} and a child binding z, a filter on z gives true and one on x alone gives
	 * false.
	 */
	public boolean hasChildVarFilter() {
		Set<String> bgpVars = getBGPVars();
		Set<String> childVars = new HashSet<String>(getCumulativeVars());
		childVars.removeAll(bgpVars);

		for (Filter myFilter : myFilters) {
			Set<String> filterVars = myFilter.getVars();

			for (String childVar : childVars) {
				if (filterVars.contains(childVar))
					return (true);
			}
		}
		return (false);
	}

	public boolean hasExistsFilter() {
		for (Filter myFilter : myFilters) {
			if (myFilter.containsExists())
				return (true);
		}
		return (false);
	}

	public Set<String> getBGPAndPushedVars() {
		return (myBGP.getBGPAndPushedVars());
	}

	/**
	 * The result is cached, so after addChild or a BGP change it stays stale until resetVarLists
	 * is called. MINUS_NODE children are excluded.
	 */
	public Set<String> getCumulativeVars() {
		if (myCumulativeVars == null) {
			myCumulativeVars = new HashSet<String>();

			// Add children vars, except for minus
			for (SPARQLTreeNode child: children) {
				if(child.getType() != MINUS_NODE)
					myCumulativeVars.addAll(child.getCumulativeVars());		
			}
	
			myCumulativeVars.addAll(myBGP.getBGPVars());
			myCumulativeVars = Collections.unmodifiableSet(myCumulativeVars);
		}

		return(myCumulativeVars);
	}

	/**
	 * Same as getCumulativeVars, but built on the BGP vars together with pushed vars.
	 */
	public Set<String> getCumulativeAndPushedVars() {
		if (myCumulativeAndPushedVars == null) {
			myCumulativeAndPushedVars = new HashSet<String>();

			// Add children vars, except for minus
			for (SPARQLTreeNode child: children) {
				if(child.getType() != MINUS_NODE)
					myCumulativeAndPushedVars.addAll(child.getCumulativeAndPushedVars());		
			}
	
			myCumulativeAndPushedVars.addAll(myBGP.getBGPAndPushedVars());
			myCumulativeAndPushedVars = Collections.unmodifiableSet(myCumulativeAndPushedVars);
		}

		return(myCumulativeAndPushedVars);
	}

	/**
	 * Unlike getCumulativeVars, this includes MINUS_NODE children.
	 */
	public Set<String> getPushCandidates() {
		if (myPushCandidates == null) {
			myPushCandidates = new HashSet<String>();

			// Gathers filter join and bind vars, every child's candidates, the BGP's bind vars and
			// the BGP's SPM auxiliary value vars.
			for(Filter myFilter:myFilters) {
				myPushCandidates.addAll(myFilter.getfJoinVars());
				myPushCandidates.addAll(myFilter.getBindVars());			
			}

			for (SPARQLTreeNode child: children) {
				myPushCandidates.addAll(child.getPushCandidates());		
			}
	
			myPushCandidates.addAll(myBGP.getBindVars());
			myPushCandidates.addAll(myBGP.getSPMAuxValueVars());
			myPushCandidates = Collections.unmodifiableSet(myPushCandidates);
		}

		return(myPushCandidates);
	}
	
	/**
	 * MINUS children contribute here as well.
	 */
	public Set<String> getCumulativeHintVars() {
		if (myCumulativeHintVars == null) {
			myCumulativeHintVars = new HashSet<String>();

			if(myBGP != null)
				myCumulativeHintVars.addAll(myBGP.getHintVars());		

			for (SPARQLTreeNode child: children) {
				myCumulativeHintVars.addAll(child.getCumulativeHintVars());		
			}
			myCumulativeHintVars = Collections.unmodifiableSet(myCumulativeHintVars);
		}

		return(myCumulativeHintVars);
	}

	/**
	 * Explicit projections plus those lex vars that are common with the cumulative and pushed
	 * vars.
	 */
	public Set<String> getProjectVars() {
		if (myProjectVars == null) {
			myProjectVars = new HashSet<String>();
			myProjectVars.addAll(projectVars);
			myProjectVars.addAll(QueryUtils.getCommonVars(getAllLexVars(), getCumulativeAndPushedVars()));
			myProjectVars = Collections.unmodifiableSet(myProjectVars);
		}

		return(myProjectVars);
	}

	public void genOuterSelectComponents(Set<String> availVars, Set<String> projVars,
			Map<String, List<String>> colMap, String vidCols[], String cbjoinCols[],
			Map<String, String> sbjMap, Set<String> localProdVars)
			throws SQLException {		
		myBGP.genOuterSelectComponents(availVars, projVars, colMap, vidCols, cbjoinCols, sbjMap, localProdVars);
	}

	
	/**
	 * Passes this node's LOB var set along to the BGP's builder.
	 */
	public String buildSubQForCLOB(String vname, String vid_col, String val_col) throws SQLException {
		return myBGP.buildSubQForCLOB(vname, vid_col, val_col, getLobVars());
	}
	
	/**
	 * Walks the children left to right with one growing set. Each child gets this node's BGP and
	 * pushed vars, the BGP's join hint vars and every earlier sibling's cumulative and pushed
	 * vars. It then recurses at once, before the next sibling is handled.
	 */
	public void pushJoinVarsForHint() {
		Set<String> myJoinHintVars = new HashSet<String>();

		// Start with my variables
		myJoinHintVars.addAll(getBGPAndPushedVars());
		myJoinHintVars.addAll(myBGP.getJoinVarsForHint());
		
		for (int childIdx=0; childIdx<getNumChildren(); ++childIdx) {
			SPARQLTreeNode child = getChild(childIdx);
			child.addJoinVarsForHint(myJoinHintVars);
			child.pushJoinVarsForHint();
			myJoinHintVars.addAll(child.getCumulativeAndPushedVars());
		}
	}

	// Setters and Getters
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Replaces the set; buildWithForBind iterates it in its sorted order.
	 */
	public void setBindIds(SortedSet<Integer> bindIds) {
		this.bindIds = bindIds;
	}

	public SortedSet<Integer> getBindIds() {
		return (bindIds);
	}
	
	/**
	 * MINUS children contribute here as well.
	 */
	public Set<String> getCumulativeBindVars() {
		if (myCumulativeBindVars == null) {
			myCumulativeBindVars = new HashSet<String>();
			
			if(myBGP != null)
				myCumulativeBindVars.addAll(myBGP.getBindVars());

			for (SPARQLTreeNode child: children) {
				myCumulativeBindVars.addAll(child.getCumulativeBindVars());		
			}
			myCumulativeBindVars = Collections.unmodifiableSet(myCumulativeBindVars);
		}
		return (myCumulativeBindVars);
	}

	public void setSparqlText(String sparqlText) {
		this.sparqlText = sparqlText;
	}

	public String getSparqlText() {
		return (sparqlText);
	}


	public void setOverloadedServiceInfo(int overloadedServiceInfo) {
		this.overloadedServiceInfo = overloadedServiceInfo;
	}


	public int getOverloadedServiceInfo() {
		return overloadedServiceInfo;
	}

	/**
	 * Same filter part as in getPushCandidates.
	 */
	protected Set<String> getJoinVarsForFilters(List<Filter> filters) {
		Set<String> rv = new HashSet<String>();

		// Add the join and bind vars of all the filters
		for (Filter myFilter : filters) {
			rv.addAll(myFilter.getfJoinVars());
			rv.addAll(myFilter.getBindVars());
		}

		return (rv);
	}

	protected Set<String> getBindVarsForFilters(List<Filter> filters) {
		Set<String> rv = new HashSet<String>();

		// Add the bind vars of all the filters
		for (Filter myFilter : filters) {
			rv.addAll(myFilter.getBindVars());
		}

		return (rv);
	}

	protected Set<ASTTripleAtom.BindVar> getBindVarObjsForFilters(List<Filter> filters) {
		Set<ASTTripleAtom.BindVar> rv = new HashSet<ASTTripleAtom.BindVar>();

		// Add the bind var objects of all the filters
		for (Filter myFilter : filters) {
			rv.addAll(myFilter.getBindVarObjs());
		}

		return (rv);
	}

	/**
	 * Performs only the push step of setPushedBGPs for the direct children, without recursion.
	 */
	protected void setPushedBGP() throws RDFException {
		SPARQLTreeNode child = null;
		
		for (int childIdx=0; childIdx<getNumChildren(); ++childIdx) {
			child = getChild(childIdx);

			if (child.needsParentBGPPushDown()) {
				if (pushingParentBGP) {
					// Must use a shallow clone
					child.pushBGP(parentBGP.shallowClone(), parentBGPAlias);
				}
				else if (myBGP.getNumTriples() > 0) {
					pushingMyBGP = true;
					// Must use a shallow clone
					child.pushBGP(myBGP.shallowClone(), myBgpWithAlias);
				}
			}
		}
	}
	
	/**
	 * The column count follows the var's role. A var that is not projected gets only position 0,
	 * e.g. R.x$RDFVID AS x$RDFVID. A projected var gets positions 0 to 10. A projected lex var not
	 * in stringPresentVars also gets position 11, the stored term column. A projected lex var in
	 * stringPresentVars gets the 11 columns plus a composed term aliased x$RDFTERM. Order columns
	 * 8 to 10 appear only when ctx.projectOrderCols is set and the var is not lexical.
	 */
	protected String buildSelectForVar(String srcAlias, String varName,
			Set<String> projVars, Set<String> lexVars,
			Set<String> stringPresentVars)
			throws SQLException {

		StringBuffer sb = new StringBuffer("");

		boolean isLexVar = lexVars.contains(varName);
		boolean projTerm = false;
		int numCols;
		if (projVars.contains(varName)) {
			numCols = 11;
			if (isLexVar) {
				if (stringPresentVars.contains(varName)) {
					projTerm = true;
				} else {
					// Also project the term column directly
					numCols = 12;
				}
			}
		} else {
			numCols = 1;
		}
		
		for (int varProjIdx = 0; varProjIdx < numCols; varProjIdx++) {
			// Order columns (8-10) only when requested and not lexical
			if (varProjIdx < 8 || varProjIdx > 10 || (ctx.projectOrderCols && !isLexVar)) {
				QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, srcAlias + "."
						+ varName + varProjColumns[varProjIdx], varName
						+ varProjColumns[varProjIdx]), ", ", "");
			}
		}

		// composeRDFTForVar forces the function path, so the term is rebuilt from the srcAlias
		// columns instead of being read from the term column.
		if (projTerm) {
			QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx,
					composeRDFTForVar(srcAlias, varName, null,
							false, false, false, true),
							varName + varProjColumns[varProjColumns.length-1]),
							", ", "");
		}

		return (sb.toString());
	}

	/**
	 * Canonical form through RDFCT_FUNC; the in-line shortcut is never taken for it.
	 */
	protected String buildCanonRDFTForVar(String srcAlias,
			String varName, Map<String, List<String>> colMap, boolean useClobs,
			boolean useMap, boolean clobQ, boolean useTerm)
			throws SQLException {
		return (buildRDFTForVar(srcAlias, varName, colMap, useClobs, useMap, clobQ, useTerm, false, RDFCT_FUNC));
	}

	protected String buildRDFTForVar(String srcAlias, String varName,
			Map<String, List<String>> colMap, boolean useClobs, boolean useMap,
			boolean clobQ, boolean useTerm) throws SQLException {
		return (buildRDFTForVar(srcAlias, varName, colMap, useClobs, useMap, clobQ, useTerm, false, RDFT_FUNC));
	}

	protected String composeRDFTForVar(String srcAlias, String varName,
			Map<String, List<String>> colMap, boolean useClobs, boolean useMap,
			boolean clobQ, boolean useTerm)
			throws SQLException {
		// useFunc true skips both the term-column and the in-line shortcuts.
		return (buildRDFTForVar(srcAlias, varName, colMap, useClobs, useMap, clobQ, useTerm, true, RDFT_FUNC));
	}

	/**
	 * Returns one SQL expression for the term of varName. Without useMap, the eight arguments are
	 * column names under srcAlias, in finalCols order. With useMap they come from colMap, which
	 * must hold an entry for varName. In the column case, with useTerm set, useFunc false and
	 * ctx.disableClobRDFTOpt off, the stored term column is used, wrapped in NVL2 when useClobs is
	 * set. The in-line form covers the VC, non-term, non-canonical case, and everything else calls
	 * rdftFunc.
	 */
	protected String buildRDFTForVar(String srcAlias, String varName,
			Map<String, List<String>> colMap, boolean useClobs, boolean useMap,
			boolean clobQ, boolean useTerm, boolean useFunc, String rdftFunc) throws SQLException {
		StringBuffer sb = new StringBuffer("");

		int cols[] = RDFT_VC_COLS;

		if (useClobs) {
			cols = RDFT_CLOB_COLS;
		}

		if (!useMap) {
			List<String> funcArgs = new ArrayList<String>(8);

			funcArgs.add(srcAlias + "." + varName);
			funcArgs.add(srcAlias + "." + varName + vid_alias);
			funcArgs.add(srcAlias + "." + varName + prefix_alias);
			funcArgs.add(srcAlias + "." + varName + suffix_alias);
			funcArgs.add(srcAlias + "." + varName + vtype_alias);
			// With clobQ and no term, the CLOB argument is a subquery from the first child, so
			// such a node must have a child.
			if (clobQ) {
				if (useTerm) {
					funcArgs.add("NULL");
				} else {
					funcArgs.add(getChild(0).buildSubQForCLOB(varName,
							srcAlias + "." + varName + vid_alias, srcAlias + "." + varName + prefix_alias));
				}
			} else {
				funcArgs.add(srcAlias + "." + varName + longLit_alias);
			}
			funcArgs.add(srcAlias + "." + varName + litType_alias);
			funcArgs.add(srcAlias + "." + varName + langType_alias);
			
			if (!useFunc && (!ctx.disableClobRDFTOpt) && (useTerm) && (!useClobs)) {
				// Use the term column as is
				sb.append(srcAlias + "." + varName + term_alias);
			} else if (!useFunc && (!ctx.disableClobRDFTOpt) && (useTerm) && (useClobs)) {
				// LOB column must be requested
				sb.append("NVL2(" + funcArgs.get(5) + ","
						+ QueryUtils.buildFuncCall(rdftFunc, cols, funcArgs)
						+ ",TO_CLOB(" +
						 srcAlias + "." + varName + term_alias + "))");
			} else if ((!ctx.disableInLineRDFT) && (!ctx.disableClobRDFTOpt) &&
					   (!useTerm) && (!useClobs) && (!useFunc) && 
					   (!rdftFunc.equals(RDFCT_FUNC))) 
			{
				sb.append(QueryUtils.buildInLineRDFT(funcArgs.get(0), funcArgs.get(4),
						 funcArgs.get(7), funcArgs.get(6), false, false));
			} 
			else {
				// For VC-only calls, the name argument is swapped for the substring form built by
				// updateVnameForSubstr.
				if (!useClobs) {
					// Fix the vname in the argument list
					funcArgs = updateVnameForSubstr(funcArgs);
				}
				sb.append(QueryUtils.buildFuncCall(rdftFunc, 
								cols, funcArgs));
			}

		} else {
			// The mapped path has no term-column shortcut; only the in-line and function forms
			// apply.
			List<String> funcArgs = colMap.get(varName);

			if ((!ctx.disableInLineRDFT) && (!ctx.disableClobRDFTOpt) &&
				(!useTerm) && (!useClobs) && (!useFunc) && 
				(!rdftFunc.equals(RDFCT_FUNC))) 
			{
				sb.append(QueryUtils.buildInLineRDFT(funcArgs.get(0), funcArgs.get(4), funcArgs.get(7), 
								 funcArgs.get(6), false, false));
			} 
			else {
				if (!useClobs) {
					// Fix the vname in the argument list
					funcArgs = updateVnameForSubstr(funcArgs);
				}
				sb.append(QueryUtils.buildFuncCall(rdftFunc, 
								   cols, funcArgs));
			}
		}

		return (sb.toString());
	}

	/**
	 * Gives a NULL typed for the column at colIdx. With idCol 1, clobCol 5 and odateCol 9: indexes
	 * 1 and 9 give TO_NUMBER(NULL), 5 gives the NULL CLOB constant, 10 gives
	 * TO_TIMESTAMP_TZ(NULL), 11 gives the literal 1, and any other index gives plain NULL.
	 */
	protected String buildNullValueForVar(int colIdx, int idCol, int clobCol, int odateCol) {
		String retval = "NULL";

		if ((colIdx == idCol) || (colIdx == odateCol)) {
			retval = "TO_NUMBER(NULL)";
		} else if (colIdx == clobCol) {
				retval = RDFConstants.NULL_CLOB;
		} else if (colIdx == odateCol + 1) {
			retval = "TO_TIMESTAMP_TZ(NULL)";
		} else if (colIdx == odateCol + 2) {
			retval = "1";
		}

		return (retval);
	}

	protected String buildFinalValueJoinHint(Collection<String> joinVars) {

		StringBuffer sbHint = new StringBuffer("");
		
		if (( ((!ctx.disableNoMerge) && ((ctx.contextFlags & 8)==0)) ||
			(ctx.enableNoMerge) ) ) {
			sbHint.append(TranslateEngine.DEFAULT_Q_HINT);
		}
		
		if (!ctx.disableNoSwap)
		{	
			sbHint.append(" " + TranslateEngine.NO_SWAP_HINT);
		}
		
		if (!ctx.disableValueNoSwap && !joinVars.isEmpty()) {
			// LEADING follows the collection's iteration order, with R first.
			StringBuffer leadingHint = new StringBuffer(" LEADING(" + MAIN_ALIAS);
			StringBuffer noswapHint = new StringBuffer("");
			for (String val : joinVars) {
				leadingHint.append(" " + val);
				noswapHint.append(" NO_SWAP_JOIN_INPUTS(" + val + ")");	
			}
			leadingHint.append(")");
			sbHint.append(leadingHint).append(noswapHint);
		}
		
		// Flag bits: 1 = hash join, 2 = nested loops, 4 = no index
		if (!joinVars.isEmpty() && ((ctx.finalValJoinFlag & (1 | 2)) > 0 ||
			(nodeSelectivity==0 && ctx.useAutoHints && ctx.useAutoValueHints))) {
			
			// Flag value 1 wins over 2, and the automatic case also picks USE_HASH, giving for
			// example " USE_HASH(V1 V2 )".
			String joinHint = "";
			
			if ((ctx.finalValJoinFlag & 1)>0) {
				joinHint = " USE_HASH";
			}
			else if ((ctx.finalValJoinFlag & 2)>0) {
				joinHint = " USE_NL";
			}
			else {
				//
				// This would be auto hint
				//
				joinHint = " USE_HASH";
			}
				
			sbHint.append(" ").append(joinHint);

			sbHint.append("(");
			for (String var : joinVars) {
				sbHint.append(var).append(" ");
			}

			sbHint.append(")");
		}
		
		// Flag value 4 adds one NO_INDEX hint per join var, independent of the join method.
		if (!joinVars.isEmpty() && (ctx.finalValJoinFlag & 4)>0) {
			for (String val : joinVars) {
				sbHint.append(" NO_INDEX(").append(val).append(")");	
			}
		}
		
		if (sbHint.length() > 0) {
			sbHint.insert(0, "/*+ ");
			sbHint.append(" */");
		}

		return (sbHint.toString());
	}

	/**
	 * Emits one BV subquery per bind id and prefixes the list with a materialized WITH. Id n uses
	 * placeholders 2n and 2n+1, so with ids {1,3}, BV1 reads :2 and :3 and BV3 reads :6 and :7.
	 * Without ctx.useBindValues, plain ? markers appear in ascending id order. No ids gives "".
	 */
	protected String buildWithForBind() {
		StringBuffer withSB = new StringBuffer("");

		boolean addSep = false;
		for (int bindId : getBindIds()) {
			if (addSep) {
				withSB.append(",\n");
			}
			if (ctx.useBindValues) {
				withSB.append("BV" + bindId + " AS (SELECT :" + (2*bindId) + " AS VALUE_ID, " +
						"SDO_RDF_TERM(:" + (2*bindId + 1) + ") AS TERM FROM DUAL)");
			} else {
				withSB.append("BV" + bindId + " AS (SELECT ? AS VALUE_ID, " +
						"SDO_RDF_TERM(?) AS TERM FROM DUAL)");
			}
			addSep = true;
		}

		if (withSB.length() > 0) {
			withSB.insert(0, "WITH /*+ MATERIALIZE */\n");
			withSB.append("\n");
		}

		return (withSB.toString());
	}
	
	/**
	 * Produces func(col, options=>' SPCLCH_ONLY=T NETWORK_STORAGE_FORM=UNESC '...), where the
	 * max-length argument from QueryUtils.getMaxVcLenArg follows the options.
	 */
	protected String escapeColumnSpecialChars(String func, String col) {
		return (func + "(" + col + ", "+
				"options=>" +
				"' SPCLCH_ONLY=T NETWORK_STORAGE_FORM=UNESC '" +
				QueryUtils.getMaxVcLenArg(ctx) +
				") "
				);
	}
	
	protected String unescapeColumn(String func, String col) {
		return unescapeColumn(func, col, false);
	}

	/**
	 * Constructs: 
	 *   (CASE WHEN INSTR(/col/,'\') > 0 THEN /func/(/col/[,options=>'NO_TC=T']) ELSE /col/ END)
	 */
	protected String unescapeColumn(String func, String col, boolean noPlus) {

		// The function is called only for values that contain a backslash; others pass through
		// unchanged, and noPlus adds the NO_TC=T option.
		return("(CASE WHEN INSTR(" + col + ",'\\') > 0 THEN " +
				func + "(" +
				 (!noPlus ? col : (col + ",options=>'NO_TC=T'")) +
				 QueryUtils.getMaxVcLenArg(ctx)+
				") ELSE " + col + " END)"
			  );
	}

	/**
	 * Constructs (encapsulates) SELECT col1,...colN [,SEM$ROWNUM] FROM ( /query/ ) R WHERE (1=1)
	 * with the columns unescaped
	 */
	protected String wrapForUnescape(String query, List<String> cols,
			String innerRNum, boolean verbose) {
		String tc_funcname = CLOB_TERM_ESC_FUNC;
		if(ctx.vcTerms)
			tc_funcname = TERM_ESC_FUNC;
		
		StringBuffer modQuery = new StringBuffer("");
		String sep = "SELECT ";

		modQuery.append(sep);
		for (String col : cols) {
			if(!isGeneratedVar(col))
			{
				if((!this.ctx.rdfTermsOnly) || verbose) {	
					QueryUtils.appendToList(modQuery,
						QueryUtils.buildAliasExpr(ctx, 
								unescapeColumn(LIT_ESC_FUNC, col, ctx.noTC),
								col),
						",", sep);
				}
				
				QueryUtils.appendToList(modQuery, col + vid_alias, ",", sep);
	
				if((!this.ctx.rdfTermsOnly) || verbose) {	
					QueryUtils.appendToList(modQuery,
						QueryUtils.buildAliasExpr
							(ctx,
							unescapeColumn(LIT_ESC_FUNC, col + prefix_alias, ctx.noTC),
							col + prefix_alias),
						",", sep);
					QueryUtils.appendToList(modQuery,
							QueryUtils.buildAliasExpr
								(ctx,
								unescapeColumn(LIT_ESC_FUNC, col + suffix_alias, ctx.noTC),
								col + suffix_alias),
							",", sep);
					
					QueryUtils.appendToList(modQuery, col + vtype_alias, ",", sep);
		
					QueryUtils.appendToList(modQuery,
						QueryUtils.buildAliasExpr(ctx,
							unescapeColumn(CLOB_LIT_ESC_FUNC, col + longLit_alias),
							col + longLit_alias),
						",", sep);
		
					QueryUtils.appendToList(modQuery,
						QueryUtils.buildAliasExpr(ctx,
							unescapeColumn(LIT_ESC_FUNC, col + litType_alias, ctx.noTC),
							col + litType_alias),
						",", sep);
					QueryUtils.appendToList(modQuery,
						QueryUtils.buildAliasExpr(ctx,
							unescapeColumn(LIT_ESC_FUNC, col + langType_alias, ctx.noTC),
							col + langType_alias),
						",", sep);
				}
			
				if ((this.ctx.plusRDFTerms || this.ctx.rdfTermsOnly) && !verbose) { 
					QueryUtils.appendToList(modQuery,
						QueryUtils.buildAliasExpr(ctx,
							unescapeColumn(tc_funcname, col + term_alias),
							col + term_alias),
						",", sep);
				}
			
			}
		}
		
		if (innerRNum != null) {
			QueryUtils.appendToList(modQuery,
					QueryUtils.buildAliasExpr(ctx, innerRNum,
							"SEM$ROWNUM"),
					",", sep);
		}

		String selectStr = modQuery.toString();
		// Length 7 means "SELECT " alone, with no column added; appending 1 keeps the statement
		// valid, e.g. when every column starts with A$ and innerRNum is null.
		selectStr = selectStr.length()==7 ? selectStr + "1" : selectStr;
		modQuery = new StringBuffer(selectStr);
		modQuery.append("\n");
		modQuery.append(" FROM (");
		modQuery.append(query);
		modQuery.append(") " + AbstractSPARQLTreeNode.MAIN_ALIAS);
		modQuery.append("\n");
		modQuery.append("WHERE (1=1)");

		return (modQuery.toString());
	}
	
	/**
	 * Names starting with A$ are left out of both wrappers; null never counts as generated.
	 */
	protected static boolean isGeneratedVar(String var)
	{
		return var!=null&&var.startsWith("A$");
	}

    /**
	 * Constructs (encapsulates) SELECT col1,...colN [,SEM$ROWNUM] FROM ( /query/ ) R WHERE (1=1)
	 * with special chars of the term columns escaped
	 */
	
	protected String wrapForEscapeSpecialChars(String query, List<String> cols,
			String innerRNum, boolean verbose) {
		String tc_funcname = CLOB_TERM_DOESC_FUNC;
		if(ctx.vcTerms)
			tc_funcname = TERM_DOESC_FUNC;
		
		StringBuffer modQuery = new StringBuffer("");
		String sep = "SELECT ";

		modQuery.append(sep);
		for(String col:cols) {
			if(!isGeneratedVar(col)) {
				if(!this.ctx.rdfTermsOnly || verbose ) {	
					QueryUtils.appendToList(modQuery, col, ",", sep);
				}
				
				QueryUtils.appendToList(modQuery, col+vid_alias, ",", sep);
	
				if(!this.ctx.rdfTermsOnly || verbose ) {	
					QueryUtils.appendToList(modQuery,col+prefix_alias, ",", sep);	
					QueryUtils.appendToList(modQuery,col+suffix_alias, ",", sep);
					QueryUtils.appendToList(modQuery,col+vtype_alias, ",", sep);
					QueryUtils.appendToList(modQuery,col+longLit_alias, ",", sep);
					QueryUtils.appendToList(modQuery,col+litType_alias, ",", sep);
					QueryUtils.appendToList(modQuery,col+langType_alias, ",", sep);
				}
				
				if((this.ctx.plusRDFTerms || this.ctx.rdfTermsOnly) && !verbose) {
					QueryUtils.appendToList(modQuery,
						QueryUtils.buildAliasExpr(ctx,
							escapeColumnSpecialChars(tc_funcname, col+term_alias),
							col+term_alias),
					",", sep);
				}
			}
		}				

		if(innerRNum!=null) {
			QueryUtils.appendToList(modQuery, 
					QueryUtils.buildAliasExpr(ctx,
							innerRNum, "SEM$ROWNUM"),
					",", sep);
		}
		
		String selectStr = modQuery.toString();
		// Same SELECT 1 fallback as in wrapForUnescape.
		selectStr = selectStr.length()==7 ? selectStr+"1" : selectStr;
		modQuery = new StringBuffer(selectStr);
		modQuery.append("\n");
		modQuery.append(" FROM (");
		modQuery.append(query);
		modQuery.append(") " + AbstractSPARQLTreeNode.MAIN_ALIAS);
		modQuery.append("\n");
		modQuery.append("WHERE (1=1)");

		return (modQuery.toString());
	}
		
	/**
	 * Prints the cached lex var sets as they stand, so they show empty until computed. Children
	 * are indented two more spaces per level. A graph query needs activeGraph set, since its name
	 * is read.
	 */
	public String toString(String indent) {
		String rv = indent + this.getClass().getName() + ": Type [" + type
				+ "]\n";
		rv += indent + "Projections: " + this.projectVars + "\n";
		if (isGraphQuery()) {
			rv += indent + "GRAPH: [" + this.activeGraph.name + "] [unmaskGraph="
				+ unmaskGraph + "]\n";
		}
		rv += indent + "overloadedServiceInfo: [" + this.getOverloadedServiceInfo() + "]\n";		
		rv += indent + "sparqlText: [" + this.getSparqlText() + "]\n";
		
		rv += indent + "Required Lex Vars: [";
		if (myRequiredLexVars != null) {
			for (String lexVar : myRequiredLexVars) {
				rv += lexVar + " ";
			}
		}
		rv += "]\n";
		
		rv += indent + "Lex Vars: [";
		if (myAllLexVars != null) {
			for (String lexVar : myAllLexVars) {
				rv += lexVar + " ";
			}
		}
		rv += "]\n";
		
		rv += indent + "PLS Vars: [";
		for (String plsVar : plsVars) {
			rv += plsVar + " ";
		}
		rv += "]\n";
		
		rv += indent + "BGP: \n";
		
		
		rv += this.myBGP.toString(indent) + "\n";

		for (Filter filter : this.myFilters) {
			rv += filter.toString(indent) + "\n";
		}

		for (SPARQLTreeNode child : this.children) {
			rv += child.toString(indent + "  ") + "\n";
		}

		return (rv);
	}
	
	/**
	 * Gathers the children's components first and this node's BGP last.
	 */
	public SPMComponents collectSPMComponents() {
		SPMComponents spmComps = new SPMComponents();
		SPARQLTreeNode child = null;
		
		for(int i=0; i<getNumChildren(); i++) {		
			child = getChild(i);
			spmComps.addAllSPMComponents(child.collectSPMComponents());
		}	
		
		spmComps.addAllSPMComponents(myBGP.extractSPMComponents());
		return(spmComps);
	}	
	
}
