/*
 * Part of the oracle.sql.json stand-in (outside code): the scalar JSON values other than strings
 * and binaries: a number (BigDecimal for DECIMAL, Double, Float), a TIMESTAMP (LocalDateTime),
 * true, false or null.
 */
package oracle.sql.json;

import java.math.BigDecimal;

final class JsonScalar implements OracleJsonValue {

  static final JsonScalar TRUE = new JsonScalar(OracleJsonType.TRUE, null);
  static final JsonScalar FALSE = new JsonScalar(OracleJsonType.FALSE, null);
  static final JsonScalar NULL = new JsonScalar(OracleJsonType.NULL, null);

  final OracleJsonType type;

  final Object value;

  JsonScalar(OracleJsonType type, Object value) {
    this.type = type;
    this.value = value;
  }

  static JsonScalar decimal(BigDecimal value) {
    return new JsonScalar(OracleJsonType.DECIMAL, value);
  }

  static JsonScalar bool(boolean value) {
    return value ? TRUE : FALSE;
  }

  @Override
  public OracleJsonType getOracleJsonType() {
    return type;
  }
}
