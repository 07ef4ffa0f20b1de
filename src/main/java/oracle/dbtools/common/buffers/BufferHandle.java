package oracle.dbtools.common.buffers;

import java.io.InputStream;

/**
 * Content read once and kept, to be read again as often as needed. Closing it lets the content go.
 */
public interface BufferHandle extends AutoCloseable {
    /**
     * @return a stream of the whole content, from its start
     */
    InputStream getStream();

    /**
     * @return the length of the content in bytes
     */
    long size();

    @Override
    void close();
}
