/*
 * Part of the oracle.sql.json stand-in (outside code): the binary form of a JSON value that this
 * stand-in writes and reads (and the database stand-in stores), in place of the database's own
 * binary JSON format. Big-endian; each value is one tag byte, the ordinal of its OracleJsonType,
 * then:
 *   OBJECT   member count (int), then per member its key (as STRING) and its value
 *   ARRAY    item count (int), then the items
 *   STRING   length in bytes (int), then the UTF-8 bytes
 *   DECIMAL  the number's text, as STRING
 *   DOUBLE   8 bytes, FLOAT 4 bytes (IEEE 754)
 *   BINARY   1 if it is an identifier else 0 (byte), length (int), then the bytes
 *   TIMESTAMP  seconds since 1970-01-01T00:00 (long), then the nanoseconds (int)
 *   TRUE, FALSE, NULL  nothing
 */
package oracle.sql.json;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import oracle.sql.json.OracleJsonValue.OracleJsonType;

final class BinaryJson {

  private BinaryJson() {
  }

  static byte[] write(OracleJsonValue value) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      write(new DataOutputStream(bytes), value);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  private static void write(DataOutputStream out, OracleJsonValue value) throws IOException {
    OracleJsonType type = value.getOracleJsonType();
    out.writeByte(type.ordinal());
    switch (type) {
      case OBJECT:
        Map<String, OracleJsonValue> members = ((OracleJsonObject) value).members;
        out.writeInt(members.size());
        for (Map.Entry<String, OracleJsonValue> member : members.entrySet()) {
          writeString(out, member.getKey());
          write(out, member.getValue());
        }
        break;
      case ARRAY:
        out.writeInt(((JsonArray) value).items.size());
        for (OracleJsonValue item : ((JsonArray) value).items) {
          write(out, item);
        }
        break;
      case STRING:
        writeString(out, ((OracleJsonString) value).getString());
        break;
      case DECIMAL:
        writeString(out, ((BigDecimal) ((JsonScalar) value).value).toString());
        break;
      case DOUBLE:
        out.writeDouble((Double) ((JsonScalar) value).value);
        break;
      case FLOAT:
        out.writeFloat((Float) ((JsonScalar) value).value);
        break;
      case BINARY:
        OracleJsonBinary binary = (OracleJsonBinary) value;
        out.writeByte(binary.isId() ? 1 : 0);
        out.writeInt(binary.bytes.length);
        out.write(binary.bytes);
        break;
      case TIMESTAMP:
        LocalDateTime time = (LocalDateTime) ((JsonScalar) value).value;
        out.writeLong(time.toEpochSecond(ZoneOffset.UTC));
        out.writeInt(time.getNano());
        break;
      case TRUE:
      case FALSE:
      case NULL:
        break;
      default:
        throw new IllegalArgumentException("No binary form for " + type);
    }
  }

  private static void writeString(DataOutputStream out, String s) throws IOException {
    byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(utf8.length);
    out.write(utf8);
  }

  /**
   * Reads one value that fills the buffer. Malformed input throws a RuntimeException
   * (IllegalArgumentException, BufferUnderflowException or NumberFormatException).
   */
  static OracleJsonValue read(ByteBuffer in) {
    OracleJsonValue value = readValue(in);
    if (in.hasRemaining()) {
      throw new IllegalArgumentException("Bytes after the JSON value");
    }
    return value;
  }

  private static OracleJsonValue readValue(ByteBuffer in) {
    int tag = in.get();
    OracleJsonType[] types = OracleJsonType.values();
    if (tag < 0 || tag >= types.length) {
      throw new IllegalArgumentException("Unknown JSON tag " + tag);
    }
    switch (types[tag]) {
      case OBJECT: {
        OracleJsonObject object = new OracleJsonObject();
        for (int n = count(in); n > 0; n--) {
          String key = readString(in);
          object.members.put(key, readValue(in));
        }
        return object;
      }
      case ARRAY: {
        JsonArray array = new JsonArray();
        for (int n = count(in); n > 0; n--) {
          array.items.add(readValue(in));
        }
        return array;
      }
      case STRING:
        return new OracleJsonString(readString(in));
      case DECIMAL:
        return JsonScalar.decimal(new BigDecimal(readString(in)));
      case DOUBLE:
        return new JsonScalar(OracleJsonType.DOUBLE, in.getDouble());
      case FLOAT:
        return new JsonScalar(OracleJsonType.FLOAT, in.getFloat());
      case BINARY: {
        boolean id = in.get() != 0;
        byte[] bytes = new byte[count(in)];
        in.get(bytes);
        return new OracleJsonBinary(bytes, id);
      }
      case TIMESTAMP:
        return new JsonScalar(OracleJsonType.TIMESTAMP,
            LocalDateTime.ofEpochSecond(in.getLong(), in.getInt(), ZoneOffset.UTC));
      case TRUE:
        return JsonScalar.TRUE;
      case FALSE:
        return JsonScalar.FALSE;
      case NULL:
        return JsonScalar.NULL;
      default:
        throw new IllegalArgumentException("No binary form for " + types[tag]);
    }
  }

  private static int count(ByteBuffer in) {
    int n = in.getInt();
    if (n < 0 || n > in.remaining()) {
      throw new IllegalArgumentException("Bad length " + n);
    }
    return n;
  }

  private static String readString(ByteBuffer in) {
    byte[] utf8 = new byte[count(in)];
    in.get(utf8);
    return new String(utf8, StandardCharsets.UTF_8);
  }
}
