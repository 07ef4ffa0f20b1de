package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 *
 * A node in the SPARQL query tree.
 * A node could either be a JOIN node, an OPTIONAL node, or a MINUS node.
 *
 */
public interface SPARQLTreeNode {
 /**
  * Node type codes used by setType and getType. They are plain values, not bits. The SERVICE flags
  * below are powers of two and combine with OR; for example, IS_OVERLOADED | JOIN_INSIDE is 0x5.
  */
 public static final int JOIN_NODE = 0 ;
 public static final int OPT_NODE = 1 ;
 public static final int MINUS_NODE = 2 ;

  // SERVICE node-level flag.
  public static final int IS_OVERLOADED = 0x1 ;

  // If node is NOT a service node itself, this flag indicates if ancestor/descendant is
  // an overloaded service node.
  public static final int OVERLOADED_NL = 0x2 ;

  // If node is the parent of an overloaded SERVICE, this flag distinguishes between
  // a JOIN_API call for appl and a default table function call.
  public static final int JOIN_INSIDE = 0x4 ;


  /**
   * Takes one of JOIN_NODE, OPT_NODE or MINUS_NODE.
   */
  public void setType(int theType) ;

  /**
   * Method to set the parent of this node.
   * @param parentNode SPARQLTreeNode.
   */
  public void setParent(SPARQLTreeNode parentNode) ;
  /**
   * Adds child to this node's list of children nodes.
   * @param childNode SPARQLTreeNode
   */
  public void addChild(SPARQLTreeNode childNode) ;

  // positioned childNode insertion
  public void addChild(SPARQLTreeNode childNode, int pos);

  /**
   * Adds a triplesblock to the
   * list of triplesblocks in this SPARQLTreeNode.
   * @param triplesBlock SPARQLTriplesBlock.
   * @throws RDFException Exception thrown.
   */
  public void addTriplesBlock(SPARQLTriplesBlock triplesBlock)
 throws RDFException ;

  /**
   * Sets triplesBlock as an optional triples Block.
   * @param triplesBlock SPARQLTriplesBlock.
   * @throws RDFException Exception thrown.
   */
  public void addOptionalTriplesBlock(SPARQLTriplesBlock triplesBlock)
 throws RDFException ;

  /**
   * Adds a filter to the SPARQLTreeNode
   * list of filters.
   * @param filter Filter.
   */
  public void addFilter(Filter filter) ;

  /**
   * Method to add a user hint for join order.
   * @param sparText String.
   */
  public void addUserHint(String sparText) ;


  /**
   * Method to generate a join ordering hint.
   * @param leftVar Alias of the left side of the join.
   * @param rightVar Alias of the right side of the join.
   * @return Join order hint.
   */
  public String getJoinHint(String leftVar, String rightVar);
  /**
   * Anti-join counterpart of getJoinHint. Unlike that method, it takes no aliases.
   */
  public String getAntiJoinHint();

 /**
   * Method to push an ancestor BGP down to this node.
   *
   * @param bgp SPARQLBGP.
   * @param bgpAlias String.
   */
  public void pushBGP(SPARQLBGP bgp, String bgpAlias) ;

  /**
   * Method to determine the need for parent BGP push down for the node subtree.
   * @return true if the node requires parent BGP push down.
   */
 public boolean needsParentBGPPushDown() ;

  /**
   * Method to get set of vars from bgps.
   * @return BGP vars.
   */
  public Set<String> getBGPVars() ;
 /**
  * Method to get set of vars that from optional bgps.
  * @return BGP optional vars.
  */
  public Set<String> getOptionalBGPVars() ;

 /**
   * Method to get triples blocks under this node.
   * @return List of triplesBlocks in this node.
   */
  public List<SPARQLTriplesBlock> getBGPTriplesBlocks() ;

  /**
   * Method to return the list of mandatory triplesBlocks associated with
   * this SPARQLTreeNode.
   * @return List of triplesBlocks for non-optional predicates in this node.
   */
  public List<SPARQLTriplesBlock> getBGPMandatoryTriplesBlocks() ;

  /**
   * Method to return the list of Optional triplesBlocks associated with
   * this SPARQLTreeNode.
   * @return List of triplesBlocks for optional predicates in this node.
   */
  public List<SPARQLTriplesBlock> getBGPOptionalTriplesBlocks() ;

  /**
   * Method to return all the filters this SPARQLTreeNode
   * @return Filter list of the SPARQLTreeNode.
   */
  public List<Filter> getAllFilters() ;

