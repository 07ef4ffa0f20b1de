package oracle.dbtools.common.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.common.zip.ZipArchive;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;
import oracle.dbtools.core.jdbc.wallet.DatabaseToolsProperties;
import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Represents a wallet archive, containing a set of wallet files.
 */
public class WalletArchive implements DataSourceConfigurator {

    /**
     * These three views of one zip are kept together, and Builder.build rebuilds all three.
     */
    private final ZipArchive archive;
    private final Wallet wallet;
    private final OracleWalletArchive walletArchive;

    /**
     * This user goes into the wallet when the service alias has no stored credentials.
     */
    public static final String DEFAULT_USER_NAME = "ORDS_PUBLIC_USER";

    private static final String AUTO_LOGIN_WALLET = "cwallet.sso";
    private static final String DBTOOLS_PROPERTIES = "dbtools.properties";

    private WalletArchive(OracleWalletArchive walletArchive, Wallet wallet, ZipArchive archive) {
        this.walletArchive = walletArchive;
        this.wallet = wallet;
        this.archive = archive;
    }

    public String asBase64Text() throws IOException {
        // read(String) accepts this text back.
        return Base64.getEncoder().encodeToString(archive.bytes());
    }

    /**
     * Returns the zip archive as an input stream.
     * 
     * @return the zip archive as an input stream
     * @throws IOException if an I/O error occurs
     */
    public InputStream asInputStream() throws IOException {
        return archive.toInputStream();
    }
    
