/*
 * Stand-in for oracle.sql.json.OracleJsonDatum (outside code): a JSON column value as the
 * database returns it, in the binary form that OracleJsonFactory reads and writes.
 */
package oracle.sql.json;

public class OracleJsonDatum {

  private final byte[] bytes;

  public OracleJsonDatum(byte[] bytes) {
    this.bytes = bytes;
  }

  /** The bytes themselves, not a copy. */
  public byte[] shareBytes() {
    return bytes;
  }
}
