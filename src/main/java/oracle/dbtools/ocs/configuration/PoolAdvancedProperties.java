/*
 * Holds pool-specific advanced settings on top of those in BaseAdvancedProperties, read and
 * written by Jackson under dotted JSON keys. Its plain getters and setters store and return the
 * strings unchanged.
 */
package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PoolAdvancedProperties extends BaseAdvancedProperties {

    /**
     * The annotation binds this field to the literal dotted key, not to a nested object; roles and
     * scopes are kept as single raw strings with no parsing here.
     */
    @JsonProperty("security.jwt.profile.allowed.roles")
    private String securityJwtProfileAllowedRoles;
    @JsonProperty("security.jwt.profile.allowed.scopes")
    private String securityJwtProfileAllowedScopes;
    @JsonProperty("db.cdb.adminUserOCID")
    private String cdbAdminUserOCID;

    public String getSecurityJwtProfileAllowedRoles() {
        return securityJwtProfileAllowedRoles;
    }

    public void setSecurityJwtProfileAllowedRoles(String securityJwtProfileAllowedRoles) {
        this.securityJwtProfileAllowedRoles = securityJwtProfileAllowedRoles;
    }

    public String getSecurityJwtProfileAllowedScopes() {
        return securityJwtProfileAllowedScopes;
    }

    public void setSecurityJwtProfileAllowedScopes(String securityJwtProfileAllowedScopes) {
        this.securityJwtProfileAllowedScopes = securityJwtProfileAllowedScopes;
    }

    public String getCdbAdminUserOCID() {
        return cdbAdminUserOCID;
    }

    public void setCdbAdminUserOCID(String cdbAdminUserOCID) {
        this.cdbAdminUserOCID = cdbAdminUserOCID;
    }
}
