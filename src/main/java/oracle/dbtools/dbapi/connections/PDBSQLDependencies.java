package oracle.dbtools.dbapi.connections;

import jakarta.inject.Inject;

import java.sql.Connection;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * The connection of a database API request to the pluggable database that its URL names: the
 * request's connection.
 */
@Provides
public class PDBSQLDependencies extends SQLDependencies {
    @Inject
    public PDBSQLDependencies(Connection conn) {
        super(conn);
    }
}
