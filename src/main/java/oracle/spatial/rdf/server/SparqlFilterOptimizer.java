package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.Node;

/**
 * A rewrite of one FILTER's tree.
 */
public interface SparqlFilterOptimizer {

  /**
   * @return the node that takes the filter's place in its parent
   */
  public Node optimizeFilter(Node filter) throws FilterException;
}
