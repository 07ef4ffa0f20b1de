/*
 * Stand-in for oracle.soda.OracleDatabase (outside code): the document store over one database
 * connection. The callers only hold it and hand it on.
 */
package oracle.soda;

public interface OracleDatabase {
}
