/*
 * Wraps a java.util.logging logger: finest messages, and throwables logged at FINEST or WARNING
 * with their text as message and the stack trace attached.
 */
package oracle.spatial.util;

import java.util.logging.Level;

/**
 * Logging for this package, over java.util.logging.
 */
public class Logger {
    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    /**
     * Each call builds a new wrapper; java.util.logging shares one logger per name.
     */
    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void finest(String message) {
        logger.finest(message);
    }

    public void finest(Throwable t) {
        logger.log(Level.FINEST, t.toString(), t);
    }

    public void warn(Throwable t) {
        logger.log(Level.WARNING, t.toString(), t);
    }
}
