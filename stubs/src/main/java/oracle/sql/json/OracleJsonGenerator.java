/*
 * Stand-in for oracle.sql.json.OracleJsonGenerator (outside code): writes one JSON value, event by
 * event, as JSON text or in the binary form of BinaryJson. The value is built in memory and
 * written out by close().
 */
package oracle.sql.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import oracle.json.util.ByteArray;
import oracle.sql.json.OracleJsonValue.OracleJsonType;

public class OracleJsonGenerator {

  private final Writer writer;

  private final OutputStream out;

  private final Deque<OracleJsonValue> open = new ArrayDeque<>();

  private String key;

  private OracleJsonValue root;

  OracleJsonGenerator(Writer writer) {
    this.writer = writer;
    this.out = null;
  }

  OracleJsonGenerator(OutputStream out) {
    this.writer = null;
    this.out = out;
  }

  public void writeStartObject() {
    start(new OracleJsonObject());
  }

  public void writeStartArray() {
    start(new JsonArray());
  }

  public void writeKey(String key) {
    this.key = key;
  }

  public void writeEnd() {
    if (open.isEmpty()) {
      throw new IllegalStateException("No object or array to end");
    }
    open.pop();
  }

  public void write(String value) {
    add(new OracleJsonString(value));
  }

  public void write(boolean value) {
    add(JsonScalar.bool(value));
  }

  public void write(long value) {
    add(JsonScalar.decimal(BigDecimal.valueOf(value)));
  }

  public void write(BigDecimal value) {
    add(JsonScalar.decimal(value));
  }

  public void write(double value) {
    add(new JsonScalar(OracleJsonType.DOUBLE, value));
  }

  /** Binary bytes. */
  public void write(byte[] value) {
    add(new OracleJsonBinary(value.clone(), false));
  }

  /** Binary bytes that are a document identifier. */
  public void writeId(byte[] value) {
    add(new OracleJsonBinary(value.clone(), true));
  }

  public void write(LocalDateTime value) {
    add(new JsonScalar(OracleJsonType.TIMESTAMP, value));
  }

  public void writeNull() {
    add(JsonScalar.NULL);
  }

  public void write(OracleJsonValue value) {
    add(value);
  }

  /** Writes the value out and closes the stream or writer. */
  public void close() {
    // Nothing reaches the writer or stream before this call, unlike the driver's generator, which
    // writes each event as it comes; a generator that is never closed leaves its output empty.
    if (root == null || !open.isEmpty()) {
      throw new IllegalStateException("Incomplete JSON value");
    }
    if (writer != null) {
      try (JsonGenerator text = Json.createGenerator(writer)) {
        writeText(text, root);
      }
    } else {
      try (OutputStream o = out) {
        o.write(BinaryJson.write(root));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  private void start(OracleJsonValue container) {
    add(container);
    open.push(container);
  }

  private void add(OracleJsonValue value) {
    OracleJsonValue parent = open.peek();
    if (parent == null) {
      if (root != null) {
        throw new IllegalStateException("A second JSON value");
      }
      root = value;
    } else if (parent instanceof OracleJsonObject) {
      if (key == null) {
        throw new IllegalStateException("No key for a member");
      }
      ((OracleJsonObject) parent).members.put(key, value);
      key = null;
    } else {
      ((JsonArray) parent).items.add(value);
    }
  }

  private static void writeText(JsonGenerator text, OracleJsonValue value) {
    switch (value.getOracleJsonType()) {
      case OBJECT:
        text.writeStartObject();
        for (Map.Entry<String, OracleJsonValue> member : ((OracleJsonObject) value).members.entrySet()) {
          text.writeKey(member.getKey());
          writeText(text, member.getValue());
        }
        text.writeEnd();
        break;
      case ARRAY:
        text.writeStartArray();
        for (OracleJsonValue item : ((JsonArray) value).items) {
          writeText(text, item);
        }
        text.writeEnd();
        break;
      case STRING:
        text.write(((OracleJsonString) value).getString());
        break;
      case DECIMAL:
        text.write((BigDecimal) ((JsonScalar) value).value);
        break;
      case DOUBLE:
      case FLOAT:
        double d = ((Number) ((JsonScalar) value).value).doubleValue();
        // JSON text has no NaN or infinity: those are written as strings.
        if (Double.isFinite(d)) {
          text.write(d);
        } else {
          text.write(Double.toString(d));
        }
        break;
      case BINARY:
        text.write(ByteArray.rawToHex(((OracleJsonBinary) value).bytes));
        break;
      case TIMESTAMP:
        text.write(((JsonScalar) value).value.toString());
        break;
      case TRUE:
        text.write(true);
        break;
      case FALSE:
        text.write(false);
        break;
      default:
        text.writeNull();
        break;
    }
  }
}
