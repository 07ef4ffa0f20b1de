package oracle.spatial.util.jsonproc.ser;

import java.io.IOException;

import oracle.spatial.util.jsonproc.JsonGenerator;
import oracle.spatial.util.jsonproc.JsonProcessingException;
import oracle.spatial.util.jsonproc.SerializerProvider;

/**
 * Writes values of one type as JSON; a SerializerProvider hands values to it by their class.
 */
public abstract class StdSerializer<T> {
    private final Class<T> handledType;

    protected StdSerializer(Class<T> t) {
        this.handledType = t;
    }

    /** The type given to the constructor; it may be null. */
    public Class<T> handledType() {
        return handledType;
    }

    public abstract void serialize(T value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException;
}
