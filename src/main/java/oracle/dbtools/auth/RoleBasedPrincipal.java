package oracle.dbtools.auth;

import java.security.Principal;
import java.util.Set;

/**
 * An authenticated user or client, with the roles it holds, and for a bearer token the scopes
 * (privileges) the token holds, apart from its roles.
 */
public final class RoleBasedPrincipal implements Principal {
    RoleBasedPrincipal(String name, Set<String> roles) {
        this(name, roles, Set.of());
    }

    RoleBasedPrincipal(String name, Set<String> roles, Set<String> scopes) {
        this.name = name;
        this.roles = Set.copyOf(roles);
        this.scopes = Set.copyOf(scopes);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the roles held
     */
    public Set<String> roles() {
        return roles;
    }

    /**
     * @return the scopes held: a bearer token's, none for other principals
     */
    public Set<String> scopes() {
        return scopes;
    }

    public boolean isInRole(String role) {
        return roles.contains(role);
    }

    @Override
    public String toString() {
        return name + " " + roles;
    }

    private final String name;
    private final Set<String> roles;
    private final Set<String> scopes;
}