  /**
   * Sets the graph query flag.
   * @param gq boolean.
   */
  public void setIsGraphQuery(boolean gq);
  /**
   * Returns the graph query flag.
   * @return boolean.
   */
  public boolean isGraphQuery() ;

  /**
   * Sets the active graph.
   * @param gn ASTTripleAtom.
   */
  public void setActiveGraph(ASTTripleAtom gn);
  /**
   * Returns the active graph.
   * @return ASTTripleAtom.
   */
 public ASTTripleAtom getActiveGraph();

  /**
   * Adds join vars used for hint generation.
   * @param joinVars Join vars set.
   */
  public void addJoinVarsForHint(Set<String> joinVars);

  /**
   * Method to allocate filters to the appropriate nodes in the tree.
   * @throws RDFException
   */
  public void allocateFilters() throws RDFException;

  public void popSPMAuxTabsInfo() ;

  public void setProjections() throws RDFException;

  /**
   * Derives the set of pushed bgps per node.
   */
  public void setPushedBGPs() throws RDFException ;

  /**
   * Sets the lex vars of the node.
   *
   * @throws RDFException.
   */
  public void setLexVars() throws RDFException;

  /**
   * Method to propagate lex vars into the subnodes.
   */
   public void propagateLexVars() throws RDFException ;

  /**
   * Method to compute and set set of variables available to each
   * child node.
   *
   * @param externInScopeVars Inherited from ancestor.
   * @throws RDFException Exception thrown.
   */
  public void setInScopeVars(Set<String> externInScopeVars)
    throws RDFException;

  /**
   * Method to compute and set set of lex vars available to each
   * child node.
   *
   * @param externInScopeLexVars Inherited from ancestor.
   * @throws RDFException Exception thrown.
   */
  public void setInScopeLexVars(Set<String> externInScopeLexVars)
    throws RDFException;

  /**
   * Method to set set of variables guaranteed bound when entering the node from
   * external nodes.
   * @param bBoundVars
   * @throws RDFException Exception thrown.
   */
  public void setDefBoundVars(Set<String> bBoundVars) throws RDFException ;

  /**
   * Initializes the filters of the node.
   * @throws RDFException
   */
  public void initFilters() throws RDFException ;

  // For debugging.
  /**
   * Verifies the pushed bgps per node.
   */
  public boolean verifyPushedBGPs() throws RDFException;

  /**
   * Method to set local selectivities of bgps.
   */
 public void setLocalSelectivity() ;

  /**
   * Method to set global selectivity values for each bgp in the subtree of this node.
   *
   * @param previousSelInSequence int Global selectivity from the parent level.
   * @return int Selectivity for this node.
   */
 public int setGlobalSelectivity(int previousSelInSequence) ;

 /**
  *  Method to set unmask row number for node and descendant nodes.
  */
 public void markForUnmask() ;

  // Set all unmask row number flags to false.
 public void unmarkForUnmask();


  /**
   * A sorted set, so ids come back in ascending order whatever order they were added in. For
   * example, 7, 2, 5 iterate as 2, 5, 7, and duplicate ids collapse into one.
   */
  public void setBindIds(SortedSet<Integer> childBindIds);
  public SortedSet<Integer> getBindIds();

  // Cumulative set of bind vars relevant to this node
 public Set<String> getCumulativeBindVars();


  // Setter for sparql text value.
  public void setSparqlText(String txtToSet) ;
  // Method to return sparql text.
  public String getSparqlText() ;

  /**
   * Method to set overloaded service info.
   * @param uCode Overloading flags.
   */
  public void setOverloadedServiceInfo(int uCode) ;
  /**
   * Method to get overloaded service info.
   * @return int overloading flags.
   */
  public int getOverloadedServiceInfo() ;

  /**
   * Resets the var lists of the node.
   */
  public void resetVarLists() ;

  // Return id of bgp
  public int getBGPId() ;

  // Add input set of vars to project vars set.
  public void addProjectVars(Set<String> pVars);
  /**
   * Single-variable form of addProjectVars.
   */
  public void addProjectVar(String pVar);

  // Getter for wide vars set
  public Set<String> getLobVars() ;
  // Getter for varchar vars set
  public Set<String> getVcVars() ;
  // Getter for set of vars from VALUES not ensured lex
  public Set<String> getValuesVarsPotentiallyLex() ;
  // Getter for complete set of lex vars
  public Set<String> getAllLexVars() ;
  // Getter for required set of lex vars
  public Set<String> getRequiredLexVars() ;

