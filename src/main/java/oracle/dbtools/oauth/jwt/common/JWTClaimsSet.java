/*
 * Turns a decoded JSON Web Token payload into claims, then works out which scopes the token may
 * grant and, when a role claim name is given, which roles. Each public constructor builds one
 * JWTClaim per payload key and passes them to the superclass. Scopes and roles then go through the
 * same three tiers: hard-blocked values are dropped, allow-list-eligible values are kept only when
 * the caller's allow list names them, and all other values pass. Both lists are computed once
 * during construction, and the getters return them as stored. A malformed role claim makes
 * construction fail with InvalidJWTClaimsException.
 */
package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.auth.privileges.builtin.BuiltInPrivileges;
import oracle.dbtools.auth.privileges.builtin.BuiltInRoles;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.common.JWTClaim.InvalidJWTClaimsException;

public class JWTClaimsSet extends ClaimSet {
  private final List<String> jwtScopeClaims;
  private final List<String> jwtRolesClaims;
  /**
   * A null value means the token is not role-based. Otherwise the value is handed to
   * JsonObject.getValue, which reads it as a JSON Pointer.
   */
  private final String roleClaimName;
  private final JsonObject jsonPayload;
  private final static String SODA_DEVELOPER_PRIVILEGE = "oracle.soda.privilege.developer";

  /**
   * With no role claim name no roles are read, so getRoles returns an empty list. A null payload
   * fails in toJWTClaims with IllegalArgumentException before any filtering runs.
   */
  public JWTClaimsSet(List<String> allowedScopes, JsonObject jsonPayload) throws InvalidJWTClaimsException {
    this(jsonPayload, null, allowedScopes, null, toJWTClaims(jsonPayload));
  }

  /**
   * allowedRoles is null here, so every allow-list-eligible role is dropped, because
   * isExplicitlyAllowed rejects a null list.
   */
  public JWTClaimsSet(List<String>allowedScopes, JsonObject jsonPayload, String roleClaimName) throws InvalidJWTClaimsException {
    this( jsonPayload, roleClaimName, allowedScopes, null, toJWTClaims(jsonPayload));
  }

  public JWTClaimsSet(List<String>allowedScopes, JsonObject jsonPayload, String roleClaimName, List<String> allowedRoles) throws InvalidJWTClaimsException {
    this(jsonPayload, roleClaimName, allowedScopes, allowedRoles, toJWTClaims(jsonPayload));
  }

  private JWTClaimsSet(JsonObject jsonPayload, String roleClaimName, List<String> allowedScopes, List<String> allowedRoles, JWTClaim... claims) throws InvalidJWTClaimsException {
    super(claims);
    this.jsonPayload = jsonPayload;
    // getScopes reads only the claims held by the superclass, so it does not depend on the fields
    // assigned around it.
    this.jwtScopeClaims = getScopes(allowedScopes);
    this.roleClaimName = roleClaimName;
    // roleClaimName and jsonPayload must be assigned before this call, because isRoleBased and the
    // payload lookup read them. If the assignment moved below this line, roleClaimName would still
    // be null here and every token would look role-less.
    this.jwtRolesClaims = getRoles(allowedRoles);
  }

  public List<String> getScopes() {
    return this.jwtScopeClaims;
  }

  public List<String> getRoles() {
    return this.jwtRolesClaims;
  }

  private List<String> getScopes(List<String> allowedScopes) throws InvalidJWTClaimsException {
    // Scopes are read from the "scope" claim, falling back to "scp"
    Optional<JWTClaim> scopeClaim = getJWTClaim("scope");
    // "scp" is read only when "scope" is absent. A present but empty "scope" yields no scopes, and
    // "scp" is never checked.
    if(scopeClaim.isEmpty()) {
      scopeClaim = getJWTClaim("scp");
    }
    if(scopeClaim.isEmpty()) {
      return new ArrayList<>();
    }
    String scopeClaimValue = scopeClaim.get().getStringValue();
    if(NullOrEmpty.nullOrEmpty(scopeClaimValue)) {
      // empty scope
      return new ArrayList<>();
    }
    String[]scopes = scopeClaim.get().getStringValue().split(" ");
    // A value made only of spaces, such as "   ", splits into zero elements because split removes
    // trailing empty strings, so that case returns an empty list.
    if(scopes.length > 0)
      return permissibleScopes(Arrays.asList(scopes), allowedScopes);
    else return new ArrayList<>();
  }

