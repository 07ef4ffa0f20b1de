package oracle.dbtools.plugin.api.i18n;

/**
 * The locale preference of the application scope.
 */
public interface LocalePreference {
}
