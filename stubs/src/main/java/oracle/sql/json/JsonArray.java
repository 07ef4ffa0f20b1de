/*
 * Part of the oracle.sql.json stand-in (outside code): a JSON array.
 */
package oracle.sql.json;

import java.util.ArrayList;
import java.util.List;

final class JsonArray implements OracleJsonValue {

  final List<OracleJsonValue> items = new ArrayList<>();

  @Override
  public OracleJsonType getOracleJsonType() {
    return OracleJsonType.ARRAY;
  }
}
