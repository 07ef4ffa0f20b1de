package oracle.dbtools.rest.resource.jdbc;

/**
 * The handler of a REST module in the database chosen for a request.
 */
record JDBCChosenResource(Number id, Number moduleId) {
}
