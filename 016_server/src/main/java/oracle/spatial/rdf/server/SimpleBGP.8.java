package oracle.spatial.rdf.server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.TriplesBlock.Element;

/**
 * Rewrites the link-alias columns of each triple in a basic graph pattern to columns of SVP, PCN
 * or MVP tables, and maps variable value columns to the value columns stored in those tables.
 */
public class SimpleBGP implements SPARQLBGP {
  private BasicGraphPattern bgp;
  private SQLGenContext ctx = null;

  private String subjectCol = "START_NODE_ID";
  private String predicateCol = "P_VALUE_ID";
  private String canonObjCol = "CANON_END_NODE_ID";
  private String gidCol = "G_ID";

  private List<List<SPMColDesc>> svpClusterList = null;
  private List<String> svpBestTabNameList = null;
  private Map<String, String> svpColMap = null;
  private Set<String> svpAliasSet = null;

  private List<List<SPMColDesc>> pcnChainList = null;
  private Map<String, String> pcnColMap = null;
  private Set<String> pcnAliasSet = null;

  private List<SPMColDesc> mvpPredList = null;
  private Map<String, String> mvpColMap = null;
  private Set<String> mvpAliasSet = null;

  private Map<String, String> spmValColMap = null;
  private Set<String> auxValueVars = null;
  private Map<String, String> auxVarMappedAliases = null;
  private Set<String> colRefsWithMappedOType = null;
  private Set<Integer> spmCoveredTripleIds = null;
  private Set<String> excludedValueTabs = null;
  
  private static class SPMTabRefDesc {
    public final int spmTabId;
    public final String predId;
    
    public SPMTabRefDesc(int spmTabId, String predId) { this.spmTabId = spmTabId; this.predId = predId; };
    public String toString() { return "(spmTabId=" + spmTabId + ", predId=" + predId + ")"; }
  }
  
  private static class SPMColDesc {
    public final int tripleId;
    public final String predId;
    public final String predUri;
    public Set<String> spmTabNameSet;
    
    public SPMColDesc(int tripleId, String predId) { this(tripleId, predId, null); }
    public SPMColDesc(int tripleId, String predId, String predUri) {
      this.tripleId = tripleId; this.predId = predId; this.predUri = predUri;
      this.spmTabNameSet = new HashSet<String>();
    }

    /**
     * Returns null when the set is empty. With several tables, which one is returned depends on
     * HashSet iteration order.
     */
    public String getFirstSpmTab() {
      return (spmTabNameSet.size() > 0) ? spmTabNameSet.iterator().next() : null; 
    }
    public String toString() {
      return "(T" + tripleId + ", pred=" + predId + ", uri=" + predUri + ", tables=" + spmTabNameSet + ")";
    }
  } 
    
  /**
   * Processes the SVP table clusters identified by the BGP optimizer.
   * Cluster i has the SVP alias prefix followed by i as its alias.
   */
  private void buildSVPColMapping() {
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
        
        // In a reversed property the triple's subject is stored in the property column and its
        // object in the start-node column.
        if (QueryUtils.isReversePred(colDesc.predId)) {  // if reversed swap ns and ce
          String tc = ns; ns = ce; ce = tc;
        }
        
        String linkAlias = getLinkAliasPfx()+colDesc.tripleId;
        // spmCoveredTripleIds must already exist. Triples taken here are skipped by the PCN and
        // MVP passes, so SVP coverage has priority.
        this.spmCoveredTripleIds.add(colDesc.tripleId);
        
        svpColMap.put(linkAlias+"."+subjectCol, ns);
        svpColMap.put(linkAlias+"."+predicateCol, svpAlias+"."+colDesc.predId);
        svpColMap.put(linkAlias+"."+canonObjCol, ce);
        // The graph id column is named G followed by the property id without its SPM prefix.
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
      String spmTabName = e.getKey();
      List<String> predList = e.getValue();
      
      boolean done = false;
      // Keep matching the same table until no further chain exists. Each match marks its triples
      // covered, so the next call must use different triples.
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
    ArrayList<SPMColDesc> out = new ArrayList<SPMColDesc>();

    // start build the chain
    if (!matchChain(spmTabName, propList, 0, null, null, out))
      out = null;     // fail to match!
    
    return out;
  }
  
