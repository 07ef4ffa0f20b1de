package oracle.dbtools.common.jdbc.auth;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The principals of callers authenticated as a database schema: named as the schema, in the role
 * that REST-enabled objects grant to such callers ({@value #SCHEMA_ROLE}).
 */
@Provides
public class JDBCAuthenticatedSchemas {
    public static final String SCHEMA_ROLE = "SQL Developer";

    /**
     * @param schema     the schema
     * @param principals makes the principal
     * @return the principal of a caller authenticated as the schema
     */
    public RoleBasedPrincipal principal(String schema, RoleBasedPrincipals principals) {
        return principals.principal(schema, SCHEMA_ROLE);
    }
}
