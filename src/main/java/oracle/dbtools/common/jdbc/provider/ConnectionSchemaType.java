package oracle.dbtools.common.jdbc.provider;

/**
 * Whose connection is asked for.
 */
public enum ConnectionSchemaType {
    /** the schema that the request's URL maps to */
    SCHEMA
}
