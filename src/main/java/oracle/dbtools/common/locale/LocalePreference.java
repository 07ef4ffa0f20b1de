package oracle.dbtools.common.locale;

/**
 * The locale preference of the application scope.
 */
public final class LocalePreference implements oracle.dbtools.plugin.api.i18n.LocalePreference {
    private LocalePreference() {
    }

    /**
     * The default: the JVM's locale.
     */
    public static final LocalePreference DEFAULT = new LocalePreference();
}
