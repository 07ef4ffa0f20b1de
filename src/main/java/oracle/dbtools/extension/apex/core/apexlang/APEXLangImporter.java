/*
 * Turns a compilation result into a PL/SQL install block, splits that block into commands with the
 * script parser, and runs them one by one with a script runner. The runner's output and the
 * context's output both go into an in-memory buffer. The context property sqldev.error is the only
 * failure signal: it ends the loop and, once the stream is closed, turns the buffered text into an
 * execution error.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Installs a compiled APEXlang application: writes its install script, calls of
 * {@code apex_application_install} that create it and its pages in the workspace, with the
 * application id, that the connection's APEX session names, and runs it with the script runner.
 */
public class APEXLangImporter {
    public APEXLangImporter(Connection conn, ScriptRunnerContext context) {
        this.conn = conn;
        this.context = context;
    }

    /**
     * @return null if the application was installed, else what the database refused
     */
    public APEXLangSyntaxError importResult(APEXLangCompilationResult result) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Closing this buffered stream flushes it into the byte buffer, so the message read after
        // the block holds all of the output.
        try (BufferedOutputStream out = new BufferedOutputStream(output)) {
            ScriptRunner runner = new ScriptRunner(conn, out, context);
            ScriptParser parser = new ScriptParser(installScript(result));

            context.setOutputStreamWrapper(out);
            // The error flag is checked before each command, so the first failing command is the
            // last one run.
            for (ISQLCommand command = parser.next(); command != null && !Boolean.TRUE.equals(context.getProperty("sqldev.error")); command = parser.next()) {
                runner.run(command);
            }
        }
        if (!Boolean.TRUE.equals(context.getProperty("sqldev.error"))) {
            return null;
        }
        String message = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();

        // The error carries no source position, only the database's output as its message.
        return new APEXLangSyntaxError(0, 0, message, 0, "", 0, 0, null, APEXLangSyntaxError.ErrorType.EXECUTION, List.of());
    }

    /**
     * @return the error, with its place
     */
    public String formatErrors(APEXLangSyntaxError error) {
        return APEXLangTranspiler.place(error.getFileName(), error.getLine(), error.getColumn()) + error.getMessage();
    }

    static String installScript(APEXLangCompilationResult result) {
        Map<String,String> properties = result.getProperties();
        // Values are quoted by literal, so a name of Bob's app becomes 'Bob''s app' and a missing
        // alias becomes null.
        StringBuilder script = new StringBuilder("begin\n  apex_application_install.create_application(p_name => ").append(literal(properties.get("name")))
            .append(", p_alias => ").append(literal(properties.get("alias")))
            .append(", p_build_status => ").append(literal(properties.get("buildStatus")))
            .append(", p_schema => ").append(literal(properties.get("parsingSchema"))).append(");\n");

        result.getPages().forEach((page, title) -> script.append("  apex_application_install.create_page(p_page_id => ").append(page)
            .append(", p_name => ").append(literal(title)).append(");\n"));

        // The trailing slash line ends the PL/SQL block for the script parser.
        return script.append("end;\n/\n").toString();
    }

    private static String literal(String value) {
        return value == null ? "null" : "'" + value.replace("'", "''") + "'";
    }

    private final Connection conn;
    private final ScriptRunnerContext context;
}
