// Part of the database stand-in (it stands in for the database package DBMS_ASSERT in a query):
// SIMPLE_SQL_NAME(x) gives x if it is a simple SQL name (a letter, then letters, digits, _, $ or
// #; or any text in double quotes) and else fails with ORA-44003. The query runs in H2 with the
// checked value in its place.
package standin.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DbmsAssert implements PackageHandler {

    /** A checked bind (group 1), a string literal, or a bind: ? or :name. */
    private static final Pattern PART = Pattern.compile("(?i)(?:sys\\s*\\.\\s*)?dbms_assert\\s*\\.\\s*simple_sql_name\\s*\\(\\s*(\\?|:\\w+)\\s*\\)"
            + "|'(?:[^']|'')*'|\\?|:\\w+");

    @Override
    public String name() {
        return "DBMS_ASSERT";
    }

    @Override
    public void call(Call call) throws SQLException {
        if (!call.procedure().equals("SIMPLE_SQL_NAME")) {
            throw call.unanswered();
        }
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<>();
        Matcher part = PART.matcher(call.sql());
        while (part.find()) {
            if (!part.group().startsWith("'")) {
                Object value = call.in(binds.size() + 1);
                if (part.group(1) != null && (value == null || !value.toString().matches("[A-Za-z][\\w$#]*|\"[^\"]+\""))) {
                    throw new SQLException("ORA-44003: invalid SQL name", "42000", 44003);
                }
                binds.add(value);
                part.appendReplacement(sql, "?");
            }
        }
        part.appendTail(sql);
        PreparedStatement query = call.database().prepareStatement(sql.toString());
        for (int i = 0; i < binds.size(); i++) {
            query.setObject(i + 1, binds.get(i));
        }
        query.closeOnCompletion();
        call.result(query.executeQuery());
    }
}
