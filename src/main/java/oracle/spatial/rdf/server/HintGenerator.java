package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Turns a user's hint text and a BGP into optimizer hints and query options. Variables are
 * named by their SPARQL names; addVarAlias maps them to the SQL aliases of their tables.
 */
public interface HintGenerator {

  public void setUserHint(String hint);

  public void addVarAlias(String varName, String sqlVar);

  public void setSPARQLBGP(SPARQLBGP bgp);

  /** The subject-property matrix columns the BGP uses, for hints on them. */
  public void setSPMInfo(Set<String> nonGraphColumns, Set<String> graphColumns,
                         Set<String> nonPredColumns, Set<String> responseVars,
                         Set<String> insertVars);

  /** The optimizer hint of the BGP's query (a LEADING hint, say), or an empty string. */
  public String generateHint();

  public String generateJoinHint(String lhs, String rhs);

  public String generateAntiJoinHint();

  public String generateValueJoinHint(Collection<String> lhsList, String rhs);

  /** True when the hint asks to push the parent's BGP into this one. */
  public boolean specifiesBGPPushDown();

  public Set<String> getHintVars();

  public Map<Hint.QueryOption, String> getQueryOptions();

  /** Link aliases (upper-cased) to their position in the hint's join order. */
  public Map<String, Integer> getTransOrderMap();
}
