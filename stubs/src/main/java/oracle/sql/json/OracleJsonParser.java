/*
 * Stand-in for oracle.sql.json.OracleJsonParser (outside code): the events of one JSON value read
 * from the binary form, in document order.
 */
package oracle.sql.json;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class OracleJsonParser {

  public enum Event {
    START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, KEY_NAME, VALUE_STRING, VALUE_DECIMAL,
    VALUE_DOUBLE, VALUE_FLOAT, VALUE_BINARY, VALUE_TIMESTAMP, VALUE_TRUE, VALUE_FALSE, VALUE_NULL
  }

  private final List<Event> events = new ArrayList<>();

  // Per event: the key name for KEY_NAME, else the value that starts or is the event.
  private final List<Object> data = new ArrayList<>();

  private int position = -1;

  OracleJsonParser(OracleJsonValue value) {
    add(value);
  }

  public boolean hasNext() {
    return position + 1 < events.size();
  }

  public Event next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return events.get(++position);
  }

  /** The key name for KEY_NAME, the string for VALUE_STRING. */
  public String getString() {
    Object current = data.get(position);
    return current instanceof String ? (String) current : ((OracleJsonString) current).getString();
  }

  /** The value of a value event, or the object or array that a start event opens. */
  public OracleJsonValue getValue() {
    return (OracleJsonValue) data.get(position);
  }

  /** The number of VALUE_DECIMAL. */
  public BigDecimal getBigDecimal() {
    return (BigDecimal) ((JsonScalar) getValue()).value;
  }

  /** The number of VALUE_DOUBLE or VALUE_FLOAT. */
  public double getDouble() {
    return ((Number) ((JsonScalar) getValue()).value).doubleValue();
  }

  /** The bytes of VALUE_BINARY. */
  public byte[] getBytes() {
    return ((OracleJsonBinary) getValue()).bytes.clone();
  }

  /** The time of VALUE_TIMESTAMP. */
  public LocalDateTime getLocalDateTime() {
    return (LocalDateTime) ((JsonScalar) getValue()).value;
  }

  public void close() {
    position = events.size();
  }

  private void add(OracleJsonValue value) {
    switch (value.getOracleJsonType()) {
      case OBJECT:
        event(Event.START_OBJECT, value);
        for (Map.Entry<String, OracleJsonValue> member : ((OracleJsonObject) value).members.entrySet()) {
          event(Event.KEY_NAME, member.getKey());
          add(member.getValue());
        }
        event(Event.END_OBJECT, value);
        break;
      case ARRAY:
        event(Event.START_ARRAY, value);
        for (OracleJsonValue item : ((JsonArray) value).items) {
          add(item);
        }
        event(Event.END_ARRAY, value);
        break;
      default:
        event(Event.valueOf("VALUE_" + value.getOracleJsonType().name()), value);
        break;
    }
  }

  private void event(Event event, Object value) {
    events.add(event);
    data.add(value);
  }
}
