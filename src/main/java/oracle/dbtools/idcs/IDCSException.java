package oracle.dbtools.idcs;

/**
 * A failed call to the identity service: its message and the HTTP status to answer with.
 */
public class IDCSException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public IDCSException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
