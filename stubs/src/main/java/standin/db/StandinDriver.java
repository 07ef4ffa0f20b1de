// The database stand-in: stands in for the database and its JDBC driver. A URL
// jdbc:standin:<name>[;seed=<script>[,<script>...]] opens the in-memory H2 database (Oracle mode)
// of that name, the same one for the life of the process; jdbc:default:connection: (the
// connection of code running inside the database) opens the one named "default". A seed script is
// a file path or a classpath resource of plain SQL, run when its database is first opened, its
// changes then written to the change logs (ChangeLog).
// Registered through META-INF/services/java.sql.Driver.
package standin.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.h2.tools.RunScript;

public class StandinDriver implements Driver {

    private static final String PREFIX = "jdbc:standin:";
    private static final String DEFAULT = "jdbc:default:connection";
    private static final Set<String> OPENED = new HashSet<>();

    static {
        // DriverManager loads the class through META-INF/services; the driver registers itself.
        try {
            DriverManager.registerDriver(new StandinDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith(PREFIX) || url.startsWith(DEFAULT));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.startsWith(PREFIX) ? url.substring(PREFIX.length()).split(";") : new String[] {"default"};
        String[] seeds = {};
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].startsWith("seed=")) {
                throw new SQLException("Unknown option of the database stand-in: " + parts[i] + " in " + url);
            }
            seeds = parts[i].substring("seed=".length()).split(",");
        }
        Properties user = new Properties();
        user.setProperty("user", "sa");
        Connection database = new org.h2.Driver().connect("jdbc:h2:mem:" + parts[0]
                + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY,VALUE", user);
        synchronized (OPENED) {
            if (OPENED.add(parts[0])) {
                try {
                    Dispatch.open(database);
                    for (String seed : seeds) {
                        try (Reader script = script(seed)) {
                            RunScript.execute(database, script);
                            ChangeLog.end(database, true);
                        } catch (IOException e) {
                            throw new SQLException("Cannot read the seed script " + seed + ": " + e.getMessage(), e);
                        }
                    }
                } catch (SQLException e) {
                    database.close();
                    throw e;
                }
            }
        }
        return StandinConnection.open(database);
    }

    /** The seed script: a file, else a classpath resource. */
    private static Reader script(String seed) throws IOException {
        if (Files.isRegularFile(Path.of(seed))) {
            return Files.newBufferedReader(Path.of(seed), StandardCharsets.UTF_8);
        }
        InputStream resource = StandinDriver.class.getClassLoader().getResourceAsStream(seed.replaceFirst("^/", ""));
        if (resource == null) {
            throw new IOException("no such file or classpath resource");
        }
        return new InputStreamReader(resource, StandardCharsets.UTF_8);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
