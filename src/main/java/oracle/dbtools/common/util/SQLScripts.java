/*
 * Runs a script's text against a JDBC connection through a restricted script runner and returns
 * everything the runner writes, collected in an in-memory buffer. Both public methods build the
 * same context through constructScriptRunnerContext and parse the script one command at a time.
 * Each command must pass ScriptRunnerContexts.allowedCommand before it runs, and the loop stops at
 * the first one that fails. execute reports a rejected command by throwing IOException.
 * executeWithResponse returns a false pair instead, and it also stops after the first command that
 * sets the "sqldev.error" property.
 */
package oracle.dbtools.common.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class SQLScripts {


    public static String execute(Connection conn, String script) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BufferedOutputStream out = new BufferedOutputStream(bytes)){
            ScriptRunnerContext scriptContext = constructScriptRunnerContext(conn, out);
            ScriptRunner runner = new ScriptRunner(conn, out, scriptContext);
            ScriptParser parser=new ScriptParser(script);
            runner.setOut(scriptContext.getOutputStream());
            ISQLCommand sqlcmd=null;
            while ((sqlcmd=parser.next())!=null) {
                if (!ScriptRunnerContexts.allowedCommand(sqlcmd)) {
                    // Commands before the rejected one have already run against the connection,
                    // and throwing here does not undo them.
                    throw new IOException(ScriptRunnerContexts.restrictedMessage(null, sqlcmd));
                }
                runner.run(sqlcmd);
            }		
        }
        return Text.toString(bytes.toByteArray());
    }
    
    /**
     * executeWithResponse returns a pair with boolean and a string. The boolean is true if there are no errors (sql error) otherwise false
     * @param conn
     * @param script
     * @return Pair<Boolean, String> - if the Boolean is true then the String contains the output (encoded output) of the execution. If the Boolean is false then the String contains the error 
     * @throws IOException
     */
    public static Pair<Boolean, String> executeWithResponse(Connection conn, String script) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BufferedOutputStream out = new BufferedOutputStream(bytes)){
            ScriptRunnerContext scriptContext = constructScriptRunnerContext(conn, out);
            ScriptRunner runner = new ScriptRunner(conn, out, scriptContext);
            ScriptParser parser=new ScriptParser(script);
            scriptContext.setOutputStreamWrapper(out);
            runner.setOut(scriptContext.getOutputStream());
            ISQLCommand sqlcmd=null;
            while ((sqlcmd=parser.next())!=null) {
                if (!ScriptRunnerContexts.allowedCommand(sqlcmd)) {
                    // The pair holds the restriction message rather than script output, and
                    // commands before this one have already executed.
                    return new Pair<>(false, ScriptRunnerContexts.restrictedMessage(null, sqlcmd));
                }
                
                runner.run(sqlcmd);
                // The error flag is read after every command, and a null property counts as no
                // error.
                Boolean hasErrors = (Boolean) scriptContext.getProperties().get("sqldev.error");
                if( hasErrors != null && hasErrors == true ) {
                    // The return happens inside the try, before the stream is closed, so it must
                    // be flushed here or buffered output would be missing from the bytes.
                    out.flush();
                    return new Pair<>(false, Text.toString(bytes.toByteArray()));
                }
            }          
        }
        return new Pair<>(true, Text.toString(bytes.toByteArray()));
    }

    /**
     * The context is restricted at level R4, has substitution turned off, and writes through the
     * given buffered stream.
     */
    static ScriptRunnerContext constructScriptRunnerContext(Connection conn, BufferedOutputStream out) {
        ScriptRunnerContext scriptContext=ScriptRunnerContexts.runtimeRestricted(conn);
        scriptContext.setSubstitutionOn(false);
        scriptContext.setOutputStreamWrapper(out);
        return scriptContext;
    }

}
