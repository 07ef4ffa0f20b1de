/*
 * Looks up localized message text by key in a resource bundle that is loaded once, for the default
 * locale, when the class initializes. The public string constants name the keys. The static
 * methods delegate to one shared instance whose bundle backs plain lookup, MessageFormat
 * formatting and integer parsing. from() instead wraps a key and its arguments in a
 * TranslatableMessage without reading the bundle. A missing key yields the key between exclamation
 * marks rather than an exception, unless a caller then parses that result as a number.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Each constant's value is the bundle key itself, so callers pass these constants to get, format
 * or from instead of spelling out keys; dotted keys such as "URIs.1" appear in the field names
 * with underscores.
 */
public class CommonMessages {
    public static final String LimitExceeded = "LimitExceeded";
    public static final String QuotaExceeded = "QuotaExceeded";
    public static final String SQLIdentifiers_2 = "SQLIdentifiers.2";
    public static final String SQLIdentifiers_3 = "SQLIdentifiers.3";
    public static final String SQLIdentifiers_4 = "SQLIdentifiers.4";
    public static final String SERVICE_CREDENTIAL_CDB_ADMIN_USERNAME = "SERVICE_CREDENTIAL_CDB_ADMIN_USERNAME";
    public static final String ERR_BOOL_OPTION = "ERR_BOOL_OPTION";
    public static final String SQLIdentifiers_5 = "SQLIdentifiers.5";
    public static final String INVALID_REGION = "INVALID_REGION";
    public static final String NOT_RECOGNIZED_REGION = "NOT_RECOGNIZED_REGION";
    public static final String INVALID_PROFILE_FORMAT = "INVALID_PROFILE_FORMAT";
    public static final String Provider_7 = "Provider.7";
    public static final String Provider_8 = "Provider.8";
    public static final String NotAuthorizedOrNotFound = "NotAuthorizedOrNotFound";
    public static final String URIs_1 = "URIs.1";
    public static final String InvalidatedRetryToken = "InvalidatedRetryToken";
    public static final String CannotParseRequest = "CannotParseRequest";
    public static final String ServiceUnavailable = "ServiceUnavailable";
    public static final String Provider_4 = "Provider.4";
    public static final String URIs_0 = "URIs.0";
    public static final String ERR_INT_OPTION = "ERR_INT_OPTION";
    public static final String ServiceLocator_2 = "ServiceLocator.2";
    public static final String ERR_ENUM_OPTION = "ERR_ENUM_OPTION";
    public static final String ServiceLocator_4 = "ServiceLocator.4";
    public static final String IncorrectState = "IncorrectState";
    public static final String NoEtagMatch = "NoEtagMatch";
    public static final String ServiceLocator_0 = "ServiceLocator.0";
    public static final String NotImplemented = "NotImplemented";
    public static final String ServiceLocator_6 = "ServiceLocator.6";
    public static final String ServiceLocator_5 = "ServiceLocator.5";
    public static final String ServiceLocator_7 = "ServiceLocator.7";
    public static final String FormFields_0 = "FormFields.0";
    public static final String NotAuthorizedOrResourceAlreadyExists = "NotAuthorizedOrResourceAlreadyExists";
    public static final String ERR_DBTOOLS_CONN_OPTION = "ERR_DBTOOLS_CONN_OPTION";
    public static final String InvalidParameter = "InvalidParameter";
    public static final String MethodNotAllowed = "MethodNotAllowed";
    public static final String Conflict = "Conflict";
    public static final String Projects_0 = "Projects.0";
    public static final String SQLIdentifiers_0 = "SQLIdentifiers.0";
    public static final String Projects_1 = "Projects.1";
    public static final String InternalError = "InternalError";
    public static final String SQLIdentifiers_1 = "SQLIdentifiers.1";
    public static final String ConfigDir_0 = "ConfigDir.0";
    public static final String SERVICE_CREDENTIAL_ADMIN_PASSWORD = "SERVICE_CREDENTIAL_ADMIN_PASSWORD";
    public static final String ERR_FILE_OPTION = "ERR_FILE_OPTION";
    public static final String CryptoMessage_1 = "CryptoMessage.1";
    public static final String CryptoMessage_0 = "CryptoMessage.0";
    public static final String CryptoMessage_2 = "CryptoMessage.2";
    public static final String OracleIdentifiers_2 = "OracleIdentifiers.2";
    public static final String ERR_READ_MISSING_PASSWORD = "ERR_READ_MISSING_PASSWORD";
    public static final String ERR_NONE = "ERR_NONE";
    public static final String ERR_URI_OPTION = "ERR_URI_OPTION";
    public static final String MISSING_REGION = "MISSING_REGION";
    public static final String ERR_DBPOOL_OPTION = "ERR_DBPOOL_OPTION";
    public static final String OracleIdentifiers_1 = "OracleIdentifiers.1";
    public static final String Provider_14 = "Provider.14";
    public static final String OracleIdentifiers_0 = "OracleIdentifiers.0";
    public static final String NotAuthenticated = "NotAuthenticated";
    public static final String ERR_CONTEXT_PATH_OPTION = "ERR_CONTEXT_PATH_OPTION";
    public static final String SERVICE_CREDENTIAL_CDB_ADMIN_PASSWORD = "SERVICE_CREDENTIAL_CDB_ADMIN_PASSWORD";
    public static final String Provider_11 = "Provider.11";
    public static final String Provider_10 = "Provider.10";
    public static final String Provider_13 = "Provider.13";
    public static final String ERR_URL_OPTION = "ERR_URL_OPTION";
    public static final String Provider_12 = "Provider.12";
    public static final String RelatedResourceNotAuthorizedOrNotFound = "RelatedResourceNotAuthorizedOrNotFound";
    public static final String ERR_FOLDER_OPTION = "ERR_FOLDER_OPTION";
    public static final String ERR_GATEWAY_MODE_OPTION = "ERR_GATEWAY_MODE_OPTION";
    public static final String SERVICE_CREDENTIAL_ADMIN_USERNAME = "SERVICE_CREDENTIAL_ADMIN_USERNAME";
    public static final String NotAvailableException_1 = "NotAvailableException.1";
    public static final String SeOutOfCapacity = "SeOutOfCapacity";
    public static final String ERR_NULL_OR_EMPTY = "ERR_NULL_OR_EMPTY";
    public static final String IllegalContentType = "IllegalContentType";
    public static final String ConfigSource_0 = "ConfigSource.0";
    public static final String TooManyRequests = "TooManyRequests";
    public static final String MissingParameter = "MissingParameter";
    public static final String UnprocessableEntity = "UnprocessableEntity";
    public static final String Closeables_0 = "Closeables.0";
    
