package oracle.dbtools.auth.privileges.builtin;

/**
 * The names of the roles that the server itself defines.
 */
public final class BuiltInRoles {
    private BuiltInRoles() {
    }

    /** Holds {@link BuiltInPrivileges#VEC_DB}. */
    public static final String VEC_DB = "Vector Database User";
}
