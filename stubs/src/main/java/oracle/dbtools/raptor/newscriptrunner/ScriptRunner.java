// Stand-in for the script runner (oracle.dbtools.raptor.newscriptrunner): runs one parsed command
// on the connection and prints what it did: a query's rows, the rows a DML statement changed, a
// completed block, or the database's error (then the context's "sqldev.error" is true). Of its own
// commands it prints PROMPT and keeps SET and DEFINE values; at a restriction level it refuses
// those that reach outside the database (HOST, SPOOL, CONNECT, ...). '/' runs the last statement
// again.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class ScriptRunner {

    private static final String RESTRICTED = "SP2-0738: Restricted command: operation not available.";

    private final Connection connection;
    private final ScriptRunnerContext context;
    private BufferedOutputStream out;
    private ISQLCommand last;

    public ScriptRunner(Connection connection, BufferedOutputStream out, ScriptRunnerContext context) {
        this.connection = connection;
        this.out = out;
        this.context = context;
    }

    public void setOut(BufferedOutputStream out) {
        this.out = out;
    }

    public void run(ISQLCommand command) {
        switch (command.getStmtClass()) {
        case G_C_SQL:
        case G_C_PLSQL:
        case G_C_JDBC:
            last = command;
            execute(command);
            break;
        case G_C_SQLPLUS:
            command(command);
            break;
        default:
            break;
        }
        flush();
    }

    private void command(ISQLCommand command) {
        String text = command.getSql().trim();
        String[] words = text.split("\\s+", 2);
        switch (command.getStmtSubType()) {
        case G_S_SLASH:
            if (last != null) {
                execute(last);
            }
            break;
        case G_S_PROMPT:
            print(words.length > 1 ? words[1] : "");
            break;
        case G_S_DEFINE:
            // A DEFINE without "=" does nothing in this stub, unlike SQL*Plus, where DEFINE with a
            // name shows that variable and DEFINE alone lists all defined variables.
            if (words.length > 1 && words[1].contains("=")) {
                String[] definition = words[1].split("=", 2);
                context.putProperty("define." + definition[0].trim().toUpperCase(Locale.ROOT), definition[1].trim());
            }
            break;
        case G_S_UNKNOWN:
            if (context.restrictedLevel() != null) {
                Object message = context.getProperty("script.runner.restricted.message");
                context.putProperty("script.runner.restricted", Boolean.TRUE);
                print(message == null ? RESTRICTED : message.toString());
            } else {
                print("Unknown command: " + text);
            }
            break;
        default:
            if (command.getLoweredTrimmedSQL().startsWith("set ")) {
                String[] option = text.split("\\s+", 3);
                context.putProperty("set." + option[1].toLowerCase(Locale.ROOT), option.length > 2 ? option[2] : "");
            }
            break;
        }
    }

    private void execute(ISQLCommand command) {
        String sql = command.getSql();
        try (Statement statement = connection.createStatement()) {
            if (statement.execute(sql)) {
                try (ResultSet rows = statement.getResultSet()) {
                    print(rows);
                }
            } else if (command.getStmtClass() == SQLCommand.StmtType.G_C_PLSQL) {
                print("\nPL/SQL procedure successfully completed.\n");
            } else {
                String verb = command.getLoweredTrimmedSQL().split("[\\s(]+", 2)[0];
                int count = statement.getUpdateCount();
                print(verb.matches("insert|update|delete|merge") ? "\n" + count + " row" + (count == 1 ? " " : "s ")
                        + verb + (verb.endsWith("e") ? "d" : "ed") + ".\n" : "\n" + verb.toUpperCase(Locale.ROOT) + " succeeded.\n");
            }
        } catch (SQLException e) {
            context.putProperty("sqldev.error", Boolean.TRUE);
            print("\nError starting at command:\n" + sql + "\nError report -\n" + e.getMessage() + "\n");
        }
    }

    private void print(ResultSet rows) throws SQLException {
        ResultSetMetaData columns = rows.getMetaData();
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= columns.getColumnCount(); i++) {
            text.append(i > 1 ? "\t" : "").append(columns.getColumnLabel(i));
        }
        int count = 0;
        while (rows.next()) {
            text.append('\n');
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                text.append(i > 1 ? "\t" : "").append(rows.getString(i));
            }
            count++;
        }
        print(text.append("\n\n").append(count).append(count == 1 ? " row" : " rows").append(" selected.\n").toString());
    }

    private void print(String text) {
        try {
            out.write((text + "\n").getBytes(ScriptRunnerContext.outputEncoding()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
