package oracle.dbtools.common.di;

import java.util.logging.Logger;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The log used when a scope provides none: the {@code oracle.dbtools} java.util.logging logger.
 */
public final class FallbackLog {
    private FallbackLog() {
    }

    public static Log log() {
        return LOG;
    }

    private static final Log LOG = new Log(Logger.getLogger("oracle.dbtools"));
}
