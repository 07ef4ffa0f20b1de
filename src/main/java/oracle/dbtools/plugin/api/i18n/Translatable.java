package oracle.dbtools.plugin.api.i18n;

/**
 * A message that is rendered in the language of its reader.
 */
public interface Translatable {
}
