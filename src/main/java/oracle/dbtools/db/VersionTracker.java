package oracle.dbtools.db;

import oracle.dbtools.common.utils.Version;

/**
 * Checks that a database's version lies in a range.
 */
public final class VersionTracker {
    private VersionTracker() {
    }

    /**
     * @param version the version
     *
     * @param below the first version past the range, or null for none
     *
     * @param atLeast the first version of the range
     *
     * @return whether the version is at least atLeast and, if below is given, lower than it
     */
    public static boolean checkVersion(Version version, Version below, Version atLeast) {
        return version.compareTo(atLeast) >= 0 && (below == null || version.compareTo(below) < 0);
    }
}
