/*
 * Stand-in for oracle.sql.json.OracleJsonValue (outside code): a JSON value of the database's JSON
 * type, with the type it holds. Objects, strings and binaries have their own classes; numbers,
 * booleans and null are JsonScalar, arrays JsonArray.
 */
package oracle.sql.json;

public interface OracleJsonValue {

  enum OracleJsonType {
    ARRAY, BINARY, DATE, DECIMAL, DOUBLE, FALSE, FLOAT, INTERVALDS, INTERVALYM, NULL, OBJECT,
    STRING, TIMESTAMP, TIMESTAMPTZ, TRUE
  }

  OracleJsonType getOracleJsonType();

  /** Throws ClassCastException when the value is not an object. */
  default OracleJsonObject asJsonObject() {
    return (OracleJsonObject) this;
  }

  /** Throws ClassCastException when the value is not a binary. */
  default OracleJsonBinary asJsonBinary() {
    return (OracleJsonBinary) this;
  }
}
