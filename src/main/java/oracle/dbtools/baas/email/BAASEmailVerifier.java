package oracle.dbtools.baas.email;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAASVerifier;

/**
 * Checks that the request's {@code email} parameter is given and is shaped like an address.
 */
public class BAASEmailVerifier implements BAASVerifier {
	private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+");

	@Override
	public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
		String email = req.getParameter("email");
		if (email == null || !ADDRESS.matcher(email).matches()) {
			throw new BAASVerifier.Exception(HttpServletResponse.SC_BAD_REQUEST, "Invalid email");
		}
	}
}
