// Part of the database stand-in (it stands in for a connection of the database driver,
// oracle.jdbc.OracleConnection): hands its statements to StandinStatement and everything else to
// the H2 connection underneath; setSchema makes the schema the session's current one; commit and
// rollback end the transaction with its change log (ChangeLog).
package standin.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

final class StandinConnection implements InvocationHandler {

    private final Connection database;

    private StandinConnection(Connection database) {
        this.database = database;
    }

    static OracleConnection open(Connection database) {
        return (OracleConnection) Proxy.newProxyInstance(StandinConnection.class.getClassLoader(),
                new Class<?>[] {OracleConnection.class}, new StandinConnection(database));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "prepareStatement":
            return StandinStatement.open(proxy, database, method, args, OraclePreparedStatement.class);
        case "prepareCall":
            return StandinStatement.open(proxy, database, method, args, OracleCallableStatement.class);
        case "createStatement":
            return StandinStatement.open(proxy, database, method, args, Statement.class);
        case "commit":
            ChangeLog.end(database, true);
            return null;
        case "createOracleArray":
            return new ARRAY(new ArrayDescriptor((String) args[0]), args[1]);
        case "setSchema":
            // the current schema: names resolve in it first, then in PUBLIC, where the catalog views
            // and the packages' tables are, as the database's public synonyms find them
            database.setSchema((String) args[0]);
            try (Statement stmt = database.createStatement()) {
                stmt.execute("set schema_search_path \"" + ((String) args[0]).replace("\"", "\"\"") + "\", PUBLIC");
            }
            return null;
        case "rollback":
            if (args == null) {
                ChangeLog.end(database, false);
                return null;
            }
            return StandinStatement.delegate(proxy, database, method, args);
        default:
            return StandinStatement.delegate(proxy, database, method, args);
        }
    }
}
