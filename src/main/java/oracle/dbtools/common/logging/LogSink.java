package oracle.dbtools.common.logging;

import java.util.logging.Level;

/**
 * Where log messages are written.
 */
public interface LogSink {
    /**
     * @param level the message's level
     *
     * @param message the formatted message
     */
    void log(Level level, String message);
}
