package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * A basic graph pattern as the query tree's nodes use it: its triples blocks, filters and
 * variables, the hints of its joins, and its SQL. Variable names are upper-cased.
 */
public interface SPARQLBGP {

  public void addTriplesBlock(SPARQLTriplesBlock block);

  public void addOptionalTriplesBlock(SPARQLTriplesBlock block);

  /** The mandatory blocks, then the optional ones. */
  public List<SPARQLTriplesBlock> getTriplesBlocks();

  public List<SPARQLTriplesBlock> getMandatoryTriplesBlocks();

  public List<SPARQLTriplesBlock> getOptionalTriplesBlocks();

  public int getNumTriples();

  public int getId();

  /** @return false when the BGP rejects the filter */
  public boolean addFilter(Filter filter);

  /** @return the variables rejected */
  public Set<String> addProjectVars(Set<String> projectVars);

  /** @return false when the variable is rejected */
  public boolean addProjectVar(String projectVar);

  /** @return the variables rejected */
  public Set<String> addLexVars(Set<String> lexVars);

  public Set<String> getAllLexVars();

  public Set<String> getRequiredLexVars();

  public Set<String> getProjectVars();

  public Set<String> getBGPVars();

  public Set<String> getOptionalBGPVars();

  public Set<String> getBGPAndPushedVars();

  public Set<String> getDefiniteBoundVars();

  public Set<String> getDefiniteBoundAndPushedVars();

  public Set<String> getBindVars();

  public Set<String> getHintVars();

  public Set<String> getLobVars();

  public Set<String> getVcVars();

  public Set<String> getSPMAuxValueVars();

  public void setIsGraphQuery(boolean isGraphQuery);

  public void setActiveGraph(ASTTripleAtom graph);

  /** Joins the BGP to another, pushed into it under the given alias. */
  public void pushBGP(SPARQLBGP bgp, String alias);

  public boolean needsParentBGPPushDown();

  public boolean verifyPushedBGP();

  /** A BGP with the same triples blocks and pushed BGP. */
  public SPARQLBGP shallowClone() throws RDFException;

  public void addUserHint(String hint);

  public String getJoinHint(String leftVar, String rightVar);

  public String getAntiJoinHint();

  public String getValueJoinHint(Collection<String> leftVars, String rightVar);

  public void addJoinVarsForHint(Set<String> joinVars);

  public Set<String> getJoinVarsForHint();

  public void setLocalSelectivity();

  public int getLocalSelectivity();

  public void setGlobalSelectivity(int parentGlobalSelectivity);

  /** True when a mandatory triple names a term the network does not hold. */
  public boolean refsNonExistingTerm();

  public void popSPMAuxTabsInfo();

  public SPMComponents extractSPMComponents();

  public void genOuterSelectComponents(Set<String> outerProjVars, Set<String> visibleVars,
                                       Map<String, List<String>> varPlaces,
                                       String[] bindPatterns, String[] bindColValues,
                                       Map<String, String> varAliases, Set<String> groupByVars)
    throws SQLException;

  public String buildSubQForCLOB(String var, String innerAlias, String outerAlias,
                                 Set<String> clobVars) throws SQLException;

  public String distinctGraphsQuery(String graphVar, boolean useNonTempTabs);

  public String toSQL() throws RDFException;

  public String toString(String indent);
}
