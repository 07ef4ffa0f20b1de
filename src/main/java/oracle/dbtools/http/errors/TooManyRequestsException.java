package oracle.dbtools.http.errors;

/**
 * HTTP 429: the server is too busy to take the request now.
 */
public class TooManyRequestsException extends HttpResponseException {
    public TooManyRequestsException(Throwable cause, Iterable<Reason> reasons) {
        super(429, cause, reasons);
    }

    private static final long serialVersionUID = 1L;
}
