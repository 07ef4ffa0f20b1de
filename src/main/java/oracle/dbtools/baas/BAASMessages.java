/*
 * Looks up localized strings from the BAASMessages resource bundle, which is loaded once for the
 * default locale through a single private instance. The static entry points delegate to protected
 * instance methods. Plain lookups and MessageFormat formatting both return the key wrapped in
 * exclamation marks when the bundle lacks it, and integer lookup builds on the plain lookup. The
 * from methods skip the bundle and wrap a message id and its arguments in a TranslatableMessage
 * tied to this class.
 */
package oracle.dbtools.baas;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class BAASMessages {

	public final static String BAAS_INSTALL_DESCRIPTION = "BAAS_INSTALL_DESCRIPTION";
	public final static String BAAS_COMMAND_DESCRIPTION = "BAAS_COMMAND_DESCRIPTION";
	public final static String BAAS_CONFIGURATION_LEVEL_DESCRIPTION = "BAAS_CONFIGURATION_LEVEL_DESCRIPTION";
	public static final String PRODUCT_NAME = "PRODUCT_NAME";
	private final static String BUNDLE_NAME = "oracle.dbtools.baas.BAASMessages";
	private static final BAASMessages INSTANCE = new BAASMessages();
	/**
	 * Resolved once at class initialization with the default locale; getBundle() with no argument
	 * hands out this same instance.
	 */
	private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), BAASMessages.class.getClassLoader());

	private BAASMessages() {
	}
	
	public static TranslatableMessage from(final String messageId) {
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(final String messageId, final Object... arguments) {
		return new TranslatableMessage(
			BAASMessages.class,
			messageId,
			"",
			arguments);
	}

	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields "!KEY!" rather than an exception, so callers always get a
			// string back.
			return '!' + key + '!';
		}
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	public static String get(String key) {
		return getString(key);
	}

	protected String formatImpl(String key, Object... arguments) {
		try {
			return MessageFormat.format(m_bundle.getString(key), arguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	public final Integer getIntegerImpl(String key) {
		String s = getStringImpl(key);
		// A single letter maps to its character code, so "A" gives 65. Any other text goes through
		// Integer.valueOf, which throws NumberFormatException for non-numeric text, including the
		// "!KEY!" form of a missing key.
		if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
			return new Integer(s.charAt(0));
		}
		return Integer.valueOf(s);
	}

	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

	public static ResourceBundle getBundle(Locale locale) {
		// A null locale falls back to the default locale.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, BAASMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}
}
