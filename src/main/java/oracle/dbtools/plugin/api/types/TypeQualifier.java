package oracle.dbtools.plugin.api.types;

import java.util.Objects;

/**
 * The key of an injectable value: its type and, for a qualified value, its name.
 *
 * @param <T> the type
 */
public final class TypeQualifier<T> {
    private TypeQualifier(Class<T> type, String name) {
        this.type = Objects.requireNonNull(type);
        this.name = name;
    }

    /**
     * The value of the given type qualified by {@code @Named(name)}.
     */
    public static <T> TypeQualifier<T> named(Class<T> type, String name) {
        return new TypeQualifier<>(type, Objects.requireNonNull(name));
    }

    /**
     * The unqualified value of, or the providers of, the given type.
     */
    public static <T> TypeQualifier<T> provides(Class<T> type) {
        return new TypeQualifier<>(type, null);
    }

    /**
     * The same qualification for another type.
     */
    public <U> TypeQualifier<U> withType(Class<U> type) {
        return new TypeQualifier<>(type, name);
    }

    public Class<T> type() {
        return type;
    }

    /**
     * @return the name, or null when unqualified
     */
    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TypeQualifier && ((TypeQualifier<?>)obj).type == type && Objects.equals(((TypeQualifier<?>)obj).name, name);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name == null ? type.getName() : type.getName() + " @Named(\"" + name + "\")";
    }

    private final Class<T> type;
    private final String name;
}
