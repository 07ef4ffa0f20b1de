package oracle.spatial.rdf.server;

/**
 * A type error found when an expression is validated, such as a function given an argument of
 * the wrong kind.
 */
public class TypeException extends Exception {

  public TypeException(String message) {
    super(message);
  }
}
