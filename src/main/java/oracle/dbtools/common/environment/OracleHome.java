package oracle.dbtools.common.environment;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The Oracle home whose database software the server runs: the {@code oracle.home} setting, else
 * the environment's {@code ORACLE_HOME}.
 */
@Provides
public class OracleHome {
    /**
     * @throws ServiceUnavailableException if neither names a home
     */
    @Inject
    public OracleHome(@Optional @Named("oracle.home") String path) {
        String home = path != null ? path : System.getenv("ORACLE_HOME");

        if (home == null) {
            throw new ServiceUnavailableException(Reason.reason("oracle.home", new TranslatableMessage(OracleHome.class, "NoOracleHome", "No Oracle home is configured")));
        }
        this.path = Path.of(home).toAbsolutePath().normalize();
    }

    public Path path() {
        return path;
    }

    /**
     * @return the release of the home's database software, as its {@code bin/dbca -version}
     *         reports it; 0 if it reports none
     */
    public synchronized Version version() {
        if (version == null) {
            version = new Version("0");
            try {
                Process dbca = new ProcessBuilder(path.resolve("bin").resolve("dbca").toString(), "-version").redirectErrorStream(true).start();
                Matcher release = Pattern.compile("\\d+(\\.\\d+)+").matcher(new String(dbca.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

                dbca.waitFor();
                if (release.find()) {
                    version = new Version(release.group());
                }
            }
            catch (IOException e) {
                // no dbca: version 0
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        return version;
    }

    @Override
    public String toString() {
        return path.toString();
    }

    private final Path path;
    private Version version;
}
