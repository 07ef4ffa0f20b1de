/*
 * Holds the writer that JSON text goes to; only code in this package can reach it.
 */
package oracle.dbtools.json;

import java.io.Writer;

/**
 * Where JSON text is written.
 */
public final class JSONFormatter {
    public JSONFormatter(Writer writer) {
        this.writer = writer;
    }

    Writer writer() {
        return writer;
    }

    private final Writer writer;
}
