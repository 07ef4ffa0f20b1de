package oracle.dbtools.common.pools;

/**
 * How the connections of a database pool are made: the pool's name and its JDBC URL.
 */
public record ConnectionDescriptor(String pool, String url) {
}
