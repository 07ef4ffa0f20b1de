// Stands in for oracle.sql.BLOB, the database driver's binary large object: here a wrapper over a
// java.sql.Blob made by the connection's createBlob.
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

public class BLOB implements Blob {

    /** A temporary BLOB that lasts for the current call. */
    public static final int DURATION_CALL = 1;

    private final Blob blob;

    private BLOB(Blob blob) {
        this.blob = blob;
    }

    /**
     * A new, empty BLOB of the connection's database. cache and duration ask the database how to
     * keep it; the stand-in keeps it until freeTemporary.
     */
    public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new BLOB(conn.createBlob());
    }

    public void freeTemporary() throws SQLException {
        blob.free();
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        return blob.setBinaryStream(pos);
    }

    @Override
    public long length() throws SQLException {
        return blob.length();
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        return blob.getBytes(pos, length);
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return blob.getBinaryStream();
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return blob.getBinaryStream(pos, length);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        return blob.position(pattern, start);
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return blob.position(pattern, start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return blob.setBytes(pos, bytes);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        return blob.setBytes(pos, bytes, offset, len);
    }

    @Override
    public void truncate(long len) throws SQLException {
        blob.truncate(len);
    }

    @Override
    public void free() throws SQLException {
        blob.free();
    }
}
