package oracle.dbtools.plugin.api.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import jakarta.inject.Inject;

import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.RequestMapper;

/**
 * Connections for schemas, outside the dispatch of a request.
 */
@Provides
public final class JDBCDataSources {
    @Inject
    JDBCDataSources(RequestMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * @return the data source of the schema aliases that are mapped for every host
     */
    public JDBCDataSource defaultDataSource() {
        return schema -> {
            SchemaConnectionFactory factory = mapper.map(schema);

            if (factory == null) {
                throw new SQLException("No database pool serves " + schema);
            }

            return factory.connection();
        };
    }

    /**
     * Opens connections by schema alias.
     */
    @FunctionalInterface
    public interface JDBCDataSource {
        /**
         * @return a new connection for the schema, for the caller to close
         */
        Connection apply(String schema) throws SQLException;
    }

    private final RequestMapper mapper;
}
