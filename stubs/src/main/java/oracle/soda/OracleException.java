/*
 * Stand-in for oracle.soda.OracleException (outside code): a failure of the document store.
 */
package oracle.soda;

public class OracleException extends Exception {

  public OracleException(String message) {
    super(message);
  }
}
