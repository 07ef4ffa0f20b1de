package oracle.dbtools.auth;

import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes principals, and writes them as text and reads them back (a JSON object with the name and
 * the roles), for a principal to be kept with a session.
 */
@Provides
public class RoleBasedPrincipals {
    /**
     * @param name  the principal's name
     * @param roles the roles it holds
     * @return the principal
     */
    public RoleBasedPrincipal principal(String name, String... roles) {
        return new RoleBasedPrincipal(name, new LinkedHashSet<>(java.util.Arrays.asList(roles)));
    }

    /**
     * @param name   the principal's name
     * @param roles  the roles it holds
     * @param scopes the scopes its bearer token holds
     * @return the principal
     */
    public RoleBasedPrincipal principal(String name, List<String> roles, List<String> scopes) {
        return new RoleBasedPrincipal(name, new LinkedHashSet<>(roles), new LinkedHashSet<>(scopes));
    }

    /**
     * @param result an authentication's result
     * @return the principal it authenticated, or null if it is not valid
     */
    public RoleBasedPrincipal principal(AuthenticationResult result) {
        return result.isValid() ? result.principal() : null;
    }

    /**
     * @param principal a principal
     * @return a builder holding its name and roles
     */
    public Builder builder(RoleBasedPrincipal principal) {
        return new Builder(principal);
    }

    /**
     * @param principal a principal
     * @return its text, which {@link #fromString(String)} reads
     */
    public String toString(RoleBasedPrincipal principal) {
        return Json.createObjectBuilder().add("name", principal.getName()).add("roles", Json.createArrayBuilder(principal.roles())).build().toString();
    }

    /**
     * @param text the text of a principal
     * @return the principal
     * @throws IllegalArgumentException if the text is not that of a principal
     */
    public RoleBasedPrincipal fromString(String text) {
        try {
            JsonObject json = Json.createReader(new StringReader(text)).readObject();
            Set<String> roles = new LinkedHashSet<>();

            json.getJsonArray("roles").getValuesAs(JsonString.class).forEach(role -> roles.add(role.getString()));

            return new RoleBasedPrincipal(json.getString("name"), roles);
        }
        catch (RuntimeException e) {
            throw new IllegalArgumentException("Not the text of a principal: " + text, e);
        }
    }

    /**
     * Builds a principal from another.
     */
    public static final class Builder {
        private Builder(RoleBasedPrincipal principal) {
            this.name = principal.getName();
            this.roles = principal.roles();
        }

        public Builder name(String name) {
            this.name = name;

            return this;
        }

        public RoleBasedPrincipal build() {
            return new RoleBasedPrincipal(name, roles);
        }

        private String name;
        private final Set<String> roles;
    }
}
