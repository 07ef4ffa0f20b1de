/*
 * Builds script runner contexts and decides which parsed commands a restricted runner may execute.
 * allowedCommand is the gatekeeper and tries three checks in turn. It first accepts by statement
 * class, then by a leading word that abbreviates "information", then by a fixed list of statement
 * subtypes. SHOW commands are further limited to the keywords in SHOW_ALLOWED_COMMANDS.
 * restrictedMessage builds the rejection text, preferring a message stored in the context's
 * properties and otherwise quoting the rejected command.
 */
package oracle.dbtools.common.util;

import java.sql.Connection;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;

public final class ScriptRunnerContexts {
    private static final String UTF_8="UTF-8";
    private static final String DEFAULT_RESTRICTED_MESSAGE = "SP2-0738: Restricted command: operation not available.";
    /**
     * Every abbreviation of "information" from four letters up, plus "info+". It is matched
     * exactly against a command's first word after lowercasing.
     */
    private static final Set<String> ALLOWED_SQLCL_COMMANDS = Set.of(
        "info",
        "infor",
        "inform",
        "informa",
        "informat",
        "informati",
        "informatio",
        "information",
        "info+"
    );
    /**
     * Matched exactly against the second word of a SHOW command, so each accepted abbreviation is
     * listed on its own. A form not listed, such as "serv", is rejected.
     */
    private static final Set<String> SHOW_ALLOWED_COMMANDS = Set.of(
        "appi",
        "appin",
        "appinf",
        "appinfo",
        "autot",
        "autotr",
        "autotra",
        "autotrac",
        "autotrace",
        "blo",
        "blockterminator",
        "copyc",
        "copyco",
        "copycom",
        "copycomm",
        "copycommi",
        "copycommit",
        "colinvi",
        "colinvis",
        "colinvisi",
        "colinvisib",
        "colinvisibl",
        "colinvisible",
        "def",
        "defi",
        "defin",
        "define",
        "defines",
        "desc",
        "descr",
        "descri",
        "describ",
        "describe",
        "echo",
        "edition",
        "err",
        "erro",
        "error",
        "errors",
        "errorl",
        "errorlo",
        "errorlog",
        "errorlogg",
        "errorloggi",
        "errorloggin",
        "errorlogging",
        "binds",
        "con",
        "conc",
        "conca",
        "concat",
        "esc",
        "esca",
        "escap",
        "escape",
        "feed",
        "feedb",
        "feedba",
        "feedbac",
        "feedback",
        "parameter",
        "parameters",
        "pdbs",
        "recyc",
        "recycl",
        "recycle",
        "recycleb",
        "recyclebi",
        "recyclebin",
        "serverout",
        "serveroutp",
        "serveroutpu",
        "serveroutput",
        "show",
        "showmode",
        "sga",
        "space",
        "sqlbl",
        "sqlblanklines",
        "sqlcode",
        "timi",
        "timin",
        "timing",
        "user",
        "ver",
        "veri",
        "verif",
        "verify"
    );

    private ScriptRunnerContexts() {
    }

    public static ScriptRunnerContext runtimeRestricted(Connection conn) {
        // The system-out property is set and the restriction level is R4.
        return create(conn, true, RunnerRestrictedLevel.Level.R4);
    }

    public static ScriptRunnerContext installerRuntime(Connection conn) {
        // No restriction level and no system-out property are set.
        return create(conn, false, null);
    }

    private static ScriptRunnerContext create(Connection conn, boolean systemOut, RunnerRestrictedLevel.Level restrictedLevel) {
        ScriptRunnerContext scriptContext = new ScriptRunnerContext();
        // This setter is called on the class rather than on the new instance.
        ScriptRunnerContext.setOutputEncoding(UTF_8);
        scriptContext.setVerify(false);
        if (systemOut) {
            scriptContext.putProperty("script.runner.using.systemout", true);
        }
        
        scriptContext.consumerRuning(true);
        if (restrictedLevel != null) {
            scriptContext.setRestrictedLevel(restrictedLevel);
        }
        scriptContext.setCurrentConnection(conn);
        return scriptContext;
    }

    public static boolean restrictedCommandEncountered(ScriptRunnerContext scriptContext) {
        // True only when the property holds Boolean.TRUE, so a missing property or one of another
        // type gives false.
        return Boolean.TRUE.equals(scriptContext.getProperty("script.runner.restricted"));
    }

    public static boolean isLegacyUnknownCommand(ISQLCommand sqlCommand) {
        // Null commands and any subtype other than G_S_UNKNOWN return false.
        if (sqlCommand == null || sqlCommand.getStmtSubType() != SQLCommand.StmtSubType.G_S_UNKNOWN) {
            return false;
        }
        return !allowedSqlclCommandText(sqlCommand);
    }

    public static String restrictedMessage(ScriptRunnerContext scriptContext) {
        return restrictedMessage(scriptContext, null);
    }

    /**
     * Three cases fall back to the per-command default message: a null context, an empty stored
     * message, or a stored message equal to the default once trimmed. For example, a stored
     * default with the command "host ls" yields a message quoting "host ls".
     */
    public static String restrictedMessage(ScriptRunnerContext scriptContext, ISQLCommand sqlCommand) {
        if (scriptContext == null) {
            return defaultRestrictedMessage(sqlCommand);
        }
        String message = (String) scriptContext.getProperty("script.runner.restricted.message");
        if (NullOrEmpty.nullOrEmpty(message)) {
            return defaultRestrictedMessage(sqlCommand);
        }
        if (DEFAULT_RESTRICTED_MESSAGE.equals(message.trim())) {
            return defaultRestrictedMessage(sqlCommand);
        }
        return message;
    }

