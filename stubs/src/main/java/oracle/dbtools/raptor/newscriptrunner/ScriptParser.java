// Stand-in for the script runner's parser (oracle.dbtools.raptor.newscriptrunner): splits a
// script into SQL statements (ended by ';' at a line's end, or by a line holding only '/'), PL/SQL
// blocks (DECLARE/BEGIN/CREATE PROCEDURE ..., ended by a line holding only '/'), comments, blank
// lines and one-line commands of the runner itself (SET, SHOW, PROMPT, HOST, ...).
package oracle.dbtools.raptor.newscriptrunner;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;

public class ScriptParser {

    private static final Pattern PLSQL = Pattern.compile("(?is)(declare|begin|<<)\\b.*|create\\s+(or\\s+replace\\s+)?"
            + "((non)?editionable\\s+)?(function|procedure|package|trigger|type|library)\\b.*");
    private static final Set<String> SQL = Set.of("select", "insert", "update", "delete", "merge", "with", "create",
            "alter", "drop", "grant", "revoke", "truncate", "comment", "commit", "rollback", "savepoint", "lock", "call",
            "explain", "analyze", "purge", "rename", "flashback", "audit", "noaudit", "(");
    private static final Map<String, StmtSubType> COMMANDS = Map.ofEntries(Map.entry("rem", StmtSubType.G_S_COMMENT_PLUS),
            Map.entry("remark", StmtSubType.G_S_COMMENT_PLUS), Map.entry("pro", StmtSubType.G_S_PROMPT),
            Map.entry("prompt", StmtSubType.G_S_PROMPT), Map.entry("def", StmtSubType.G_S_DEFINE),
            Map.entry("define", StmtSubType.G_S_DEFINE), Map.entry("undef", StmtSubType.G_S_UNDEFINE),
            Map.entry("undefine", StmtSubType.G_S_UNDEFINE), Map.entry("var", StmtSubType.G_S_VARIABLE),
            Map.entry("variable", StmtSubType.G_S_VARIABLE), Map.entry("print", StmtSubType.G_S_PRINT),
            Map.entry("exec", StmtSubType.G_S_EXECUTE), Map.entry("execute", StmtSubType.G_S_EXECUTE),
            Map.entry("desc", StmtSubType.G_S_DESCRIBE), Map.entry("describe", StmtSubType.G_S_DESCRIBE),
            Map.entry("help", StmtSubType.G_S_HELP), Map.entry("timing", StmtSubType.G_S_TIMING),
            Map.entry("show", StmtSubType.G_S_SHOW), Map.entry("delimiter", StmtSubType.G_S_DELIMITER),
            Map.entry("use", StmtSubType.G_S_USE));
    /** SET options, by their full name; an abbreviation of three letters or more also names one. */
    /** Sorted, so an abbreviation that fits several options (tim, esc) always takes the first. */
    private static final Map<String, StmtSubType> SET = new TreeMap<>(Map.ofEntries(Map.entry("appinfo", StmtSubType.G_S_SET_APPINFO),
            Map.entry("blockterminator", StmtSubType.G_S_SET_BLO), Map.entry("ddl", StmtSubType.G_S_SET_DDL),
            Map.entry("autotrace", StmtSubType.G_S_SET_AUTOTRACE),
            Map.entry("colinvisible", StmtSubType.G_S_SET_COLINVISIBLE), Map.entry("define", StmtSubType.G_S_SET_DEFINE),
            Map.entry("echo", StmtSubType.G_S_SET_ECHO), Map.entry("feedback", StmtSubType.G_S_SET_FEEDBACK),
            Map.entry("escape", StmtSubType.G_S_SET_ESCAPE), Map.entry("escchar", StmtSubType.G_S_SET_ESCCHAR),
            Map.entry("getpage", StmtSubType.G_S_SET_GETPAGE), Map.entry("owa", StmtSubType.G_S_SET_OWA),
            Map.entry("role", StmtSubType.G_S_SET_ROLE), Map.entry("scan", StmtSubType.G_S_SET_SCAN),
            Map.entry("serveroutput", StmtSubType.G_S_SET_SERVEROUTPUT), Map.entry("time", StmtSubType.G_S_SET_TIME),
            Map.entry("timing", StmtSubType.G_S_SET_TIMING), Map.entry("transaction", StmtSubType.G_S_SET_TRANSACTION),
            Map.entry("verify", StmtSubType.G_S_SET_VERIFY), Map.entry("constraints", StmtSubType.G_S_SET_CONSTRAINT),
            Map.entry("errorlogging", StmtSubType.G_S_SET_ERROR_LOGGING),
            Map.entry("sqlblanklines", StmtSubType.G_S_SET_SQLBL)));