    /**
     * Applies the wallet configuration to the specified data source builder.
     * 
     * @param dataSourceBuilder the data source builder
     * @throws SQLException if an error occurs processing of the configuration properties
     * @throws IOException  if an I/O error occurs processing of the configuration properties
     */
    @Override
    public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
        walletArchive.configure(dataSourceBuilder);
    }
    
    public ServiceCredentials getService(String serviceAlias) {
        return wallet.getService(serviceAlias);
    }
    
    /**
     * Returns a builder from which a modified copy of this wallet can be created.
     * 
     * @return a builder from which a modified copy of this wallet can be created
     */
    public Builder modify() {
        try {
            // WalletException is rethrown unchecked, so callers of modify need not declare it.
            return new Builder(wallet.modify(),
                               walletArchive.getDatabaseToolsProperties().modify(),
                               archive);
        } catch (WalletException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public String serviceAlias() {
        return walletArchive.getDatabaseToolsProperties().serviceAlias();
    }
    
    /**
     * Stages the wallet in the specified folder.
     * 
     * @param stagingFolder the folder
     * @return the staged auto-login wallet file
     * @throws IOException if an I/O error occurs
     */
    public Path stage(Path stagingFolder) throws IOException {
        return stage(stagingFolder, null);
    }
    
    /**
     * Stages the wallet in the specified folder.
     * 
     * @param stagingFolder the folder
     * @param resourceVersion the resource version (or <code>null</code> if adding an entity version file is not required)
     * @return the staged auto-login wallet file
     * @throws IOException if an I/O error occurs
     */
    public Path stage(Path stagingFolder, HttpEntityVersion resourceVersion) throws IOException {
        // Determine if the wallet has already been staged
        HttpEntityVersion existingVersion = HttpEntityVersion.read(stagingFolder);
        // The folder is re-expanded when it has no version file or its version does not match.
        // Otherwise the existing files are reused as they are.
        if ((existingVersion == null) || !existingVersion.matches(resourceVersion)) {
            // Create the staging folder
            Files.mkdirs(stagingFolder);
            try {
                // Write the entity version file
                if (resourceVersion != null) {
                    // The version file is written before the archive is expanded. A failed
                    // expansion must therefore remove the folder, or a half-staged folder would
                    // match next time.
                    resourceVersion.write(stagingFolder);
                }

                // Expand the archive into the staging folder
                try (ZipInputStream zip = archive.toZipInputStream()) {
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        Path path = stagingFolder.resolve(entry.getName()).normalize();
                        // After normalization, an entry name such as "../x" would point outside
                        // the staging folder. Such entries are refused, and because that is an
                        // IOException the folder is deleted.
                        if (!path.startsWith(stagingFolder)) {
                            throw new AccessDeniedException(entry.getName());
                        }
                        if (entry.isDirectory()) {
                            Files.mkdirs(path);
                        } else {
                            try (OutputStream out = Files.outputStream(path)) {
                                IOStreamsProvider.getInstance().copy(zip, out);
                            }
                        }
                        zip.closeEntry();
                    }
                }
            } catch (IOException e) {
                // The whole folder is removed, including the version file and any files written
                // before the failure.
                Files.delete(stagingFolder);
                throw e;
            }
        }
        // Return the auto-login wallet file
        Path walletPath = stagingFolder.resolve(AUTO_LOGIN_WALLET);
        return walletPath;
    }
    
    @Override
    public String toString() {
        return null;
    }
    
    /**
     * Returns a wallet archive read from the specified stream.
     * 
     * @param content the input stream
     * @return the wallet archive
     * @throws IOException if an I/O error occurs
     */
    public static WalletArchive read(InputStream content) throws IOException {
        // The stream is read once into memory, so the archive can then be re-read for each view
        // built from it.
        ZipArchive archive = ZipArchive.from(content);
        OracleWalletArchive walletArchive = OracleWalletArchive.read(archive.toInputStream());
        Wallet wallet = Wallet.from(walletArchive.getAutoLoginWallet());
        return new WalletArchive(walletArchive, wallet, archive);
    }
    
    /**
     * Returns a wallet archive read from the specified file.
     * 
     * @param zipPath the wallet zip file
     * @return the wallet archive
     * @throws IOException if an I/O error occurs
     */
    public static WalletArchive read(Path zipPath) throws IOException {
        try (InputStream content = Files.inputStream(zipPath)) {
            return read(content);
        }
    }
    
    /**
     * Returns a wallet archive read from the specified string.
     * 
     * @param base64EncodedBytes the base-64 encoded string
     * @return a wallet archive read from the specified string
     * @throws IOException if an I/O error occurs
     */
    public static WalletArchive read(String base64EncodedBytes) throws IOException {
        // The basic Base64 decoder throws IllegalArgumentException, not IOException, on malformed
        // text.
        return read(IOStreamsProvider.getInstance().asInputStream(Base64.getDecoder().decode(base64EncodedBytes)));
    }

    public static class Builder {
        
        private final ZipArchive archive;
        private final WalletCredentials credentials;
        private final DatabaseToolsProperties.Builder props;
        private final Wallet.Builder walletBuilder;
        
        /**
         * Credentials start as the default user with no password. They are replaced by the stored
         * credentials when the current alias already has an entry in the wallet.
         */
        Builder(Wallet.Builder walletBuilder, DatabaseToolsProperties.Builder propsBuilder, ZipArchive archive) {
            this.walletBuilder = walletBuilder;
            this.props = propsBuilder;
            this.archive = archive;
            WalletCredentials credentials = WalletCredentials.credentials(DEFAULT_USER_NAME, null);
            String serviceAlias = propsBuilder.build().serviceAlias();
            if (serviceAlias != null) {
                try {
                    ServiceCredentials existingCredentials = walletBuilder.build().getService(serviceAlias);
                    if (existingCredentials != null) {
                        credentials = WalletCredentials.credentials(existingCredentials);
                    }
                } catch (WalletException e) {
                    throw new IllegalStateException(e);
                }                
            }
            this.credentials = credentials;
        }
        
        /**
         * Credentials are stored under the alias in effect at build time, so a later serviceAlias
         * call moves them. With no alias, they are not written at all. The auto-login wallet and
         * dbtools.properties entries get the new content.
         */
        public WalletArchive build() throws IOException {
            DatabaseToolsProperties props = this.props.build();
            String serviceAlias = props.serviceAlias();
            if (serviceAlias != null) {
                walletBuilder.set(serviceAlias, credentials);
            }
            Wallet wallet = walletBuilder.build();
            Map<String, InputStream> modified = Immutables.<String, InputStream>maps()
                                                          .builder()
                                                          .add(AUTO_LOGIN_WALLET, wallet.asInputStream())
                                                          .add(DBTOOLS_PROPERTIES, props.asInputStream())
                                                          .build();
            // The result is read into a fresh archive, and the wallet view is parsed from it
            // again. This keeps all three fields of the new instance consistent.
            MutatedZip modifiedArchive = new MutatedZip(archive.toInputStream(), modified);
            ZipArchive archive = ZipArchive.from(modifiedArchive);
            OracleWalletArchive walletArchive = OracleWalletArchive.builder(archive.toInputStream()).build();
            return new WalletArchive(walletArchive, wallet, archive);
        }
        
        public Builder password(TextSecret password) {
            // This changes the credentials object that build stores, so calling it before or after
            // serviceAlias gives the same result.
            credentials.password(password);
            return this;
        }
        
        public Builder serviceAlias(String serviceAlias) {
            props.serviceAlias(serviceAlias);
            return this;
        }
        
        public Builder userName(String userName) {
            credentials.user(userName);
            return this;
        }
        
    }

}
