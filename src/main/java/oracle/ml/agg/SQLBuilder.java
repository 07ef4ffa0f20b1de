package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

/**
 * Writes the text of a SQL statement, with names of database objects as quoted identifiers.
 */
public class SQLBuilder {

  private final StringBuilder sql = new StringBuilder();

  public SQLBuilder append(String text) {
    sql.append(text);
    return this;
  }

  /**
   * Writes "schema"."name"; a name that a quoted identifier cannot hold is rejected.
   */
  public SQLBuilder appendQualifiedName(String schema, String name) throws MongoSodaException {
    return appendQuoted(schema).append(".").appendQuoted(name);
  }

  private SQLBuilder appendQuoted(String name) throws MongoSodaException {
    if (!AbstractSQLStageBuilder.isValidSqlQuotedIdentifier(name)) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_IDENTIFIER, name);
    }
    sql.append('"').append(name).append('"');
    return this;
  }

  @Override
  public String toString() {
    return sql.toString();
  }
}
