package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeMap;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

public class SimpleBGP implements SPARQLBGP {
    private BasicGraphPattern bgp;
    private List<Filter> filters;
    private SQLGenContext ctx = null;
    private String userHint = "";      // default
    private Map<String, String> optVarProjCondMap;
    private BGPAliasManager aliasManager;
    private String subjectCol = "START_NODE_ID"; 
    private String vtype_col = "VALUE_TYPE";
    private String litType_col = "LITERAL_TYPE";
    private String langType_col = "LANGUAGE_TYPE";
    private String ordType_col = "ORDER_TYPE";
    private boolean disconnected = false;
    private List<List<SPMColDesc>> svpClusterList = null;
    private List<String> svpBestTabNameList = null;
    private Map<String,String> svpColMap = null;
    private int minClusterSize = 1;
    private SPMComponents spmComps = null;
    private Map<String,String> pcnColMap = null;
    private Map<String,String> mvpColMap = null;
    private Map<String,String> spmValColMap = null;
    private Set<String> colRefsWithMappedOType = null;
    private Set<Integer> spmCoveredTripleIds = null;
    private int globalSelectivity = 0;
    
    private static class SPMColDesc {
        public final int tripleId;
        public final String predId;
        public final String predUri;
        public Set<String> spmTabNameSet;
        
        public SPMColDesc(int tid, String pid) {
            this (tid,pid,null);
        }
        
        public SPMColDesc(int tid, String pid, String puri) {
            tripleId = tid;
            predId = pid;
            predUri = puri;
            spmTabNameSet = new HashSet<String>();
        }
        
        /**
         * HashSet order is unspecified, so the table returned for a column in several tables is
         * arbitrary.
         */
        public String getFirstSpmTab() {
            return (spmTabNameSet.size() > 0 ? spmTabNameSet.iterator().next() : null);
        }
        
        public String toString() {
            return ("(T" + tripleId + ", pred=" + predId + ", uri=" + predUri + ", tables=" + spmTabNameSet + ")");
        }
    }
    
    private static class TriplesBlockLocPair {
        public final TriplesBlock tb;
        /**
         * Index of tb in bgp.TBList.
         */
        public final int tbPos;
        
        public TriplesBlockLocPair(TriplesBlock t, int p) {
            tb = t;
            tbPos = p;
        }
        
        public static List<TriplesBlock> extractTBList(List<TriplesBlockLocPair> tbPairList) {
            List<TriplesBlock> tbList = new ArrayList<TriplesBlock>(tbPairList.size());
            for (TriplesBlockLocPair p : tbPairList) {
                tbList.add(p.tb);
            }
            return tbList;
        }
        
        public String toString() {
            return ("(pos=" + tbPos + ",tb=" + tb.toString() + ")");
        }
    }
    
