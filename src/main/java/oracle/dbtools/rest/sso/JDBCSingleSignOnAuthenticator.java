/*
 * Authenticates a request from two configured headers: a schema header, which may carry a
 * "SCHEMA:" prefix, and a principal header. The authenticator is active only when the principal
 * header, users header and redirect settings are all non-empty and a connection factory with a
 * schema id is present. Both header values go through the validator, and the schema must exactly
 * equal the factory's schema. The principal then comes from the SSO principal cache for the mapped
 * schema and is renamed after the truncated principal header value. Every rejection or lookup
 * failure yields the unknown result, not an invalid one.
 */
package oracle.dbtools.rest.sso;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.SQLException;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RequestAuthenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.rest.sso.cache.SSOPrincipalCache;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * This is a header based authenticator to support SSO for ORDS with ADB.
 * The schema and principal are read from request headers, most likely set by the gateway filter.
 */
@Provides
@Priority(ring = 11, value = Integer.MIN_VALUE)
public class JDBCSingleSignOnAuthenticator implements RequestAuthenticator, Authenticator {

    private final Log log;
    private final JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas;
    private final SchemaConnectionFactory dataSourceTarget;
    private final SSOHeaderValidator validator;
    private final String principalHeaderName;
    private final String userHeaderName;
    private final SSOPrincipalCache ssoCache;
    private final RoleBasedPrincipals principals;
    private final boolean authenticatorEnabled;
    /**
     * Header values longer than this are treated as empty by stripSchemaPrefix.
     */
    private static final int MAX_SCHEMA_LENGTH = 2000;
    private static final int MAX_AUDITED_PRINCIPAL_BYTES = 64;
    /**
     * The prefix check is case-sensitive, so "schema:HR" is left unchanged.
     */
    private static final String SCHEMA_PREFIX = "SCHEMA:";

    @Inject
    JDBCSingleSignOnAuthenticator(Log log, JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas,
    		@Optional SchemaConnectionFactory dataSourceTarget, SSOHeaderValidator headerValidator, SchemaCaches schemas,
    		URLMappingTargetIdentifier schema, RoleBasedPrincipals principals,
            @Optional @Named("security.sso.principalHeader") String principalHeaderName,
            @Optional @Named("security.sso.usersHeader") String userHeaderName,
            @Optional @Named("security.sso.redirect") String redirectURI) { 
        this.log = log;
        this.jdbcAuthenticatedSchemas = jdbcAuthenticatedSchemas;
        this.dataSourceTarget = dataSourceTarget;
        this.validator = headerValidator;
        // The cache is chosen once, for the schema identified by the URL mapping target at
        // construction time.
        this.ssoCache = schemas.schemaCache(schema).ssoPrincipals();
        this.principals = principals;
        this.principalHeaderName = principalHeaderName;
        this.userHeaderName = userHeaderName;
        // The redirect setting is used only here; it never affects how a request is checked.
        this.authenticatorEnabled = !nullOrEmpty(principalHeaderName) &&
                !nullOrEmpty(userHeaderName) &&
                !nullOrEmpty(redirectURI);
    }

    public AuthenticationResult authenticate(CallbackHandler callbackHandler, HttpServletRequest request) {
        AuthenticationResult result = AuthenticationResult.unknown();
        // authenticate(callbackHandler) passes a null request, so that overload always stops here
        // with the unknown result.
        if (request == null) return result;
		if (!authenticatorEnabled
				|| dataSourceTarget == null 
				|| dataSourceTarget.id() == null 
				|| dataSourceTarget.id().schema() == null) return result;
        //Get validated header values
        String schemaHeaderValue = request.getHeader(this.userHeaderName);
        String principalHeaderValue = request.getHeader(this.principalHeaderName);
        // The prefix is stripped before validation, so "SCHEMA:HR" is validated as "HR".
        String validatedName = validator.getValidatedValue(stripSchemaPrefix(schemaHeaderValue));
        String validatedPrincipal = validator.getValidatedValue(principalHeaderValue);

        // A missing header, an over-long schema value or a value the validator rejects all end
        // here.
        if (nullOrEmpty(validatedName) || nullOrEmpty(validatedPrincipal)) return result;
        
        // String.equals is used, so "hr" does not match a factory schema of "HR".
        if (!dataSourceTarget.id().schema().equals(validatedName)) return result;

        RoleBasedPrincipal principal =  null;
        try {
        	//Create/Get principal
            principal = ssoCache.getPrincipal(validatedName,callbackHandler, jdbcAuthenticatedSchemas, dataSourceTarget,
                                                                     principals);
        } catch (SQLException e) {
            log.warning("[ADB-SSO ORDS] SQL Exception during roles translation.");
        } catch (UncheckedExecutionException f) {
            log.warning("[ADB-SSO ORDS] UncheckedExecutionException");
        }
        
        if (principal != null) {
            //The audited principal is named after the truncated validated principal header value
            RoleBasedPrincipal auditedPrincipal = principals.builder(principal)
                            .name(Text.truncate(validatedPrincipal, MAX_AUDITED_PRINCIPAL_BYTES))
                            .build();
            result = AuthenticationResult.valid(auditedPrincipal);
        }
        return result;
    }

	public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        return authenticate (callbackHandler, null);
	}

    /**
     * This method will strip header value to retrieve SCHEMA name
     * @param schemaHeaderValue schema will be provided by HTTP header with prefix SCHEMA
     *                          Gateway filter sends SCHEMA:<expected_schema_name>  so we need to strip it first to extract schema name
     * @return the schema name, an empty string if the value is too long, or null if the value is null
     */
    private String stripSchemaPrefix(String schemaHeaderValue) {
        if (schemaHeaderValue != null) {
            // A value of exactly 2000 characters is kept; 2001 characters returns "", which the
            // empty check in authenticate then rejects.
            if (schemaHeaderValue.length() > MAX_SCHEMA_LENGTH) {
                log.warning("Gateway Filter Schema name is longer than MAX ALLOWED LENGTH by ORDS");
                return "";
            }
            return schemaHeaderValue.startsWith(SCHEMA_PREFIX) ? schemaHeaderValue.substring(SCHEMA_PREFIX.length()) : schemaHeaderValue;
        }
        // A null value is returned as null, and authenticate rejects it after validation.
        return schemaHeaderValue;
    }

}
