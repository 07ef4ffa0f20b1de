package oracle.dbtools.url.mapping.db.targets;

/**
 * The target that a request's URL maps to: the tenant host it came for (null when the mapping
 * holds for every host), the database pool, and the schema, named as the URL names it.
 */
public record URLMappingTargetIdentifier(String host, String pool, String schema) {
}
