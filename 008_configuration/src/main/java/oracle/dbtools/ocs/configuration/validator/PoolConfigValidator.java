/*
 * Checks a pool configuration and returns a list of error messages, which is empty when nothing
 * fails, rather than throwing on the first problem. The single-argument validate checks the route
 * value, the tools connection id, the JWT profile fields, the three pool sizes and the advanced
 * properties. The two-argument form runs it first, then adds one rule that depends on the global
 * metadata source. A JWK URL is parsed into a URI and given scheme, host and credential checks,
 * with a bracketed IPv6 host unwrapped before the host test.
 */
package oracle.dbtools.ocs.configuration.validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.ocs.configuration.GlobalConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;

public class PoolConfigValidator extends BaseConfigValidator<PoolConfig> implements ConfigValidator<PoolConfig> {

    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";

    @Override
    public List<String> validate(PoolConfig config) {
        List<String> errors = new ArrayList<>();
        CommonValidationHelper.validateRouteValue(errors, "poolRouteValue", config.getPoolRouteValue());

        String databaseToolsConnectionId = config.getDatabaseToolsConnectionId();
        // isBlank rejects ids made only of whitespace as well as empty ones.
        if(databaseToolsConnectionId == null || databaseToolsConnectionId.isBlank()) {
            errors.add("databaseToolsConnectionId cannot be null or empty");
        }

        String jwtProfileRoleClaimName = config.getJwtProfileRoleClaimName();

        String jwtProfileIssuer = config.getJwtProfileIssuer();
        String jwtprofileJwkUrl = config.getJwtProfileJwkUrl();
        String jwtProfileAudience = config.getJwtProfileAudience();
        // Setting a role claim name makes the JWK URL, the issuer and the audience all required.
        if(jwtProfileRoleClaimName != null && (jwtprofileJwkUrl == null || jwtProfileIssuer == null || jwtProfileAudience == null)) {
            errors.add(String.format("%s , %s ,  %s cannot be null or empty", "jwtProfileJwkUrl", "jwtProfileIssuer", "jwtProfileAudience"));
        }
        // Only a present JWK URL is parsed; without one, the scheme, host and credential checks
        // are skipped.
        if(jwtprofileJwkUrl != null) {

            if(jwtProfileIssuer == null || jwtProfileAudience == null) {
                errors.add(String.format("%s ,  %s cannot be null or empty", "jwtProfileIssuer", "jwtProfileAudience"));
            }

            try {
                URI jwkUri = new URI(jwtprofileJwkUrl);
                validateJwtProfileJwkUrl(jwkUri, errors);
            } catch (URISyntaxException e) {
                errors.add(String.format("%s is invalid url", "jwtProfileJwkUrl"));
            }
        }
        // The issuer and the JWK URL require each other, and both require the audience; an
        // audience set alone raises no error.
        if(jwtProfileIssuer != null && (jwtprofileJwkUrl == null || jwtProfileAudience == null)) {
            errors.add(String.format("%s ,  %s cannot be null or empty", "jwtProfileJwkUrl", "jwtProfileAudience"));
        }

        CommonValidationHelper.checkGreaterThanOrEqualToZero(errors, "minPoolSize", config.getMinPoolSize());
        CommonValidationHelper.checkGreaterThanOrEqualToZero(errors, "maxPoolSize", config.getMaxPoolSize());
        CommonValidationHelper.checkGreaterThanOrEqualToZero(errors, "initialPoolSize", config.getInitialPoolSize());
        // Inherited from the base validator, it appends any advanced-property errors to the same
        // list.
        validateAdvancedPropertiesListOfValues(config.getAdvancedProperties(), errors);
        return errors;
    }

    public List<String> validate(PoolConfig config, GlobalConfig globalConfig) {
        List<String> errors = validate(config);
        // With a null global config, only the single-argument checks apply.
        if (config != null && globalConfig != null) {
            ConfigEnums.MetaDataSource metadataSource = globalConfig.getMetadataSource();
            // Only the CLOUD and ENABLED combination is rejected; any other metadata source or
            // status adds nothing.
            if (metadataSource == ConfigEnums.MetaDataSource.CLOUD && config.getDatabaseActionsStatus() == ConfigEnums.Action.ENABLED) {
                errors.add(String.format("%s is not supported when %s is %s", "databaseActionsStatus", "metadataSource", ConfigEnums.MetaDataSource.CLOUD));
            }
            return errors;
        }
        return errors;
    }

    private static void validateJwtProfileJwkUrl(URI jwkUri, List<String> errors) {
        String scheme = jwkUri.getScheme();
        String host = normalizeHost(jwkUri.getHost());
        // The comparison ignores case, so HTTPS passes, while the null scheme of a relative URL
        // fails both tests and is reported.
        if (!HTTP_SCHEME.equalsIgnoreCase(scheme) && !HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
            errors.add(String.format("%s must use http:// or https://", "jwtProfileJwkUrl"));
        }
        if (host == null || host.isBlank()) {
            errors.add(String.format("%s must specify a valid host", "jwtProfileJwkUrl"));
        } else if (jwkUri.getUserInfo() != null && !jwkUri.getUserInfo().isBlank()) {
            errors.add(String.format("%s must not include embedded credentials", "jwtProfileJwkUrl"));
        }
    }

    private static String normalizeHost(String host) {
        if (host == null) {
            return null;
        }
        // The length guard keeps a lone "[" from reaching substring(1, 0), which would throw;
        // "[::1]" becomes "::1".
        if (host.length() > 1 && host.startsWith("[") && host.endsWith("]")) {
            // URI.getHost() may preserve bracket form for bracketed IPv6 literals.
            return host.substring(1, host.length() - 1);
        }
        return host;
    }
}
