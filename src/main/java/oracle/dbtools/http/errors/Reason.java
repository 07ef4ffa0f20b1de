package oracle.dbtools.http.errors;

/**
 * One reason of an HTTP error.
 */
public final class Reason {
    private Reason() {
    }
}
