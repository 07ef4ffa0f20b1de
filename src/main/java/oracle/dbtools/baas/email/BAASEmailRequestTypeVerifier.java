package oracle.dbtools.baas.email;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAASVerifier;

/**
 * Checks that the request's {@code requesttype} parameter is one that mails a link:
 * {@code verifyemail} or {@code resetpwd}.
 */
public class BAASEmailRequestTypeVerifier implements BAASVerifier {
	private static final List<String> REQUEST_TYPES = List.of("verifyemail", "resetpwd");

	@Override
	public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
		if (!REQUEST_TYPES.contains(req.getParameter("requesttype"))) {
			throw new BAASVerifier.Exception(HttpServletResponse.SC_BAD_REQUEST, "Invalid requesttype");
		}
	}
}