  private List<String> getRoles(List<String> allowedRoles) throws InvalidJWTClaimsException {
    if(isRoleBased()) {
      List<String>roles = new ArrayList<>();

      try {
        // For a pointer such as "/roles", a target that does not exist makes getValue throw
        // JsonException. The catch below reports that as a missing role claim.
        JsonValue rolesClaim = jsonPayload.getValue(roleClaimName);
        // Claim parsing
        // ----------------------------------------------------------------
        // Supported Case: JsonValue is null
        // Supported Case: JsonValue is an empty "string"
        // Supported Case: JsonValue is array[string, ...]
       if (JsonValue.NULL.equals(rolesClaim)) {
         //no-op
        }
        else if (rolesClaim.getValueType() == JsonValue.ValueType.ARRAY) {
          JsonArray rolesArray = rolesClaim.asJsonArray();
          // Elements that are not strings are skipped without error. For example, ["A", 1, null]
          // yields [A].
          for (JsonValue value : rolesArray) {
            if (value.getValueType() == JsonValue.ValueType.STRING) {
              roles.add(((JsonString) value).getString());
            }
          }
        } else if ((rolesClaim.getValueType() != JsonValue.ValueType.STRING || ! ((JsonString)rolesClaim).getString().isEmpty())) {
            throw new InvalidJWTClaimsException("JSON Web Token Validation Error: Unsupported Role Claim Format");
        }
        return permissibleRoles(roles, allowedRoles);
      }
      catch (JsonException | ClassCastException e) {
        throw new InvalidJWTClaimsException("JSON Web Token Validation Error: Unsupported Role Claim Format / Missing Role Claim");
      }
    }
    else {
      return new ArrayList<>();
    }
  }

  /**
   * Order and duplicates are kept. The hard-block check runs first, so a value on both lists is
   * dropped. Example: with allowedScopes null, [x, RESOURCE_MODULES, AUTHENTICATED] becomes [x].
   */
  private List<String> permissibleScopes(List<String> scopes, List<String> allowedScopes) {
    if(scopes.isEmpty()) {
      return scopes;
    }
    List<String>modifiedScopeList = new ArrayList<>();
    for(String scope : scopes) {
      if(isHardBlockedScope(scope)) {
         continue;
      }
      else if(isAllowListEligibleScope(scope)) {
        if(isExplicitlyAllowed(scope, allowedScopes)) {
          modifiedScopeList.add(scope); // explicitly allowed
        }
        else {
          continue; // explicitly blocked (not present in allowlist)
        }
      }
      else {
        modifiedScopeList.add(scope);
      }
    }
    return modifiedScopeList;
  }

  /**
   * The rules match permissibleScopes. For example, "SQL Developer" survives only if allowedRoles
   * contains exactly that string.
   */
  private List<String> permissibleRoles(List<String> roles, List<String> allowedRoles) {
    if(roles.isEmpty()) {
      return roles;
    }
    List<String>modifiedRoleList = new ArrayList<>();
    for(String role : roles) {
      if(isHardBlockedRole(role)) {
        continue;
      }
      else if(isAllowListEligibleRole(role)) {
        if(isExplicitlyAllowed(role, allowedRoles)) {
          modifiedRoleList.add(role); // explicitly allowed
        }
        else {
          continue; // explicitly blocked (not present in allowlist)
        }
      }
      else {
        modifiedRoleList.add(role);
      }
    }
    return modifiedRoleList;
  }

  private boolean isHardBlockedScope(String scope) {
    // ORDS_DB_API_SCOPE_PREFIX has no trailing dot, so any scope that begins with those characters
    // matches, including longer names.
    return HARD_BLOCKED_SCOPES.contains(scope)
        || scope.startsWith(ORDS_DB_API_SCOPE_PREFIX)
        || scope.startsWith(SDW_SCOPE_PREFIX);
  }

