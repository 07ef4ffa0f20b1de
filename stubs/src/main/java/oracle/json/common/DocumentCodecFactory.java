/*
 * Stand-in for oracle.json.common.DocumentCodecFactory (outside code): makes document transcoders.
 */
package oracle.json.common;

public interface DocumentCodecFactory {

  DocumentCodec getCodec();
}
