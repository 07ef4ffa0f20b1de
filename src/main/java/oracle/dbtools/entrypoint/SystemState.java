package oracle.dbtools.entrypoint;

import java.io.PrintStream;
import java.time.Clock;

/**
 * The state of the process the server runs in: its output and error streams, its arguments and
 * its clock.
 */
public final class SystemState {
    private SystemState(Builder builder) {
        this.out = builder.out;
        this.err = builder.err;
        this.args = builder.args;
    }

    /**
     * @return the process's state: System.out, System.err, no arguments
     */
    public static SystemState getInstance() {
        return INSTANCE;
    }

    /**
     * @return a builder holding this state
     */
    public Builder modify() {
        return new Builder().out(out).err(err).args(args);
    }

    public PrintStream out() {
        return out;
    }

    public PrintStream err() {
        return err;
    }

    public Clock clock() {
        return Clock.systemUTC();
    }

    /**
     * Builds a SystemState.
     */
    public static final class Builder {
        public Builder out(PrintStream out) {
            this.out = out;

            return this;
        }

        public Builder err(PrintStream err) {
            this.err = err;

            return this;
        }

        public Builder args(String[] args) {
            this.args = args.clone();

            return this;
        }

        public SystemState build() {
            return new SystemState(this);
        }

        private PrintStream out;
        private PrintStream err;
        private String[] args;
    }

    private static final SystemState INSTANCE = new Builder().out(System.out).err(System.err).args(new String[0]).build();

    private final PrintStream out;
    private final PrintStream err;
    private final String[] args;
}
