package oracle.spatial.rdf.server;

/**
 * A filter that a SparqlFilterOptimizer cannot rewrite.
 */
public class FilterException extends Exception {

  public FilterException(String message) {
    super(message);
  }
}
