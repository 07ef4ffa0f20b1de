/*
 * Stand-in for oracle.json.parser.QueryException (outside code): a query-by-example filter that
 * cannot be parsed or translated.
 */
package oracle.json.parser;

public class QueryException extends Exception {

  public QueryException(String message) {
    super(message);
  }
}
