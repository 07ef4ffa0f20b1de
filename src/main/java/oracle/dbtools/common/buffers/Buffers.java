package oracle.dbtools.common.buffers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps streamed content for reading again.
 */
public final class Buffers {
    private Buffers() {
    }

    /**
     * Reads the stream to its end, without closing it.
     *
     * @param in the stream
     *
     * @return the content read
     *
     * @throws IOException if the stream cannot be read
     */
    public static BufferHandle buffer(InputStream in) throws IOException {
        byte[][] content = {in.readAllBytes()};

        return new BufferHandle() {
            @Override
            public InputStream getStream() {
                if (content[0] == null) {
                    throw new IllegalStateException("The buffer is closed");
                }
                return new ByteArrayInputStream(content[0]);
            }

            @Override
            public long size() {
                return content[0] == null ? 0 : content[0].length;
            }

            @Override
            public void close() {
                content[0] = null;
            }
        };
    }
}
