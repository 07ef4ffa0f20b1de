package oracle.dbtools.email;

import jakarta.json.JsonObject;

/**
 * A failed email operation: the status the database answered, and its message, either the
 * response text (a JSON object's text) or the parsed JSON object.
 */
public class EmailOpException extends Exception {
	private static final long serialVersionUID = 1L;

	public final int statusCode;
	public final Object errorMsg;

	public EmailOpException(int statusCode, String errorMsg) {
		super(errorMsg);
		this.statusCode = statusCode;
		this.errorMsg = errorMsg;
	}

	public EmailOpException(int statusCode, JsonObject errorMsg) {
		super(String.valueOf(errorMsg));
		this.statusCode = statusCode;
		this.errorMsg = errorMsg;
	}
}
