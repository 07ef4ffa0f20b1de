package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message from the resource bundle named after a class, formatted with its arguments.
 */
public class TranslatableMessage implements Translatable {
    /**
     * @param bundle the class whose name is the bundle's name
     * @param id the message's key in the bundle
     * @param defaultText the text used when the bundle lacks the key; if empty, the key
     * @param arguments the arguments of the message's placeholders
     */
    public TranslatableMessage(Class<?> bundle, String id, String defaultText, Object... arguments) {
        this.bundle = bundle;
        this.id = id;
        this.defaultText = defaultText;
        this.arguments = arguments;
    }

    /**
     * @return the message in the default locale
     */
    public String getMessage() {
        String pattern = defaultText == null || defaultText.isEmpty() ? id : defaultText;

        try {
            pattern = ResourceBundle.getBundle(bundle.getName(), Locale.getDefault(), bundle.getClassLoader()).getString(id);
        }
        catch (MissingResourceException e) {
            // the default text stands
        }

        return arguments == null || arguments.length == 0 ? pattern : MessageFormat.format(pattern, arguments);
    }

    @Override
    public String toString() {
        return getMessage();
    }

    private final Class<?> bundle;
    private final String id;
    private final String defaultText;
    private final Object[] arguments;
}
