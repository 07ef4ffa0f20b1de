// Part of the database stand-in (it stands in for the database's PL/SQL engine): finds the
// PackageHandler for a PL/SQL block or a call that H2 can't run, by the packages it calls.
package standin.db;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dispatch {

    private static final Map<String, PackageHandler> HANDLERS = new HashMap<>();

    static {
        for (PackageHandler handler : ServiceLoader.load(PackageHandler.class, Dispatch.class.getClassLoader())) {
            HANDLERS.put(handler.name().toUpperCase(Locale.ROOT), handler);
        }
    }

    /** String literals and comments, which name no call. */
    private static final Pattern QUOTED = Pattern.compile("'[^']*'|--[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern BLOCK = Pattern.compile("\\s*(?:begin|declare)\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** A name, maybe qualified (schema.package.procedure), followed by its argument list. */
    private static final Pattern CALL = Pattern.compile("([A-Za-z][\\w$#]*(?:\\s*\\.\\s*[A-Za-z][\\w$#]*)*)\\s*\\(");

    final PackageHandler handler;
    final String packageName;
    final String procedure;

    private Dispatch(PackageHandler handler, String packageName, String procedure) {
        this.handler = handler;
        this.packageName = packageName;
        this.procedure = procedure;
    }

    /** Whether the statement is a PL/SQL block, which H2 doesn't run. */
    static boolean block(String sql) {
        return BLOCK.matcher(QUOTED.matcher(sql).replaceAll(" ")).matches();
    }

    /**
     * The handler of the statement, by its first words; else the handler of the first call in the
     * statement whose package (or, for a procedure outside any package, whose name) has one; null
     * if none has.
     */
    static Dispatch find(String sql) {
        String text = QUOTED.matcher(sql).replaceAll(" ");
        String words = text.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT) + " ";
        for (Map.Entry<String, PackageHandler> handler : HANDLERS.entrySet()) {
            if (words.startsWith(handler.getKey() + " ")) {
                return new Dispatch(handler.getValue(), handler.getKey(), handler.getKey());
            }
        }
        Matcher call = CALL.matcher(text);
        while (call.find()) {
            String[] parts = call.group(1).replaceAll("\\s", "").toUpperCase(Locale.ROOT).split("\\.");
            String procedure = parts[parts.length - 1];
            String packageName = parts.length > 1 ? parts[parts.length - 2] : procedure;
            for (String name : new String[] {packageName, procedure}) {
                if (HANDLERS.containsKey(name)) {
                    return new Dispatch(HANDLERS.get(name), name, procedure);
                }
            }
        }
        return null;
    }

    /**
     * The error for a statement that neither H2 nor a handler answers, with the database's error
     * code for an unknown column (904) or table (942).
     */
    static SQLException unanswered(String sql, SQLException cause) {
        int code = cause == null ? 0 : cause.getErrorCode() == 42122 ? 904 : cause.getErrorCode() == 42102 ? 942 : 0;
        return new SQLException("The database stand-in has no answer for: " + sql
                + (cause == null ? "" : " (" + cause.getMessage() + ")"), cause == null ? null : cause.getSQLState(), code, cause);
    }

    /** Lets every handler create its tables in a database that is opened for the first time. */
    static void open(java.sql.Connection database) throws SQLException {
        for (PackageHandler handler : HANDLERS.values()) {
            handler.open(database);
        }
    }
}
