/*
 * Stand-in for oracle.json.common.DocumentCodec (outside code): the document transcoder that a
 * DocumentCodecFactory hands out. The callers only hold it.
 */
package oracle.json.common;

public interface DocumentCodec {
}
