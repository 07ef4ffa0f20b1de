package oracle.dbtools.entrypoint;

import java.util.logging.Level;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The log sink of an entry point: warnings and worse go to its SystemState's error stream, the
 * rest to its output stream.
 */
public class EntryPointSink implements LogSink {
    protected EntryPointSink(SystemState system) {
        this.system = system;
    }

    public static EntryPointSink using(SystemState system) {
        return new EntryPointSink(system);
    }

    /**
     * @return the SystemState written to
     */
    public SystemState context() {
        return system;
    }

    /**
     * Sets this sink, and a {@link Log} writing to it, in the scope.
     *
     * @param scope the scope
     */
    public void inject(Services.Builder scope) {
        scope.set(LogSink.class, this);
        scope.set(Log.class, new LogPipe(system.clock(), this));
    }

    @Override
    public void log(Level level, String message) {
        (level.intValue() >= Level.WARNING.intValue() ? system.err() : system.out()).println(message);
    }

    private final SystemState system;
}
