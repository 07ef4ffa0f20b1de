package examples;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

import oracle.dbtools.cel.CelLexer;
import oracle.dbtools.cel.CelParser;
import oracle.dbtools.cel.FuncReplaceVisitor;

/**
 * Example for the rule expressions (oracle.dbtools.cel): reads a file of rules, one a line, and
 * prints each rule's SQL, or its first syntax error (line and column within the rule) in place of
 * the SQL.
 *
 * <pre>java -cp target/server.jar examples.CelExample examples/data/cel/rules.txt</pre>
 */
public class CelExample {

    public static void main(String[] args) throws Exception {
        for (String rule : Files.readAllLines(Paths.get(args[0]))) {
            if (rule.isBlank()) {
                continue;
            }
            System.out.println("# " + rule);
            System.out.println(sql(rule));
        }
    }

    /** The rule's SQL, or its syntax error. */
    static String sql(String rule) {
        StringBuilder error = new StringBuilder();
        BaseErrorListener listener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int column,
                    String msg, RecognitionException e) {
                if (error.length() == 0) {
                    error.append("syntax error at ").append(line).append(':').append(column + 1).append(": ").append(msg);
                }
            }
        };
        CelLexer lexer = new CelLexer(CharStreams.fromString(rule));
        lexer.removeErrorListeners();
        lexer.addErrorListener(listener);
        CelParser parser = new CelParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
        CelParser.ExprContext expr = parser.expr();
        // A rule is one expression: text left after it is an error too.
        Token rest = parser.getCurrentToken();
        if (rest.getType() != Token.EOF) {
            parser.notifyErrorListeners(rest, "extraneous input '" + rest.getText() + "' expecting <EOF>", null);
        }
        return error.length() > 0 ? error.toString() : (String) new FuncReplaceVisitor(false, true, 1).visit(expr);
    }
}
