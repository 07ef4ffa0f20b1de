/*
 * Chooses the MetadataLoader to hand out from the configured metadata source. When the global
 * metadata source is API, it returns a ConfigMetadataLoader built for the pool whose mapping
 * equals the injected mapping name. In every other case it returns a DbMetadataLoader over the
 * injected "ords" connection. Every dependency except the log is optional, so any of them may be
 * null, and each call to get builds a new loader.
 */
package oracle.dbtools.url.mapping.metadata;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(OrdsMetadataLoader.class)
public class OrdsMetadataLoader {

	@Inject
	public OrdsMetadataLoader(
			Log log,
			@Optional @Named("ords") Connection conn, 
			@Optional  Statements stmts, 
			@Optional JDBCStatements jdbc,
			@Optional OCIConfiguration config,
			@Optional @Named("mapping") String mapping) {
		this.log = log;
		this.conn = conn;
		this.stmts = stmts;
		this.jdbc = jdbc;
		this.config = config;
		this.mapping = mapping;
	}
	
	public MetadataLoader get() {
		// metadataSource is null when no OCI configuration was injected, so that case falls
		// through to the database loader.
		if (ConfigEnums.MetaDataSource.API == metadataSource()) {
			return getConfigLoader(log, conn, config, mapping);
		}
	
		// The connection may be null, and DbMetadataLoader then returns empty lists from
		// getServices and getPrivilegeMappings.
		return new DbMetadataLoader(conn, stmts, jdbc);
	}
	
	private MetadataLoader getConfigLoader(Log log, Connection conn, OCIConfiguration config, String mapping) {
		// The API source needs both the configuration and a mapping name, and either one missing
		// fails here.
		if (config == null || mapping == null) {
			throw new IllegalArgumentException("OCI Config does not exist");
		}
		// The first pool whose mapping equals the name is used. If none matches, orElseThrow
		// throws NoSuchElementException.
		return new ConfigMetadataLoader(log, conn, config.getInstanceConfiguration().getPools().stream()
				.filter(p -> mapping.equals(p.getMapping())).findFirst().orElseThrow());
	}
	
	private ConfigEnums.MetaDataSource metadataSource() {
		if (this.config == null) {
			return null;
		}
		// Read on every call, so the choice follows the configuration current at that moment.
		return this.config.getInstanceConfiguration().getGlobal().getMetadataSource();
	}
		
	private final OCIConfiguration config;
	private final Connection conn;
	private final JDBCStatements jdbc;
	private final Log log;
	private final String mapping;
	private final Statements stmts;
}
