// Part of the database stand-in (it stands in for the database's cursor expressions): a query
// with cursor(subquery) columns, which H2 can't run, runs with each such column made an array of
// the subquery's values, and reading the column gives a result set of those values again, in one
// column named as the subquery selects it.
package standin.db;

import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public final class CursorExpressions implements PackageHandler {

    /** cursor( ... ) alias, where the subquery selects one column: group 1 that column. */
    private static final Pattern CURSOR = Pattern.compile("\\bcursor\\s*\\(\\s*select\\s+(?:\\w+\\.)?(\\w+)\\s+from\\b",
            Pattern.CASE_INSENSITIVE);

    @Override
    public String name() {
        return "CURSOR";
    }

    @Override
    public void call(Call call) throws SQLException {
        String sql = call.sql();
        Map<String, String> columns = new HashMap<>();
        StringBuilder rewritten = new StringBuilder();
        int end = 0;
        Matcher cursor = CURSOR.matcher(sql);
        while (cursor.find(end)) {
            int close = closing(sql, sql.indexOf('(', cursor.start()));
            Matcher alias = Pattern.compile("\\s*(\\w+)").matcher(sql).region(close + 1, sql.length());
            if (!alias.lookingAt()) {
                throw call.unanswered();
            }
            columns.put(alias.group(1).toUpperCase(Locale.ROOT), cursor.group(1));
            rewritten.append(sql, end, cursor.start()).append("array");
            rewritten.append(sql, sql.indexOf('(', cursor.start()), close + 1);
            end = close + 1;
        }
        rewritten.append(sql.substring(end));
        PreparedStatement query = call.database().prepareStatement(rewritten.toString());
        for (int i = 1; i <= query.getParameterMetaData().getParameterCount(); i++) {
            query.setObject(i, call.in(i));
        }
        ResultSet rows = query.executeQuery();
        call.result((ResultSet) Proxy.newProxyInstance(CursorExpressions.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getObject") && args.length == 1 && args[0] instanceof String
                            && columns.containsKey(((String) args[0]).toUpperCase(Locale.ROOT))) {
                        return cursor(rows.getArray((String) args[0]), columns.get(((String) args[0]).toUpperCase(Locale.ROOT)));
                    }
                    if (method.getName().equals("close")) {
                        query.close();
                    }
                    return StandinStatement.delegate(proxy, rows, method, args);
                }));
    }

    /** The position of the parenthesis that closes the one at open, past quoted text. */
    private static int closing(String sql, int open) {
        int depth = 0;
        for (int i = open; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                i = sql.indexOf('\'', i + 1);
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return sql.length() - 1;
    }

    private static ResultSet cursor(Array values, String column) throws SQLException {
        if (values == null) {
            return null;
        }
        SimpleResultSet rows = new SimpleResultSet();
        rows.addColumn(column.toUpperCase(Locale.ROOT), Types.VARCHAR, Integer.MAX_VALUE, 0);
        for (Object value : (Object[]) values.getArray()) {
            rows.addRow(value);
        }
        return rows;
    }
}
