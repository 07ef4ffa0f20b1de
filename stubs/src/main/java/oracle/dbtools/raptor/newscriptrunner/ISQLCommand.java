// Stand-in for the script runner's parsed command (oracle.dbtools.raptor.newscriptrunner): one
// statement, block or client command of a script, with its class and sub type.
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {

    SQLCommand.StmtType getStmtClass();

    SQLCommand.StmtSubType getStmtSubType();

    /** The command's text, trimmed and in lower case. */
    String getLoweredTrimmedSQL();

    /** The command's text as the script has it, without the terminating ';' or '/'. */
    String getSql();
}
