package oracle.dbtools.http.errors;

import java.util.List;

/**
 * HTTP 503: the service cannot answer now.
 */
public class ServiceUnavailableException extends HttpResponseException {
    /**
     * The error code of a server-side failure.
     */
    public static final String SERVER_ERROR = "SERVER_ERROR";

    public ServiceUnavailableException(Reason... reasons) {
        super(503, null, List.of(reasons));
        this.code = null;
    }

    /**
     * @param code the error code, such as {@link #SERVER_ERROR}
     *
     * @param cause the failure
     *
     * @param reasons the reasons
     */
    public ServiceUnavailableException(String code, Throwable cause, Reason... reasons) {
        super(503, cause, List.of(reasons));
        this.code = code;
    }

    /**
     * @return the error code, or null
     */
    public String code() {
        return code;
    }

    private static final long serialVersionUID = 1L;
    private final String code;
}
