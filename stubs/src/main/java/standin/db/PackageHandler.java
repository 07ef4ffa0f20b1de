// Part of the database stand-in (it stands in for the database's PL/SQL packages): one class per
// database package answers the blocks and calls that name the package. Handlers are found with
// java.util.ServiceLoader: each is listed in
// stubs/src/main/resources/META-INF/services/standin.db.PackageHandler.
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface PackageHandler {

    /**
     * The database package this class answers, as the SQL names it (case does not matter), e.g.
     * OBAAS for OBAAS.OBAAS_AUTH_ADD_USER(...); for a procedure outside any package, its name; for
     * a statement that H2 doesn't have, its first words, e.g. CREATE HYBRID VECTOR INDEX.
     */
    String name();

    /**
     * Creates the tables the package keeps its state in. Runs once for each database, when it is
     * first opened and before its seed scripts, so a seed can fill them.
     */
    default void open(Connection database) throws SQLException {
    }

    /**
     * Answers one statement: reads the IN binds, works on the tables, sets the OUT binds (or a
     * result, for a query). A procedure it doesn't know: throw call.unanswered().
     */
    void call(Call call) throws SQLException;
}
