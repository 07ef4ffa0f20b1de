package oracle.dbtools.oauth;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.HttpResponseException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;

/**
 * An OAuth 2.0 error (RFC 6749, section 5.2): its error code, as the message, with a description
 * where one helps; 400 for the request's errors, 500 for the server's.
 */
public class OAuthException extends HttpResponseException {
    private final String error;
    private final String description;

    private OAuthException(int status, String error, String description, Throwable cause) {
        super(status, cause, Reason.reasons(description == null ? error : error + ": " + description, null));
        this.error = error;
        this.description = description;
    }

    /**
     * Answers the error as OAuth's error response: a JSON object with its {@code error} code and
     * its {@code error_description}, if any, and its status.
     */
    public void respond(HttpServletResponse response) throws IOException {
        JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS).p("error", error);
        if (description != null) {
            json.p("error_description", description);
        }
        response.setStatus(status());
        response.setContentType("application/json");
        JSONBuilder.render(new JSONFormatter(response.getWriter()), json.options(), json.build());
    }

    public static OAuthException serverError(Throwable cause) {
        return new OAuthException(500, "server_error", null, cause);
    }

    /**
     * @param cause what was missing or wrong
     * @param field the form field concerned
     */
    public static OAuthException invalidRequest(Throwable cause, String field) {
        return new OAuthException(400, "invalid_request", field, cause);
    }

    public static OAuthException invalidRequest(String fields) {
        return new OAuthException(400, "invalid_request", fields, null);
    }

    public static OAuthException invalidGrant() {
        return new OAuthException(400, "invalid_grant", null, null);
    }

    public static OAuthException accessDenied() {
        return new OAuthException(400, "access_denied", null, null);
    }

    public static OAuthException invalidScope() {
        return new OAuthException(400, "invalid_scope", null, null);
    }

    private static final long serialVersionUID = 1L;
}
