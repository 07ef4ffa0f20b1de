package oracle.dbtools.common.pools;

import java.util.Map;

/**
 * How the connections of a database pool are made: the pool's name and its JDBC URL; and the
 * pool's own settings, by key, which its requests see over the global settings.
 */
public record ConnectionDescriptor(String pool, String url, Map<String,String> settings) {
}
