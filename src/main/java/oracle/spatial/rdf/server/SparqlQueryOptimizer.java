package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * A rewrite of a parsed query, run before the query tree is built.
 */
public interface SparqlQueryOptimizer {

  /**
   * @return the root of the rewritten tree
   */
  public Node optimizeQuery(Node root) throws RDFException, ParseException;
}
