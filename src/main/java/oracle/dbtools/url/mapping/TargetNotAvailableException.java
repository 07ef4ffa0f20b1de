package oracle.dbtools.url.mapping;

import oracle.dbtools.http.errors.ServiceUnavailableException;

/**
 * The database pool that a request maps to cannot serve it.
 */
public class TargetNotAvailableException extends ServiceUnavailableException {
    public TargetNotAvailableException(Throwable cause) {
        super(SERVER_ERROR, cause);
    }

    private static final long serialVersionUID = 1L;
}
