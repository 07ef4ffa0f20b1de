package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Opens the connections of one URL mapping target, through its pool's JDBC URL.
 */
public class SchemaConnectionFactory {
    public SchemaConnectionFactory(URLMappingTargetIdentifier id, ConnectionDescriptor descriptor) {
        this.id = id;
        this.descriptor = descriptor;
    }

    /**
     * @return the target whose connections this opens
     */
    public URLMappingTargetIdentifier id() {
        return id;
    }

    public ConnectionDescriptor connectionDescriptor() {
        return descriptor;
    }

    /**
     * @return a new connection, for the caller to close
     *
     * @throws SQLException if the database cannot be reached
     */
    public Connection connection() throws SQLException {
        return DriverManager.getConnection(descriptor.url());
    }

    /**
     * Opens a connection and sets it in the scope under each of the qualifiers, or as the
     * unqualified Connection when none is given.
     *
     * @param scope the scope
     *
     * @param type whose connection is asked for
     *
     * @param qualifiers the qualifiers
     *
     * @return the connection
     *
     * @throws SQLException if the database cannot be reached
     */
    public Connection inject(Services.Builder scope, ConnectionSchemaType type, Set<TypeQualifier<Connection>> qualifiers) throws SQLException {
        Connection conn = connection();

        for (TypeQualifier<Connection> qualifier : qualifiers.isEmpty() ? Set.of(TypeQualifier.provides(Connection.class)) : qualifiers) {
            scope.set(qualifier, conn);
        }

        return conn;
    }

    @Override
    public String toString() {
        return id + " " + descriptor;
    }

    private final URLMappingTargetIdentifier id;
    private final ConnectionDescriptor descriptor;
}
