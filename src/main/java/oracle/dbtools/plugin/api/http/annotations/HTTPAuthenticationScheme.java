package oracle.dbtools.plugin.api.http.annotations;

/**
 * Authentication schemes a template accepts.
 */
public enum HTTPAuthenticationScheme {
    BASIC
}
