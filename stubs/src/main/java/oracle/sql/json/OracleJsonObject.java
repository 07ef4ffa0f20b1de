/*
 * Stand-in for oracle.sql.json.OracleJsonObject (outside code): a JSON object, its members in the
 * order they were put.
 */
package oracle.sql.json;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class OracleJsonObject implements OracleJsonValue {

  final Map<String, OracleJsonValue> members = new LinkedHashMap<>();

  OracleJsonObject() {
  }

  @Override
  public OracleJsonType getOracleJsonType() {
    return OracleJsonType.OBJECT;
  }

  public OracleJsonValue get(String key) {
    return members.get(key);
  }

  /** Throws ClassCastException when the member is missing or not a number. */
  public long getLong(String key) {
    OracleJsonValue value = members.get(key);
    if (!(value instanceof JsonScalar) || !(((JsonScalar) value).value instanceof Number)) {
      throw new ClassCastException("Member " + key + " is not a number");
    }
    return ((Number) ((JsonScalar) value).value).longValue();
  }

  /** The default when the member is missing; ClassCastException when it is not a boolean. */
  public boolean getBoolean(String key, boolean defaultValue) {
    OracleJsonValue value = members.get(key);
    if (value == null) {
      return defaultValue;
    }
    switch (value.getOracleJsonType()) {
      case TRUE:
        return true;
      case FALSE:
        return false;
      default:
        throw new ClassCastException("Member " + key + " is not a boolean");
    }
  }

  public OracleJsonValue put(String key, long value) {
    return members.put(key, JsonScalar.decimal(BigDecimal.valueOf(value)));
  }

  public OracleJsonValue put(String key, boolean value) {
    return members.put(key, JsonScalar.bool(value));
  }
}
