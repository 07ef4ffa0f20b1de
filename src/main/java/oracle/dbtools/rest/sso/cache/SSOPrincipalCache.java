package oracle.dbtools.rest.sso.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;

/**
 * The principals of the schemas that single sign-on callers are authenticated as, kept for ten
 * minutes: a schema's principal is made once a connection of its target opens.
 */
public class SSOPrincipalCache {
    private final Cache<String, RoleBasedPrincipal> principals = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES).build();

    /**
     * @return the schema's principal
     * @throws SQLException if the schema's database cannot be reached
     * @throws com.google.common.util.concurrent.UncheckedExecutionException if making it fails
     *         otherwise
     */
    public RoleBasedPrincipal getPrincipal(String schema, CallbackHandler callbackHandler, JDBCAuthenticatedSchemas schemas,
            SchemaConnectionFactory factory, RoleBasedPrincipals roleBasedPrincipals) throws SQLException {
        try {
            return principals.get(schema, () -> {
                try (Connection conn = factory.connection()) {
                    return schemas.principal(schema, roleBasedPrincipals);
                }
            });
        } catch (ExecutionException e) {
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            throw new SQLException(e.getCause());
        }
    }
}