    /**
     * Returns false as soon as any start or end node of a constrained side has a canonical ID.
     */
    private boolean isUnconstrainedPP(PPNode ipp) {
        // a constrained end whose node has a canonical ID makes the path constrained
        if (ipp.hasConstrainedStart()) {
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
        if (ppnode instanceof PPModNode) {
            PPModNode ppmod = (PPModNode)ppnode;
            // modifiers: 1 = '*', 2 = '+', 3 = range
            if ((ppmod.getModifier() == 1 || ppmod.getModifier() == 2 || ppmod.getModifier() == 3) && ppmod.getNumChildren() == 1 && ppmod.getChild(0) instanceof PPIRINode) {
                PPIRINode ppiri = (PPIRINode)ppmod.getChild(0);
                // Forward only when the modifier and its single IRI child share a direction. Any
                // other shape is OTHER.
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
        // A disconnected pattern is always treated as not selective.
        if (disconnected)
            return false;
        Set<String> varNameSet = new HashSet<String>();
        TriplesBlock.Element eSubj, ePred, eObj;
        for (TriplesBlock currTB : tbList) {
          eSubj = currTB.getSubject();
          ePred = currTB.getPredicate();
          eObj = currTB.getObject();
          // Objects of an unselective property are ignored, so only the subject decides for those
          // triples.
          boolean is_unsel = (ePred.getType() == 1 && QueryUtils.isUnselectiveProperty(ePred.getValueName()));
          // Any subject or counted object whose type is not 0 makes the pattern selective at once.
          // Otherwise the collected variables, minus currVarName, are tested against the filters.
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
        // The lateral path optimisation also requires an empty minLabel and no AS OF clause.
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
    
    /**
     * newLdesc is added only for the duration of the check and removed again. Edges run from
     * depAlias to alias. With no existing descriptors, false is returned without any search.
     */
    private boolean createsLateralCycle(LateralPPDesc newLdesc, SortedSet<LateralPPDesc> stmtSet) {
        if (stmtSet.isEmpty())
            return false;        
        stmtSet.add(newLdesc);
        //---- detect cycle using DFS ----
        boolean hasCycle = false;
        Stack<Integer> stack = new Stack<Integer>();
        Set<Integer> doneNodeSet = new HashSet<Integer>();
        Integer nextNode = -1;
        // Each unvisited depAlias starts a new DFS, so disconnected parts of the dependency graph
        // are also searched.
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
        for (LateralPPDesc ldesc : ldescSet) {
            Integer aIdx = ldesc.depAlias;
            if (!doneNodeSet.contains(aIdx)) {
                return aIdx;
            }
        }
        return null;
    }
    
    /**
     * The stack holds the current path, and reaching an alias already on it is a cycle.
     * doneNodeSet only steers the choice of the next start alias in createsLateralCycle.
     */
    private boolean dfsFindCycle(SortedSet<LateralPPDesc> ldescSet, Stack<Integer> stack, Set<Integer> doneNodeSet) {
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
        List<Integer> nextNodes = new ArrayList<Integer>();
        for (LateralPPDesc ds : ldescSet) {
            if (aliasIdx.equals(ds.depAlias)) {
                nextNodes.add(ds.alias);
            }
        }
        return nextNodes;
    }
    
    private void addAutoOptimizerHints() {
        if (ctx.useAutoHints) {
            String sNewHint = userHint;
            boolean needToAddHint = false;
            // Auto hints are added only when globalSelectivity is 0. The link hint also needs more
            // than one triple.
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
        // linkRef is read as "<link alias prefix><triple index>.<column>". For example, prefix P
        // and "P3.START_NODE_ID" give index 3. A non-numeric index throws NumberFormatException.
        return getOptVarsForTpIdx(Integer.parseInt(linkRef.split("\\.")[0].substring(getLinkAliasPfx().length())));
    }
    
    private List<String> getOptVarsForTpIdx(int tripleIndex) {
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
        String rightLinkOrValColOpt = getSPMOptimizedCol(rightLinkOrValCol);
        if (!leftLinkOrValCol.contains("COALESCE(")) {
            String[] tleft = leftLinkOrValCol.split("\\.");
            String[] tright = rightLinkOrValColOpt.split("\\.");
            // A self outer join on one alias cannot be written with "(+)". The condition is
            // therefore recorded against each optional variable of the right triple for later
            // projection, and a no-op condition is returned.
            if (tleft[0].equals(tright[0]) && isOptional) { // if on same table do noop for optionals, but record to add projection later 
                String cond = buildGidNVL(rightLinkOrValColOpt, leftLinkOrValCol) + " = " + leftLinkOrValCol;
                for (String optVarName : findOptVarsForLinkRef(rightLinkOrValCol)) {
                    String newCond = (optVarProjCondMap.get(optVarName) != null ? (optVarProjCondMap.get(optVarName) + " AND " + cond) : cond);
                    optVarProjCondMap.put(optVarName, newCond);
                }
                return "1=1";
            }
        }        
        // "(+)" is the Oracle outer-join marker on the optional right side. The right column goes
        // through buildGidNVL with the left column.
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
        // Both sides map to the same SPM alias. If both are the subject column of one SVP row, or
        // the same PCN column, the condition always holds and becomes "1=1".
        if (tleft[0].equals(tright[0])) {
            if (tleft[0].startsWith("SVP"))
                isSpm = true;
            if (tleft[0].startsWith("SVP") && tleft[1].equals(subjectCol) && tright[1].equals(subjectCol))
                fullCond = true;
            if (tleft[0].startsWith("PCN") && tleft[1].equals(tright[1]))
                fullCond = true;
            // On one SVP alias only one side may be optional. That side's optional variables
            // receive the condition instead of a "(+)" join.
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
        String opt_op_left = (isLeftOptional && optVarList.isEmpty() ? "(+)" : "");
        String opt_op_right = (isRightOptional && optVarList.isEmpty() ? "(+)" : "");
        String cond = (fullCond ? "1=1" : leftLinkOrValColOpt + opt_op_left + " = " + rightLinkOrValColOpt + opt_op_right);
        // When SPM and an optional side coincide, "1=1" is returned even if no variable received
        // the condition, which happens when fullCond is set.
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
        // Lookup order is SVP, then PCN, then MVP. A column found in none of them is returned
        // unchanged.
        String c = svpColMap.get(linkOrValCol);
        if (c == null) {
            c = pcnColMap.get(linkOrValCol);
            if (c == null)
                c = mvpColMap.get(linkOrValCol);
        }
        return (c != null ? c : linkOrValCol);
    }
    
    private String getSPMOptimizedValCol(String valCol) {
        String c = spmValColMap.get(valCol);
        if (c != null) {
            if (valCol.endsWith(ordType_col)) {
                // An order-type column is mapped directly only if it is in colRefsWithMappedOType.
                // Otherwise it is derived from the mapped value, literal and language type
                // columns.
                return (colRefsWithMappedOType.contains(valCol) ? c : genSPMOrderTypeExpr(valCol));
            } else {
                return c;
            }
        } else {
            return valCol;
        }
    }
    
    private String genSPMOrderTypeExpr(String valCol) {
        // The replaced names no longer end with ordType_col, so the recursive lookup cannot come
        // back here.
        String valType = getSPMOptimizedValCol(valCol.replace(ordType_col, vtype_col));
        String litType = getSPMOptimizedValCol(valCol.replace(ordType_col, litType_col));
        String langType = getSPMOptimizedValCol(valCol.replace(ordType_col, langType_col));
        // order: null, blank node, URI, plain literal, typed literal, language-tagged literal
        return "(CASE WHEN " + valType + " IS NULL THEN 0 WHEN " + valType + " IN ('BN','BLN') THEN 1 WHEN " + valType + " IN ('UR','URI') THEN 2 WHEN " 
        + litType + " IS NOT NULL THEN 4 WHEN " + langType + " IS NOT NULL THEN 5 ELSE 3 END)";
    }
    
    private void processSPMInfo() {
        minClusterSize = ctx.minSvpClusterSize;
        // Must be initialised before the builders below, because buildSVPClusterList reads it.
        spmCoveredTripleIds = new HashSet<Integer>();
        
        // The PCN chains are built first or after the SVP clusters depending on preferPcn, which
        // decides which structure gets first claim on the triples.
        if (ctx.preferPcn) {
            buildPCNChainList();
            buildPCNColMapping();
        }
        buildSVPClusterList();
        // This dump shows the clusters before filtering. The second dump below shows them after.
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
        Map<TriplesBlock.Element, List<SPMColDesc>> predClusterMap = new HashMap<TriplesBlock.Element, List<SPMColDesc>>();
        int tid = 0;
        for (TriplesBlock currTb : bgp.TBList) {
            TriplesBlock.Element ePred = currTb.getPredicate();
            // tid is counted for every triple, including skipped ones, so it always equals the
            // triple's position in bgp.TBList. Triples already claimed in spmCoveredTripleIds are
            // left out.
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
                // Each triple puts a forward column into its subject's cluster and a reverse
                // column into its object's cluster, so a triple can be in two clusters. The
                // duplicate is resolved in filterSVPClusterList.
                sList.add(new SPMColDesc(tid, QueryUtils.getForwardPredCol(predId.toString()), ePred.getValueName()));
                oList.add(new SPMColDesc(tid, QueryUtils.getReversePredCol(predId.toString()), ePred.getValueName()));
            }
            tid++;
        }
        svpClusterList = new ArrayList<List<SPMColDesc>>();
        svpBestTabNameList = new ArrayList<String>();
        for (Map.Entry<TriplesBlock.Element,List<SPMColDesc>> entry : predClusterMap.entrySet()) {
            svpClusterList.add(entry.getValue());
            // Placeholder that keeps svpBestTabNameList the same length as svpClusterList. It is
            // filled in by filterSVPClusterList.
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
            // Columns with no SVP table have just been removed, so the size is tested after that.
            // svpBestTabNameList is a parallel list, so lIter must be advanced and removed in step
            // with iter.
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
                // The cluster is kept only if one table alone covers at least minClusterSize of
                // its columns.
                if (maxCount < minClusterSize) {
                    iter.remove();
                    lIter.remove();
                } else {
                    // Among tables covering maxCount columns, the one with the fewest properties
                    // wins. TreeMap order makes an equal-size tie go to the name that sorts first.
                    // Example: A and B both cover 3 columns with 10 and 5 properties, so B is
                    // chosen.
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
                    // Columns that the chosen table does not hold are dropped, so every column
                    // left in the cluster maps to maxTabName.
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
        iter = svpClusterList.iterator();
        lIter = svpBestTabNameList.listIterator();
        while (iter.hasNext()) {
            List<SPMColDesc> cluster = iter.next();
            lIter.next();
            // Clusters may have shrunk in the pass above, so they are checked against
            // minClusterSize again. The size-0 test still drops empty clusters when minClusterSize
            // is zero or less.
            if (cluster.size() < minClusterSize || cluster.size() == 0) {
                iter.remove();
                lIter.remove();
            }
        }
    }
}
