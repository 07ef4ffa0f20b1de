package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Basic graph pattern of a SPARQL query.
 */
public class SimpleBGP implements SPARQLBGP {

	private BasicGraphPattern bgp;
	private List<Filter> filters;
	private SQLGenContext ctx = null;

	// Additional fields to support SVP, PCN and MVP.
	// SVP
	private List<List<SPMColDesc>> svpClusterList = null;
	private Map<String, String> svpColMap = null;
	private Set<String> svpAliasSet = null;
	private SPMComponents spmComps = null;

	// PCN
	private List<List<SPMColDesc>> pcnChainList = null;
	private Map<String, String> pcnColMap = null;
	private Set<String> pcnAliasSet = null;

	// MVP
	private List<SPMColDesc> mvpPredList = null; // Using SPMColDesc to keep
													// triple ID.
	private Map<String, String> mvpColMap = null;
	private Set<String> mvpAliasSet = null;

	// SPM Values Optimization.
	private Map<String, String> spmValColMap = null;

	// Aggregated table list by members.
	private Set<String> excludedTripleTabs = null;
	private Set<String> excludedValueTabs = null;
	private Set<String> auxValueVars = null;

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
	 * Every triple used by SVP, PCN or MVP is listed as a link alias (prefix plus triple ID). The
	 * set removes triples that appear in more than one list. All three lists must be non-null.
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
		// Each dump method logs one structure between banner lines and needs that field to be
		// non-null.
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
		extractAllPcnLists();

