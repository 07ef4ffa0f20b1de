package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Represent a collection of triples in an SPARQL query WHERE clause.
 * Maps to one select block.
 */
public class SimpleBGP implements SPARQLBGP {
    /*
     * Info of the current BGP: one of the BGPs in the graph pattern of the whole query.
     */
    private BasicGraphPattern bgp;
    private Map<String, String> varset;
    private List<Filter> filters;
    private Map<String, Integer> hint0leadPosMap;
    private SQLGenContext ctx = null;
    /*
     * The With clause.
     */
    private Map<String, String> withMap;
    
    private HintGenerator hintG;
    /*
     * SQL hint injected into the BGP query.
     */
    private String sqlHint;
    private Set<String> lexVars;
    private Map<Hint.QueryOption,String> queryOptions;
    private String link_tab = "BASIC_TRIPLES";
    private String subjectCol = "START_NODE_ID";
    private String gidCol = "G_ID";
    private String values_tab;
    private String vid_col = "VALUE_ID";
    private String vid_alias = "$RDFVID";
    private String prefix_alias = "$_PREFIX";
    private String longLit_alias = "$RDFCLOB";
    
    private SPARQLBGP pushedBGP = null;
    private boolean hasPushedBGP = false;
    
    private boolean graphQuery = false;
    private ASTTripleAtom activeGraph = null;
    private String graphVar = null; /* variable that is used as graph. ## means default graph. 
                                       Null means there is no graph variable. */
    private boolean disconnected = false;
    private List<String> optLinkAliasList;
    private boolean distinctCLOB = false;
    private Set<String> needCLOBVars = null;
    
    private Set<String> svpAliasSet = null; /* set of SVP links aliases */
    private Set<String> pcnAliasSet = null; /* set of PCN links aliases */
    private Set<String> mvpAliasSet = null; /* set of MVP links aliases */
    private Map<String, String> spmValColMap = null; /* mapping between SPM values table column name and transformed name */
    private Set<String> excludedTripleTabs = null;
    private Set<String> excludedValueTabs = null;
    
    public boolean refsNonExistingTerm() {
        // Only the mandatory triple patterns, those before optionalTbStartIdx, are checked. One
        // non-existing subject, predicate or object is enough to return true.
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
        
        addAutoOptimizerHints();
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
                // idx counts every triple pattern, not only the sameAs ones, so the alias suffix
                // matches the pattern's position in TBList.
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
        
        genOptGIDJoinList();
        
        extractVarIDs();
        
        if(ctx.startPPOpt)
           optimizePPStartEndNodes();
        List<Filter> sf_list = getSecondaryFilters();
        
        List<String[]> ancOps = getAncillaryOps();
        String where = buildWhere();
        String with = buildWithClause();        
        String selectStub = "";
        try {
           // NO_MERGE is requested when secondary filters exist, because this block is then
           // wrapped in an outer query. DISTINCT applies only to a graph query with no triples.
           selectStub = buildSelect(sf_list.size() > 0, 
                   isGraphQuery() && getNumTriples() == 0
                                && (ctx.optDistinctGQuery == null || ctx.disableGMVOpt), false, ancOps);
        } catch(SQLException e) { throw new RDFException(e.getMessage(), e); }
        String from = buildFrom();
        String sqlStub = with + selectStub + "\n" + from + "\n" + where;
        String sfCondition = applyFilters(sqlStub, getBGPAndPushedVars(), getProjectVars(), getAllLexVars(), getBGPVars());
        
        String rownumCondition = "";
        // A graph query with no triples and no graph variable only tests for existence, so one row
        // is enough.
        if(isGraphQuery() && getNumTriples() == 0 && graphVar == null) // existential query
             rownumCondition = " AND ROWNUM < 2";
        String rawCode = sqlStub + sfCondition + rownumCondition;
        // The CLOB wrap is applied before the secondary-filter wrap, so the outer filter query
        // sees the CLOB columns through R.*.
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
        Iterator<Filter> fit = filters.iterator();
        while(fit.hasNext()) {
            Filter f = fit.next();
            // Filters that contain EXISTS keep their lex variables.
            if(f.containsExists()) continue;
            f.clearLexVars();
        }
    }

    
    private List<Filter> getSecondaryFilters() throws RDFException {
    	List<Filter> secList = new ArrayList();
    	Iterator<Filter> fit = filters.iterator();
    	while(fit.hasNext()) {
    		Filter f = fit.next();
    		Filter secFilter = f.extractSecondaryFilter();
    		// A filter without a secondary part contributes nothing, so an empty list means no
    		// outer wrap.
    		if(secFilter != null)
    			secList.add(secFilter);
    	}
    	return secList;
    }
    
