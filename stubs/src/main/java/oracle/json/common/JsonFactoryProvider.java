/*
 * Stand-in for oracle.json.common.JsonFactoryProvider (outside code): the provider of JSON
 * objects that the server hands to each connection. The callers only hold it.
 */
package oracle.json.common;

public class JsonFactoryProvider {
}
