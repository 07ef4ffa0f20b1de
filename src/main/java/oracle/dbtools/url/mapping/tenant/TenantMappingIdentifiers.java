package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Tenant identification via request.getServerName, header or path.
 * Normally, the different are used depending on whether the runtime environment is local or OCI.
 * In many cloud environments the request.getServerName method cannot be used and don't contain the correct "tenant host".
 * Based on configuration, this class will return the tenant mapping identifer (TenantMappingIdentifier)
 * based on the host, header or path.
 *
 * The logic chooses the following:
 *
 * - A local install, or an OCI environment with no header and no path prefix configured will return
 * 	
 * 	     The value from request.getServerName.
 *
 * - With the remote environment property ("security.externalHostMappingHeader") set in the configuration service:
 *
 *       The value from the header with the name stored in the environment property. If the header does not exists a 'unknown_tenant' value is returned.
 *
 * - With the remote environment property ("security.externalMappingPathPrefix") set in the configuration service:
 * 	     
 *       The value from the first segment of the path. If no segment exists a 'unknown_tenant' value is returned.
 */
@Provides
public class TenantMappingIdentifiers {

	private final String hostMappingHeader;
	private final Boolean mappingPrefix;
	private final Log log;
	private final boolean isRemote;

	@Inject
	public TenantMappingIdentifiers(Log log, @Optional @Named("security.externalHostMappingHeader") String hostMappingHeader, @Optional @Named("security.externalMappingPathPrefix") String hostMappingPrefix, ConfigurationContext configurationContext) {
		this.hostMappingHeader = hostMappingHeader;		
		// parseBoolean is true only for "true", ignoring case, so an unset or other value disables
		// path-prefix mapping.
		this.mappingPrefix = Boolean.parseBoolean(hostMappingPrefix);		
		this.log = log;	
		// Evaluated once here; from() never re-reads the context state.
		this.isRemote =	 validateRemoteConfigurationContext(configurationContext);
		if (this.hostMappingHeader != null) {
			this.log.finest("TenantMappingIdentifiers using " + this.hostMappingHeader + " for security.externalHostMappingHeader");
		}
		else if(mappingPrefix)
		{
			this.log.finest("TenantMappingIdentifiers using path prefix for security.externalMappingPathPrefix");
		}
	}

	public TenantMappingIdentifier from(ServletRequest request) {
		// In a local context the header and prefix settings are ignored and the server name is
		// always used.
		if(isRemote)
		{
			// When both a header and a path prefix are configured, the header wins.
			if (hostMappingHeader != null && request instanceof HttpServletRequest) {
				// there's a header to use for retrieving the host name
				String publicHost = ((HttpServletRequest)request).getHeader(hostMappingHeader);
					if(publicHost != null)
					{
						log.finest("TenantMappingIdentifiers using " + publicHost + " as the TenantMappingIdentifier value");
						return TenantMappingIdentifier.ofHost(publicHost);
					}
					else
					{
						log.warning("Can not find a value for " + hostMappingHeader + " header in the http request. Please ensure that the Central Configuration Server returns the correct setting for security.externalHostMappingHeader.");
						// A missing header does not fall back to the server name; every such
						// request shares the single "unknown_tenant" identifier.
						return TenantMappingIdentifier.ofHost("unknown_tenant");
					}
			}
			else if (mappingPrefix && request instanceof HttpServletRequest) {
				// The first path segment becomes the host identifier and is lowercased by ofHost.
				String poolIdentifier = RequestPathSegments.firstSegment(request);
				if(poolIdentifier != null)
				{
					log.finest("TenantMappingIdentifiers using " + poolIdentifier + " as the TenantMappingIdentifier value.");
					return TenantMappingIdentifier.ofHost(poolIdentifier);
				}
				else
				{
					log.warning("Can not find a Pool identifier in the URL.");
					return TenantMappingIdentifier.ofHost("unknown_tenant");
				}
			}
		}
	// Also reached in a remote context when the request is not an HttpServletRequest, or when
	// neither a header nor a prefix is configured.
	return TenantMappingIdentifier.ofHost(request.getServerName());
	}

	private Boolean validateRemoteConfigurationContext(ConfigurationContext configurationContext)
	{
		if(configurationContext != null)
		{
			// Both REMOTE and OCI states count as remote.
			return configurationContext.state().equals(ConfigurationContext.ConfigurationState.REMOTE) || configurationContext.state().equals(ConfigurationContext.ConfigurationState.OCI);
		}
		// A null context is treated as local.
		return false;
	}
}
