/*
 * Wraps a server-side failure as status 500, whose message is its reasons' messages, or else its
 * cause's.
 */
package oracle.dbtools.http.errors;

import java.util.List;

/**
 * HTTP 500: the server failed to answer.
 */
public class InternalServerException extends HttpResponseException {
    public InternalServerException(Throwable cause, Reason... reasons) {
        super(500, cause, List.of(reasons));
    }

    private static final long serialVersionUID = 1L;
}
