package oracle.dbtools.common.di;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A set of plug-in classes, and the settings that they declare.
 */
public final class ServiceSet implements TypeReflections {
    private ServiceSet(List<Class<?>> types) {
        this.types = Collections.unmodifiableList(types);
    }

    /**
     * Finds the {@link Provides} classes on the class path of the given class loader, by a
     * ClassGraph scan.
     *
     * @param classLoader the class loader
     *
     * @return the set
     */
    public static ServiceSet load(ClassLoader classLoader) {
        try (ScanResult scan = new ClassGraph().overrideClassLoaders(classLoader).enableAnnotationInfo().scan()) {
            return new ServiceSet(scan.getClassesWithAnnotation(Provides.class).loadClasses());
        }
    }

    /**
     * @param types the plug-in classes
     *
     * @return the set of the given classes
     */
    public static ServiceSet types(Iterable<Class<?>> types) {
        if (types instanceof ServiceSet) {
            return (ServiceSet)types;
        }
        List<Class<?>> list = new ArrayList<>();

        types.forEach(list::add);

        return new ServiceSet(list);
    }

    @Override
    public Iterator<Class<?>> iterator() {
        return types.iterator();
    }

    /**
     * Reads the settings that the classes declare: their static {@link ConfigurationSetting}
     * fields, keyed by the field's {@code @Named} value.
     *
     * @return the settings by key
     */
    public Map<String,ConfigurationSetting> settings() {
        Map<String,ConfigurationSetting> settings = new LinkedHashMap<>();

        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                Named named = field.getAnnotation(Named.class);

                if (named != null && Modifier.isStatic(field.getModifiers()) && field.getType() == ConfigurationSetting.class) {
                    try {
                        field.setAccessible(true);
                        settings.put(named.value(), (ConfigurationSetting)field.get(null));
                    }
                    catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        return settings;
    }

    @Override
    public String toString() {
        return types.toString();
    }

    private final List<Class<?>> types;
}
