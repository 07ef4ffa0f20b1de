/*
 * Translates one SPARQL group pattern, made of a basic graph pattern (BGP) with its filters and
 * its required, optional and minus children, into one SQL query string. getRequiredLexVars and
 * getPushCandidates compute and cache variable sets. setProjections and setLexVars then hand
 * projection and lexical-value needs down to the BGP and to each child, recursing through the
 * tree. toSQL builds the BGP subquery and folds each child into it from left to right as a join,
 * outer join or anti-join, then may wrap the result with value joins, filters and a ROWNUM limit.
 * getRequiredLexVars must run before getPushCandidates and setProjections, because it is the only
 * place that creates eliminatedLexVars; the rejected sets filled during setProjections and
 * setLexVars are read later when the BGP SQL is generated.
 */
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

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Represents a basic graph pattern together with its filters and its
 * child patterns (required, optional, minus) and translates it into SQL.
 */
public class SimpleSPARQLTreeNode extends AbstractSPARQLTreeNode
   implements SPARQLTreeNode {

   /**
    * Variables that were passed to the BGP for projection and came back as rejected;
    * genBGPSubquery adds their value columns in a wrapper query, and translateMyBGP reports them
    * as projected.
    */
   private Set<String> rejectedBGPProjections;
   /**
    * Variables whose lexical value the BGP returned as rejected from addLexVars; they are resolved
    * in the genBGPSubquery wrapper the same way as rejectedBGPProjections.
    */
   private Set<String> rejectedBGPLexVars;
   /**
    * Variables removed from the required lexical set because a definitely bound VID is enough for
    * them; created only inside getRequiredLexVars and later read by getPushCandidates and
    * setProjections.
    */
   private Set<String> eliminatedLexVars;

   /**
    * Name of the value table used when buildOn and wrapForMinus convert a term back into a VID.
    */
   private String valuesTab;
   
   
   /**
    * Builds a node without SPARQL text by delegating with a null text; getInnerSQL embeds that
    * text, so this form fits nodes that are not translated through sem_match_nl.
    */
   public SimpleSPARQLTreeNode(int pType,
                               SQLGenContext pContext,
                               int pBGPId,
                               boolean pIsOneTriplePushed) {
      this(pType, pContext, pBGPId, null, pIsOneTriplePushed);      
   }
   

   /**
    * Stores the SPARQL text for a later sem_match_nl call and starts with empty rejected sets,
    * which setProjections and setLexVars fill.
    */
   public SimpleSPARQLTreeNode(int pType,
                               SQLGenContext pContext,
                               int pBGPId,
                               String pSparql,
                               boolean pIsOneTriplePushed) {

      super(pType, pContext, pBGPId, pIsOneTriplePushed);
      setSparqlText(pSparql);

      rejectedBGPProjections = new HashSet<String>();
      rejectedBGPLexVars = new HashSet<String>();
      // The default value table name is derived from the context's prefix; a non-null localValues
      // in the context replaces it.
      valuesTab = QueryUtils.getLocalValueDollarName(pContext.clnPfxForRdfObjName);
      if (pContext.localValues != null) {
         valuesTab = pContext.localValues;
      }
   }


   
   /**
    * Computes once and caches the variables whose lexical (term) value this node needs: those of
    * the BGP, those of each child restricted to what that child binds or has pushed, and those of
    * every filter. Definitely bound variables that only need a VID are then moved to
    * eliminatedLexVars, unless the context disables that optimization. Later calls return the
    * cached set unchanged.
    */
   public Set<String> getRequiredLexVars() {
      
      if (myRequiredLexVars == null) {

         // eliminatedLexVars is created only on this first computation, so it is empty until the
         // VID step below moves variables into it.
         eliminatedLexVars = new HashSet<String>();
         myRequiredLexVars = new HashSet<String>();

         // lexical variables required by the BGP
         if (myBGP != null) {
            myRequiredLexVars.addAll(myBGP.getRequiredLexVars());
         }

         // lexical variables required by the children, restricted to what they bind
         for (int i=0; i<getNumChildren(); i++) {
            
            // A child's need only counts for variables it binds; for example, a child that needs
            // terms for {x, y} but binds only x contributes just x.
            myRequiredLexVars.addAll(QueryUtils.getCommonVars(getChild(i).getRequiredLexVars(),
                                                              getChild(i).getCumulativeAndPushedVars()));
         }

         // lexical variables needed by filters
         for (Filter f: myFilters) {
            myRequiredLexVars.addAll(f.getRequiredLexVars());
         }

         // definitely bound variables that can be answered from the VID alone
         // do not need their lexical value; remember them as eliminated.
         if (! ctx.disableVidLexOpt) {

            // The VID-only candidates are the definitely bound variables of the BGP and of the
            // required children whose own patterns do not need their terms.
            for (String v: getDefBoundVidVars()) {

               if (myRequiredLexVars.contains(v)) {

                  // Moving the variable keeps it known as a push candidate through
                  // eliminatedLexVars, so its value can still be produced later if it is
                  // projected.
                  myRequiredLexVars.remove(v);
                  eliminatedLexVars.add(v);
               }
            }
         }
         // Callers get a read-only view, so they cannot change the cached set.
         myRequiredLexVars = Collections.unmodifiableSet(myRequiredLexVars);
      }
      return myRequiredLexVars;
   }


   /**
    * Collects, once, the variables that may be pushed down here: join and bind variables of each
    * filter, every child's candidates, the BGP's bind and SPM auxiliary value variables, and the
    * eliminated lexical variables.
    */
   public Set<String> getPushCandidates() {
      if (myPushCandidates == null) {
         
         myPushCandidates = new HashSet<String>();
         for (Filter f: myFilters) {
            myPushCandidates.addAll(f.getfJoinVars());
            myPushCandidates.addAll(f.getBindVars());
         }
         for (SPARQLTreeNode child: children) {
            myPushCandidates.addAll(child.getPushCandidates());
         }
         myPushCandidates.addAll(myBGP.getBindVars());
         myPushCandidates.addAll(myBGP.getSPMAuxValueVars());
         // eliminatedLexVars is set up only by getRequiredLexVars, which therefore has to run
         // first.
         myPushCandidates.addAll(eliminatedLexVars);

         myPushCandidates = Collections.unmodifiableSet(myPushCandidates);
      }
      return myPushCandidates;
   }
   

   
   /**
    * Distributes the projection variables of this node to its BGP and its
    * children, including the variables needed by filters, and recurses into
    * the children.
    */
   public void setProjections()
      throws RDFException {

      // Each position in proLeft below is tied to this count: index 0 is the BGP and index i+1 is
      // child i.
      int numChildren = getNumChildren();

      // variables whose lexical value was eliminated but that may still need projecting.
      Set<String> elimVars = new HashSet<String> (eliminatedLexVars);
      
      // get all variables that we need to project
      Set<String> varsRemaining = new HashSet<String>(getProjectVars());
      // Gathers projected variables that are handled where they occur: BGP variables not used by
      // local BGP filter joins, and child variables the child cannot take as push candidates. What
      // is left in varsRemaining is later handed to children that list the variable as a push
      // candidate.
      Set<String> remLocal = new HashSet<String>();
      for (String v: varsRemaining) {

         if (myBGP.getBGPVars().contains(v) && ! getJoinVarsForFilters(localBGPFilters).contains(v)) {
            remLocal.add(v);
         }

         for (int i=0; i<numChildren; i++) {
            SPARQLTreeNode child = getChild(i);
            if (child.getCumulativeVars().contains(v) && ! child.getPushCandidates().contains(v)) {
               remLocal.add(v);
            }
         }
      }
      // For example, a projected ?x that is a BGP variable and not a local filter join variable is
      // dropped here, so no child gets ?x from varsRemaining.
      varsRemaining.removeAll(remLocal);

      // Grows with every variable that a pattern to the left of the current child projects;
      // proLeft takes a snapshot of it after each step.
      Set<String> leftpro = new HashSet<String>();
      
      // variables projected by everything left of position i (0 = BGP, i+1 = child i)
      List<Set<String>> proLeft = new ArrayList<Set<String>>(numChildren+1);
      for (int i=0; i<numChildren+1; i++) proLeft.add(new HashSet<String>());
      
      // Local BGP filter join variables, BGP bind variables and SPM auxiliary value variables all
      // have to come from the BGP itself.
      Set<String> pushBinds = new HashSet<String>();
      pushBinds.addAll(getJoinVarsForFilters(localBGPFilters));
      pushBinds.addAll(myBGP.getBindVars());
      pushBinds.addAll(myBGP.getSPMAuxValueVars());

      // cm holds the projected variables that the BGP must supply.
      Set<String> cm = QueryUtils.getCommonVars(getProjectVars(), pushBinds);
      // With order columns, eliminated variables that occur in the BGP are projected by the BGP
      // and removed from elimVars, so the later loop over required children does not project them
      // a second time.
      if (ctx.projectOrderCols) {
         Iterator<String> it = elimVars.iterator();
         while (it.hasNext()) {
            String v = it.next();
            if (myBGP.getBGPVars().contains(v)) {
               cm.add(v);
               it.remove();
            }
         }
      }
      leftpro.addAll(cm);
      // proLeft[0] records what the BGP projects before any child is looked at.
      proLeft.get(0).addAll(leftpro);

      // Whatever addProjectVars returns is recorded as rejected, and genBGPSubquery re-creates
      // those columns.
      rejectedBGPProjections.addAll(myBGP.addProjectVars(cm));

      for (int i=0; i<numChildren; i++) {

         SPARQLTreeNode child = getChild(i);
         int type = child.getType();

         // Candidates for this child are projected variables that it can take as push candidates
         // and that it actually contains.
         Set<String> remPros = QueryUtils.getCommonVars(getProjectVars(), child.getPushCandidates());
         Set<String> remProCand = QueryUtils.getCommonVars(remPros, child.getCumulativeVars());

         // required child
         if (type == JOIN_NODE) {
            // A required child that definitely binds a candidate projects it and counts as a left
            // projector for the children after it; an optional child does not, because its values
            // may be null.
            Set<String> remChild = QueryUtils.getCommonVars(remProCand, child.getDefiniteBoundVars());
            leftpro.addAll(remChild);
            child.addProjectVars(remChild);
         }

         // The child also projects the candidates that no pattern handled locally in the first
         // loop.
         child.addProjectVars(QueryUtils.getCommonVars(remProCand, varsRemaining));

         // variables needed by the join filters of this child
         Set<String> fvars = QueryUtils.getCommonVars(getJoinVarsForFilters(child.getNonLocalFilters()), child.getCumulativeVars());
         // Variables used by the child's non-local join filters that the child contains must be
         // projected so the ON clause can see them; only a required child's definite ones count as
         // left projections.
         if (type == JOIN_NODE) {
            leftpro.addAll(QueryUtils.getCommonVars(child.getDefiniteBoundVars(), fvars));
         }
         child.addProjectVars(fvars);
         
         // Snapshot after child i, read by child i+1 in the next loop.
         proLeft.get(i+1).addAll(leftpro);
      }

      // filter variables of a child that it does not bind itself must be
      // projected by some pattern to its left.
      Set<String> dupvars = new HashSet<String>();

      for (int i=0; i<numChildren; i++) {

         SPARQLTreeNode child = getChild(i);

         // Filter join variables of child i that the child does not contain have to come from the
         // left side, unless a pattern before it already projects them or an earlier iteration
         // arranged them (dupvars).
         Set<String> fv = QueryUtils.getDistinctVars(getJoinVarsForFilters(child.getNonLocalFilters()), child.getCumulativeVars());
         fv.removeAll(proLeft.get(i));
         fv.removeAll(dupvars);
         for (String v: fv) {

            boolean fnd = false;
            
            // look for occurrence in required subpatterns to the left.
            for (int j=i-1; j>=0 && !fnd; j--) {

               SPARQLTreeNode lChild = getChild(j);
               // Preference one: the nearest required child to the left that definitely binds the
               // variable.
               if (lChild.getType() == JOIN_NODE && lChild.getDefiniteBoundVars().contains(v)) {
                  lChild.addProjectVar(v);
                  dupvars.add(v);
                  fnd = true;
               }
            }

            // otherwise, take it from our BGP if possible
            if (!fnd && myBGP.getBGPVars().contains(v)) {

               // Preference two: the BGP; if it returns false the variable is recorded as rejected
               // so the wrapper query supplies it.
               if (! myBGP.addProjectVar(v)) {
                  rejectedBGPProjections.add(v);
               }
               dupvars.add(v);
               fnd = true;
            }

            // otherwise, project it from every left pattern that contains it
            if (!fnd) {

               // Last resort: every earlier child that contains the variable projects it; dupvars
               // is not updated, so a later child needing the same variable repeats this search.
               for (int j=i-1; j>=0; j--) {

                  SPARQLTreeNode lChild = getChild(j);
                  if (lChild.getCumulativeVars().contains(v)) 
                     lChild.addProjectVar(v);
               }
            }
         }
      }

      // Any eliminated variables still unassigned are projected by the first required child that
      // definitely binds them and has no term for them; the loop stops once elimVars is empty.
      if (ctx.projectOrderCols) {
         for (int i=0; i<numChildren && !elimVars.isEmpty(); i++) {
            SPARQLTreeNode child = getChild(i);
            if (child.getType() == JOIN_NODE) {
               Iterator<String> it = elimVars.iterator();      
               while (it.hasNext()) {
                  String v = it.next();
                  if (child.getCumulativeVars().contains(v) &&
                      child.getDefiniteBoundVars().contains(v)) {

                     if (! child.getAllLexVars().contains(v)) {
                        child.addProjectVar(v);
                        it.remove();
                     }
                  }
               }
            }
         }
      }
      
      // Children recurse only after this node has added their projection variables, since their
      // own distribution starts from those.
      for (int i=0; i<numChildren; i++) {
         getChild(i).setProjections();
      }
   }
   
   
   /**
    * Passes the required lexical variables down: those that are BGP variables go to the BGP, whose
    * rejected ones are kept for genBGPSubquery, and each child gets those in its cumulative
    * variables. A variable found in both the BGP and a child is given to both. Children recurse
    * after all of them have received their sets.
    */
   public void setLexVars()
      throws RDFException {

      rejectedBGPLexVars.addAll(myBGP.addLexVars(QueryUtils.getCommonVars(getRequiredLexVars(), getBGPVars())));

      int numChildren = getNumChildren();

      for (int i=0; i<numChildren; i++) {
         
         SPARQLTreeNode child = getChild(i);
         child.addLexVars(QueryUtils.getCommonVars(getRequiredLexVars(), child.getCumulativeVars()));
      }

      for (int i=0; i<numChildren; i++) {
         getChild(i).setLexVars();
      }
   }
   


   
   /**
    * Top level method to trigger SQL generation for this node, without an
    * outer result set.
    */
   public String toSQL()
      throws RDFException {

      // A null outer SQL selects the bottom-up translation, where this node starts from its own
      // BGP.
      return toSQL(null, null, null, null, null, null);
   }
   

   /**
    * Generates SQL for this node on top of the result set of a preceding
    * part of the query, which is given as outerSQL.
    */
  public String toSQL(String outerSQL, Set<String> tvarsOuter, Set<String> tdefOuter, Set<String> tproOuter, Set<String> tlexOuter, Set<String> tcumOuter) throws RDFException {
     // lJType JOIN_NODE and lBgpId -1 mean that buildOn adds no top-down optional restriction.
     return toSQL(outerSQL, Collections.<Integer>emptySet(), Collections.<Filter>emptyList(), JOIN_NODE, -1, tvarsOuter, tdefOuter, tproOuter, tlexOuter, tcumOuter);
  }
  
   

   /**
    * Builds the SQL for this node. With a null outerSQL it starts from its BGP; otherwise it joins
    * its BGP onto outerSQL (top-down) and uses the outer sets: tvars are variables with columns,
    * tdef definitely bound, tpro projected with value columns, tlex carrying a term column, tcum
    * cumulative. lJType and lBgpId let buildOn require the BGP$ marker column of the preceding
    * optional pattern.
    */
   public String toSQL(String outerSQL, Set<Integer> bgpIdsOuter, List<Filter> filters, int lJType, int lBgpId, Set<String> tvarsOuter, Set<String> tdefOuter, Set<String> tproOuter, Set<String> tlexOuter, Set<String> tcumOuter) throws RDFException {
      
      StringBuffer sbSQL = new StringBuffer("");
      
      int numChildren = getNumChildren();

      // Children are always processed from index 0.
      int firstChild = 0;
      // Set when the node is joined onto an outer result; the final wrapper then also carries the
      // outer term and projection columns.
      boolean isUpper = false;

      // A BGP that references a non-existent term cannot match, so outside top-down mode the node
      // becomes a query that returns no rows but has the columns callers expect.
      if (myBGP.refsNonExistingTerm() && outerSQL == null) {

         // the BGP references a term that does not exist: return a query with
         // the matching columns that produces no rows.
         String sqlSel = buildAllNullSelect(getCumulativeAndPushedVars(), getProjectVars(), getAllLexVars());
         // WHERE 1=0 returns no rows while buildAllNullSelect still gives every variable the
         // columns a parent join refers to.
         String sqlFrom = "FROM " + QueryUtils.getLocalNamespaceDollarName(ctx.clnPfxForRdfObjName);
         String sqlWhere = "WHERE 1=0";

         sbSQL.append(sqlSel).append("\n");
         sbSQL.append(sqlFrom).append("\n");
         sbSQL.append(sqlWhere);

      } else {
         
         Set<String> tvarsToMe;
         Set<String> tdefToMe;
         Set<String> tproToMe;
         Set<String> tlexToMe;
         Set<String> tcumToMe;
         Set<Integer> bgpIdsToMe;
         Set<String> fJoinVars;
         boolean bMutuallyUnbound;
         String sqlSelBGP;

         if (outerSQL != null) {

            // translate top-down: join our BGP onto the outer result set
            isUpper = true;
            
            String prevSQL = outerSQL;

            // Copies keep the caller's sets unchanged while this level adds its own variables.
            tvarsToMe = new HashSet<String> (tvarsOuter);
            tdefToMe = new HashSet<String> (tdefOuter);
            tproToMe = new HashSet<String> (tproOuter);
            tlexToMe = new HashSet<String> (tlexOuter);
            tcumToMe = new HashSet<String> (tcumOuter);
            bgpIdsToMe = new HashSet<Integer> (bgpIdsOuter);

            // new variables at this level.
            Set<String> tvarsMe = new HashSet<String>();
            Set<String> tdefMe = new HashSet<String> ();
            Set<String> tproMe = new HashSet<String> ();
            Set<String> tlexMe =  new HashSet<String> ();
            Set<String> tcumMe = new HashSet<String> ();
            // One-element array used as an output parameter; translateMyBGP sets it true when the
            // BGP has no triples.
            boolean[] bContainsEmptyBGP = new boolean[1];
            fJoinVars = new HashSet<String>();
            
            Set<Integer> bgpIdsMe = new HashSet<Integer>();
            bgpIdsMe.add(getBGPId());
            String sqlSelMe;
            try {
               sqlSelMe = translateMyBGP(tvarsMe, tdefMe, tproMe, tlexMe, tcumMe, bContainsEmptyBGP, fJoinVars);
            } catch (SQLException x) {
               throw new RDFException(x.getMessage(), x);
            }
            bMutuallyUnbound = bContainsEmptyBGP[0];

            // check for extra needed vars from filters
            Set<String> missingvars = getJoinVarsForFilters(filters);
            // Extra value columns may be needed for the top-down join filters and for lexical
            // variables of this node that come from the BGP.
            missingvars.addAll(QueryUtils.getCommonVars(getAllLexVars(), myBGP.getBGPVars()));

            // With order columns, BGP variables that have no lexical value here but carry a term
            // in the outer result are also resolved.
            if (ctx.projectOrderCols) missingvars.addAll(QueryUtils.getCommonVars(QueryUtils.getDistinctVars(myBGP.getBGPVars(), myBGP.getAllLexVars()), tlexToMe));
            // Removing the variables outside getCumulativeVars keeps only those this node binds;
            // the next line drops the ones already projected.
            missingvars.removeAll(QueryUtils.getDistinctVars(missingvars, getCumulativeVars()));
            missingvars.removeAll(tproMe);
            // Wraps the BGP SQL as R and adds value columns for the missing variables through the
            // value table join.
            if (missingvars.size() > 0) {
               
               String[] vsel = {""};
               String[] vfrom = {""};
               String[] vwhere = {""};
               String[] vhint = {""};
               Map<String,String> valStmtMap = new HashMap<String,String>();
               try {
                  buildFinalValueJoin(missingvars,
                                      missingvars,
                                      getDefiniteBoundVars(),
                                      getAllLexVars(),
                                      vsel,
                                      vfrom,
                                      vwhere,
                                      vhint,
                                      valStmtMap);
               } catch (SQLException x) {
                  throw new RDFException(x.getMessage(), x);
               }
               sqlSelMe = "SELECT R.*" + vsel[0] + "\nFROM (" + sqlSelMe + ") R" + vfrom[0] + "\nWHERE (1=1)" + vwhere[0];
               // The added columns now count as projected, so buildSelect and later joins can
               // refer to them.
               tproMe.addAll(missingvars);
            }
            
            String sqlJoinBGP = getJoinHint("r1", "r2");

            String sqlSel;
            try {
               // r1 is the outer result and r2 this BGP; the node type is passed so that
               // buildCoalesceForVar decides about order columns for a required versus an optional
               // join.
               sqlSel = buildSelect(tvarsToMe, tvarsMe, tproToMe, tproMe, tlexToMe, tlexMe, bgpIdsToMe, bgpIdsMe, "r1", "r2", sqlJoinBGP, getType());
            } catch (SQLException x) {
               throw new RDFException(x.getMessage(), x);
            }
            String sqlFrom = buildFrom(prevSQL, sqlSelMe, getType());
            // bMutuallyUnbound makes the ON clause compare context columns with NULL tolerance
            // when a side has an empty BGP.
            String sqlOn = buildOn(tvarsToMe, tvarsMe, tdefToMe, tdefMe, tlexToMe, tlexMe, tcumToMe, tcumMe, filters, bMutuallyUnbound, lJType, lBgpId);

            sqlSelBGP = sqlSel + "\n" + sqlFrom + "\n" + sqlOn;

            // From here on the accumulated sets describe the outer result joined with this BGP,
            // which the child loop below builds on.
            tvarsToMe.addAll(tvarsMe);
            tcumToMe.addAll(tcumMe);
            tproToMe.addAll(tproMe);
            // A term column counts only for variables the left side does not already definitely
            // bind.
            tlexToMe.addAll(QueryUtils.getDistinctVars(tlexMe, tdefToMe));
            // With order columns, a required BGP's definitely bound variables without a lexical
            // value drop out of the term set, because their VID and order columns describe them.
            if (ctx.projectOrderCols && getType() == JOIN_NODE) {
               tlexToMe.removeAll(QueryUtils.getDistinctVars(myBGP.getDefiniteBoundVars(), myBGP.getAllLexVars()));
            }
            bgpIdsToMe.addAll(bgpIdsMe);
            tdefToMe.addAll(tdefMe);
            // Projected and definitely bound variables of this BGP can feed the final value join.
            fJoinVars.addAll(QueryUtils.getCommonVars(tproMe, tdefMe));

         } else {
            
            // no outer SQL: start with the BGP.
            tvarsToMe = new HashSet<String> ();
            // Bottom-up case: the accumulated sets start from this node's BGP alone.
            tdefToMe = new HashSet<String> ();
            tproToMe = new HashSet<String> ();
            tlexToMe = new HashSet<String> ();
            bgpIdsToMe = new HashSet<Integer>();
            bgpIdsToMe.add(getBGPId());
            tcumToMe = new HashSet<String> ();
            boolean [] bContainsEmptyBGP = new boolean[1];
            fJoinVars = new HashSet<String>();
            try {
               sqlSelBGP = translateMyBGP(tvarsToMe, tdefToMe, tproToMe, tlexToMe, tcumToMe, bContainsEmptyBGP, fJoinVars);
            } catch (SQLException x) {
               throw new RDFException(x.getMessage(), x);
            }
            bMutuallyUnbound = bContainsEmptyBGP[0];
         }

         // Each iteration joins child i onto everything built so far: sqlSelBGP is the left side
         // r1 and the child's SQL is r2.
         for (int i=firstChild; i<numChildren; i++) {
            
            SPARQLTreeNode child = getChild(i);

            // The child's own variable sets describe the right side of the join.
            Set<String> tvarsChild = child.getCumulativeAndPushedVars();
            Set<String> tdefChild = child.getDefiniteBoundAndPushedVars();
            Set<String> tcumChild = child.getCumulativeVars();
            Set<String> tproChild = new HashSet<String> (child.getProjectVars());
            Set<String> tlexChild = child.getAllLexVars();

            Set<Integer> bgpIdsChild = new HashSet<Integer>();
            // Only simple nodes carry a BGP$ marker column, so only their BGP ids are listed for
            // the select.
            if (child instanceof SimpleSPARQLTreeNode) {
               bgpIdsChild.add(child.getBGPId());
            }

            // true if the child's SQL already contains the join with our result
            boolean bJoined = false;
            String sqlRightVal;

            // With service push-down the service node gets the left variables and SQL; bJoined
            // stays false, so the result is still joined below.
            if (child instanceof ServiceSPARQLTreeNode && ctx.serviceJoinPushDown) {

               ServiceSPARQLTreeNode serv = (ServiceSPARQLTreeNode) child;
               sqlRightVal = serv.toSQL(tvarsToMe, sqlSelBGP);

            } else

            // bit 2: inline overloaded service, bit 4: join with the predecessor inside
            if ((child.getOverloadedServiceInfo() & 2) != 0) {

               bJoined = ((child.getOverloadedServiceInfo() & 4) != 0);
               try {
                  sqlRightVal = ((SimpleSPARQLTreeNode) child).getInnerSQL(tvarsToMe, tproToMe, tlexToMe, tvarsChild, tproChild, tlexChild, sqlSelBGP, bJoined);
               } catch (SQLException x) {
                  throw new RDFException(x.getMessage(), x);
               }
               // A null result means the child shares no variables with the left side, so its
               // plain SQL is joined in the usual way.
               if (sqlRightVal == null) {
                  bJoined = false;
                  sqlRightVal = child.toSQL();
               }

            } else
               
            if (ctx.topDownOpt && isTdwnCompatible(child, tvarsToMe)) {

               // Top-down: the child joins itself onto the current left SQL, using its join
               // filters and this node's type and BGP id, so its result already contains the join.
               sqlRightVal = ((SimpleSPARQLTreeNode) child).toSQL(sqlSelBGP, bgpIdsToMe,
                                                                  childJoinFilters.get(i),
                                                                  getType(), getBGPId(),
                                                                  tvarsToMe, tdefToMe, tproToMe, tlexToMe, tcumToMe);
               bJoined = true;

            } else {

               sqlRightVal = child.toSQL();
            }

            int childType = child.getType();
            // minus child
            if (childType == MINUS_NODE) {

               String antiJoinHint = child.getAntiJoinHint();
               try {
                  // MINUS keeps the left rows without a match on the right; the accumulated sets
                  // are not merged, since a minus child binds nothing for the result.
                  sqlSelBGP = wrapForMinus(tvarsToMe, tvarsChild,
                                           tdefToMe, tdefChild, tproToMe, tproChild, tlexToMe, tlexChild, bgpIdsToMe,
                                           sqlSelBGP, sqlRightVal, "r1", "r2",
                                           antiJoinHint);
               } catch (SQLException x) {
                  throw new RDFException(x.getMessage(), x);
               }
               
            } else {

               String sqlJoined;
               // When the child already joined itself, its SQL is used as it is.
               if (! bJoined) {
                  
                  String sqlJoinVal = child.getJoinHint("r1", "r2");
                  // The first child after an empty BGP gets no join hint.
                  if (i == 0 && myBGP.getNumTriples() == 0) {
                     sqlJoinVal = "";
                  }
                  
                  // Once any side has an empty BGP, later ON clauses keep the NULL-tolerant
                  // context comparison.
                  bMutuallyUnbound = bMutuallyUnbound || child.containsEmptyBGP();

                  String sqlSel;
                  try {
                     sqlSel = buildSelect(tvarsToMe, tvarsChild,
                                          tproToMe, tproChild, tlexToMe, tlexChild, bgpIdsToMe, bgpIdsChild,
                                          "r1", "r2", sqlJoinVal,
                                          childType);
                  } catch (SQLException x) {
                     throw new RDFException(x.getMessage(), x);
                  }
                  String sqlFrom = buildFrom(sqlSelBGP, sqlRightVal, child.getType());
                  // lBgpId is -1 here, so no BGP$ marker check is added for bottom-up child joins.
                  String sqlOn = buildOn(tvarsToMe, tvarsChild,
                                         tdefToMe, tdefChild, tlexToMe, tlexChild, tcumToMe, tcumChild, childJoinFilters.get(i), bMutuallyUnbound, lJType, -1);
                  
                  sqlJoined = sqlSel + "\n" + sqlFrom + "\n" + sqlOn;
               } else {
                  
                  sqlJoined = sqlRightVal;
               }
               sqlSelBGP = sqlJoined;

               tvarsToMe.addAll(tvarsChild);
               tcumToMe.addAll(tcumChild);
               tproToMe.addAll(tproChild);
               // As above, a term column counts only for variables the left side does not already
               // definitely bind.
               tlexToMe.addAll(QueryUtils.getDistinctVars(tlexChild, tdefToMe));

               if (ctx.projectOrderCols && child.getType() == JOIN_NODE) {
                  tlexToMe.removeAll(QueryUtils.getDistinctVars(child.getDefiniteBoundVars(), child.getAllLexVars()));
               }

               bgpIdsToMe.addAll(bgpIdsChild);
               
               // Only a required child makes its variables definitely bound; an optional child's
               // values may be null.
               if (child.getType() == JOIN_NODE) {
                  tdefToMe.addAll(tdefChild);
                  fJoinVars.addAll(QueryUtils.getCommonVars(tproChild, tdefChild));
               }
            }
         }

         // Variables the local non-BGP filters join on, except their bind variables, plus all
         // projected variables, may need value columns in the final wrapper.
         Set<String> fjoin = getJoinVarsForFilters(localNonBGPFilters);
         fjoin.removeAll(getBindVarsForFilters(localNonBGPFilters));
         fjoin.addAll(getProjectVars());

         // projected variables not projected by the pattern that binds them
         Set<String> unrestoredVars = new HashSet<String>(tproToMe);
         // Starts from every projected column and removes those projected by a child or by the BGP
         // that contains them; what remains was projected by a different pattern.
         for (int i=0; i<numChildren; i++) {
            SPARQLTreeNode child = getChild(i);
            unrestoredVars.removeAll(QueryUtils.getDistinctVars(child.getCumulativeVars(), child.getProjectVars()));
         }
         unrestoredVars.removeAll(QueryUtils.getDistinctVars(myBGP.getBGPVars(), myBGP.getProjectVars()));
         // Those leftover variables join fJoinVars as value-join inputs.
         fJoinVars.addAll(unrestoredVars);

         // distFJoinVars holds the needed variables that do not yet have value columns and must be
         // resolved through the value join.
         Set<String> distFJoinVars = QueryUtils.getDistinctVars(fjoin, fJoinVars);
         Set<String> distProVars = QueryUtils.getDistinctVars(getProjectVars(), fJoinVars);

         Set<String> alllex = new HashSet<String>(getAllLexVars());
         Set<String> lexVars = QueryUtils.getCommonVars(fJoinVars, alllex);
         // vilex holds lexical variables whose value columns a pattern projects without a term;
         // buildSelect receives it as proClumps.
         Set<String> vilex = new HashSet<String>();

         vilex.addAll(QueryUtils.getCommonVars(lexVars, QueryUtils.getDistinctVars(myBGP.getProjectVars(), myBGP.getAllLexVars())));
         for (int i=0; i<numChildren; i++) {
            SPARQLTreeNode child = getChild(i);
            vilex.addAll(QueryUtils.getCommonVars(lexVars, QueryUtils.getDistinctVars(child.getProjectVars(), child.getAllLexVars())));
         }

         // nothing to add on top: the joined SQL is the result.
         if (localNonBGPFilters.isEmpty() && limit < 0 && ! pushingMyBGP && distFJoinVars.isEmpty() && vilex.isEmpty()) {
            
            // With no filters, no limit, no WITH clause and nothing to resolve, the joined SQL is
            // already the answer.
            sbSQL.append(sqlSelBGP);

         } else {

            String sqlWith = "";
            // When the BGP is pushed, its SQL is emitted as a WITH clause that the BGP query
            // refers to by alias.
            if (pushingMyBGP) {
               try {
                  sqlWith = buildBGPWith();
               } catch (SQLException x) {
                  throw new RDFException(x.getMessage(), x);
               }
            }

            // vlex is the same set object as alllex, and tproFinal the same as fJoinVars, so
            // additions below also change those sets.
            Set<String> vlex = alllex;
            Set<String> tproFinal = fJoinVars;

            if (isUpper) {

               vlex.addAll(tlexToMe);
               tproFinal.addAll(QueryUtils.getDistinctVars(tproToMe, distProVars));
            }
            
            String [] vsel = {""};
            String [] vfrom = {""};
            String [] vwhere = {""};
            String [] vhint = {""};
            Map<String,String> valStmtMap = new HashMap<String,String>();
            // In top-down mode the outer definite variables decide how values are joined;
            // otherwise this node's own definite variables do.
            Set<String> defVars = tdefOuter;
            if (! isUpper) {
               defVars = getDefiniteBoundVars();
            }
            try {
               buildFinalValueJoin(distFJoinVars,
                                   distProVars,
                                   defVars,
                                   alllex,
                                   vsel,
                                   vfrom,
                                   vwhere,
                                   vhint,
                                   valStmtMap);
            } catch (SQLException x) {
               throw new RDFException(x.getMessage(), x);
            }

            String sqlSel;
            try {
               // Empty right-side sets make every column come from R, the joined result.
               sqlSel = buildSelect(tvarsToMe, new HashSet<String>(),
                                    tproFinal, new HashSet<String>(), vlex, new HashSet<String>(), bgpIdsToMe, new HashSet<Integer>(),
                                    vilex, "R", "", vhint[0], JOIN_NODE);
            } catch (SQLException x) {
               throw new RDFException(x.getMessage(), x);
            }
            
            String sqlFrom = "FROM (" + sqlSelBGP + ") R";
            String sqlWhere = "WHERE (1=1) ";

            String sqlSel2 = sqlSel + vsel[0];
            // Appends the value table joins returned by buildFinalValueJoin.
            String sqlFrom2 = sqlFrom + vjoinOrEmpty(vfrom);
            String sqlWhere2 = sqlWhere + vwhere[0];

            // join with the bind variable tables used by the filters
            for (ASTTripleAtom.BindVar bv : getBindVarObjsForFilters(localNonBGPFilters)) {
               
               // Each bind variable object used by the filters adds a table to the FROM list under
               // its own alias.
               sqlFrom2 = sqlFrom2 +   ", " + bv.getAlias() + " " + bv.getAlias();
            }

            sbSQL.append(sqlWith);
            sbSQL.append(sqlSel2);
            sbSQL.append("\n");
            sbSQL.append(sqlFrom2);
            sbSQL.append("\n");
            sbSQL.append(sqlWhere2);

            // Filters are rendered against the SQL built so far and the column names in
            // valStmtMap, then appended to the WHERE clause.
            sbSQL.append(buildFinalWhere(valStmtMap, localNonBGPFilters, sbSQL.toString(), getCumulativeAndPushedVars(), getProjectVars(), getAllLexVars(), getCumulativeVars()));

            // A non-negative limit is enforced with ROWNUM.
            if (limit >= 0) sbSQL.append(" AND ROWNUM <= " + limit);
         }
      }

      return sbSQL.toString();
   }


   /**
    * Returns the FROM text that buildFinalValueJoin left in the first array slot.
    */
   private static String vjoinOrEmpty(String[] vfrom) {
      return vfrom[0];
   }


   /**
    * Decides whether a child can be joined top-down onto the left result. It must be a simple
    * required or optional node without EXISTS filters or minus children, and no nested optional
    * may add a variable the left result already binds. An optional child must also have no child
    * variable filters, and every child of it must be an optional simple node.
    */
   private boolean isTdwnCompatible(SPARQLTreeNode child, Set<String> projectVars) {

      boolean bCompatible = true;
      
      // only a SimpleSPARQLTreeNode can be translated top-down.
      if (! (child instanceof SimpleSPARQLTreeNode)) {

         bCompatible = false;

      // only required (JOIN_NODE) or optional (OPT_NODE) children
      } else if (child.getType() != JOIN_NODE && child.getType() != OPT_NODE) {

         bCompatible = false;
      } else {

         if (child.hasExistsFilter()) {

            bCompatible = false;
         }

         // no child can be a minus node
         for (int j=0; j<child.getNumChildren() && bCompatible; j++) {

            if (child.getChild(j).getType() == MINUS_NODE) {

               bCompatible = false;
            }
         }
         
         // variables of nested optionals that are not in the child's BGP
         // must not be bound by the outer result.
         if (bCompatible) {

            Set<String> myBgpVars = child.getBGPVars();
            for (int j=0; j<child.getNumChildren() && bCompatible; j++) {

               SPARQLTreeNode nested = child.getChild(j);
               if (nested.getType() == OPT_NODE) {
                  Set<String> nestedVars = new HashSet<String>(nested.getCumulativeVars());
                  nestedVars.removeAll(myBgpVars);
                  for (String s: nestedVars) {

                     // projectVars holds the variables the left result binds; a clash with a
                     // nested optional variable outside the child's BGP rules the child out.
                     if (projectVars.contains(s)) {

                        bCompatible = false;
                     }
                  }
               }
            }
         }
         
         // an optional child may only have optional SimpleSPARQLTreeNode children
         // and no child variable filters.
         if (bCompatible && child.getType() == OPT_NODE) {

            if (child.hasChildVarFilter()) {

               bCompatible = false;
            }

            for (int j=0; j<child.getNumChildren() && bCompatible; j++) {

               SPARQLTreeNode nested = child.getChild(j);
               // Any nested child that is not an optional simple node blocks top-down translation
               // for an optional child.
               if (! (nested instanceof SimpleSPARQLTreeNode) || nested.getType() != OPT_NODE) {

                  bCompatible = false;
               }
            }
         }
      }

      return bCompatible;
   }
   
   
   /**
    * Generates a sem_match_nl table function call for this node that is fed
    * with the results of the outer predecessor.
    * @return the SQL code, or null if there are no shared variables
    */
   private String getInnerSQL(Set<String> pOuterSet,
                              Set<String> pOuterProjection,
                              Set<String> pOuterTermVars,
                              Set<String> pInnerSet,
                              Set<String> pInnerProjection,
                              Set<String> pInnerTermVar,
                              String pOuterPredecessor,
                              boolean pJoinPredecessor)
      throws SQLException {

      // variables shared with the outer result
      Set<String> exportSet = QueryUtils.getCommonVars(pOuterSet, pInnerSet);
      
      // Each list for sem_match_nl is a quoted, space-separated string; it stays empty unless
      // variables are shared with the left side.
      StringBuffer sbJoinList = new StringBuffer("");
      String pushResults = "";
      StringBuffer sbPushResults = new StringBuffer("");
      String idList = "";
      StringBuffer sbIdList = new StringBuffer("");
      String valList = "";
      StringBuffer sbValList = new StringBuffer("");
      String termList = "";
      StringBuffer sbTermList = new StringBuffer("");

      // Without shared variables nothing can be pushed into the function, and null is returned.
      if (exportSet.size() > 0) {

         // For each shared variable the join list holds its name followed by 1 when the left side
         // gives it as a term and 0 when it gives a VID.
         sbJoinList.append("'");
         for (final String exportVar : exportSet) {
            
            QueryUtils.appendToList(sbJoinList, exportVar, " ", "'");

            // 1 if the outer variable is given as a term, 0 if as a VID
            if (pOuterTermVars.contains(exportVar)) {
               QueryUtils.appendToList(sbJoinList, "1", " ", "'");
            } else {  
               QueryUtils.appendToList(sbJoinList, "0", " ", "'");
            }
         }
         sbJoinList.append("'");

         // The pushed results are a cursor over either the whole left SQL, when the function also
         // performs the join, or the distinct shared values from buildDistinct.
         sbPushResults.append("cursor(");
         if (pJoinPredecessor) {
            sbPushResults.append(pOuterPredecessor);         
         } else {
            sbPushResults.append(buildDistinct(exportSet, pOuterTermVars, pOuterPredecessor));
         }
         sbPushResults.append(")");
         pushResults = sbPushResults.toString();
         
         // Every model in the context is passed to the function.
         StringBuffer sbModels = new StringBuffer("'");
         for (int i=0; i<ctx.models.length; i++)
            QueryUtils.appendToList(sbModels, ctx.models[i], " ", "'");
         sbModels.append("'");
         String models = sbModels.toString();

         Set<String> tIdList;
         Set<String> tValList;
         Set<String> tTermList;
         // When the function joins with its predecessor, its output has to describe both sides, so
         // the id, value and term lists cover the union of both.
         if (pJoinPredecessor) {
            tIdList = QueryUtils.getUnion(pOuterSet, pInnerSet);
            tValList = QueryUtils.getUnion(pOuterProjection, pInnerProjection);
            tTermList = QueryUtils.getUnion(pOuterTermVars, pInnerTermVar);
         } else {
            tIdList = pInnerSet;
            tValList = pInnerProjection;
            tTermList = pInnerTermVar;
         }
         
         sbIdList.append("'");
         // Variables without a value or term column are returned only as VIDs.
         for (final String v: tIdList) {

            if (! tTermList.contains(v) && ! tValList.contains(v)) {

               QueryUtils.appendToList(sbIdList, v, " ", "'");
            }
         }
         sbIdList.append("'");
         idList = sbIdList.toString();
 
         sbValList.append("'");
         // Projected variables without a term are returned as value columns.
         for (final String v : tValList) {

            if (! tTermList.contains(v)) {               
               QueryUtils.appendToList(sbValList, v, " ", "'");
            }
         }
         sbValList.append("'");
         valList = sbValList.toString();
         
         sbTermList.append("'");
         // Term variables are listed only when they are also projected.
         for (final String v : tTermList) {
            if (tValList.contains(v)) {
               QueryUtils.appendToList(sbTermList, v, " ", "'");
            }
         }
         sbTermList.append("'");
         termList = sbTermList.toString();

         StringBuffer sbCtxt = new StringBuffer("'INVALID'");

         // PLUS_RDFT=VC is followed by the context's query options inside the quoted options
         // string.
         StringBuffer sbOptions = new StringBuffer("''' PLUS_RDFT=VC ");
         sbOptions.append(ctx.queryOptions);
         sbOptions.append(" '''");
         String options = sbOptions.toString();

         StringBuffer sbGraphs = new StringBuffer("'");
         for (final String g : ctx.defaultGraphList) {
            
            QueryUtils.appendToList(sbGraphs, g, " ", "'");
         }
         sbGraphs.append("'");
         String graphs = sbGraphs.toString();

         StringBuffer sbNamedGraphs = new StringBuffer("'");
         for (final String g : ctx.namedGraphsList) {
            
            QueryUtils.appendToList(sbNamedGraphs, g, " ", "'");
         }
         sbNamedGraphs.append("'");
         String namedGraphs = sbNamedGraphs.toString();

         String topDownAlias = "";
         // In top-down mode the call adds a BGP$ marker column, taken from the first inner
         // variable's VID or the constant 1 when there are none, for later IS NOT NULL checks on
         // optional patterns.
         if (ctx.topDownOpt) {
            if (pInnerSet.size() > 0)
               topDownAlias = ", " + pInnerSet.iterator().next() + "$RDFVID";
            else
               topDownAlias = ", 1";
            topDownAlias = topDownAlias + " AS " + "BGP$" + getBGPId();
         }
         StringBuffer sqlSB = new StringBuffer("");
         sqlSB.append("select SM.*" + topDownAlias + " from table(sem_match_nl(");
         sqlSB.append("\nstr_query=>");
         sqlSB.append(QueryUtils.enquoteLiteral(getSparqlText()));
         sqlSB.append(",\nstr_models=>");
         sqlSB.append(models);
         sqlSB.append(",\nstr_index_status=>");
         sqlSB.append(sbCtxt);
         sqlSB.append(",\nstr_options=>");
         sqlSB.append(options);
         sqlSB.append(",\nstr_graphs=>");
         sqlSB.append(graphs);
         sqlSB.append(",\nstr_named_graphs=>");
         sqlSB.append(namedGraphs);
         sqlSB.append(",\nid_vars=>");
         sqlSB.append(idList);
         sqlSB.append(",\nval_vars=>");
         sqlSB.append(valList);
         sqlSB.append(",\nterm_vars=>");
         sqlSB.append(termList);
         sqlSB.append(",\njoin_vars=>");
         sqlSB.append(sbJoinList);
         sqlSB.append(",\npushed_results=>");
         sqlSB.append(pushResults);
         sqlSB.append(",\nnetwork_owner=>");
         sqlSB.append(QueryUtils.enquoteLiteral(ctx.clnNetworkOwner));
         sqlSB.append(",\nnetwork_name=>");
         sqlSB.append(QueryUtils.enquoteLiteral(ctx.clnNetworkName));
         sqlSB.append(")) SM");
         return sqlSB.toString();
      } else {
         // A null result makes toSQL fall back to the child's ordinary SQL and join.
         return null; // causes the outer caller to substitute in the alternative call.
      }
   }


   /**
    * Builds SELECT DISTINCT over the left SQL for the shared variables: the VID for VID variables,
    * and for term variables a $ISCLOB value built by shortenVNforTerm together with the $RDFTERM
    * column.
    */
   private String buildDistinct(Set<String> pExportSet,
                                Set<String> pOuterTermVars,
                                String pOuterPredecessor) {

      final String localValSuff = "$ISCLOB";
      
      StringBuffer sbVars = new StringBuffer("");

      sbVars.append("SELECT DISTINCT ");
      Iterator<String> it = pExportSet.iterator();
      int cnt = 0;
      while (it.hasNext()) {

         String v = it.next();
         if (cnt > 0) sbVars.append(", ");

         // just take the raw value
         if (! pOuterTermVars.contains(v)) {
            
            sbVars.append(v).append("$RDFVID");
         } else {
            String localize = QueryUtils.shortenVNforTerm(v + "$RDFCLOB", v + "$RDFLANG", v + "$RDFLTYP", ctx);
            sbVars.append(localize).append(" AS ").append(v).append(localValSuff).append(',');
            sbVars.append(v).append("$RDFTERM");
         }
         cnt++;
      }
      sbVars.append(" FROM(").append(pOuterPredecessor).append(")");
      return sbVars.toString();
   }


   /**
    * Returns the BGP SQL (the WITH alias when pushed, otherwise generated) and fills the output
    * sets with the BGP's variables: all, definitely bound, projected, term, cumulative, plus its
    * projected definite ones in fJoinVars.
    */
   private String translateMyBGP(Set<String> tvarsBGP,
                                 Set<String> tdef,
                                 Set<String> tpro,
                                 Set<String> tlex,
                                 Set<String> tcum,
                                 boolean [] moot,
                                 Set<String> fJoinVars)
      throws RDFException, SQLException {
      
      String sqlSelBGP = "";

      
      if (pushingMyBGP) {
         sqlSelBGP = myBgpWithAlias;
      }else {
         sqlSelBGP = genBGPSubquery();
      }
      
      tvarsBGP.addAll(myBGP.getBGPAndPushedVars());
      tdef.addAll(myBGP.getDefiniteBoundAndPushedVars());
      tpro.addAll(myBGP.getProjectVars());
      // Rejected projections and lexical variables are reported as projected because
      // genBGPSubquery adds their value columns.
      tpro.addAll(rejectedBGPProjections);
      tpro.addAll(rejectedBGPLexVars);
      
      tlex.addAll(myBGP.getAllLexVars());
      tcum.addAll(myBGP.getBGPVars());

      // moot[0] marks a BGP with zero triples, which callers treat as mutually unbound.
      moot[0] = (myBGP.getNumTriples() == 0);

      fJoinVars.addAll(QueryUtils.getCommonVars(tpro, tdef));

      return sqlSelBGP;
   }


   // definitely bound variables (BGP and required children) whose lexical value is not required
   private Set<String> getDefBoundVidVars() {

      // Definitely bound variables of the BGP and of required children whose lexical value that
      // pattern does not need; getRequiredLexVars uses them for the VID-only optimization.
      Set<String> myDefBoundVidVars = new HashSet<String>();

      Set<String> required = myBGP.getRequiredLexVars();
      for (String v: myBGP.getDefiniteBoundVars()) {
         if (! required.contains(v)) myDefBoundVidVars.add(v);
      }
      for (int i=0; i<getNumChildren(); i++) {
         SPARQLTreeNode child = getChild(i);
         final Set<String> subrequired = child.getRequiredLexVars();
         // Optional children are skipped because their variables may be null.
         if (child.getType() == JOIN_NODE) {
            for (String v: child.getDefiniteBoundVars()) {
               if (! subrequired.contains(v)) myDefBoundVidVars.add(v);
            }
         }
      }
      return myDefBoundVidVars;
   }   


   /**
    * Returns the BGP's SQL; when the BGP rejected filters, projections or lexical variables, wraps
    * it as R, joins the value table for the needed variables and adds the rejected filters as
    * WHERE conditions.
    */
   private String genBGPSubquery()
      throws RDFException, SQLException {

      String sqlSelBGP;
         
      // If there are rejected filters, projections or lexical variables,
      // wrap the BGP SQL into a query that handles them.
      sqlSelBGP = myBGP.toSQL();

      
      if (! rejectedBGPFilters.isEmpty() || ! rejectedBGPProjections.isEmpty() || ! rejectedBGPLexVars.isEmpty()) {

         Set<String> fvars = new HashSet<String>();
         fvars.addAll(rejectedBGPProjections);
         for (Filter f: rejectedBGPFilters) {
            fvars.addAll(f.getfJoinVars());
         }
         fvars.addAll(rejectedBGPLexVars);
         // variables already projected by the BGP do not need to be joined again.
         fvars.removeAll(myBGP.getProjectVars());
         Set<String> alllex = myBGP.getAllLexVars();
         Set<String> prostuff = new HashSet<String>(rejectedBGPProjections);
         prostuff.addAll(rejectedBGPLexVars);

         
         String[] recreateVals = {""};
         String[] fRest = {""};
         String[] fLow = {""};
         String[] preferString = {""};
         Map<String,String> valStmtsMap = new HashMap<String,String>();
         // The array slots receive the extra select columns, FROM joins, WHERE conditions and
         // hint, and valStmtsMap the column names the rejected filters need.
         buildFinalValueJoin(fvars, prostuff, myBGP.getDefiniteBoundVars(), alllex, recreateVals, fRest, fLow, preferString, valStmtsMap);

         Set<Integer> newBgps = new HashSet<Integer>();
         newBgps.add(getBGPId());

         Set<Integer> noBgps = Collections.emptySet();
         // Only the BGP's projected variables get value columns, and the BGP$ marker of this node
         // is kept.
         String sqlSel = buildSelect(myBGP.getBGPAndPushedVars(), new HashSet<String>(), myBGP.getProjectVars(), new HashSet<String>(),
                                     alllex, new HashSet<String>(), newBgps, noBgps, "R", "", preferString[0], JOIN_NODE);

         String sqlFrom = "FROM (" + sqlSelBGP + ") R";
         String sqlWhere = "WHERE (1=1) ";

         String sqlSel2 = sqlSel + recreateVals[0];
         String sqlFrom2 = sqlFrom + fRest[0];
         String sqlWhere2 = sqlWhere + fLow[0];

         String sqlWrapped = sqlSel2 + "\n" + sqlFrom2 + "\n" + sqlWhere2;

         // The rejected filters are appended to the wrapper's WHERE clause.
         String filters = buildFinalWhere(valStmtsMap, rejectedBGPFilters, sqlWrapped, myBGP.getBGPAndPushedVars(), myBGP.getProjectVars(), myBGP.getAllLexVars(), myBGP.getBGPVars());       
         sqlSelBGP = sqlWrapped + filters;
      }

      return sqlSelBGP;
   }


   /**
    * genOuterSelectComponents fills variableMap, vFrom, vWhere and valStmtsMap for the join
    * variables; this method then adds the value columns of each variable in fResolve and a term
    * column for each variable in tlexRequiredHere, and asks the BGP for a value join hint.
    */
   private void buildFinalValueJoin(Set<String> fJoinVars,
                                    Set<String> fResolve, Set<String> tdef,
                                    Set<String> tlexRequiredHere,
                                    String vSelect[],
                                    String vFrom[],
                                    String vWhere[],
                                    String vHint[],
                                    Map<String,String> valStmtsMap)
      throws SQLException {

      Map<String, List<String>> variableMap = new HashMap<String, List<String>>();
      genOuterSelectComponents(fJoinVars, tdef, variableMap, vFrom, vWhere, valStmtsMap, getLobVars());

      StringBuffer fNew = new StringBuffer("");
      for (Map.Entry<String,List<String>> kv : variableMap.entrySet()) {

         // Variables in fResolve get all their value columns except the VID.
         boolean bResolve = fResolve.contains(kv.getKey());
         
         if (bResolve) {
            
            fNew.append(",\n");
            fNew.append(buildNonVidSelect(kv.getKey(), kv.getValue()));
         } 

         // Variables that need their term here also get a term column built by buildRDFTForVar.
         boolean bTablize = tlexRequiredHere.contains(kv.getKey());

         if (bTablize) {
  
            fNew.append(", ");
            fNew.append(QueryUtils.buildAliasExpr(ctx, buildRDFTForVar("", kv.getKey(), variableMap, false, true, false, true),
                   kv.getKey() + term_alias));
         }
      }
      vSelect[0] = fNew.toString();
      vHint[0] = myBGP.getValueJoinHint(valStmtsMap.values(), "R");
   }


   private String buildNonVidSelect(String varName, List<String> selector) {

      StringBuffer retval = new StringBuffer("");

      String [] what = null;
      // Order columns are added only when the context asks for them and the variable has no
      // lexical value in this node.
      boolean bIncludeOnum = (ctx.projectOrderCols && ! getAllLexVars().contains(varName));
      if (! bIncludeOnum) {

         what = new String [] {"",
                               vid_alias,
                               prefix_alias,
                               suffix_alias,
                               vtype_alias,
                               longLit_alias,
                               litType_alias,
                               langType_alias};
      } else {

         what = new String[] {"",
                               vid_alias,
                               prefix_alias,
                               suffix_alias,
                               vtype_alias,
                               longLit_alias,
                               litType_alias,
                               langType_alias,
                               onum_alias,
                               odate_alias,
                               otype_alias};
      }

      // all columns except the VID column.
      for (int vcols=0; vcols<what.length; vcols++) {

         // Index 1 is the VID column, which is skipped; for example, eight names yield seven
         // columns and eleven yield ten.
         if (vcols != 1) {
            if (vcols > 0) retval.append(", ");
            retval.append(QueryUtils.buildAliasExpr(ctx, selector.get(vcols), varName + what[vcols]));
         }
      }

      return retval.toString();
   }


   /**
    * Wraps the BGP subquery in a WITH clause under myBgpWithAlias, which translateMyBGP uses as
    * the BGP's SQL.
    */
   private String buildBGPWith()
      throws RDFException, SQLException {

      StringBuffer retval = new StringBuffer("");

      retval.append("WITH " + myBgpWithAlias + " AS (\n");
      retval.append(genBGPSubquery());
      retval.append("\n)\n");
      
      return retval.toString();
   }


   /**
    * Joins the SQL of each filter with AND after handing it the current SQL and variable sets;
    * filter variables are mapped to R columns, or to the names in valStmtsMap.
    */
   private String buildFinalWhere(Map<String,String> valStmtsMap, List<Filter> filters, String preSQL, Set<String> pushedVars, Set<String> pVars, Set<String> tlex, Set<String> tcum) throws RDFException {

      StringBuffer retval = new StringBuffer("");
      
      Map<String,String> varMap = buildFilterAliasMap(getCumulativeVars(), new HashSet<String>(), "R", "");
      // Value-join column names replace the plain R columns for the same variables.
      varMap.putAll(valStmtsMap);
      for (final Filter filter : filters) {
         
         filter.setCurrSQL(preSQL, pushedVars, pVars, tlex, tcum);
         QueryUtils.appendToList(retval, "(" + filter.toSQL(varMap, ctx.funcTypeMap, ctx.funcHandMap) + ")", " AND\n", "dummy");
      }
      
      return retval.toString();
   }


   /**
    * Maps each projected variable to pProSource and each other id variable to pIdSource; in
    * buildOn with tcum1 {x, y} and tcum2 {y}, x becomes r1.x and y becomes r2.y.
    */
   private Map<String,String> buildFilterAliasMap(Set<String> pIdVars, Set<String> pProVars, String pIdSource, String pProSource) {

      Map<String,String> varMap = new HashMap<String,String>();

      for (final String v : pProVars) {

         varMap.put(v,  pProSource + "." + v);
      }

      for (final String v : QueryUtils.getDistinctVars(pIdVars, pProVars)) {
         varMap.put(v, pIdSource + "." + v);
      }

      return varMap;
   }


   /**
    * Builds the select columns for a variable bound on both sides of a join,
    * taking each column from the side(s) that provide it.
    */
   private String buildCoalesceForVar(String leftPro, String rightPro, String var,
                                      Set<String> tpro1, Set<String> tpro2,
                                      Set<String> tlex1, Set<String> tlex2, int type) {

      StringBuffer buffer = new StringBuffer("");

      // bit 1: projected by the left side, bit 2: projected by the right side
      int proSides = 0;
      // proSides is 1 for left, 2 for right, 3 for both; for example, projected on both sides
      // gives 3.
      if (tpro1.contains(var)) {
         proSides++;
      }
      if (tpro2.contains(var)) {
         proSides += 2;
      }

      // bit 1: term on the left side, bit 2: term on the right side
      int lexSides = 0;
      if (tlex1.contains(var)) {
         lexSides++;
      }
      if (tlex2.contains(var)) {
         lexSides += 2;
      }

      int nCols;
      // A variable that is neither projected nor carrying a term needs only column 0. Otherwise it
      // gets the 8 value columns. With order columns it gets 11 when a projecting side has no
      // term; the right side counts only for a required join (JOIN_NODE). Example: projected on the
      // left only, no term anywhere, projectOrderCols on: proSides=1, lexSides=0, so 11 columns.
      if (proSides <= 0 && lexSides <= 0) {
         nCols = 1;
      } else {
         nCols = 8;
         if (ctx.projectOrderCols && ( (proSides & 1) == 1 && (lexSides & 1) == 0 || (proSides & 2) == 2 && (lexSides & 2) == 0 && type == JOIN_NODE))
            nCols = 11;
      }

      // A side contributes value columns when it projects the variable or carries its term.
      boolean bLeft = (proSides & 1) == 1 || (lexSides & 1) == 1;
      boolean bRight = (proSides & 2) == 2 || (lexSides & 2) == 2;
      
      for (int i=0; i<nCols; i++) {
         // Column 0 is always taken from whichever side is not null.
         if (i == 0) {
            QueryUtils.appendToList(buffer,
                  QueryUtils.buildAliasExpr(ctx, 
                        "COALESCE (" + leftPro + "." + var + varProjColumns[i] + ", " +
                        rightPro + "." + var + varProjColumns[i] + ") ", var + varProjColumns[i]),
                  ", ", "");
         } else if (bLeft && bRight) {

            // order columns only exist on the side without a term
            if (i >= 8 && lexSides != 0 && (lexSides & 3) <= 2) {
               String source = leftPro;
               if ( (lexSides & 1) > 0) {
                  source = rightPro;
               }
               QueryUtils.appendToList(buffer,
                     QueryUtils.buildAliasExpr(ctx, source + "." + var + varProjColumns[i], var + varProjColumns[i]),
                     ", ", "");
            } else {
               QueryUtils.appendToList(buffer,
                  QueryUtils.buildAliasExpr(ctx,
                     "COALESCE (" + leftPro + "." + var + varProjColumns[i] + ", " +
                     rightPro + "." + var + varProjColumns[i] + ") ", var + varProjColumns[i]),
                  ", ", "");
            }
         } else if (bLeft) {

            QueryUtils.appendToList(buffer,
                  QueryUtils.buildAliasExpr(ctx, leftPro + "." + var + varProjColumns[i], var + varProjColumns[i]),
                  ", ", "");
         } else {

            QueryUtils.appendToList(buffer,
               QueryUtils.buildAliasExpr(ctx, rightPro + "." + var + varProjColumns[i], var + varProjColumns[i]),
                  ", ", "");
         }
      }

      // term column, taken from the side(s) that have it
      if (lexSides > 0) {
 
         if ( (lexSides & 3) > 2) {
            QueryUtils.appendToList(buffer,
                  QueryUtils.buildAliasExpr(ctx,
                        "COALESCE (" + leftPro + "." + var + varProjColumns[11] + ", " +
                              rightPro + "." + var + varProjColumns[11] + ") ", var + varProjColumns[11]),
                  ", ", "");
         } else if ( (lexSides & 1) > 0) {
            QueryUtils.appendToList(buffer,
                  QueryUtils.buildAliasExpr(ctx, leftPro + "." + var + varProjColumns[11], var + varProjColumns[11]),
                  ", ", "");
         } else {

            QueryUtils.appendToList(buffer,
                  QueryUtils.buildAliasExpr(ctx, rightPro + "." + var + varProjColumns[11], var + varProjColumns[11]),
                  ", ", "");
         }
      }
      
      return buffer.toString();
   }


   /**
    * Convenience overload without BGP marker ids or proClumps, treated as a required join.
    */
   private String buildSelect(Set<String> tvars1, Set<String> tvars2,
                              Set<String> tpro1, Set<String> tpro2,
                              Set<String> tlex1, Set<String> tlex2,
                              String pPre1, String pPre2,
                              String preferString)
      throws SQLException {

      Set<String> proClumps = Collections.emptySet();
      Set<Integer> noBgps = Collections.emptySet();
      return buildSelect(tvars1, tvars2, tpro1, tpro2, tlex1, tlex2, noBgps, noBgps, proClumps, pPre1, pPre2, preferString, JOIN_NODE);
   }


   /**
    * Overload without proClumps.
    */
   private String buildSelect(Set<String> tvars1, Set<String> tvars2,
                              Set<String> tpro1, Set<String> tpro2,
                              Set<String> tlex1, Set<String> tlex2,
                              Set<Integer> emphasize1, Set<Integer> emphasize2,
                              String pPre1, String pPre2,
                              String preferString,
                              int type)
      throws SQLException {

      return buildSelect(tvars1, tvars2, tpro1, tpro2, tlex1, tlex2, emphasize1, emphasize2, Collections.<String>emptySet(), pPre1, pPre2, preferString, type);
   }


   /**
    * Overload without BGP marker ids, treated as a required join.
    */
   private String buildSelect(Set<String> tvars1, Set<String> tvars2,
                              Set<String> tpro1, Set<String> tpro2,
                              Set<String> tlex1, Set<String> tlex2,
                              Set<String> proClumps,
                              String pPre1, String pPre2,
                              String preferString)
      throws SQLException {

      Set<Integer> noBgps = Collections.emptySet();
      return buildSelect(tvars1, tvars2, tpro1, tpro2, tlex1, tlex2, noBgps, noBgps, proClumps, pPre1, pPre2, preferString, JOIN_NODE);
   }


   /**
    * Builds the SELECT list of a join: left-only variables from pPre1, shared ones coalesced over
    * both sides, right-only ones from pPre2, then BGP$ marker columns in top-down mode and the
    * context column when context flags are set.
    */
   private String buildSelect(Set<String> tvars1, Set<String> tvars2,
                              Set<String> tpro1, Set<String> tpro2,
                              Set<String> tlex1, Set<String> tlex2,
                              Set<Integer> emphasize1, Set<Integer> emphasize2,
                              Set<String> proClumps,
                              String pPre1, String pPre2,
                              String preferString,
                              int type)
      throws SQLException {

      StringBuffer buffer = new StringBuffer("");

      // variables only on the left side
      Set<String> tvars1only = QueryUtils.getDistinctVars(tvars1, tvars2);

      // variables on both sides, which are coalesced
      Set<String> coalVars = QueryUtils.getCommonVars(tvars1, tvars2);

      // variables only on the right side
      Set<String> tvars2only = QueryUtils.getDistinctVars(tvars2, tvars1);

      // When all variables come from the right side, the whole right row is taken; top-down mode
      // also keeps the left row for its BGP$ markers.
      if (tvars1only.size() == 0 && coalVars.size() == 0 && tvars2only.size() > 0) {
      
         QueryUtils.appendToList(buffer, (ctx.topDownOpt ? pPre1 + ".*, " : "") + pPre2 + ".*", ",\n", "");
      } else {
       
         for (final String v : tvars1only) {
            QueryUtils.appendToList(buffer, buildSelectForVar(pPre1, v, tpro1, tlex1, proClumps), ",\n", "");
         }
        
         for (final String v : coalVars) {
            QueryUtils.appendToList(buffer, buildCoalesceForVar(pPre1, pPre2, v, tpro1, tpro2, tlex1, tlex2, type), ",\n", "");
         }

         for (final String v : tvars2only) {
            QueryUtils.appendToList(buffer, buildSelectForVar(pPre2, v, tpro2, tlex2, proClumps), ",\n", "");
         }

         if (ctx.topDownOpt) {
            for (final Integer i : emphasize1) {
               QueryUtils.appendToList(buffer, "BGP$" + i, ",\n", "");               
            }
            for (final Integer i : emphasize2) {
               QueryUtils.appendToList(buffer, "BGP$" + i, ",\n", "");               
            }
         }
         
         // An empty second prefix means a single source, so the context column comes from it
         // alone; otherwise nvl takes the left value and falls back to the right.
         if ( (ctx.contextFlags & 3) > 0) {

            if (pPre2.equals("")) {
               QueryUtils.appendToList(buffer, " " + pPre1 + ".T0_CTXT2 as T0_CTXT2 ", ",\n ", "");
            } else {
               QueryUtils.appendToList(buffer, " nvl(" + pPre1 + ".T0_CTXT2, " + pPre2 + ".T0_CTXT2) as T0_CTXT2 ", ",\n ", "");
            }
         }
      }

      // An empty column list becomes the constant 1 so the SELECT stays valid.
      if (buffer.length() == 0) {
         buffer.append("1\n");
      }
      return "SELECT " + preferString + " " + buffer.toString();
   }

   
   /**
    * Gives every cumulative variable NULL columns, plus NULL context and BGP$ marker columns when
    * those settings are on, so a no-row query has the same columns as a real one.
    */
   private String buildAllNullSelect(Set<String> pCumVars, Set<String> pProVars, Set<String> pTypes) {

      StringBuffer retval = new StringBuffer("");

      for (final String v : pCumVars) {
         QueryUtils.appendToList(retval, buildAllNullSelectForVar(v, pProVars, pTypes), ",\n", "");
      }

      if ( (ctx.contextFlags & 3) > 0) {

         QueryUtils.appendToList(retval, "NULL as T0_CTXT2 ", ",\n ", "");            
      }

      if (ctx.topDownOpt) {

         QueryUtils.appendToList(retval, "NULL as " + "BGP$" + getBGPId(), ",\n", "");         
      }

      if (retval.length() == 0) {
         retval.append("1\n");
      }
      
      return "SELECT " + retval.toString();
   }
   

   /**
    * Builds the NULL valued columns of a variable for an empty result set.
    */
   private String buildAllNullSelectForVar(String pVar, Set<String> tpro, Set<String> tlex) {
          
      // The positions are passed to buildNullValueForVar, which produces the NULL expression for
      // each column index.
      StringBuffer sbFields = new StringBuffer("");

      int posT = 0;
      int posDT = 7;
      int posDL = 8;
      
      int nCols;
      // A projected variable gets value columns, twelve with a term; for example, projected with a
      // term and no order columns gives twelve minus the three order columns, so nine.
      if (tpro.contains(pVar)) {
         nCols = 11;
         if (tlex.contains(pVar)) nCols = 12;
      } else {
         nCols = 1;
      }

      for (int nVar = 0; nVar<nCols; nVar++) {
         // columns 8 to 10 are order columns
         if (nVar < 8 || nVar > 10 || ctx.projectOrderCols && ! tlex.contains(pVar)) {
            QueryUtils.appendToList(sbFields,
                  QueryUtils.buildAliasExpr(ctx, buildNullValueForVar(nVar, posT, posDT, posDL), pVar + varProjColumns[nVar]),
                  ", ", "");
         }
      }
      
      return sbFields.toString();
   }   

   
   // joins the two subqueries as r1 and r2; OPT_NODE (optional) gives an outer join.
   private String buildFrom(String sql1, String sql2, int type) {

      // An optional child keeps the left rows that have no match.
      String joinKeyword = "INNER JOIN";
      if (type == OPT_NODE) {
         joinKeyword = "LEFT OUTER JOIN";
      }
      
      StringBuffer sb = new StringBuffer("");
      sb.append("FROM (" + sql1 + ") " + "r1");

      sb.append("\n");
      sb.append(joinKeyword + "\n");
      sb.append("(" + sql2 + ") " + "r2");
               
      return sb.toString();
   }


   /**
    * Builds the ON clause: one equality per shared variable, a context column comparison, the join
    * filters and, in top-down mode, a BGP$ marker check for the preceding optional pattern. An
    * empty clause becomes (1=1).
    */
   private String buildOn(Set<String> tvars1, Set<String> tvars2,
                          Set<String> tdef1, Set<String> tdef2,
                          Set<String> tlex1, Set<String> tlex2,
                          Set<String> tcum1, Set<String> tcum2, List<Filter> filters,
                          boolean bMutuallyUnbound, int lJType, int lBgpId)

      throws RDFException {

      StringBuffer buffer = new StringBuffer("");

      for (final String v : QueryUtils.getCommonVars(tvars1, tvars2)) {
  
         String anticip;
         String termRaw1 = "r1." + v + vid_alias;
         String termRaw2 = "r2." + v + vid_alias;
         String repVal = "0";
         // Both sides with terms compare terms, with 'RDF$NULL' as the NULL replacement; a term on
         // one side only is turned into a VID through the value table so it can be compared with
         // the other side's VID.
         if (tlex1.contains(v) && tlex2.contains(v)) {
            termRaw1 = "r1." + v + term_alias;
            termRaw2 = "r2." + v + term_alias;
            repVal = "'RDF$NULL'";

         } else if (tlex1.contains(v)) {
            
            termRaw1 = buildRes2VidCall("r1." + v + term_alias, "r1." + v + litType_alias, "r1." + v + langType_alias, valuesTab);            
         } else if (tlex2.contains(v)) {

            termRaw2 = buildRes2VidCall("r2." + v + term_alias, "r2." + v + litType_alias, "r2." + v + langType_alias, valuesTab);
         }

         // With null joins disabled, unbound values never match.
         if (this.ctx.disableNullJoin) {

            anticip = "(" + termRaw1 + " = " + termRaw2 + ")";
         } else
         
         if ( (ctx.optJoinFlags & 1) > 0) {

            // Alternatively, a side that is not definitely bound may also be NULL.
            anticip = "(" + termRaw1 + " = " + termRaw2;
            if (! tdef1.contains(v)) {
               anticip += " OR " + termRaw1 + " IS NULL";
            }
            if (! tdef2.contains(v)) {
               anticip += " OR " + termRaw2 + " IS NULL";
            }
            anticip = anticip + ")";

         } else {

            // By default a possibly unbound side falls back to the other side's value; for
            // example, x not definite on the left gives COALESCE(r1.x, r2.x, 0) = r2.x, so a NULL
            // left value matches.
            String termLeft = termRaw1;
            if (! tdef1.contains(v)) {
               termLeft = "COALESCE(" + termLeft + "," + termRaw2 + "," + repVal + ")";
            }
            String termRight = termRaw2;
            if (! tdef2.contains(v)) {
               termRight = "COALESCE(" + termRight + "," + termRaw1 + "," + repVal + ")";
            }
            anticip = "(" + termLeft + " = " + termRight + ")";
         }
         QueryUtils.appendToList(buffer, anticip, " AND\n", "");
      }
      
      // With a context flag and an unbound side, or with context flag 2, context columns are
      // compared with NULL tolerance; flag 1 alone asks for strict equality.
      if (bMutuallyUnbound && (ctx.contextFlags & 3) > 0
          || (ctx.contextFlags & 2) > 0) {

         QueryUtils.appendToList(buffer, "(coalesce(r1.T0_CTXT2,r2.T0_CTXT2,'RDFCTX$NULLCTX') = coalesce(r2.T0_CTXT2,r1.T0_CTXT2,'RDFCTX$NULLCTX'))", " AND\n", "");         
      } else
      if ( (ctx.contextFlags & 1) > 0) {

         QueryUtils.appendToList(buffer, "(r1.T0_CTXT2 = r2.T0_CTXT2)", " AND\n", "");
      }

      // Filter variables resolve to r2 when the right side has them, otherwise to r1.
      Map<String,String> varMap = buildFilterAliasMap(tcum1, tcum2, "r1", "r2");
      for (final Filter filter : filters) {
         QueryUtils.appendToList(buffer, "(" + filter.toSQL(varMap, ctx.funcTypeMap, ctx.funcHandMap) + ")", " AND\n", "");
      }

      // optional
      if (ctx.topDownOpt && lJType == OPT_NODE && lBgpId >= 0) {
         // Only rows where the preceding optional BGP actually matched may join.
         QueryUtils.appendToList(buffer, "r1.BGP$" + lBgpId + " IS NOT NULL", " AND\n", "");
      }
      
      if (buffer.length() == 0) {
         buffer.append("(1=1)");
      }
      return "ON (" + buffer.toString() + ")";
   }


   /**
    * Wraps the left SQL for a MINUS child: keeps the rows of the left side
    * that have no match in the right side, using NOT EXISTS or NOT IN.
    */
   private String wrapForMinus(Set<String> lefty, Set<String> righty,
                               Set<String> tdef1, Set<String> tdef2,
                               Set<String> tpro1, Set<String> tpro2,
                               Set<String> tlex1, Set<String> tlex2,
                               Set<Integer> bgpIds,
                               String posHead, String negTail,
                               String headStmt, String tailStmt,
                               String antiJoinHint)
      throws RDFException, SQLException {

      // Returns the left SQL unchanged when it shares no variables with the right side, matching
      // SPARQL MINUS; otherwise selects the left columns and keeps the rows whose shared values
      // are not found in the right SQL.
      StringBuffer buffer = new StringBuffer("");
      
      Set<String> commons = QueryUtils.getCommonVars(lefty, righty);
      if (! commons.isEmpty()) {

         Set<String> emptysetpreset = Collections.emptySet();
         Set<Integer> emptyBgps = Collections.emptySet();
         // Only left columns are selected, because the right side is used only in the anti-join
         // test.
         String selStuff = buildSelect(lefty, emptysetpreset,
                                       tpro1, emptysetpreset, tlex1,
                                       emptysetpreset, bgpIds, emptyBgps,
                                       headStmt, "", "", 0);

         String fromStuff = "FROM (" + posHead + ") " + headStmt;

         String [] fsqWhatsary = commons.toArray(new String[0]);

         String [] headColumnNames = new String [commons.size()];
         String [] headFiller = new String [commons.size()];
         String [] tailColumnNames = new String [commons.size()];
         String [] tailFiller = new String [commons.size()];

         // For each shared variable picks comparable columns: terms on both sides compare $RDFTERM
         // with filler '0'; a term on one side only is converted to a numeric VID; otherwise VIDs
         // compare with filler -1.
         for (int a=0; a<fsqWhatsary.length; a++) {
            String v = fsqWhatsary[a];
            boolean isLex1 = tlex1.contains(v);
            boolean isLex2 = tlex2.contains(v);

            if (isLex1 && isLex2) {
               headColumnNames[a] = headStmt + "." + v + "$RDFTERM";
               headFiller[a] = "'0'";
               tailColumnNames[a] = tailStmt + "." + v + "$RDFTERM";
               tailFiller[a] = "'0'";
            } else if (isLex1) {
               headColumnNames[a] = QueryUtils.wrapSQLforNumeric(
                        buildRes2VidCall(headStmt + "." + v + "$RDFTERM",
                           headStmt + "." + v + "$RDFLTYP",
                           headStmt + "." + v + "$RDFLANG",
                           valuesTab));
               headFiller[a] = "-1";
               tailColumnNames[a] = tailStmt + "." + v + "$RDFVID";
               tailFiller[a] = "-1";
            } else if (isLex2) {
               headColumnNames[a] = headStmt + "." + v + "$RDFVID";
               headFiller[a] = "-1";
               tailColumnNames[a] = QueryUtils.wrapSQLforNumeric(
                        buildRes2VidCall(tailStmt + "." + v + "$RDFTERM",
                           tailStmt + "." + v + "$RDFLTYP",
                           tailStmt + "." + v + "$RDFLANG",
                           valuesTab));
               tailFiller[a] = "-1";
            } else {
               headColumnNames[a] = headStmt + "." + v + "$RDFVID";
               headFiller[a] = "-1";
               tailColumnNames[a] = tailStmt + "." + v + "$RDFVID";
               tailFiller[a] = "-1";
            }
         }

         
         // NOT EXISTS is used by default; the context can switch to NOT IN.
         String notExists = "NOT EXISTS";
         if (ctx.disableNotExists) {
            notExists = "NOT IN";
         }

         StringBuffer sbWhere = new StringBuffer("");
         sbWhere.append("WHERE ((");

         sbWhere.append(QueryUtils.buildMaskedInListClause(fsqWhatsary,
                  tdef1,
                  tdef2,
                  headColumnNames,
                  tailColumnNames,
                  headFiller,
                  tailFiller,
                  negTail,
                  tailStmt,
                  notExists,
                  "AND",
                  false,
                  antiJoinHint,
                  ctx));
         sbWhere.append(")");

         // if no shared variable is definitely bound on the left side,
         // rows with all shared variables unbound are kept as well.
         boolean bNullCheck = true;
         // A single shared variable that is definitely bound on the left rules out the all-unbound
         // case.
         for (String v: commons) {

            if (tdef1.contains(v)) {

               bNullCheck = false;
               break;
            }
         }
         
         if (bNullCheck) {
            StringBuffer sbLeftTest = new StringBuffer("");
            // Several columns are merged with COALESCE, so the test is true only when every shared
            // variable is NULL.
            if (headColumnNames.length > 1) {
               sbLeftTest.append("COALESCE(");
               for (int i=0; i<headColumnNames.length; i++) {

                  String what;
                  // A filler starting with a quote marks a term column; other (VID) columns are
                  // converted by buildSafeToChar so all COALESCE arguments share a type.
                  if (headFiller[i].startsWith("'")) {
                     what = headColumnNames[i];
                  } else {
                     what = QueryUtils.buildSafeToChar(headColumnNames[i]);
                  }
                  QueryUtils.appendToList(sbLeftTest, what, ",", "COALESCE(");
               }
               sbLeftTest.append(")");
            } else {
               sbLeftTest.append(headColumnNames[0]);
            }
            
            sbWhere.append(" OR (" + sbLeftTest.toString() + " IS NULL)");
         }
         
         sbWhere.append(")");

         buffer.append(selStuff).append("\n");
         buffer.append(fromStuff).append("\n");
         buffer.append(sbWhere.toString());
      } else {
         // Without shared variables MINUS removes nothing, so the left SQL stands.
         buffer.append(posHead);
      }
      return buffer.toString();
   }
}
