package oracle.dbtools.common.environment;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The Oracle base folder, where the database tools keep their files: the {@code oracle.base}
 * setting, else the environment's {@code ORACLE_BASE}, else {@code oracle} in the user's home.
 */
@Provides
public class OracleBase {
    @Inject
    public OracleBase(@Optional @Named("oracle.base") String path) {
        String base = path != null ? path : System.getenv("ORACLE_BASE");

        this.path = base != null ? Path.of(base) : Path.of(System.getProperty("user.home"), "oracle");
    }

    public Path path() {
        return path;
    }

    @Override
    public String toString() {
        return path.toString();
    }

    private final Path path;
}