    public static boolean allowedCommand(ISQLCommand sqlCommand) {
        if (sqlCommand == null) {
            return false;
        }
        // The statement class is checked first, so SQL, PL/SQL, JDBC, comments and blank lines
        // pass whatever their subtype.
        SQLCommand.StmtType stmtClass = sqlCommand.getStmtClass();
        if (stmtClass != null) {
            switch (stmtClass) {
            case G_C_EMPTYLINE:
            case G_C_COMMENT:
            case G_C_MULTILINECOMMENT:
            case G_C_OLDCOMMENT:
            case G_C_SQL:
            case G_C_PLSQL:
            case G_C_JDBC:
                return true;
            default:
                break;
            }
        }
        // Runs before the subtype check so that "info" commands pass even when their subtype is
        // not on the list.
        if (allowedSqlclCommandText(sqlCommand)) {
            return true;
        }
        SQLCommand.StmtSubType stmtSubType = sqlCommand.getStmtSubType();
        if (stmtSubType == null) {
            return false;
        }
        switch (stmtSubType) {
        case G_S_COMMENT_PLUS:
        case G_S_PROMPT:
        case G_S_DEFINE:
        case G_S_UNDEFINE:
        case G_S_VARIABLE:
        case G_S_PRINT:
        case G_S_TOSUB:
        case G_S_SLASH:
        case G_S_EXECUTE:
        case G_S_PLSQLLABEL:
        case G_S_CTAS:
        case G_S_DESCRIBE:
        case G_S_HELP:
        case G_S_TIMING:
        case G_S_SET_APPINFO:
        case G_S_SET_BLO:
        case G_S_SET_DDL:
        case G_S_SET_AUTOTRACE:
        case G_S_SET_COLINVISIBLE:
        case G_S_SET_DEFINE:
        case G_S_SET_ECHO:
        case G_S_SET_FEEDBACK:
        case G_S_SET_ESCAPE:
        case G_S_SET_ESCCHAR:
        case G_S_SET_GETPAGE:
        case G_S_SET_OWA:
        case G_S_SET_ROLE:
        case G_S_SET_SCAN:
        case G_S_SET_SERVEROUTPUT:
        case G_S_SET_TIME:
        case G_S_SET_TIMING:
        case G_S_SET_TRANSACTION:
        case G_S_SET_VERIFY:
        case G_S_SET_CONSTRAINT:
        case G_S_SET_ERROR_LOGGING:
        case G_S_SET_SQLBL:
            return true;
        case G_S_SHOW:
            // "show user" splits into "show" and "user" and passes. A bare "show" has fewer than
            // two words and is rejected.
            return allowedShowCommand(sqlCommand.getLoweredTrimmedSQL());
        default:
            return false;
        }
    }

    public static boolean allowedMySQLCommand(ISQLCommand sqlCommand) {
        // Accepts everything allowedCommand does, and adds SHOW with any keyword, DELIMITER and
        // USE.
        if (allowedCommand(sqlCommand)) {
            return true;
        }
        if (sqlCommand == null) {
            return false;
        }
        SQLCommand.StmtSubType stmtSubType = sqlCommand.getStmtSubType();
        if (stmtSubType == null) {
            return false;
        }
        switch (stmtSubType) {
        case G_S_SHOW:
        case G_S_DELIMITER:
        case G_S_USE:
            return true;
        default:
            return false;
        }
    }

    private static String defaultRestrictedMessage(ISQLCommand sqlCommand) {
        if (sqlCommand == null) {
            return DEFAULT_RESTRICTED_MESSAGE;
        }
        // Uses the raw SQL when the lowered, trimmed text is empty, and uses the bare default
        // message when both are empty.
        String commandText = sqlCommand.getLoweredTrimmedSQL();
        if (NullOrEmpty.nullOrEmpty(commandText)) {
            commandText = sqlCommand.getSql();
        }
        if (NullOrEmpty.nullOrEmpty(commandText)) {
            return DEFAULT_RESTRICTED_MESSAGE;
        }
        return String.format("SP2-0738: Restricted command: \n\"%s\"\nnot available", commandText.trim());
    }

    private static boolean allowedSqlclCommandText(ISQLCommand sqlCommand) {
        if (sqlCommand == null) {
            return false;
        }
        String sql = sqlCommand.getLoweredTrimmedSQL();
        if (NullOrEmpty.nullOrEmpty(sql)) {
            sql = sqlCommand.getSql();
        }
        if (NullOrEmpty.nullOrEmpty(sql)) {
            return false;
        }
        // The split limit of 2 keeps only the first word separate. For "INFO+ emp", tokens[0] is
        // "info+" after lowercasing, which matches.
        String[] tokens = sql.trim().split("\\s+", 2);
        if (tokens.length == 0) {
            return false;
        }
        return ALLOWED_SQLCL_COMMANDS.contains(tokens[0].toLowerCase());
    }

    private static boolean allowedShowCommand(String sql) {
        if (NullOrEmpty.nullOrEmpty(sql)) {
            return false;
        }
        // There is no lowercasing here, so the caller passes already-lowered text. The limit of 3
        // leaves any text after the keyword in a third token that is not checked.
        String[] tokens = sql.trim().split("\\s+", 3);
        if (tokens.length < 2 || !"show".equals(tokens[0])) {
            return false;
        }
        return SHOW_ALLOWED_COMMANDS.contains(tokens[1]);
    }

}