    private final String[] lines;
    private int line;

    public ScriptParser(String script) {
        lines = script.split("\\r?\\n", -1);
        // the line after a script's final line break is not a blank line of the script
        if (script.endsWith("\n")) {
            lines[lines.length - 1] = null;
        }
    }

    /** The next command of the script, or null at its end. */
    public ISQLCommand next() {
        if (line >= lines.length || lines[line] == null) {
            return null;
        }
        String first = lines[line++];
        String trimmed = first.trim();
        String word = trimmed.split("[\\s;]+", 2)[0].toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return new SQLCommand(StmtType.G_C_EMPTYLINE, StmtSubType.G_S_UNKNOWN, first);
        }
        if (trimmed.startsWith("--")) {
            return new SQLCommand(StmtType.G_C_COMMENT, StmtSubType.G_S_UNKNOWN, first);
        }
        if (trimmed.startsWith("/*")) {
            StringBuilder text = new StringBuilder(first);
            while (!text.toString().trim().endsWith("*/") && line < lines.length && lines[line] != null) {
                text.append('\n').append(lines[line++]);
            }
            return new SQLCommand(StmtType.G_C_MULTILINECOMMENT, StmtSubType.G_S_UNKNOWN, text.toString());
        }
        if (trimmed.equals("/")) {
            return new SQLCommand(StmtType.G_C_SQLPLUS, StmtSubType.G_S_SLASH, first);
        }
        if (PLSQL.matcher(trimmed).matches()) {
            return new SQLCommand(StmtType.G_C_PLSQL, StmtSubType.G_S_UNKNOWN, statement(first, false));
        }
        if (SQL.contains(word) || trimmed.startsWith("(")) {
            return new SQLCommand(StmtType.G_C_SQL, StmtSubType.G_S_UNKNOWN, statement(first, true));
        }
        if (word.equals("set")) {
            String[] words = trimmed.toLowerCase(Locale.ROOT).split("\\s+");
            StmtSubType option = StmtSubType.G_S_UNKNOWN;
            for (Map.Entry<String, StmtSubType> entry : SET.entrySet()) {
                if (words.length > 1 && words[1].length() >= 3 && entry.getKey().startsWith(words[1])) {
                    option = entry.getValue();
                    break;
                }
            }
            return new SQLCommand(StmtType.G_C_SQLPLUS, option, trimmed);
        }
        return new SQLCommand(StmtType.G_C_SQLPLUS, COMMANDS.getOrDefault(word, StmtSubType.G_S_UNKNOWN), trimmed);
    }

    /**
     * The statement that starts with the line: up to a line holding only '/', or for SQL also up to
     * a ';' that ends a line outside quotes and comments (the ';' is left off).
     */
    private String statement(String first, boolean sql) {
        StringBuilder text = new StringBuilder();
        boolean quoted = false;
        String current = first;
        while (true) {
            int comment = current.length();
            for (int i = 0; i < comment; i++) {
                if (current.charAt(i) == '\'') {
                    quoted = !quoted;
                } else if (!quoted && current.startsWith("--", i)) {
                    comment = i;
                }
            }
            String code = current.substring(0, comment);
            if (sql && !quoted && code.stripTrailing().endsWith(";")) {
                text.append(code, 0, code.stripTrailing().length() - 1);
                return text.toString();
            }
            text.append(current);
            if (line >= lines.length || lines[line] == null) {
                return text.toString();
            }
            current = lines[line++];
            if (!quoted && current.trim().equals("/")) {
                return text.toString();
            }
            text.append('\n');
        }
    }
}
