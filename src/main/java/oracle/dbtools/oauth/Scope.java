package oracle.dbtools.oauth;

import java.util.List;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * A privilege that a client asks of its users, with the roles that hold it.
 */
class Scope {
    final String name;
    final List<String> roles;

    Scope(String name, List<String> roles) {
        this.name = name;
        this.roles = roles;
    }

    /**
     * @return whether the principal is in one of the scope's roles, or the scope has none
     */
    boolean authorized(RoleBasedPrincipal principal) {
        return roles.isEmpty() || roles.stream().anyMatch(principal::isInRole);
    }
}
