package oracle.dbtools.plugin.api.types;

/**
 * A set of plug-in classes.
 */
public interface TypeReflections extends Iterable<Class<?>> {
}