		return spmComps;
	}

	/**
	 * Collects the predicate chains of the pattern and adds each one to spmComps.
	 */
	private void extractAllPcnLists() {
		Set<TriplesBlock.Element> subjs = new HashSet<TriplesBlock.Element>();
		Set<TriplesBlock.Element> objs = new HashSet<TriplesBlock.Element>();

		// Only the triples before the first optional index are used; everything from that index
		// onward is ignored here, in initAdjList and in searchFromPosition.
		for (int i = 0; i < bgp.TBList.size(); i++) {
			if (isOptionalTidx(i)) {
				break;
			}

			TriplesBlock tb = (TriplesBlock) bgp.TBList.get(i);
			if (!subjs.contains(tb.getSubject()))
				subjs.add(tb.getSubject());
			if (!objs.contains(tb.getObject()))
				objs.add(tb.getObject());
		}

		Map<TriplesBlock.Element, List<TriplesBlock>> subjMap = new HashMap<TriplesBlock.Element, List<TriplesBlock>>();
		initAdjList(subjMap, 0, subjs);

		Map<TriplesBlock.Element, List<TriplesBlock>> objMap = new HashMap<TriplesBlock.Element, List<TriplesBlock>>();
		initAdjList(objMap, 1, objs);

		searchFromPosition(subjMap, objMap, 0, subjs, objs);
		searchFromPosition(subjMap, objMap, 1, subjs, objs);
	}

	/**
	 * Depth-first walk that records every chain of two or more linked triples, each triple at most
	 * once. tbLevel is how many triples currChain already holds, and currChainFromObj[i] tells
	 * whether triple i was reached through its object, so its predicate is written with a "^"
	 * prefix.
	 */
	private void extractAllPcnListsDFS(TriplesBlock currTb,
			Map<TriplesBlock.Element, List<TriplesBlock>> subjMap,
			Map<TriplesBlock.Element, List<TriplesBlock>> objMap, Set<TriplesBlock.Element> subjs,
			Set<TriplesBlock.Element> objs, TriplesBlock[] currChain,
			boolean[] currChainFromObj, List<List<String>> predChainList,
			int numTbs, int tbLevel) {
		// A chain is recorded at every length from two upward, so a walk over three linked triples
		// yields both its two-triple prefix and the full chain.
		if (tbLevel >= 2) {
			List<String> predChain = new ArrayList<String>();
			for (int i = 0; i < tbLevel; i++) {
				String revStr = currChainFromObj[i] ? "^" : "";
				predChain.add(revStr
						+ currChain[i].getPredicate().getName());
			}

			predChainList.add(predChain);
			// The arrays hold numTbs slots, so a chain of that length cannot grow without writing
			// past their end.
			if (tbLevel >= numTbs) {
				return;
			}

			// Checks that there are further predicates linked to the chain.
			if (currChainFromObj[tbLevel - 1] == false
					&& (!subjs.contains((TriplesBlock.Element) currTb
							.getObject()))
					&& (!objs.contains((TriplesBlock.Element) currTb
							.getObject()))) {
				return;
			} else if (currChainFromObj[tbLevel - 1] == true
					&& (!subjs.contains((TriplesBlock.Element) currTb
							.getSubject()))
					&& (!objs.contains((TriplesBlock.Element) currTb
							.getSubject()))) {
				return;
			}
		}

		// Search forward.
		TriplesBlock.Element searchElem = currChainFromObj[tbLevel - 1] == false ? (TriplesBlock.Element) currTb
				.getObject() : (TriplesBlock.Element) currTb.getSubject();
		if (subjs.contains(searchElem)) {
			List<TriplesBlock> nextTbs = (List<TriplesBlock>) subjMap
					.get(searchElem);
			// subjMap holds a list, possibly empty, for every element in subjs, so this lookup is
			// never null.
			for (TriplesBlock nextTb : nextTbs) {
				// Identity check keeps a triple from appearing twice in one chain, which stops
				// cycles such as ?x p ?y . ?y q ?x from recursing forever.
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
			List<TriplesBlock> nextTbs = (List<TriplesBlock>) objMap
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

	/**
	 * Maps each root element to the triples that have it as subject (dir 0) or as object (dir 1).
	 * Every root gets a list, even if it stays empty, because roots may come from property-path
	 * triples that are not added here.
	 */
	private void initAdjList(Map<TriplesBlock.Element, List<TriplesBlock>> adjMap, int dir,
			Set<TriplesBlock.Element> roots) {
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
				((List<TriplesBlock>) adjMap.get(checkElem)).add(tb);
			}
		}
	}

	private boolean elementContained(TriplesBlock[] currChain,
			TriplesBlock nextTb, int tbLevel) {
		for (int i = 0; i < tbLevel; ++i) {
			if (currChain[i] == nextTb) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Direction 0 starts every chain forward from a triple's object, direction 1 starts it
	 * reversed from the subject, so each path is collected in both orientations.
	 */
	private void searchFromPosition(Map<TriplesBlock.Element, List<TriplesBlock>> subjMap,
			Map<TriplesBlock.Element, List<TriplesBlock>> objMap, int direction,
			Set<TriplesBlock.Element> subjs, Set<TriplesBlock.Element> objs) {
		int numElems = direction == 0 ? subjs.size() : objs.size();
		if (numElems < 1) {
			return;
		}

		boolean chainStartFromObj = direction == 1;
		int numTbs = bgp.TBList.size();
		// Sized by the whole triple list, optional part included, so the arrays are never shorter
		// than the longest chain.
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

			// Only plain URI predicates start a chain; the same rule is applied in initAdjList, so
			// property paths and variable predicates never appear anywhere in a chain.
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

	// ================================================================================
	// Nested classes and their help methods
	// ================================================================================

	private static class SPMTabRefDesc {
		public final int spmTabId;
		public final String predId;

		public SPMTabRefDesc(int spmTabId, String predId) {
			this.spmTabId = spmTabId;
			this.predId = predId;
		}

		@Override
		public String toString() {
			return "(spmTabId=" + spmTabId + ", predId=" + predId + ")";
		}
	}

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
		 * spmTabNameSet is a HashSet, so with more than one table the one returned is arbitrary;
		 * returns null when the set is empty.
		 */
		public String getFirstSpmTab() {
			return spmTabNameSet.size() > 0 ? spmTabNameSet.iterator().next()
					: null;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("(T");
			sb.append(tripleId).append(", pred=").append(predId)
					.append(", uri=").append(predUri).append(", tables=")
					.append(spmTabNameSet).append(")");

			return sb.toString();
		}
	}

	private static class TriplesBlockLocPair {
		public final TriplesBlock tb;
		public final int tbPos;

		public TriplesBlockLocPair(TriplesBlock tb, int tbPos) {
			this.tb = tb;
			this.tbPos = tbPos;
		}

		/**
		 * Keeps the input order and drops the positions.
		 */
		public static List<TriplesBlock> extractTBList(
				List<TriplesBlockLocPair> tblpList) {
			List<TriplesBlock> tbList = new ArrayList<TriplesBlock>(
					tblpList.size());
			for (TriplesBlockLocPair tblp : tblpList) {
				tbList.add(tblp.tb);
			}

			return tbList;
		}

		@Override
		public String toString() {
			return "(pos=" + tbPos + ",tb=" + tb.toString() + ")";
		}
	}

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

		/**
		 * Compares every field, and the object fields are compared with equals, so they must be
		 * non-null.
		 */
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
