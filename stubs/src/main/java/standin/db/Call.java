// Part of the database stand-in (it stands in for the database running a PL/SQL block or a call
// to a package): what a PackageHandler gets, the statement with its binds by position.
package standin.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public final class Call {

    private final String sql;
    private final String packageName;
    private final String procedure;
    private final Connection database;
    private final Map<Integer, Object> binds;
    private final Map<Integer, Object> outs;
    ResultSet result;
    int updateCount = -1;

    Call(String sql, String packageName, String procedure, Connection database, Map<Integer, Object> binds,
            Map<Integer, Object> outs) {
        this.sql = sql;
        this.packageName = packageName;
        this.procedure = procedure;
        this.database = database;
        this.binds = binds;
        this.outs = outs;
    }

    /** The statement as the code sent it. */
    public String sql() {
        return sql;
    }

    /** The package called, upper case, as PackageHandler.name() gives it. */
    public String packageName() {
        return packageName;
    }

    /** The procedure or function called in that package, upper case. */
    public String procedure() {
        return procedure;
    }

    /** The database (H2) the handler keeps its tables in, in the caller's transaction. */
    public Connection database() {
        return database;
    }

    /**
     * The IN value bound at the position (1-based, the order of the ?s), as the code bound it:
     * String, Number, Blob, InputStream, Array, ...; null if bound null or not bound.
     */
    public Object in(int position) {
        return binds.get(position);
    }

    /** The IN value as text: a Clob or Reader is read whole. */
    public String string(int position) throws SQLException {
        return (String) read(position, String.class);
    }

    /** The IN value as bytes: a Blob or InputStream is read whole, text as UTF-8. */
    public byte[] bytes(int position) throws SQLException {
        return (byte[]) read(position, byte[].class);
    }

    private Object read(int position, Class<?> type) throws SQLException {
        Object value = convert(binds.get(position), type);
        if (binds.get(position) instanceof InputStream || binds.get(position) instanceof Reader) {
            binds.put(position, value);
        }
        return value;
    }

    /** Sets the OUT parameter at the position: what the code's getXxx(position) reads. */
    public void out(int position, Object value) {
        outs.put(position, value);
    }

    /** For a query: the rows it returns. */
    public void result(ResultSet rows) {
        result = rows;
    }

    /** For an update: the rows it changed. */
    public void updateCount(int rows) {
        updateCount = rows;
    }

    /** The error for a statement the handler does not answer. */
    public SQLException unanswered() {
        return new SQLException("The database stand-in has no answer for " + packageName + "." + procedure + " in: " + sql);
    }

    /**
     * The value as the type a getter returns: text, bytes, numbers and booleans are converted,
     * anything else is handed on as it is.
     */
    static Object convert(Object value, Class<?> type) throws SQLException {
        try {
            if (value == null) {
                return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? convert(BigDecimal.ZERO, type) : null;
            }
            if (type == String.class) {
                if (value instanceof Clob) {
                    return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
                }
                if (value instanceof Reader) {
                    StringWriter text = new StringWriter();
                    ((Reader) value).transferTo(text);
                    return text.toString();
                }
                return value.toString();
            }
            if (type == byte[].class) {
                if (value instanceof Blob) {
                    return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
                }
                if (value instanceof InputStream) {
                    return ((InputStream) value).readAllBytes();
                }
                return value instanceof byte[] ? value : convert(value, String.class).toString().getBytes(StandardCharsets.UTF_8);
            }
            if (type == boolean.class || type == Boolean.class) {
                return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString());
            }
            if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
                BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
                if (type == int.class || type == Integer.class) {
                    return number.intValue();
                } else if (type == long.class || type == Long.class) {
                    return number.longValue();
                } else if (type == double.class || type == Double.class) {
                    return number.doubleValue();
                } else if (type == float.class || type == Float.class) {
                    return number.floatValue();
                } else if (type == short.class || type == Short.class) {
                    return number.shortValue();
                } else if (type == byte.class || type == Byte.class) {
                    return number.byteValue();
                }
                return number;
            }
            return value;
        } catch (IOException e) {
            throw new SQLException(e);
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + value, "22018", e);
        }
    }
}
