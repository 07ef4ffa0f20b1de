// Part of the database stand-in (it stands in for the BLOBs of rows selected for update, which the
// code writes into): H2's BLOBs are read-only, so in an updatable result set a BLOB written through
// setBinaryStream puts its new content into the current row when the stream is closed, and the
// code's updateRow stores it.
package standin.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

final class WritableBlobs {

    private WritableBlobs() {
    }

    static ResultSet wrap(ResultSet rows) {
        return (ResultSet) Proxy.newProxyInstance(WritableBlobs.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> {
                    Object value = StandinStatement.delegate(proxy, rows, method, args);
                    if (!method.getName().equals("getBlob") || value == null) {
                        return value;
                    }
                    int column = args[0] instanceof String ? rows.findColumn((String) args[0]) : (Integer) args[0];
                    return writable(rows, column, (Blob) value);
                });
    }

    private static Blob writable(ResultSet rows, int column, Blob blob) {
        return (Blob) Proxy.newProxyInstance(WritableBlobs.class.getClassLoader(), new Class<?>[] {Blob.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("setBinaryStream")) {
                        return StandinStatement.delegate(proxy, blob, method, args);
                    }
                    int pos = (int) (long) (Long) args[0];
                    return new ByteArrayOutputStream() {
                        @Override
                        public void close() throws IOException {
                            try {
                                byte[] content = blob.getBinaryStream().readAllBytes();
                                content = Arrays.copyOf(content, Math.max(content.length, pos - 1 + count));
                                System.arraycopy(buf, 0, content, pos - 1, count);
                                rows.updateBytes(column, content);
                            } catch (SQLException e) {
                                throw new IOException(e);
                            }
                        }
                    };
                });
    }
}
