/*
 * Stand-in for oracle.sql.json.OracleJsonFactory (outside code): makes JSON objects, generators
 * (text and binary) and reads the binary form (see BinaryJson).
 */
package oracle.sql.json;

import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;

public class OracleJsonFactory {

  public OracleJsonObject createObject() {
    return new OracleJsonObject();
  }

  public OracleJsonGenerator createJsonTextGenerator(Writer writer) {
    return new OracleJsonGenerator(writer);
  }

  public OracleJsonGenerator createJsonBinaryGenerator(OutputStream out) {
    return new OracleJsonGenerator(out);
  }

  /** Malformed bytes throw a RuntimeException. */
  public OracleJsonValue createJsonBinaryValue(ByteBuffer buffer) {
    return BinaryJson.read(buffer);
  }

  public OracleJsonParser createJsonBinaryParser(ByteBuffer buffer) {
    return new OracleJsonParser(BinaryJson.read(buffer));
  }
}
