/*
 * Accumulates properties into one jakarta.json object builder and builds the object on demand;
 * render writes the text of any JSON value to a formatter's writer. If a name is added twice, the
 * builder keeps the later value.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

/**
 * Builds a JSON object property by property; numbers stay numbers, booleans booleans, and
 * anything else is its text.
 */
public final class JSONBuilder {
    private JSONBuilder(JSONOptions options) {
        this.options = options;
    }

    /**
     * @return a builder of an object
     */
    public static JSONBuilder o(JSONOptions options) {
        return new JSONBuilder(options);
    }

    /**
     * Adds a property.
     */
    public JSONBuilder p(String name, Object value) {
        if (value == null) {
            // A null value becomes JSON null rather than being left out.
            object.addNull(name);
        }
        else if (value instanceof Integer || value instanceof Long) {
            // Integers and longs are written as JSON integers through their long value.
            object.add(name, ((Number)value).longValue());
        }
        else if (value instanceof Number) {
            // Other numbers go through their decimal text, so a Double 0.1 stays 0.1 rather than
            // its exact binary expansion; NaN or Infinity has text that BigDecimal rejects with
            // NumberFormatException.
            object.add(name, new BigDecimal(value.toString()));
        }
        else if (value instanceof Boolean) {
            object.add(name, (Boolean)value);
        }
        else {
            // Anything else, such as a String or an enum, is written as its toString text.
            object.add(name, value.toString());
        }

        return this;
    }

    public JSONOptions options() {
        return options;
    }

    public JsonObject build() {
        return object.build();
    }

    /**
     * Writes the value's JSON text.
     */
    public static void render(JSONFormatter formatter, JSONOptions options, JsonValue value) {
        try {
            // The toString of a jakarta.json value is its JSON text; flushing pushes that text
            // through a buffered writer.
            formatter.writer().write(value.toString());
            formatter.writer().flush();
        }
        catch (IOException e) {
            // The I/O failure is rethrown unchecked, so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    private final JSONOptions options;
    private final JsonObjectBuilder object = Json.createObjectBuilder();
}
