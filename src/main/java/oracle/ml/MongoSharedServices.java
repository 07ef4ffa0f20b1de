package oracle.ml;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * What all connections of the document-store API share: the settings and the database the
 * handlers connect to.
 */
public class MongoSharedServices {
    private final MongoConfiguration conf;
    private final String jdbcUrl;

    public MongoSharedServices(MongoConfiguration conf, String jdbcUrl) {
        this.conf = conf;
        this.jdbcUrl = jdbcUrl;
    }

    public MongoConfiguration getMongoConfiguration() {
        return conf;
    }

    /** A new connection to the database; the caller closes it. */
    Connection getConnection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl);
    }
}
