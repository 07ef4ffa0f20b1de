// Part of the database stand-in (it stands in for the statements of the database driver,
// oracle.jdbc.OraclePreparedStatement and OracleCallableStatement): plain SQL runs in H2, its
// named binds (:name) by position; a PL/SQL block, or a statement that H2 can't run, goes to the
// PackageHandler of the package it calls, with its binds by position. A JSON value bound with
// setObject(i, OracleJsonValue, 2016) is stored as the bytes of its binary form, and
// getObject(column, OracleJsonDatum.class) reads such bytes back.
package standin.db;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonValue;

final class StandinStatement implements InvocationHandler {

    /** A string literal, or a named bind. */
    private static final Pattern NAMED = Pattern.compile("'(?:[^']|'')*'|(?<![:\\w]):[A-Za-z]\\w*");

    private final Object connection;
    private final Connection database;
    /** H2's statement: the prepared one when H2 runs it, else a plain one for the rest. */
    private final Statement target;
    /** The statement prepared, null for a plain Statement. */
    private final String sql;
    /** Who answers the prepared statement, null when H2 runs it. */
    private final Dispatch dispatch;
    private final Map<Integer, Object> binds = new HashMap<>();
    private final Map<Integer, Object> outs = new HashMap<>();
    /** Whether the last statement run was answered by a handler (its results are here). */
    private boolean answered;
    private ResultSet result;
    private int updateCount = -1;
    private boolean wasNull;

    private StandinStatement(Object connection, Connection database, Statement target, String sql, Dispatch dispatch) {
        this.connection = connection;
        this.database = database;
        this.target = target;
        this.sql = sql;
        this.dispatch = dispatch;
    }

    /**
     * Prepares the statement of a prepareStatement, prepareCall or createStatement call on the
     * connection, as the given type.
     */
    static Statement open(Object connection, Connection database, Method method, Object[] args, Class<?> type)
            throws Throwable {
        String sql = type == Statement.class ? null : (String) args[0];
        Statement target = null;
        Dispatch dispatch = null;
        if (sql != null && Dispatch.block(sql)) {
            dispatch = Dispatch.find(sql);
            if (dispatch == null) {
                throw Dispatch.unanswered(sql, null);
            }
        } else {
            try {
                target = (Statement) delegate(connection, database, method, sql == null ? args : positional(args));
            } catch (SQLException e) {
                dispatch = sql == null ? null : Dispatch.find(sql);
                if (dispatch == null) {
                    throw Dispatch.unanswered(sql, e);
                }
            }
        }
        if (target == null) {
            target = database.createStatement();
        }
        return (Statement) Proxy.newProxyInstance(StandinStatement.class.getClassLoader(), new Class<?>[] {type},
                new StandinStatement(connection, database, target, sql, dispatch));
    }

