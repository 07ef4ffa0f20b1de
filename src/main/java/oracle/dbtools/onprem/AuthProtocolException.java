package oracle.dbtools.onprem;

/**
 * A provider's answer that does not sign the user in: the status to answer with, and the
 * protocol that read it.
 */
public class AuthProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    public final int status;
    final BAASAuthProvider.Protocol protocol;

    AuthProtocolException(int status, String message, BAASAuthProvider.Protocol protocol) {
        super(message);
        this.status = status;
        this.protocol = protocol;
    }
}
