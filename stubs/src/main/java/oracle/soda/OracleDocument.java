/*
 * Stand-in for oracle.soda.OracleDocument (outside code): a document of the document store, whose
 * content is read as a JSON value of the class asked for.
 */
package oracle.soda;

public interface OracleDocument {

  <T> T getContentAs(Class<T> type) throws OracleException;
}
