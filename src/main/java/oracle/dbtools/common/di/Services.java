package oracle.dbtools.common.di;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A dependency injection scope. It gives, for a type or a qualifier, the instances set in it, else
 * an instance of a plug-in class registered under the type, built once per scope through the
 * class's {@code @Inject} constructor. A {@code @Named} setting is converted to the parameter's
 * type, and a setting that nothing sets has the default that a plug-in declares for it. An
 * {@code @Optional} parameter is null when nothing provides it, or when the plug-in that would
 * lacks a dependency of its own.
 * <p>
 * A child scope ({@link #scope()}) sees everything of its parent; a plug-in is built in the child
 * only when it needs, directly or through other plug-ins, something set in the child, and else is
 * shared with the parent.
 */
public final class Services implements AutoCloseable {
    private Services(Builder builder, String name) {
        this.parent = builder.parent;
        this.name = name;
        this.settings = new HashMap<>(builder.settings);
        this.closers = new ArrayList<>(builder.closers);

        builder.bindings.forEach((qualifier, instances) -> bindings.put(qualifier, new ArrayList<>(instances)));
        for (Class<?> type : builder.types) {
            if (!Modifier.isAbstract(type.getModifiers())) {
                for (Class<?> contract : contracts(type)) {
                    providers.computeIfAbsent(contract, c -> new ArrayList<>()).add(type);
                }
            }
        }
    }

    /**
     * @return a builder for a root scope
     */
    public static Builder builder() {
        return new Builder(null);
    }

    /**
     * @return a builder for a child scope of this scope, such as the scope of one request
     */
    public Builder scope() {
        return new Builder(this);
    }

    /**
     * @param type the type
     *
     * @return the instance of the type
     *
     * @throws DependencyNotAvailableException if none is available
     */
    public <T> T acquire(Class<T> type) {
        Object instance = one(TypeQualifier.provides(type), new ArrayDeque<>());

        if (instance == null) {
            throw DependencyNotAvailableException.notAvailable(type);
        }

        return type.cast(instance);
    }

    /**
     * @param qualifier the qualifier
     *
     * @param optional whether none is allowed
     *
     * @return every instance set under the qualifier and every plug-in registered under its type,
     *         in {@link Priority} order
     *
     * @throws DependencyNotAvailableException if none is available and optional is false
     */
    public <T> Iterable<T> acquireAll(TypeQualifier<T> qualifier, boolean optional) {
        List<Object> all = bound(qualifier);

        if (qualifier.name() == null) {
            Deque<Class<?>> creating = new ArrayDeque<>();

            for (Class<?> type : providers(qualifier.type())) {
                all.add(instance(type, creating));
            }
        }
        if (all.isEmpty() && !optional) {
            throw new DependencyNotAvailableException(qualifier + " is not available");
        }
        all.sort(Comparator.comparing(Object::getClass, PRIORITY));
        List<T> typed = new ArrayList<>();

        all.forEach(instance -> typed.add(qualifier.type().cast(instance)));

        return typed;
    }

    /**
     * Runs the scope's {@link Builder#onClose(Runnable)} actions, last registered first.
     */
    @Override
    public void close() {
        RuntimeException failure = null;

        for (int i = closers.size() - 1; i >= 0; i--) {
            try {
                closers.get(i).run();
            }
            catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
                else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public String toString() {
        return "Services[" + name + "]";
    }

    private Object one(TypeQualifier<?> qualifier, Deque<Class<?>> creating) {
        List<Object> bound = bound(qualifier);

        if (!bound.isEmpty()) {
            return bound.get(0);
        }
        if (qualifier.name() != null) {
            if (!SETTING_TYPES.contains(qualifier.type())) {
                return null;
            }
            try {
                return ConfigurationSetting.convert(setting(qualifier.name()), qualifier.type());
            }
            catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Setting " + qualifier.name() + ": " + e.getMessage(), e);
            }
        }
        List<Class<?>> types = providers(qualifier.type());

        return types.isEmpty() ? null : instance(types.get(0), creating);
    }

    /**
     * The instances set under the qualifier here and in the parents, nearest first.
     */
    private List<Object> bound(TypeQualifier<?> qualifier) {
        List<Object> all = new ArrayList<>(bindings.getOrDefault(qualifier, List.of()));

        if (parent != null) {
            all.addAll(parent.bound(qualifier));
        }

        return all;
    }

    /**
     * The plug-in classes registered under the type here and in the parents, in priority order.
     */
    private List<Class<?>> providers(Class<?> type) {
        List<Class<?>> all = new ArrayList<>(providers.getOrDefault(type, List.of()));

        if (parent != null) {
            parent.providers(type).stream().filter(t -> !all.contains(t)).forEach(all::add);
        }
        all.sort(PRIORITY);

        return all;
    }

    /**
     * The value of a setting: the first instance set under its name, else its declared default.
     */
    private Object setting(String key) {
        for (Services scope = this; scope != null; scope = scope.parent) {
            for (Map.Entry<TypeQualifier<?>,List<Object>> entry : scope.bindings.entrySet()) {
                if (key.equals(entry.getKey().name()) && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
        }
        for (Services scope = this; scope != null; scope = scope.parent) {
            if (scope.settings.containsKey(key)) {
                return scope.settings.get(key).defaultValue();
            }
        }

        return null;
    }

    private Object instance(Class<?> type, Deque<Class<?>> creating) {
        if (parent != null && parent.providers(type).contains(type) && !local(type, new HashSet<>())) {
            return parent.instance(type, creating);
        }
        synchronized (this) {
            Object existing = instances.get(type);

            if (existing != null) {
                return existing;
            }
            if (creating.contains(type)) {
                throw new IllegalStateException("Circular dependency: " + type.getName() + " needs itself through " + creating);
            }
            creating.push(type);
            try {
                Constructor<?> constructor = constructor(type);
                Parameter[] parameters = constructor.getParameters();
                Object[] arguments = new Object[parameters.length];

                for (int i = 0; i < parameters.length; i++) {
                    TypeQualifier<?> qualifier = qualifier(parameters[i]);
                    boolean optional = parameters[i].isAnnotationPresent(Optional.class);

                    try {
                        arguments[i] = one(qualifier, creating);
                    }
                    catch (DependencyNotAvailableException e) {
                        if (!optional) {
                            throw e;
                        }
                    }
                    if (arguments[i] == null && !optional) {
                        throw new DependencyNotAvailableException(qualifier + " is not available, " + type.getName() + " needs it");
                    }
                }
                Object created = constructor.newInstance(arguments);

                instances.put(type, created);

                return created;
            }
            catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException)e.getCause();
                }
                throw new IllegalStateException("Constructing " + type.getName() + " failed", e.getCause());
            }
            catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            finally {
                creating.pop();
            }
        }
    }

    /**
     * Whether the plug-in needs, directly or through other plug-ins, something set in this scope.
     */
    private boolean local(Class<?> type, Set<Class<?>> visited) {
        if (!visited.add(type)) {
            return false;
        }
        for (Parameter parameter : constructor(type).getParameters()) {
            TypeQualifier<?> qualifier = qualifier(parameter);

            if (bindings.containsKey(qualifier) || (qualifier.name() != null && bindings.keySet().stream().anyMatch(q -> qualifier.name().equals(q.name())))) {
                return true;
            }
            if (qualifier.name() == null && providers(qualifier.type()).stream().anyMatch(t -> !parent.providers(t).contains(t) || local(t, visited))) {
                return true;
            }
        }

        return false;
    }

    /**
     * The {@code @Inject} constructor, of any visibility, else the constructor without parameters.
     */
    private static Constructor<?> constructor(Class<?> type) {
        Constructor<?> found = null;

        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class) || (found == null && constructor.getParameterCount() == 0)) {
                found = constructor;
            }
        }
        if (found == null) {
            throw new IllegalStateException(type.getName() + " has no @Inject constructor");
        }
        found.setAccessible(true);

        return found;
    }

    private static TypeQualifier<?> qualifier(Parameter parameter) {
        Named named = parameter.getAnnotation(Named.class);
        Class<?> type = parameter.getType().isPrimitive() ? MethodType.methodType(parameter.getType()).wrap().returnType() : parameter.getType();

        return named == null ? TypeQualifier.provides(type) : TypeQualifier.named(type, named.value());
    }

    /**
     * The contracts a plug-in is registered under: itself, and the types its {@link Provides}
     * names, or else all its supertypes and interfaces.
     */
    private static Set<Class<?>> contracts(Class<?> type) {
        Set<Class<?>> contracts = new HashSet<>();
        Provides provides = type.getAnnotation(Provides.class);

        contracts.add(type);
        if (provides != null && provides.value().length > 0) {
            contracts.addAll(List.of(provides.value()));
        }
        else {
            Deque<Class<?>> pending = new ArrayDeque<>(List.of(type.getInterfaces()));

            if (type.getSuperclass() != null) {
                pending.add(type.getSuperclass());
            }
            while (!pending.isEmpty()) {
                Class<?> next = pending.pop();

                if (next != Object.class && contracts.add(next)) {
                    if (next.getSuperclass() != null) {
                        pending.push(next.getSuperclass());
                    }
                    pending.addAll(List.of(next.getInterfaces()));
                }
            }
        }

        return contracts;
    }

    /**
     * Orders classes by their {@link Priority}: ring, then value; classes without one come last.
     */
    private static final Comparator<Class<?>> PRIORITY = Comparator
        .comparingLong((Class<?> type) -> type.isAnnotationPresent(Priority.class) ? type.getAnnotation(Priority.class).ring() : Long.MAX_VALUE)
        .thenComparingInt(type -> type.isAnnotationPresent(Priority.class) ? type.getAnnotation(Priority.class).value() : Integer.MAX_VALUE);

    /**
     * The types a setting's value is converted to.
     */
    private static final Set<Class<?>> SETTING_TYPES = Set.of(String.class, Integer.class, Long.class, Boolean.class, TimeDuration.class, TextSecret.class);

    private final Services parent;
    private final String name;
    private final Map<TypeQualifier<?>,List<Object>> bindings = new LinkedHashMap<>();
    private final Map<Class<?>,List<Class<?>>> providers = new HashMap<>();
    private final Map<String,ConfigurationSetting> settings;
    private final Map<Class<?>,Object> instances = new HashMap<>();
    private final List<Runnable> closers;

    /**
     * The instances and plug-in classes of a scope before it is built.
     */
    public static final class Builder implements Instances {
        private Builder(Services parent) {
            this.parent = parent;
        }

        /**
         * Adds plug-in classes, and the settings they declare.
         */
        public Builder services(ServiceSet services) {
            services.forEach(types::add);
            settings.putAll(services.settings());

            return this;
        }

        /**
         * Adds plug-in classes, and the settings they declare.
         */
        public Builder add(TypeReflections types) {
            return services(ServiceSet.types(types));
        }

        /**
         * Adds an instance beside those already set for the type.
         */
        public <T> Builder add(Class<T> type, T instance) {
            return add(TypeQualifier.provides(type), instance);
        }

        /**
         * Adds an instance beside those already set for the qualifier.
         */
        public Builder add(TypeQualifier<?> qualifier, Object instance) {
            bindings.computeIfAbsent(qualifier, q -> new ArrayList<>()).add(instance);

            return this;
        }

        /**
         * Sets the instance of the type, replacing those set before; null removes them.
         */
        public <T> Builder set(Class<T> type, T instance) {
            return set(TypeQualifier.provides(type), instance);
        }

        /**
         * Sets the instance of the qualifier, replacing those set before; null removes them.
         */
        public Builder set(TypeQualifier<?> qualifier, Object instance) {
            bindings.remove(qualifier);

            return instance == null ? this : add(qualifier, instance);
        }

        /**
         * @return the instances set in this builder for the type
         */
        @Override
        public <T> InstanceProvider<T> select(Class<T> type) {
            return new Provided<>(TypeQualifier.provides(type), bindings.getOrDefault(TypeQualifier.provides(type), List.of()));
        }

        @Override
        public Iterable<Map.Entry<TypeQualifier<?>,InstanceProvider<?>>> entries() {
            List<Map.Entry<TypeQualifier<?>,InstanceProvider<?>>> entries = new ArrayList<>();

            bindings.forEach((qualifier, instances) -> entries.add(new AbstractMap.SimpleImmutableEntry<>(qualifier, new Provided<>(qualifier, instances))));

            return entries;
        }

        /**
         * @return the settings that the plug-in classes declare, by key
         */
        public Map<String,ConfigurationSetting> settings() {
            return settings;
        }

        /**
         * Registers an action to run when the built scope is closed.
         */
        public Builder onClose(Runnable action) {
            closers.add(action);

            return this;
        }

        /**
         * @param name the scope's name
         *
         * @return the scope
         */
        public Services build(String name) {
            return new Services(this, name);
        }

        private final Services parent;
        private final List<Class<?>> types = new ArrayList<>();
        private final Map<String,ConfigurationSetting> settings = new LinkedHashMap<>();
        private final Map<TypeQualifier<?>,List<Object>> bindings = new LinkedHashMap<>();
        private final List<Runnable> closers = new ArrayList<>();
    }

    /**
     * The instances found for a qualifier.
     */
    private static final class Provided<T> implements InstanceProvider<T> {
        @SuppressWarnings("unchecked")
        Provided(TypeQualifier<?> qualifier, List<?> instances) {
            this.qualifier = qualifier;
            this.instances = (List<T>)new ArrayList<>(instances);
        }

        @Override
        public boolean isAvailable() {
            return !instances.isEmpty();
        }

        @Override
        public boolean hasMultiple() {
            return instances.size() > 1;
        }

        @Override
        public T get() {
            if (instances.isEmpty()) {
                throw new DependencyNotAvailableException(qualifier + " is not available");
            }

            return instances.get(0);
        }

        @Override
        public T getOrNull() {
            return instances.isEmpty() ? null : instances.get(0);
        }

        @Override
        public Iterator<T> iterator() {
            return instances.iterator();
        }

        private final TypeQualifier<?> qualifier;
        private final List<T> instances;
    }
}
