package oracle.dbtools.http.errors;

import java.util.List;

/**
 * HTTP 401: the request lacks valid credentials.
 */
public class UnauthorizedException extends HttpResponseException {
    /**
     * @param challenge the {@code WWW-Authenticate} challenge to send, or null
     *
     * @param cause the failure, or null
     *
     * @param reasons the reasons
     */
    public UnauthorizedException(String challenge, Throwable cause, Reason... reasons) {
        super(401, cause, List.of(reasons));
        this.challenge = challenge;
    }

    /**
     * @return the {@code WWW-Authenticate} challenge to send, or null
     */
    public String challenge() {
        return challenge;
    }

    private static final long serialVersionUID = 1L;
    private final String challenge;
}
