package oracle.dbtools.apexlang;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * An easy to use wrapper class for accessing message keys defined in the coordinated file: {@code ApexlangMessages}.
 * Use the getter methods to access messages, but use the {@link #from} method to build message objects that
 * can be translated via an API call from any Java object.  This is the preferred mechanism for all conditionally retrieved
 * localized messages.
 * @see TranslatableMessage
 * @see TranslatableMessage#getMessage
 **/

@SuppressWarnings("ucd")
public class ApexlangMessages {

    // MESSAGES_START
    /**
     * Message: ApexVersionInvalid - Invalid APEX version.
     **/
    public static final String ApexVersionInvalid = "ApexVersionInvalid"; //$NON-NLS-1$

    /**
     * Message: APEXlangImportFileNotFound - File ({0}) for APEXlang import was not found.
     *  {0} - File UUID
     **/
    public static final String APEXlangImportFileNotFound = "APEXlangImportFileNotFound"; //$NON-NLS-1$

    /**
     * Message: ERROR_PROCESSING_REQUEST - Error processing APEXlang request.
     **/
    public static final String ERROR_PROCESSING_REQUEST = "ERROR_PROCESSING_REQUEST"; //$NON-NLS-1$

    /**
     * Message: InvalidFileExtension - Invalid file extension: {0}
     **/
    public static final String InvalidFileExtension = "InvalidFileExtension"; //$NON-NLS-1$

    /**
     * Message: APEXlangInvalidImportFileType - Invalid file for APEXlang import.
     **/
    public static final String APEXlangInvalidImportFileType = "APEXlangInvalidImportFileType"; //$NON-NLS-1$

    /**
     * Message: OrdsSessionAuthError - Unable to get authenticated session on ORDS.
     **/
    public static final String OrdsSessionAuthError = "OrdsSessionAuthError"; //$NON-NLS-1$

    /**
     * Message: InvalidFormatException - Unable to deserialize JSON.
     **/
    public static final String InvalidFormatException = "InvalidFormatException"; //$NON-NLS-1$

    /**
     * Message: InvalidWorkspaceOrSchema - Invalid workspace or invalid schema mapped to workspace.
     **/
    public static final String InvalidWorkspaceOrSchema = "InvalidWorkspaceOrSchema"; //$NON-NLS-1$
    // MESSAGES_END

    /**
     * Name of the existing resource bundle: {@code ApexlangMessages}
     **/
    private static final String BUNDLE_NAME = "oracle.dbtools.apexlang.ApexlangMessages";

    /** The singleton instance of this class */
    private static final ApexlangMessages INSTANCE = new ApexlangMessages();

    /** The resource bundle is owned by the ApexlangMessages singleton instance */
    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
            ApexlangMessages.class.getClassLoader());

    /**
     * Private so that INSTANCE is the only object; its bundle is loaded once, at class init, using
     * the default locale of that moment.
     */
    private ApexlangMessages() {
        super();
    }

    /**
     * Factory for building translatable message instances.
     * @param messageId the message key
     * @return a translatable message (not yet translated)
     */
    public static TranslatableMessage from(String messageId) {
        // Passes an explicit empty array so the varargs overload is chosen; calling
        // from(messageId) here would pick this same method and recurse forever.
        return from(messageId, new Object[0]);
    }

    /**
     * Factory for building translatable message instances.
     * @param messageId the message key
     * @param arguments the arguments to the message
     * @return a translatable message (not yet translated)
     */
    public static TranslatableMessage from(String messageId, Object... arguments) {
        // Only captures the key and arguments; the text is looked up and formatted later, when the
        // TranslatableMessage is translated.
        return new TranslatableMessage(ApexlangMessages.class, messageId, "", arguments);
    }

    // instance methods...

    protected String getStringImpl(String key) {
        try {
            // A missing key is not an error: it comes back wrapped in exclamation marks, for
            // example "Foo" gives "!Foo!", so gaps show up in the UI.
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    // static delegate method...

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * A short hand way of doing getString.
     *
     * @param key
     * @return translated string
     */
    public static String get(String key) {
        return getString(key);
    }

    // instance methods...

    protected String formatImpl(String key, Object... arguments) {
        try {
            // The bundle text is a MessageFormat pattern, so {0} takes arguments[0] and single
            // quotes act as quoting. A missing key gives "!key!" with the arguments dropped.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    // static delegate method...

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    // instance methods...

    public final Integer getIntegerImpl(String key) {
        String s = getStringImpl(key);
        // A single letter maps to its char code, for example "A" gives 65. Anything else is parsed
        // as a decimal integer, so a missing key ("!key!") throws NumberFormatException.
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        } else {
            return Integer.valueOf(s);
        }

    }

    // static delegate method...

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    // static delegate method...

    public static ResourceBundle getBundle(Locale locale) {
        // A null locale falls back to the current default. Unlike getBundle(), this does a fresh
        // lookup for the given locale on every call.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale,
                ApexlangMessages.class.getClassLoader());
    }

    // static delegate method...

    public static ResourceBundle getBundle() {
        // Returns the bundle fixed at class init, even if the default locale has changed since
        // then.
        return INSTANCE.m_bundle;
    }
}
