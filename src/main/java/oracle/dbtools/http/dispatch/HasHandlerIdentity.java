package oracle.dbtools.http.dispatch;

/**
 * A score that names the handler chosen.
 */
public interface HasHandlerIdentity {
    Number handlerId();
}