  /**
   * Recursive backtracking search for the chain. The call succeeds once every property in propList
   * has a triple. Each step fixes the start of the next triple to the far end of the one just
   * matched. For a forward property that end is the object; for a reversed one it is the subject.
   * ce is never fixed past the first step.
   */
  private boolean matchChain(String spmTabName, List<String> propList, int propIdx, Element ns, Element ce, List<SPMColDesc> out) {
    if (propIdx >= propList.size())
      return true;       // base case

    // try match
    TriplesBlock[] tripleFound = new TriplesBlock[1];     // to store result
    int[] indexFound = new int[1];
    
    String pid = propList.get(propIdx);       // id of property to match
    int tbIdx = 0;                            // index of triple block
    tbIdx = 0;
    // Only triples before optionalTbStartIdx take part, so a chain never includes a triple from an
    // optional part of the pattern.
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
  
  /**
   * Scans from tbIdx for the first triple whose constant predicate matches predId and which is not
   * already covered by an SPM table or used in the current chain. On success it writes the triple
   * and its index into the one-element out-arrays and returns true. Otherwise it returns false and
   * leaves them untouched.
   */
  private boolean findMatch(Element ns, String predId, Element ce, int tbIdx, 
                            TriplesBlock[] tpFound, int[] indexFound, List<SPMColDesc> out) {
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
        
        // The first link reads both ends from the PCN row: the start from START_NODE_ID and the
        // end from the property column, swapped when reversed.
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
            // Only one MVP table is used per property, whichever the set yields first.
            colDesc.spmTabNameSet.add(tabSet.iterator().next());
            mvpPredList.add(colDesc);
            spmCoveredTripleIds.add(i);
          }
        }
      }
    }
  }
  
  private void buildMVPColMapping() {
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
      // Predicate and object both come from the same P<predId> column of the MVP alias.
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
    // All maps are recreated on every call, even when the optimization does not apply, so later
    // lookups find empty maps rather than null.
    this.spmValColMap = new HashMap<String, String>();
    this.excludedValueTabs = new HashSet<String>();
    this.auxValueVars = new HashSet<String>();
    this.auxVarMappedAliases = new HashMap<String, String>();
    this.colRefsWithMappedOType = new HashSet<String>();

    if (isValidForSPMValuesOpt()) {
      String pred;
      int tripleId = 0;
      // Shared across all triples, so a variable keeps the first value mapping found for it. For a
      // given triple the subject is tried before the object.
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

        // tripleId counts every triple, including those skipped above, so it stays equal to the
        // index in bgp.TBList.
        tripleId++;
      }
    }
  }
  
  /**
   * Tries SVP, then PCN, then MVP, stopping at the first table that stores value columns for this
   * subject variable. The BGP element key uses position 0 for the subject.
   */
  private void popSPMAuxValInfoForSubj(int tripleId, String pred, Element subj, Set<String> mappedVars) {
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

    if (ttrr != null && tabVer != null) {
      // With a forward property the subject values sit in the S_ columns. With a reversed property
      // they sit in that property's own <predId>_ value columns.
      if (ctx.svpSubjValTabs.contains(tabVer) && QueryUtils.isForwardPred(ttrr.predId)) {
        // we have subject information available       
        mapped = true;
        subjFullName = getSVPAliasPfx()+ttrr.spmTabId+".S_";
      } else if (ctx.svpValuePropSetMap.get(tabVer).contains(ttrr.predId) && QueryUtils.isReversePred(ttrr.predId)) {
        // we can do object extraction
        mapped = true;
        subjFullName = getSVPAliasPfx()+ttrr.spmTabId+"."+ttrr.predId+"_";
      }
      
      if (mapped) {
        String fe = getValueAliasPfx()+bgp.BGPelements.get(currVar+",0").uniqueId;
        
        addVarMapping(fe, subjFullName, currVar);
        mappedVars.add(currVar);
        
        // The alias is cut at the first dot and ORDER_TYPE appended. For example, "<svp alias>.S_"
        // checks for column S_ORDER_TYPE in the table.
        if (ctx.spmTabColMap.get(tabVer).contains(subjFullName.substring(subjFullName.indexOf(".")+1)+"ORDER_TYPE"))
          colRefsWithMappedOType.add(fe+"."+"ORDER_TYPE");
      } 
    }
    
    // otherwise the mapped value is still false...
    if (!mapped) {
      // we got nothing!, now try to map it to a chain
      ttrr = getSPMTabRefDesc(tripleId, pred, pcnChainList);
      // && binds tighter than ||, so this is two alternatives, each guarded by ttrr != null.
      // Forward subjects are only available for the first property of a chain.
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
      
      if (ctx.mvpSubjValTabs.contains(ptmp)) {
        int spmTabIdx = getMVPAliasIdForPred(tripleId, pred);
        // A negative alias id means no MVP alias was found for this triple, and the variable stays
        // unmapped.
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
  
  /**
   * Mirror of the subject case for the object variable, which uses position 2 in the BGP element
   * key. The forward and reverse roles of the S_ and <predId>_ columns are swapped.
   */
  private void popSPMAuxValInfoForObj(int tripleId, String pred, Element obj, Set<String> mappedVars) {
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
      // A forward object can be read from any link of the chain. A reversed object equals the
      // chain's start node and is only available on the first property.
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
      
      if (ctx.mvpObjValTabs.contains(ptmp)) {
        int spmTabIdx = getMVPAliasIdForPred(tripleId, pred);
        if (spmTabIdx >= 0) {
          String fe = getValueAliasPfx()+bgp.BGPelements.get(obj.getName()+",2").uniqueId;
          // MVP object values are read from the P<pred>_ columns of the MVP alias.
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
    if (ttrr != null) {
      int id = ttrr.spmTabId;                           // id of the chain
      List<SPMColDesc> spmDeps = pcnChainList.get(id);  // dependency list
      // Compared by property id, so any link of the chain that uses the first property counts as
      // first.
      if (ttrr.predId.equals(spmDeps.get(0).predId)) {  // it appears first?
        return true;
      }
    }
    return false;
  }
  
  /**
   * The value alias is recorded as excluded, and the variable becomes an auxiliary value variable
   * only when SPM value projection is enabled.
   */
  private void addVarMapping(String tabAlias, String fullName, String currVar) {
    addValColMapping(this.spmValColMap, currVar, tabAlias, fullName);
    excludedValueTabs.add(tabAlias);
    if (ctx.spmValueProjEnabled)
      auxValueVars.add(currVar);
  }

  private void addValColMapping(Map<String, String> colValMap, String newName, String toConvertAlias, String fullName) {
    String[] colNames = new String[] { 
        "VNAME_PREFIX", "VNAME_SUFFIX", "VALUE_TYPE", "LONG_VALUE", "LITERAL_TYPE", 
        "LANGUAGE_TYPE", "ORDER_NUM", "ORDER_DATE", "ORDER_TYPE"
    };
    
    // Mapping is done once per value alias. Each entry maps "<alias>.<col>" to fullName+col. For
    // example, fullName "<svp alias>.S_" gives "<svp alias>.S_VNAME_PREFIX".
    if (!colValMap.containsKey(toConvertAlias+colNames[0])) {
      for (int i = 0; i < colNames.length; i++)
        colValMap.put(toConvertAlias+"."+colNames[i], fullName+colNames[i]);
      auxVarMappedAliases.put(newName, toConvertAlias);
    }
  }

  private String getPcnTabNameForChainId(int id) {
    List<SPMColDesc> spmDeps = pcnChainList.get(id);  // dependencies
    // Every element of a chain carries the same single table name, so the first element's name
    // identifies the PCN table.
    return spmDeps.get(0).spmTabNameSet.iterator().next();
  }
  
  /**
   * Returns the index of the cluster or chain holding this triple, which matches the alias suffix
   * given in the build methods, together with the matched property id. Returns null when no list
   * contains it.
   */
  private SPMTabRefDesc getSPMTabRefDesc(int tripleId, String predicate, 
                                     List<List<SPMColDesc>> predListList) {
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
    
}
