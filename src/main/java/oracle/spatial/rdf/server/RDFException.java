package oracle.spatial.rdf.server;

/**
 * An error of the SPARQL-to-SQL translation: a query the translator cannot handle, or a failure
 * of the database it reads the RDF network from.
 */
public class RDFException extends Exception {

  public RDFException(String message) {
    super(message);
  }

  public RDFException(String message, Throwable cause) {
    super(message, cause);
  }
}
