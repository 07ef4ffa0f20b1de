package oracle.dbtools.auth;

import java.security.Principal;
import java.util.Set;

/**
 * An authenticated user or client, with the roles it holds.
 */
public final class RoleBasedPrincipal implements Principal {
    RoleBasedPrincipal(String name, Set<String> roles) {
        this.name = name;
        this.roles = Set.copyOf(roles);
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

    public boolean isInRole(String role) {
        return roles.contains(role);
    }

    @Override
    public String toString() {
        return name + " " + roles;
    }

    private final String name;
    private final Set<String> roles;
}