  // Adds a lex var.
  public void addLexVar(String varName) ;
  // Set union variant
  public void addLexVars(Set<String> lexVarsToAdd) ;

  // Helper method to check emptiness of a subtree.
  public boolean isEmpty();
  // Predicate checking for empty bgp
  public boolean containsEmptyBGP();
  // Return if there is a local empty bgp.
  public boolean containsEmptyLocalBGP();

  /**
   * Method to compute set of definite bound vars in the subtree rooted at this node.
   *
   * @return Set of definite bound vars in the subtree rooted at this node.
   */
  public Set<String> getDefiniteBoundVars();

   /**
   * Method to compute set of definite bound and pushed vars in the subtree rooted at this node.
   *
   * @return Set of definite bound and pushed vars in the subtree rooted at this node.
   */
  public Set<String> getDefiniteBoundAndPushedVars() ;

  /**
   * Method to return the type of this node.
   * @return int Node type.
   */
 public int getType() ;

  /**
   * Method to return the parent of this node.
   * @return SPARQLTreeNode Parent Node.
   */
  public SPARQLTreeNode getParent() ;
  /**
   * This method returns the child node at a particular position
   * in the list of children nodes.
   * @param pos int.
   * @return SPARQLTreeNode Child at pos.
   */
  public SPARQLTreeNode getChild(int pos) ;

  public SPARQLTreeNode removeChild(int pos);
  /**
   * This method returns the number of children nodes of this
   * node.
   * @return int Number of children.
   */
  public int getNumChildren();

  /**
   * This method returns the non local filters for a given node.
   * @return List<Filter> Non local filter list.
   */
  public List<Filter> getNonLocalFilters();

 /**
   * This method returns the local filters for a given node.
   * @return List<Filter> Local filter list.
   */
  public List<Filter> getLocalFilters() ;

  /**
   * This method returns whether this node has a child var filter among its filters.
   * @return Boolean.
   */
  public boolean hasChildVarFilter() ;

  /**
   * This method returns whether this node has an exists filter.
   * @return Boolean.
   */
  public boolean hasExistsFilter();

  // Same logic with getBGPVars modulo the presence of pushedBgps
   public Set<String> getBGPAndPushedVars() ;

  /**
   * Method to return cumulative set of vars.
   * @return Set <String> Cumulative vars.
   */
 public Set<String> getCumulativeVars() ;
  /**
   * Method to return cumulative set of vars including pushed vars.
   * @return Set <String> Cumulative vars.
   */
 public Set<String> getCumulativeAndPushedVars();

  /**
   * Method to return the push candidate vars for the subtree of this node.
   * @return Set <String> Push candidate vars.
   */
  public Set<String> getPushCandidates() ;

  public Set<String> getCumulativeHintVars();

 /**
   * Method to return projection vars of this node.
   * @return Set<String> projection vars.
   */
  public Set<String> getProjectVars() ;

 /**
   * Method to build the outer select components.
   *
   * @param selVarsAtBase Select vars at the base part of the SQL gen.
   * @param reqVarsToProject Selected vars to project.
   * @param selGsVarsAtBase Selected vars map at the base query.
   * @param generatedColNames Generated column names.
   * @param ggVarTypes Var types.
   * @param countVarsToCollect Count vars to collect.
   * @param dependentBindVars Dependent bind vars.
   */
public void genOuterSelectComponents(Set<String> selVarsAtBase,
                                     Set<String> reqVarsToProject,
                                     Map<String, List<String>> selGsVarsAtBase,
                                     String[] generatedColNames,
                                     String[] ggVarTypes,
                                     Map<String,String> countVarsToCollect,
                                     Set<String> dependentBindVars)

  throws SQLException ;

    /** Builds a sub query for a lob-typed column.
     * @param lobVar String.
     * @param qryTxt String.
     * @param qryTxtbuff String.
     * @return Generated SQL string.
     * @throws SQLException
     */
  public String buildSubQForCLOB(String lobVar, String qryTxt, String qryTxtbuff) throws SQLException ;

  /**
   * Pushes join vars used for hint generation.
   */
  public void pushJoinVarsForHint();

  /**
   * Setter for query limit.
   */
  public void setLimit(int lim) ;

  /**
   * Generates the SQL for this node.
   *
   * @throws RDFException
   */
  public String toSQL() throws RDFException ;



  /**
   * For debugging
   * @param indent String.
   * @return String.
   */
  public String toString(String indent);

  public SPMComponents collectSPMComponents();

}
