/*
 * Stand-in for oracle.sql.json.OracleJsonBinary (outside code): binary bytes in a JSON value,
 * marked when they are a document identifier.
 */
package oracle.sql.json;

public class OracleJsonBinary implements OracleJsonValue {

  final byte[] bytes;

  private final boolean id;

  OracleJsonBinary(byte[] bytes, boolean id) {
    this.bytes = bytes;
    this.id = id;
  }

  @Override
  public OracleJsonType getOracleJsonType() {
    return OracleJsonType.BINARY;
  }

  public boolean isId() {
    return id;
  }
}
