package oracle.dbtools.http.errors;

import java.util.List;

/**
 * HTTP 403: the request is not allowed.
 */
public class ForbiddenException extends HttpResponseException {
    public ForbiddenException(Reason... reasons) {
        super(403, null, List.of(reasons));
    }

    private static final long serialVersionUID = 1L;
}
