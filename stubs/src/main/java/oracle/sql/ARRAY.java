// Stands in for oracle.sql.ARRAY, the database driver's value of a collection type: its type and
// its elements. OracleConnection.createOracleArray of the database stand-in makes these.
package oracle.sql;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;

public class ARRAY extends Datum implements Array {

    private final ArrayDescriptor descriptor;

    /**
     * elements: an array of objects or of primitives (boxed here).
     */
    public ARRAY(ArrayDescriptor descriptor, Object elements) throws SQLException {
        super(objects(elements));
        this.descriptor = descriptor;
    }

    private static Object[] objects(Object elements) throws SQLException {
        if (elements instanceof Object[]) {
            return ((Object[]) elements).clone();
        }
        if (elements == null || !elements.getClass().isArray()) {
            throw new SQLException("Not an array: " + elements);
        }
        Object[] objects = new Object[java.lang.reflect.Array.getLength(elements)];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = java.lang.reflect.Array.get(elements, i);
        }
        return objects;
    }

    public Datum[] getOracleArray() {
        return wrap((Object[]) value);
    }

    public ArrayDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public String getBaseTypeName() {
        return descriptor.name;
    }

    @Override
    public int getBaseType() throws SQLException {
        // Unlike the driver's ARRAY, which returns the JDBC type code of its elements, this stub
        // throws.
        throw new SQLFeatureNotSupportedException("getBaseType");
    }

    @Override
    public Object getArray() {
        return ((Object[]) value).clone();
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) {
        return getArray();
    }

    /**
     * index: 1-based, as in SQL.
     */
    @Override
    public Object getArray(long index, int count) {
        return Arrays.copyOfRange((Object[]) value, (int) index - 1, (int) index - 1 + count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) {
        return getArray(index, count);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // The driver's ARRAY gives the elements as a result set; every getResultSet form throws in
        // this stub.
        throw new SQLFeatureNotSupportedException("getResultSet");
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet");
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet");
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet");
    }

    /**
     * A no-op here; the driver's ARRAY releases its resources.
     */
    @Override
    public void free() {
    }
}
