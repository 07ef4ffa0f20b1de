// Part of the database stand-in (it stands in for the database package DBMS_UTILITY): NAME_RESOLVE
// finds the table or view that a name (schema.object) names, or fails as the database does.
package standin.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DbmsUtility implements PackageHandler {

    /** The name given as a literal: name_resolve('schema.object', ...). */
    private static final Pattern NAME = Pattern.compile("name_resolve\\s*\\(\\s*'([^']*)'", Pattern.CASE_INSENSITIVE);

    @Override
    public String name() {
        return "DBMS_UTILITY";
    }

    @Override
    public void call(Call call) throws SQLException {
        Matcher name = NAME.matcher(call.sql());
        if (!call.procedure().equals("NAME_RESOLVE") || !name.find()) {
            throw call.unanswered();
        }
        String[] parts = name.group(1).toUpperCase(Locale.ROOT).split("\\.");
        PreparedStatement query = call.database().prepareStatement(
                "select table_schema, table_name from information_schema.tables where table_schema = ? and table_name = ?");
        query.setString(1, parts.length > 1 ? parts[0] : call.database().getSchema());
        query.setString(2, parts[parts.length - 1]);
        ResultSet found = query.executeQuery();
        if (!found.isBeforeFirst()) {
            query.close();
            throw new SQLException("ORA-06564: object " + name.group(1) + " does not exist", "42000", 6564);
        }
        call.result(found);
    }
}
