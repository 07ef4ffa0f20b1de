package oracle.dbtools.auth;

/**
 * What an authenticator made of a request's credentials: valid (with the principal), invalid, or
 * unknown when it has nothing to say about them.
 */
public final class AuthenticationResult {
    private AuthenticationResult(Status status, RoleBasedPrincipal principal) {
        this.status = status;
        this.principal = principal;
    }

    public static AuthenticationResult valid(RoleBasedPrincipal principal) {
        return new AuthenticationResult(Status.VALID, principal);
    }

    public static AuthenticationResult invalid() {
        return INVALID;
    }

    public static AuthenticationResult unknown() {
        return UNKNOWN;
    }

    public boolean isValid() {
        return status == Status.VALID;
    }

    public boolean isInvalid() {
        return status == Status.INVALID;
    }

    /**
     * @return the principal authenticated, or null if not valid
     */
    public RoleBasedPrincipal principal() {
        return principal;
    }

    @Override
    public String toString() {
        return status + (principal == null ? "" : " " + principal);
    }

    private enum Status {
        VALID, INVALID, UNKNOWN
    }

    private static final AuthenticationResult INVALID = new AuthenticationResult(Status.INVALID, null);
    private static final AuthenticationResult UNKNOWN = new AuthenticationResult(Status.UNKNOWN, null);

    private final Status status;
    private final RoleBasedPrincipal principal;
}
