package oracle.dbtools.auth.privileges.builtin;

/**
 * The names of the privileges that the server itself defines.
 */
public final class BuiltInPrivileges {
    private BuiltInPrivileges() {
    }

    private static final String PREFIX = "oracle.dbtools.auth.privileges.builtin.";

    /** Held by every authenticated principal. */
    public static final String AUTHENTICATED = PREFIX + "Authenticated";
    public static final String CONFIGURATIONS = PREFIX + "Configurations";
    public static final String CONSOLE_ADMIN = PREFIX + "ConsoleAdmin";
    public static final String CONSOLE_OPERATOR = PREFIX + "ConsoleOperator";
    public static final String CONSOLE_MONITOR = PREFIX + "ConsoleMonitor";
    /** Access to the REST modules of a schema. */
    public static final String RESOURCE_MODULES = PREFIX + "ResourceModules";
    /** Access to the vector database endpoints. */
    public static final String VEC_DB = PREFIX + "VecDB";
}
