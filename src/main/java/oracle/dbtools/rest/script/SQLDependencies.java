package oracle.dbtools.rest.script;

import jakarta.inject.Inject;

import java.sql.Connection;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * What a servlet that runs SQL for a request needs: the request's database connection.
 */
@Provides
public class SQLDependencies {
    @Inject
    public SQLDependencies(Connection conn) {
        this.conn = conn;
    }

    /** the request's connection, closed with the request */
    public final Connection conn;
}
