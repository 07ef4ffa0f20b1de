/*
 * Holds one pool's settings as fields with getters only: its URL mapping, its JWT profile values,
 * its pool sizes, its AutoApiSpec and ApiSpec lists and its advanced properties. Nothing here
 * checks the values, and each field stays null when unset.
 */
package oracle.dbtools.ocs.configuration;

import java.util.List;

/**
 * One pool of the configuration document: the URL mapping it serves, its JWT profile, its sizes
 * and the REST services it defines (AutoApiSpecs and OpenAPI specs).
 */
public class PoolConfig {
    private String mapping;
    private String jwtProfileRoleClaimName;
    private String jwtProfileIssuer;
    private String jwtProfileJwkUrl;
    private String jwtProfileAudience;
    /**
     * Boxed sizes, so null means unset and is distinct from zero; the order of min, initial and
     * max is not enforced here.
     */
    private Integer minPoolSize;
    private Integer maxPoolSize;
    private Integer initialPoolSize;
    /**
     * The lists are returned as held, so null and empty are separate cases for callers.
     */
    private List<AutoApiSpec> autoApiSpecs;
    private List<ApiSpec> apiSpecs;
    private PoolAdvancedProperties advancedProperties;

    public String getMapping() {
        return mapping;
    }

    public String getJwtProfileRoleClaimName() {
        return jwtProfileRoleClaimName;
    }

    public String getJwtProfileIssuer() {
        return jwtProfileIssuer;
    }

    public String getJwtProfileJwkUrl() {
        return jwtProfileJwkUrl;
    }

    public String getJwtProfileAudience() {
        return jwtProfileAudience;
    }

    public Integer getMinPoolSize() {
        return minPoolSize;
    }

    public Integer getMaxPoolSize() {
        return maxPoolSize;
    }

    public Integer getInitialPoolSize() {
        return initialPoolSize;
    }

    public List<AutoApiSpec> getAutoApiSpecs() {
        return autoApiSpecs;
    }

    public List<ApiSpec> getApiSpecs() {
        return apiSpecs;
    }

    public PoolAdvancedProperties getAdvancedProperties() {
        return advancedProperties;
    }
}
