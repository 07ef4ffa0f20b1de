package oracle.dbtools.common.stmt.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A query, or a call (a PL/SQL block), prepared with its named binds ({@code :name}, outside quotes
 * and comments) turned into positional ones; one name may stand in several places.
 */
public final class BindableQuery implements AutoCloseable {
    BindableQuery(Connection conn, String text, boolean call, String... keys) throws SQLException {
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
        this.stmt = call ? conn.prepareCall(sql.toString()) : keys.length == 0 ? conn.prepareStatement(sql.toString()) : conn.prepareStatement(sql.toString(), keys);
    }

    /**
     * Binds a value to each place of its name; a name that the map lacks is bound null, or in a
     * call is an OUT bind (text).
     *
     * @param values the values, by name
     * @return this query
     * @throws SQLException if a value cannot be bound
     */
    public BindableQuery bind(Map<String,?> values) throws SQLException {
        for (int i = 0; i < names.size(); i++) {
            if (stmt instanceof CallableStatement && !values.containsKey(names.get(i))) {
                ((CallableStatement)stmt).registerOutParameter(i + 1, Types.VARCHAR);
                outs.set(i);
            }
            else {
                stmt.setObject(i + 1, values.get(names.get(i)));
            }
        }

        return this;
    }

    public ResultSet executeQuery() throws SQLException {
        return stmt.executeQuery();
    }

    /**
     * @return the number of rows that the statement (an insert, update or delete) changed
     * @throws SQLException if it fails
     */
    public int executeUpdate() throws SQLException {
        return stmt.executeUpdate();
    }

    /**
     * @return the values of the key columns (that it was prepared with) of the rows that the
     *         insert made
     * @throws SQLException if they cannot be read
     */
    public ResultSet generatedKeys() throws SQLException {
        return stmt.getGeneratedKeys();
    }

    /**
     * Runs the call.
     *
     * @return the values of its OUT binds, by name
     * @throws SQLException if it fails
     */
    public Map<String,String> execute() throws SQLException {
        Map<String,String> values = new LinkedHashMap<>();

        stmt.execute();
        for (int i = outs.nextSetBit(0); i >= 0; i = outs.nextSetBit(i + 1)) {
            values.putIfAbsent(names.get(i), ((CallableStatement)stmt).getString(i + 1));
        }

        return values;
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
    private final BitSet outs = new BitSet();
}
