package oracle.dbtools.baas;

import javax.servlet.http.HttpServletRequest;

/**
 * A check that a BAAS servlet runs on each request before it answers it.
 */
public interface BAASVerifier {

	/**
	 * @param req the request
	 * @throws BAASVerifier.Exception with the status to answer, if the request fails the check
	 */
	void verify(HttpServletRequest req) throws BAASVerifier.Exception;

	/**
	 * A failed check: the status and message to answer with.
	 */
	public static class Exception extends java.lang.Exception {
		private static final long serialVersionUID = 1L;

		public final int statusCode;

		public Exception(int statusCode, String msg) {
			super(msg);
			this.statusCode = statusCode;
		}
	}
}
