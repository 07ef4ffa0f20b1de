package oracle.spatial.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file at any position through a buffer of a fixed size.
 */
public class BufferedRandomAccessFile implements Closeable {
    static final int DEFAULT_BUFFER_SIZE = 8192;

    private final RandomAccessFile file;
    private final byte[] buffer;
    /** The file position of buffer[0], and the number of bytes of the file the buffer holds. */
    private long bufferStart;
    private int bufferLength;
    private long position;

    public BufferedRandomAccessFile(String name) throws IOException {
        this(name, DEFAULT_BUFFER_SIZE);
    }

    public BufferedRandomAccessFile(String name, int bufSize) throws IOException {
        file = new RandomAccessFile(name, "r");
        buffer = new byte[bufSize];
    }

    public int bufferSize() {
        return buffer.length;
    }

    public long getFilePointer() {
        return position;
    }

    public void seek(long pos) {
        position = pos;
    }

    /**
     * Reads up to len bytes, fewer only at the end of the file.
     * @return the number of bytes read, or -1 if the position is at or past the end of the file
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            if (position < bufferStart || position >= bufferStart + bufferLength) {
                file.seek(position);
                bufferStart = position;
                bufferLength = Math.max(0, file.read(buffer, 0, buffer.length));
                if (bufferLength == 0) {
                    break;
                }
            }
            int n = (int) Math.min(len - done, bufferStart + bufferLength - position);
            System.arraycopy(buffer, (int) (position - bufferStart), b, off + done, n);
            position += n;
            done += n;
        }
        return done == 0 && len > 0 ? -1 : done;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
