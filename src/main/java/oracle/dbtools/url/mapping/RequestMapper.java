package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jakarta.inject.Inject;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Maps the schema alias of a request, the first segment of its path, to the database pool that
 * serves it, for one tenant host. The pools are global settings: {@code pool.<name>.url} is a
 * pool's JDBC URL, {@code pool.<name>.mapping} the schema aliases, comma-separated, that it serves.
 * With a configuration document ({@link OCIConfiguration}) the pools are the document's instead,
 * each named by its {@code mapping}, with the JDBC URL of its {@code db.customURL} and, as its
 * settings, its JWT profile ({@code jwtProfileIssuer}, ...) under the keys of a local pool's
 * ({@code security.jwt.profile.issuer}, ...): the pool whose mapping is the tenant host serves its
 * requests, whatever their alias.
 */
@Provides
public final class RequestMapper {
    @Inject
    RequestMapper(ConfigurationContext conf, @Optional OCIConfiguration remote) throws IOException {
        this(null, remote == null ? aliases(conf.globalSettings()) : pools(remote.getInstanceConfiguration()), remote != null);
    }

    private RequestMapper(String host, Map<String,ConnectionDescriptor> aliases, boolean byHost) {
        this.host = host;
        this.aliases = aliases;
        this.byHost = byHost;
    }

    /**
     * @return a builder holding this mapper
     */
    public Builder modify() {
        return new Builder(this);
    }

    /**
     * @return the tenant host this mapper is for, or null for every host
     */
    public String host() {
        return host;
    }

    /**
     * @param alias the schema alias
     *
     * @return the connections of the target it maps to, or null if it maps to none
     */
    public SchemaConnectionFactory map(String alias) {
        ConnectionDescriptor pool = aliases.get(byHost ? host : alias);

        return pool == null ? null : new SchemaConnectionFactory(new URLMappingTargetIdentifier(host, pool.pool(), alias), pool);
    }

    private static Map<String,ConnectionDescriptor> aliases(SecureConfiguration settings) {
        Map<String,ConnectionDescriptor> aliases = new HashMap<>();

        for (String key : settings.keys()) {
            if (key.startsWith(POOL) && key.endsWith(MAPPING)) {
                String pool = key.substring(POOL.length(), key.length() - MAPPING.length());
                ConnectionDescriptor descriptor = new ConnectionDescriptor(pool, settings.get(POOL + pool + ".url"), Map.of());

                for (String alias : settings.get(key).split(",")) {
                    aliases.put(alias.trim(), descriptor);
                }
            }
        }

        return aliases;
    }

    private static Map<String,ConnectionDescriptor> pools(OrdsConfig instance) {
        Map<String,ConnectionDescriptor> pools = new HashMap<>();

        for (PoolConfig pool : instance.getPools() == null ? List.<PoolConfig>of() : instance.getPools()) {
            Map<String,String> settings = new HashMap<>();

            settings.put("security.jwt.profile.issuer", pool.getJwtProfileIssuer());
            settings.put("security.jwt.profile.audience", pool.getJwtProfileAudience());
            settings.put("security.jwt.profile.jwk.url", pool.getJwtProfileJwkUrl());
            settings.put("security.jwt.profile.role.claim.name", pool.getJwtProfileRoleClaimName());
            settings.values().removeIf(Objects::isNull);
            pools.put(pool.getMapping(), new ConnectionDescriptor(pool.getMapping(), pool.getAdvancedProperties() == null ? null : pool.getAdvancedProperties().getDbCustomUrl(), settings));
        }

        return pools;
    }

    /**
     * Builds a RequestMapper.
     */
    public static final class Builder {
        private Builder(RequestMapper mapper) {
            this.host = mapper.host;
            this.aliases = mapper.aliases;
            this.byHost = mapper.byHost;
        }

        public Builder host(String host) {
            this.host = host;

            return this;
        }

        public RequestMapper build() {
            return new RequestMapper(host, aliases, byHost);
        }

        private String host;
        private final Map<String,ConnectionDescriptor> aliases;
        private final boolean byHost;
    }

    private static final String POOL = "pool.";
    private static final String MAPPING = ".mapping";

    private final String host;
    private final Map<String,ConnectionDescriptor> aliases;
    private final boolean byHost;
}