    /**
     * Base name of the bundle, resolved through this class's class loader, so the bundle resources
     * must be visible to that loader.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.common.CommonMessages";
    /**
     * Created during class initialization; if no bundle exists for the base name,
     * ResourceBundle.getBundle throws MissingResourceException and the class fails to initialize.
     */
    private static final CommonMessages INSTANCE = new CommonMessages();
    /**
     * Fixed at construction, so a later change of the default locale does not affect the static
     * lookups; getBundle(Locale) returns a bundle for another locale on request.
     */
    private final ResourceBundle m_bundle;
    
    private CommonMessages() {
        m_bundle = ResourceBundle.getBundle(
                BUNDLE_NAME, Locale.getDefault(), CommonMessages.class.getClassLoader());
    }

    /**
     * Delegates with an empty argument array, so the message carries no substitution values.
     */
    public static TranslatableMessage from(String messageId)
    {
        return from(messageId, new Object[0]);
    }
    
    /**
     * Wraps the key and the arguments together with this class in a TranslatableMessage; nothing
     * is looked up here, so an unknown key goes unnoticed at this point.
     */
    public static TranslatableMessage from(String messageId, Object... arguments)
    {
        return new TranslatableMessage(CommonMessages.class, messageId, "", arguments);
    }
    
    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key becomes the key wrapped in exclamation marks, e.g. "Projects.0" gives
            // "!Projects.0!", so the gap shows in the output instead of throwing.
            return '!' + key + '!';
        }
    }
    
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
    
    /**
     * Alias of getString.
     */
    public static String get(String key) {
        return getString(key);
    }
    
    protected String formatImpl(String key, Object... arguments) {
        try {
            // The bundle text is treated as a MessageFormat pattern, so {0}, {1} are filled from
            // the arguments in order and single quotes act as escapes; only a missing key is
            // caught, and a malformed pattern's IllegalArgumentException propagates.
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
        // A value that is exactly one letter returns that character's code, e.g. "A" gives 65;
        // anything else goes through Integer.valueOf, which throws NumberFormatException for
        // non-numeric text, including the "!key!" placeholder returned for a missing key.
        if (s.length() == 1 && Character.isLetter(s.charAt(0)))
            return new Integer(s.charAt(0));
        else
            return Integer.valueOf(s);
    }
    
    public static Integer getInteger(String key) { 
        return INSTANCE.getIntegerImpl(key);
    }
    
    /**
     * Looks up a bundle for the given locale on each call and uses the JVM default locale when
     * locale is null; it does not return the shared instance's bundle.
     */
    public static ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, CommonMessages.class.getClassLoader());
    }
    
    /**
     * Returns the bundle chosen at class initialization, the one behind getString, format and
     * getInteger.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
}
