/*
 * Wraps a java.util.logging Logger so that each level from SEVERE to FINEST has a message overload
 * and a Throwable overload, with the Throwable overloads sharing one helper.
 */
package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log that plug-ins write to, over a {@link Logger}.
 */
public class Log {
    /**
     * Constructs a log writing to the given logger.
     *
     * @param logger the logger
     */
    public Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * Passes straight to the logger, so callers can check a level before building an expensive
     * message.
     */
    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public void severe(String message) {
        logger.log(Level.SEVERE, message);
    }

    /**
     * Each Throwable overload uses the throwable's string form as the message and attaches the
     * throwable itself to the log record.
     */
    public void severe(Throwable t) {
        log(Level.SEVERE, t);
    }

    public void warning(String message) {
        logger.log(Level.WARNING, message);
    }

    public void warning(Throwable t) {
        log(Level.WARNING, t);
    }

    public void info(String message) {
        logger.log(Level.INFO, message);
    }

    public void info(Throwable t) {
        log(Level.INFO, t);
    }

    public void fine(String message) {
        logger.log(Level.FINE, message);
    }

    public void fine(Throwable t) {
        log(Level.FINE, t);
    }

    public void finer(String message) {
        logger.log(Level.FINER, message);
    }

    public void finer(Throwable t) {
        log(Level.FINER, t);
    }

    public void finest(String message) {
        logger.log(Level.FINEST, message);
    }

    public void finest(Throwable t) {
        log(Level.FINEST, t);
    }

    private void log(Level level, Throwable t) {
        // String.valueOf turns a null throwable into the text "null" instead of throwing, and the
        // throwable is passed on as the record's thrown value.
        logger.log(level, String.valueOf(t), t);
    }

    private final Logger logger;
}
