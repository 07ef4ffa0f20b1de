// Stand-in for the script runner's restriction levels (oracle.dbtools.raptor.newscriptrunner):
// at a level, the runner refuses its commands that reach outside the database (HOST, SPOOL,
// CONNECT, ...).
package oracle.dbtools.raptor.newscriptrunner.restricted;

public final class RunnerRestrictedLevel {

    private RunnerRestrictedLevel() {
    }

    public enum Level {
        /** the strictest: only SQL, PL/SQL and the runner's harmless commands */
        R4
    }
}
