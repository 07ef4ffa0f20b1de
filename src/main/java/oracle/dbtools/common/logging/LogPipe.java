/*
 * Bridges java.util.logging to a LogSink: it builds a fresh anonymous logger and adds one handler,
 * which writes the clock's instant, the level name and the message, plus any stack trace, and
 * hands that text and the level to the sink.
 */
package oracle.dbtools.common.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Clock;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A log that writes each message, stamped with the clock's time, to a {@link LogSink}.
 */
public class LogPipe extends Log {
    public LogPipe(Clock clock, LogSink sink) {
        super(logger(clock, sink));
    }

    private static Logger logger(Clock clock, LogSink sink) {
        Logger logger = Logger.getAnonymousLogger();

        // Without this, records would also reach the root logger's handlers and be written twice.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringWriter text = new StringWriter();

                // The message is used raw, so parameters such as {0} are not substituted.
                text.append(clock.instant().toString()).append(' ').append(record.getLevel().getName()).append(' ').append(record.getMessage());
                if (record.getThrown() != null) {
                    text.append(System.lineSeparator());
                    record.getThrown().printStackTrace(new PrintWriter(text));
                }
                sink.log(record.getLevel(), text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        return logger;
    }
}
