/*
 * Implements the plug-in stream helpers over the JDK: reading a whole stream as UTF-8 text,
 * copying one stream into another, and wrapping bytes as a stream; one shared instance is also
 * reachable statically.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * The stream utilities that plug-ins are given as {@link IOStreams}.
 */
@Provides
public class IOStreamsProvider implements IOStreams {
    public static IOStreamsProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public String asString(InputStream in) throws IOException {
        // Reads to the end into memory; malformed UTF-8 becomes replacement characters instead of
        // failing.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Copies the rest of the input to the output.
     */
    public void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    public InputStream asInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    private static final IOStreamsProvider INSTANCE = new IOStreamsProvider();
}
