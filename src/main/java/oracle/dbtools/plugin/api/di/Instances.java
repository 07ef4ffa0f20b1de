package oracle.dbtools.plugin.api.di;

import java.util.Map;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * A set of explicit instances, keyed by their qualifiers.
 */
public interface Instances {
    <T> InstanceProvider<T> select(Class<T> type);

    Iterable<Map.Entry<TypeQualifier<?>,InstanceProvider<?>>> entries();
}