  private boolean isAllowListEligibleScope(String scope) {
    return ALLOW_LIST_ELIGIBLE_SCOPES.contains(scope);
  }

  private boolean isHardBlockedRole(String role) {
    return HARD_BLOCKED_ROLES.contains(role);
  }

  private boolean isAllowListEligibleRole(String role) {
    return ALLOW_LIST_ELIGIBLE_ROLES.contains(role);
  }

  private boolean isExplicitlyAllowed(String builtInValue, List<String> allowedValues) {
    // The match is exact and case-sensitive, through List.contains.
    return allowedValues != null && allowedValues.contains(builtInValue);
  }

  private static JWTClaim[] toJWTClaims(JsonObject jsonPayload) {
    IllegalArgumentChecker.ifNullThrowIAE(jsonPayload);
    List<JWTClaim> jwtClaims = new ArrayList<>();
    // Claims follow the iteration order of the payload's keySet.
    for (String key : jsonPayload.keySet()) jwtClaims.add(new JWTClaim(key, jsonPayload.get(key)));
    return jwtClaims.toArray(new JWTClaim[0]);
  }

  public boolean isRoleBased() {
    // An empty role claim name still counts as role-based.
    return Objects.nonNull(roleClaimName);
  }

  /**
   * Built-in scopes a deployment can opt into through allowedScopes. When the allow list does not
   * name them, they are removed from the token's scopes.
   */
  private static final List<String> ALLOW_LIST_ELIGIBLE_SCOPES = Immutables.lists().list(
      BuiltInPrivileges.RESOURCE_MODULES,
      BuiltInPrivileges.VEC_DB,
      SODA_DEVELOPER_PRIVILEGE);

  /**
   * Never granted from a token, whatever the allow list contains.
   */
  private static final List<String> HARD_BLOCKED_SCOPES = Immutables.lists().list(
      BuiltInPrivileges.AUTHENTICATED,
      BuiltInPrivileges.CONFIGURATIONS,
      BuiltInPrivileges.CONSOLE_ADMIN,
      BuiltInPrivileges.CONSOLE_OPERATOR,
      BuiltInPrivileges.CONSOLE_MONITOR,
      "oracle.dbtools.oauth.admin.approvals",
      "oracle.dbtools.oauth.admin",
      "oracle.dbtools.oauth.admin.clients",
      "oracle.dbtools.oauth.client.application",
      "oracle.dbtools.oauth.bearer.owner",
      "oracle.dbtools.oauth.approvals",
      "oracle.dbtools.oauth.clients",
      "oracle.dbtools.oauth.oadmin",
      "oracle.dbtools.ords.instanceapi.SysAdminPriv",
      "oracle.dbtools.baas.user",
      "oracle.dbtools.sqldev",
      "oracle.dbtools.conf.rest.ConfigurationPrivilege"
  );

  /**
   * Roles that are kept only when allowedRoles names them.
   */
  private static final List<String> ALLOW_LIST_ELIGIBLE_ROLES = Immutables.lists().list(
      "SQL Developer",
      "SODA Developer",
      BuiltInRoles.VEC_DB);

  /**
   * Roles that are never granted from a token's role claim.
   */
  private static final List<String> HARD_BLOCKED_ROLES = Immutables.lists().list(
      "System Administrator",
      "OAuth Client Developer",
      "OAuth2 Admin",
      "OAuth2 Client Application",
      "RESTful Services",
      "Schema Administrator",
      "SQL Administrator",
      "Console Admin",
      "Console Operator",
      "Console Monitor",
      "OSAdmin",
      "OAuth2 Client Developer",
      "Listener Administrator",
      "oracle.dbtools.autorest.any.schema"
  );


  /**
   * Matched as prefixes by isHardBlockedScope, unlike the exact-match lists.
   */
  private final static String ORDS_DB_API_SCOPE_PREFIX = "oracle.dbtools.ords.db-api";
  private final static String SDW_SCOPE_PREFIX = "oracle.dbtools.sdw.";
}
