package oracle.dbtools.oauth.jwt.profile.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsing of JWT profile settings.
 */
public final class JWTParserUtils {
	private JWTParserUtils() {
	}

	/**
	 * @return the comma-separated values of the text, trimmed, without empty ones; empty for null
	 */
	public static List<String> toList(String value) {
		List<String> values = new ArrayList<>();
		if (value != null) {
			for (String item : value.split(",")) {
				if (!item.isBlank()) {
					values.add(item.trim());
				}
			}
		}
		return values;
	}
}