    private List<String[]> getAncillaryOps() throws RDFException {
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
        // A BGP with no variable in any pattern counts as connected.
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
                for(TriplesBlock tb2: bgp.TBList) {
                    // Subjects and objects that have a canonical ID link patterns just as
                    // variables do, but predicates link only through variables.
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
        Iterator<String> vit = patternVarSet.iterator();
        String var;
        while(vit.hasNext()) {
            var = vit.next();
            // Bind variables are compared through their BV string, because that is the name the
            // traversal collected.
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
        boolean rejectNull = false;
        // Returns true only when bit 4 of contextFlags is set and the variable belongs to this BGP
        // without being definitely bound.
        if((ctx.contextFlags & 4) > 0
           && !(getDefiniteBoundVars().contains(var))
           && getBGPVars().contains(var) )
            rejectNull = true;
        return rejectNull;
    }
    
    private void initLinkTab() {
        
        String gfilter = "(" + ctx.defaultGraph + ")";
        if(graphQuery)
            gfilter = "(" + ctx.namedGraphs + ")";
        // With a view name set, the view tables are used directly. Otherwise USE_WITH moves the
        // graph filter into a WITH entry named BASIC_TRIPLES, and without it link_tab holds the
        // parenthesised filter text itself.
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
		if(conflictLead == false && ! hint0leadPosMap.isEmpty()
		   && (ctx.ngJoinFlags & 4) == 0){ 
			// user specification overwrite default setting.
			Iterator<Map.Entry<Integer, String>> teit = tranOrderMap.entrySet().iterator();
			while(teit.hasNext()){
				Map.Entry<Integer, String> tent = teit.next();
				optLinkAliasList.add(tent.getValue());				
			}
		}
		
		// Every link alias not placed by the hints is appended in TBList order, so each alias
		// appears exactly once. For example, with 3 triples and hints {T2:1, T0:2}, the list
		// becomes [T2, T0, T1].
		int i = 0;
		while(i < bgp.TBList.size()){
			if(! optLinkAliasList.contains(getLinkAliasPfx()+i))
				optLinkAliasList.add(getLinkAliasPfx()+i);
			
			i++;
		}
	}
    
    /**
     * The alias must start with "T", and the text after the link alias prefix must parse to an
     * index in [0, TBList.size()). Anything else, including a non-numeric suffix, is rejected.
     */
    private boolean isValidTabAlias(String alias) {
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
    	// Returns true only when bit 1 of ngJoinFlags is clear and the BGP is connected, or bit 2
    	// of ngJoinFlags is set.
    	return ( (ctx.ngJoinFlags & 1) == 0)
    		   && (! disconnected || (ctx.ngJoinFlags & 2) > 0);
    }
    
    /*
     * build gidCol (same as GIDCol in physical DB).  
     * @param zeroDefault: if used for default graph null value should be mapped to 0
     */
    private String buildGidExpr(boolean zeroDefault) {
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
        // exprlength counts the COALESCE arguments: one per triple pattern, one for the pushed
        // graph variable, and one for the 0/NULL default. A COALESCE is built only when there
        // would be more than one argument. With 2 triples, bit 4 of contextFlags set and
        // zeroDefault, the result is COALESCE(<pfx>0.G_ID, <pfx>1.G_ID, 0).
        int exprlength = 0 + bgp.TBList.size();
        if(pushvarset.contains(gidvar)) ++exprlength;
        if((ctx.contextFlags & 4) > 0) // null gid should be excluded
            ++exprlength;
        if(((ctx.contextFlags & 4) > 0
        	|| wantGIDCoalesce() && zeroDefault) && exprlength > 1) {
            gidbuf.append("COALESCE(");
            for(int i = 0; i < bgp.TBList.size(); i++) {
                String gidbase = getLinkAliasPfx() + i + "." + gidCol; 
                QueryUtils.appendToList(gidbuf, getSPMOptimizedCol(gidbase), ", ", "COALESCE(");
            }
            // The pushed BGP's graph value takes precedence, and dgid is added only when the graph
            // variable is not pushed.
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
		String c = getSPMOptimizedCol(gidex);
	    // The NVL wrap is applied only when bit 4 of contextFlags is set. Otherwise the
	    // SPM-adjusted column is returned unwrapped.
	    if(((ctx.contextFlags & 4) > 0)) {
	        c = "NVL(" + c + "," + replacement + ")";
	    }
	    return c;
    }
    
    /*
     * Return the set of variables that are used in triple patterns in the current BGP.
     */
    private Set<String> getTriplePatternVars(boolean internal_var) {
        Set<String> tp = new HashSet();
        
        Iterator<String> vit = varset.keySet().iterator();
        while(vit.hasNext()) {
            String var = vit.next();
            // Passing false hides the internal names that start with "PP$S$".
            if(! internal_var && var.startsWith("PP$S$"))
                continue;
            tp.add(var);
        }
        return tp;
    }
    
    private Set<String> getMandatoryTriplePatternVars(boolean internal_var) {
        Set<String> optset = getOptionalBGPVars();
        Set<String> mp = new HashSet();
        
        Iterator<String> vit = varset.keySet().iterator();
        while(vit.hasNext()) {
            String var = vit.next();
            if(! internal_var && var.startsWith("PP$S$"))
                continue;
            // Variables that appear only in optional patterns are excluded.
            if(!optset.contains(var))
                mp.add(var);
        }
        return mp;
    }
    
    /*
     * Build a with clause if necessary.
     */
    public String buildWithClause() {
    	StringBuffer withBuf = new StringBuffer("");
        // Returns an empty string when there are no WITH entries. Entries are separated by ",\n"
        // in withMap iteration order.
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
        StringBuffer queryB = new StringBuffer("SELECT R.*");
        String selStr = "";
        Iterator<String> nc_it = needCLOBVars.iterator();
        while(nc_it.hasNext()) {
            String var = nc_it.next();
            // Variables in lexVars get TO_CLOB(NULL) instead of a lookup subquery. Each added
            // column is named var + longLit_alias.
            if(lexVars.contains(var)) // var is bound to literal
                selStr = "TO_CLOB(NULL)";
            else
                selStr = buildSubQForCLOB(var, "R."+var+vid_alias, "R."+var+prefix_alias);
            QueryUtils.appendToList(queryB, selStr + " AS " + var + longLit_alias, "\n, ", "");
        }
        return queryB + "\nFROM (" + fullCode + ") R";
    }
    
    private String wrapForSecondaryFilters(List<Filter> sf_list, String fullCode) throws RDFException {
    	// get set of secondary join vars
    	Set<String> sjvars = new HashSet();
    	Iterator<Filter> fit = sf_list.iterator();
    	while(fit.hasNext()) {
    		Filter f = fit.next();
    		sjvars.addAll(f.getSecondaryJoinVars());
    	}
    	// assign alias to these secondary vars
        Map<String,String> svaliaMap = new HashMap(); 
        Map<String,String> dummyMap = Collections.emptyMap();
        
        // Each secondary join variable gets its own values-table alias, for example <valuepfx>0,
        // <valuepfx>1. All other variables are read from the inner result R.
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
        // "(1=1)" lets every following condition begin with AND, even when there are no join
        // variables.
        queryB.append("WHERE (1=1)");
        
    	vit = sjvars.iterator();
    	while(vit.hasNext()) {
    		String var = vit.next();
        	String valias = svaliaMap.get(var);         
        	// Each secondary join variable's value id in R is joined to its own values-table row.
        	queryB.append("\n").append("AND ").append("R." + var + "$RDFVID" + " = " + valias + ".VALUE_ID");
        }
    	
    	fit = sf_list.iterator();
    	while(fit.hasNext()) {
    		Filter f = fit.next();
    		// if inside SPM query. we need to transform column name. 
    		f.setSpmValueColMapping(spmValColMap);
    		queryB.append("\n").append("AND ").append(f.toSQL(svaliaMap, dummyMap, ctx.funcTypeMap, ctx.funcHandMap));
    	}
        return queryB.toString();
    }
    
    /*
     * Build the select clause of this BGP.
     */
    private String buildSelect(boolean nomerge, boolean distinct, boolean topDown, List<String[]> ancList)
    throws SQLException {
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
         
        // Both branches name the column <pfx>0_CTXT2, so the output column stays the same
        // whichever flag is set. A BGP without triples yields NULL.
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
        
        Iterator<String[]> ait = ancList.iterator();
        while(ait.hasNext()) {
        	String[] cols = ait.next();
        	// Each ancillary entry is {function, column} and becomes function(column) AS
        	// ANC$column.
        	QueryUtils.appendToList(queryB, (cols[0] + "(" + cols[1] + ")" + " as " + "ANC$" + cols[1]), ",\n", "");
        }
        
        // An empty select list would be invalid SQL, so a constant is selected instead.
        if(queryB.length() == 0)
            queryB.append(" 1\n"); // constant query
        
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
        String stub = "SELECT " + nomgStr + distStr + sqlHint + queryB.toString();
        return stub;
    }
    
    private String buildVTYPCaseForVar(String var) {
        return QueryUtils.buildVTYPCaseForVar(var);
    }
    
    private String wrapForOptProjCondition(String condition, String projectionStr) {
        // A null condition leaves the projection unchanged.
        if(condition != null)
            return "(CASE WHEN (" + condition + ") THEN " + projectionStr + " ELSE NULL END)";
        else
            return projectionStr;
    }
    
    
}