    /** Oracle's named binds (:name) in the SQL as H2's ? (the driver binds them by position). */
    private static Object[] positional(Object[] args) {
        Object[] copy = args.clone();
        copy[0] = NAMED.matcher((String) args[0]).replaceAll(bind -> bind.group().startsWith(":") ? "?" : "$0");
        return copy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int count = args == null ? 0 : args.length;
        Class<?> declaring = method.getDeclaringClass();
        if (name.equals("getConnection")) {
            return connection;
        }
        if (sql == null && count > 0 && args[0] instanceof String && name.startsWith("execute")) {
            return execute(proxy, method, args, (String) args[0]);
        }
        if (dispatch != null && declaring != Statement.class && count >= 2 && args[0] instanceof Integer) {
            if (name.equals("registerOutParameter")) {
                outs.put((Integer) args[0], null);
                return null;
            } else if (name.startsWith("set")) {
                binds.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
                return null;
            }
        }
        if (dispatch == null && name.equals("setObject") && count >= 2 && args[1] instanceof OracleJsonValue) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OracleJsonGenerator generator = new OracleJsonFactory().createJsonBinaryGenerator(bytes);
            generator.write((OracleJsonValue) args[1]);
            generator.close();
            ((PreparedStatement) target).setBytes((Integer) args[0], bytes.toByteArray());
            return null;
        }
        if (dispatch != null && name.equals("clearParameters")) {
            binds.clear();
            return null;
        }
        if (dispatch != null && count == 0 && name.startsWith("execute")) {
            run(dispatch, sql);
            return results(name, sql);
        }
        if (dispatch != null && count >= 1 && args[0] instanceof Integer && name.startsWith("get")
                && (declaring == CallableStatement.class || declaring == OracleCallableStatement.class)) {
            Object value = outs.get(args[0]);
            wasNull = value == null;
            return Call.convert(value, method.getReturnType());
        }
        if (answered) {
            switch (name) {
            case "getResultSet":
                return result;
            case "getUpdateCount":
                return result == null ? updateCount : -1;
            case "getMoreResults":
                result = null;
                updateCount = -1;
                return false;
            case "wasNull":
                return wasNull;
            default:
                break;
            }
        }
        Object value = h2(proxy, method, args);
        return value instanceof ResultSet && ((ResultSet) value).getConcurrency() == ResultSet.CONCUR_UPDATABLE
                ? WritableBlobs.wrap((ResultSet) value) : rows(value);
    }

    /**
     * H2 runs the method; an autocommitted statement's changes take their place in the change log
     * when it ends, or are dropped when it fails (ChangeLog).
     */
    private Object h2(Object proxy, Method method, Object[] args) throws Throwable {
        boolean done = false;
        try {
            Object value = delegate(proxy, target, method, args);
            done = true;
            return value;
        } finally {
            if (method.getName().startsWith("execute") && database.getAutoCommit()) {
                ChangeLog.end(database, done);
            }
        }
    }

    /** H2's result set, which also reads a column as OracleJsonDatum; anything else as it is. */
    private static Object rows(Object result) {
        if (!(result instanceof ResultSet)) {
            return result;
        }
        return Proxy.newProxyInstance(StandinStatement.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getObject") && args.length == 2 && args[1] == OracleJsonDatum.class) {
                        byte[] bytes = args[0] instanceof Integer ? ((ResultSet) result).getBytes((Integer) args[0])
                                : ((ResultSet) result).getBytes((String) args[0]);
                        return bytes == null ? null : new OracleJsonDatum(bytes);
                    }
                    return delegate(proxy, result, method, args);
                });
    }

    /** A plain Statement's execute(sql, ...): H2 runs it, or the handler of a package it calls. */
    private Object execute(Object proxy, Method method, Object[] args, String text) throws Throwable {
        answered = false;
        SQLException failed = null;
        if (!Dispatch.block(text)) {
            try {
                return rows(h2(proxy, method, args));
            } catch (SQLException e) {
                failed = e;
            }
        }
        Dispatch found = Dispatch.find(text);
        if (found == null) {
            throw Dispatch.unanswered(text, failed);
        }
        binds.clear();
        run(found, text);
        return results(method.getName(), text);
    }

    private void run(Dispatch found, String text) throws SQLException {
        outs.replaceAll((position, value) -> null);
        Call call = new Call(text, found.packageName, found.procedure, database, binds, outs);
        found.handler.call(call);
        result = call.result;
        updateCount = call.updateCount;
        answered = true;
    }

    /** What the execute method of that name returns after a handler answered. */
    private Object results(String execute, String text) throws SQLException {
        switch (execute) {
        case "execute":
            return result != null;
        case "executeQuery":
            if (result == null) {
                throw new SQLException("The database stand-in's handler returned no rows for: " + text);
            }
            return result;
        case "executeLargeUpdate":
            return (long) Math.max(updateCount, 0);
        default:
            return Math.max(updateCount, 0);
        }
    }

    /**
     * Calls the method on the H2 object underneath; the proxy stands for itself in equals,
     * hashCode, toString, unwrap and isWrapperFor.
     */
    static Object delegate(Object proxy, Object target, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "toString":
            return "standin:" + target;
        case "unwrap":
            return ((Class<?>) args[0]).isInstance(proxy) ? proxy : call(target, method, args);
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(proxy) || (Boolean) call(target, method, args);
        default:
            return call(target, method, args);
        }
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        if (!method.getDeclaringClass().isInstance(target)) {
            throw new SQLFeatureNotSupportedException("The database stand-in has no " + method.getName()
                    + " for this statement");
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
