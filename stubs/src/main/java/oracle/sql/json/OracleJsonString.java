/*
 * Stand-in for oracle.sql.json.OracleJsonString (outside code): a JSON string.
 */
package oracle.sql.json;

public class OracleJsonString implements OracleJsonValue {

  private final String value;

  OracleJsonString(String value) {
    this.value = value;
  }

  @Override
  public OracleJsonType getOracleJsonType() {
    return OracleJsonType.STRING;
  }

  public String getString() {
    return value;
  }
}
