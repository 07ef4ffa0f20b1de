// Part of the database stand-in (it stands in for the PL/SQL engine running a block of package
// calls): reads the calls of a block, in order, with their arguments: literals ('text', numbers,
// NULL, TRUE, FALSE), binds (?, the IN value bound at its position) or, for anything else, its
// text. A handler whose block calls several procedures runs them one by one.
package standin.db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Plsql {

    /** A string, a comment, a bind, a (qualified) name, a number, "=>", or one other character. */
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|--[^\\n]*|/\\*.*?\\*/|\\?|"
            + "[A-Za-z][\\w$#]*(?:\\s*\\.\\s*[A-Za-z][\\w$#]*)*|\\d+(?:\\.\\d+)?|=>|\\S", Pattern.DOTALL);

    /** One call: package and procedure in upper case, and its arguments by name or position. */
    static final class Invocation {
        final String packageName;
        final String procedure;
        final Map<String, Object> named = new LinkedHashMap<>();
        final List<Object> positional = new ArrayList<>();

        Invocation(String packageName, String procedure) {
            this.packageName = packageName;
            this.procedure = procedure;
        }

        /** The argument p_<name> (or <name>) if given by name, else the one at the position (from 1). */
        Object arg(String name, int position) {
            String key = name.toUpperCase(Locale.ROOT);
            if (named.containsKey("P_" + key) || named.containsKey(key)) {
                return named.containsKey("P_" + key) ? named.get("P_" + key) : named.get(key);
            }
            return position > 0 && position <= positional.size() ? positional.get(position - 1) : null;
        }

        String string(String name, int position) {
            Object value = arg(name, position);
            return value == null ? null : value.toString();
        }

        @Override
        public String toString() {
            return packageName + "." + procedure + named + positional;
        }
    }

    private Plsql() {
    }

    /** The calls to packages (qualified names followed by an argument list) of the block, in order. */
    static List<Invocation> calls(String block, Call call) throws SQLException {
        List<String> tokens = new ArrayList<>();
        List<Integer> binds = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(block);
        int bind = 0;
        while (matcher.find()) {
            String token = matcher.group();
            if (!token.startsWith("--") && !token.startsWith("/*")) {
                tokens.add(token);
                binds.add(token.equals("?") ? ++bind : 0);
            }
        }
        List<Invocation> calls = new ArrayList<>();
        for (int i = 0; i + 1 < tokens.size(); i++) {
            String name = tokens.get(i).replaceAll("\\s", "").toUpperCase(Locale.ROOT);
            if (!name.contains(".") || !tokens.get(i + 1).equals("(") || !Character.isLetter(name.charAt(0))) {
                continue;
            }
            String[] parts = name.split("\\.");
            Invocation invocation = new Invocation(parts[parts.length - 2], parts[parts.length - 1]);
            int depth = 0;
            int start = i + 2;
            for (int j = i + 1; j < tokens.size(); j++) {
                String token = tokens.get(j);
                depth += token.equals("(") ? 1 : token.equals(")") ? -1 : 0;
                if ((depth == 1 && token.equals(",")) || depth == 0) {
                    argument(invocation, tokens.subList(start, j), binds.subList(start, j), call);
                    start = j + 1;
                }
                if (depth == 0) {
                    i = j;
                    break;
                }
            }
            calls.add(invocation);
        }
        return calls;
    }

    private static void argument(Invocation invocation, List<String> tokens, List<Integer> binds, Call call) {
        if (tokens.isEmpty()) {
            return;
        }
        if (tokens.size() > 2 && tokens.get(1).equals("=>")) {
            invocation.named.put(tokens.get(0).toUpperCase(Locale.ROOT), value(tokens.subList(2, tokens.size()),
                    binds.subList(2, binds.size()), call));
        } else {
            invocation.positional.add(value(tokens, binds, call));
        }
    }

    private static Object value(List<String> tokens, List<Integer> binds, Call call) {
        String token = tokens.get(0);
        if (tokens.size() > 1) {
            return String.join(" ", tokens);
        } else if (binds.get(0) > 0) {
            return call.in(binds.get(0));
        } else if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        } else if (token.matches("\\d.*")) {
            return new BigDecimal(token);
        } else if (token.equalsIgnoreCase("null")) {
            return null;
        } else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return Boolean.valueOf(token);
        }
        return token;
    }
}
