/*
 * Rejects a request with status 400 for the given reasons; both constructors reach the superclass,
 * passing the reasons as an immutable list.
 */
package oracle.dbtools.http.errors;

import java.util.List;

/**
 * HTTP 400: the request is not valid.
 */
public class BadRequestException extends HttpResponseException {
    public BadRequestException(Reason... reasons) {
        this(null, reasons);
    }

    public BadRequestException(Throwable cause, Reason... reasons) {
        super(400, cause, List.of(reasons));
    }

    private static final long serialVersionUID = 1L;
}
