// Stand-in for the script runner's context (oracle.dbtools.raptor.newscriptrunner): the settings
// and the state of one run: its connection, where it prints, its restriction level and its
// properties ("sqldev.error" is true once a command failed; "script.runner.restricted" once a
// restricted command was refused, with "script.runner.restricted.message" as the text printed).
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;

public class ScriptRunnerContext {

    private static Charset outputEncoding = StandardCharsets.UTF_8;

    private final Map<String, Object> properties = new HashMap<>();
    private Connection connection;
    private BufferedOutputStream out;
    private RunnerRestrictedLevel.Level restrictedLevel;
    private boolean verify = true;
    private boolean substitution = true;
    private boolean consumerRunning;

    /** The encoding in which every runner prints. */
    public static void setOutputEncoding(String encoding) {
        outputEncoding = Charset.forName(encoding);
    }

    static Charset outputEncoding() {
        return outputEncoding;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public void setSubstitutionOn(boolean substitution) {
        this.substitution = substitution;
    }

    /** Whether a consumer reads the output while the script runs. */
    public void consumerRuning(boolean running) {
        this.consumerRunning = running;
    }

    public void setRestrictedLevel(RunnerRestrictedLevel.Level level) {
        this.restrictedLevel = level;
    }

    RunnerRestrictedLevel.Level restrictedLevel() {
        return restrictedLevel;
    }

    public void setCurrentConnection(Connection connection) {
        this.connection = connection;
    }

    public void setOutputStreamWrapper(BufferedOutputStream out) {
        this.out = out;
    }

    public BufferedOutputStream getOutputStream() {
        return out;
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "ScriptRunnerContext[verify=" + verify + ", substitution=" + substitution + ", consumer=" + consumerRunning
                + ", restricted=" + restrictedLevel + ", " + properties + "]";
    }
}
