package oracle.dbtools.http.errors;

/**
 * HTTP 503: the service cannot answer now.
 */
public class ServiceUnavailableException extends RuntimeException {
    /**
     * The error code of a server-side failure.
     */
    public static final String SERVER_ERROR = "SERVER_ERROR";

    public ServiceUnavailableException(String code, Throwable cause, Reason... reasons) {
        super(code, cause);
        this.reasons = reasons;
    }

    private static final long serialVersionUID = 1L;
    private final Reason[] reasons;
}
