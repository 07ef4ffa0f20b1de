package oracle.dbtools.rest.resource.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.sso.cache.SSOPrincipalCache;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * What is kept per URL mapping target for the life of the application.
 */
@Provides
public class SchemaCaches {
    private final Map<URLMappingTargetIdentifier, SchemaCache> caches = new ConcurrentHashMap<>();

    public SchemaCache schemaCache(URLMappingTargetIdentifier target) {
        return caches.computeIfAbsent(target, t -> new SchemaCache());
    }

    /**
     * The caches of one target.
     */
    public static final class SchemaCache {
        private final SSOPrincipalCache ssoPrincipals = new SSOPrincipalCache();

        public SSOPrincipalCache ssoPrincipals() {
            return ssoPrincipals;
        }
    }
}
