package oracle.spatial.util.jsonproc;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.spatial.util.jsonproc.ser.StdSerializer;

/**
 * Finds the serializer for a value's class: the first one added whose type is the class or one of
 * its superclasses or interfaces.
 */
public class SerializerProvider {
    private final Map<Class<?>, StdSerializer<?>> serializers = new LinkedHashMap<>();

    public <T> void addSerializer(Class<T> type, StdSerializer<? super T> serializer) {
        serializers.put(type, serializer);
    }

    /** Returns null when no serializer handles the class. */
    @SuppressWarnings("unchecked")
    public StdSerializer<Object> findSerializer(Class<?> type) {
        for (Map.Entry<Class<?>, StdSerializer<?>> e : serializers.entrySet()) {
            if (e.getKey().isAssignableFrom(type)) {
                return (StdSerializer<Object>) e.getValue();
            }
        }
        return null;
    }
}
