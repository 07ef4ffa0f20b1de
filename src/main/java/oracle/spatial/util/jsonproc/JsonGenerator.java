/*
 * Wraps a jackson-core streaming generator so StdSerializer implementations can write through it
 * and recurse via writeObject. Structural calls pass straight through to Jackson. writeObject asks
 * the SerializerProvider first and only then falls back to its built-in cases.
 */
package oracle.spatial.util.jsonproc;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import com.fasterxml.jackson.core.JsonFactory;

import oracle.spatial.util.jsonproc.ser.StdSerializer;

/**
 * Writes JSON text through jackson-core. writeObject writes a value through the serializer that
 * the SerializerProvider finds for its class, else as JSON null, string, number, boolean or array.
 */
public class JsonGenerator implements Closeable {
    /**
     * Shared by every instance; each constructor call makes its own generator over the given
     * writer.
     */
    private static final JsonFactory FACTORY = new JsonFactory();

    private final com.fasterxml.jackson.core.JsonGenerator out;
    private final SerializerProvider provider;

    public JsonGenerator(Writer writer, SerializerProvider provider) throws IOException {
        this.out = FACTORY.createGenerator(writer);
        this.provider = provider;
    }

    public void writeStartObject() throws IOException {
        out.writeStartObject();
    }

    public void writeEndObject() throws IOException {
        out.writeEndObject();
    }

    public void writeStartArray() throws IOException {
        out.writeStartArray();
    }

    public void writeEndArray() throws IOException {
        out.writeEndArray();
    }

    public void writeFieldName(String name) throws IOException {
        out.writeFieldName(name);
    }

    public void writeNumber(int v) throws IOException {
        out.writeNumber(v);
    }

    public void writeObjectField(String name, Object value) throws IOException {
        writeFieldName(name);
        writeObject(value);
    }

    public void writeArrayFieldStart(String name) throws IOException {
        writeFieldName(name);
        writeStartArray();
    }

    public void writeObject(Object value) throws IOException {
        // A lookup before the type checks means a serializer registered for String, Number or
        // Object replaces the built-in cases below; one registered for Object takes every non-null
        // value.
        StdSerializer<Object> serializer = value == null ? null : provider.findSerializer(value.getClass());
        if (serializer != null) {
            serializer.serialize(value, this, provider);
        } else if (value == null) {
            out.writeNull();
        } else if (value instanceof String) {
            out.writeString((String) value);
        } else if (value instanceof Integer || value instanceof Long) {
            // Integer and Long are written as whole numbers; every other Number falls to
            // doubleValue below, so a Short 5 is written as 5.0 and a BigDecimal keeps only double
            // precision.
            out.writeNumber(((Number) value).longValue());
        } else if (value instanceof Number) {
            out.writeNumber(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.writeBoolean((Boolean) value);
        } else if (value instanceof double[]) {
            double[] a = (double[]) value;
            // Only double[] is written natively; an int[] or other primitive array is neither
            // Object[] nor Iterable and reaches the exception below.
            out.writeArray(a, 0, a.length);
        } else if (value instanceof Object[] || value instanceof Iterable) {
            writeStartArray();
            // Each element goes back through writeObject, so elements get the same serializer
            // lookup and nested arrays become nested JSON arrays.
            for (Object o : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Iterable<?>) value) {
                writeObject(o);
            }
            writeEndArray();
        } else {
            // Any other type ends here, for example a Map, which is not Iterable, or a Character.
            throw new JsonProcessingException("No serializer for " + value.getClass().getName());
        }
    }

    /** Flushes the text to the writer and closes it. */
    @Override
    public void close() throws IOException {
        out.close();
    }
}
