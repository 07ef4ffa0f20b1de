package oracle.dbtools.ocs.configuration.validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.ocs.configuration.PoolConfig;

/**
 * Validator for PoolConfig objects.
 * Implements the ConfigValidator interface specific for PoolConfig.
 */
public class PoolConfigValidator implements ConfigValidator<PoolConfig> {

    /**
     * Validates the PoolConfig object to ensure it meets certain requirements.
     *
     * @param config The PoolConfig object to be validated.
     * @return A list of validation errors, empty if no errors and valid.
     */
    @Override

    public List<String> validate(PoolConfig config) {
        // The config must be non-null, since getMapping is called without a check. A null mapping
        // is skipped.
        List<String> errors = new ArrayList<>();
        CommonValidationHelper.validatePoolMapping(errors, "mapping", config.getMapping());

        String jwtProfileRoleClaimName = config.getJwtProfileRoleClaimName();
        String jwtProfileIssuer = config.getJwtProfileIssuer();
        String jwtprofileJwkUrl = config.getJwtProfileJwkUrl();
        String jwtProfileAudience = config.getJwtProfileAudience();
        //Role Claim and Validation
        if (jwtProfileRoleClaimName != null) {
            // A role claim name requires the JWK URL, issuer and audience to be set.
            if (jwtprofileJwkUrl == null || jwtProfileIssuer == null || jwtProfileAudience == null) {
                errors.add(String.format("%s , %s ,  %s cannot be null or empty","jwtProfileJwkUrl",
                        "jwtProfileIssuer","jwtProfileAudience"));
            }
        }

        //JwtProfile Audience and Issuer Validation

        if (jwtprofileJwkUrl != null) {
            // A JWK URL requires both issuer and audience.
            if (jwtProfileIssuer == null || jwtProfileAudience == null) {
                errors.add(String.format("%s ,  %s cannot be null or empty","jwtProfileIssuer",
                        "jwtProfileAudience"));
            }
            // The URI constructor checks syntax only, so relative or scheme-less strings pass.
            try {
                new URI(jwtprofileJwkUrl);
            } catch (URISyntaxException e) {
                errors.add(String.format("%s is invalid url", "jwtProfileJwkUrl"));
            }
        }

        // These rules overlap. For example, role claim, URL and issuer set without an audience
        // produce three separate errors.
        if (jwtProfileIssuer != null) {
            if (jwtprofileJwkUrl == null || jwtProfileAudience == null) {
                errors.add(String.format("%s ,  %s cannot be null or empty","jwtProfileJwkUrl",
                        "jwtProfileAudience"));
            }
        }

        // Validate non-negative numeric values if they exist
        CommonValidationHelper.checkGreaterThanZero(errors, "minPoolSize", config.getMinPoolSize());
        CommonValidationHelper.checkGreaterThanZero(errors, "maxPoolSize", config.getMaxPoolSize());
        CommonValidationHelper.checkGreaterThanZero(errors, "initialPoolSize", config.getInitialPoolSize());
        return errors;
    }
}
