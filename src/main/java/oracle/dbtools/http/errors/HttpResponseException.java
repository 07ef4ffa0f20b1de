package oracle.dbtools.http.errors;

/**
 * An HTTP error that a servlet throws and the dispatcher answers with its status. Its message is
 * that of its reasons, else that of its cause.
 */
public abstract class HttpResponseException extends RuntimeException {
    protected HttpResponseException(int status, Throwable cause, Iterable<Reason> reasons) {
        super(message(cause, reasons), cause);
        this.status = status;
    }

    /**
     * @return the HTTP status code
     */
    public int status() {
        return status;
    }

    private static String message(Throwable cause, Iterable<Reason> reasons) {
        StringBuilder message = new StringBuilder();

        for (Reason reason : reasons) {
            message.append(message.length() == 0 ? "" : "; ").append(reason.message());
        }

        return message.length() == 0 && cause != null ? cause.getMessage() : message.toString();
    }

    private static final long serialVersionUID = 1L;
    private final int status;
}
