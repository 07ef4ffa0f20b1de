package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A query prepared with its named binds ({@code :name}, outside quotes and comments) turned into
 * positional ones; one name may stand in several places.
 */
public final class BindableQuery implements AutoCloseable {
    BindableQuery(Connection conn, String text) throws SQLException {
        StringBuilder sql = new StringBuilder();
        Matcher matcher = TOKENS.matcher(text);
        int end = 0;

        while (matcher.find()) {
            if (matcher.group(1) != null) {
                sql.append(text, end, matcher.start()).append('?');
                names.add(matcher.group(1).toLowerCase());
                end = matcher.end();
            }
        }
        sql.append(text, end, text.length());
        this.stmt = conn.prepareStatement(sql.toString());
    }

    /**
     * Binds a value to each place of its name; a name that the map lacks is bound null.
     *
     * @param values the values, by name
     * @return this query
     * @throws SQLException if a value cannot be bound
     */
    public BindableQuery bind(Map<String,?> values) throws SQLException {
        for (int i = 0; i < names.size(); i++) {
            stmt.setObject(i + 1, values.get(names.get(i)));
        }

        return this;
    }

    public ResultSet executeQuery() throws SQLException {
        return stmt.executeQuery();
    }

    @Override
    public void close() throws SQLException {
        stmt.close();
    }

    /**
     * A named bind (group 1), or a quoted text or comment, which holds none.
     */
    private static final Pattern TOKENS = Pattern.compile("'[^']*'|\"[^\"]*\"|--[^\\n]*|/\\*.*?\\*/|(?<!:):([A-Za-z]\\w*)", Pattern.DOTALL);

    private final PreparedStatement stmt;
    private final List<String> names = new ArrayList<>();
}
