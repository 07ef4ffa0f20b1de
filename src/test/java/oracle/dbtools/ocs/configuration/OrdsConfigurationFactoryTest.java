/*
 * Runs OrdsConfigurationFactory's static methods directly on JSON strings, with no server. One
 * test reads a full document and checks the typed values and parsed OpenAPI it yields. The other
 * checks the validators for auto specs and API specs, and a pool document that cannot be parsed.
 */
package oracle.dbtools.ocs.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Configuration documents read and checked by OrdsConfigurationFactory (J15-J17); an instance
 * document's checks at the start are ConfigurationDocumentTest's.
 */
class OrdsConfigurationFactoryTest {
    /**
     * YAML with escaped newlines: the Java text holds a backslash followed by n, which becomes a
     * newline once the enclosing JSON string is parsed.
     */
    private static final String OPENAPI = "openapi: 3.0.0\\ninfo: {title: t, version: '1'}\\nservers: [{url: /hr}]\\n"
        + "paths:\\n  /emp/{id}:\\n    get:\\n      parameters: [{name: id, in: path, required: true, schema: {type: string}}]\\n"
        + "      responses: {'200': {description: ok}}\\n";

    @Test
    void readsAValidDocumentWithItsAdvancedPropertiesAndOpenApi() {
        // The key GLOBAL is in upper case, api and table are in lower case, and the pool has an
        // unknown field; the next assertion expects no errors for any of these.
        ValidationResult result = OrdsConfigurationFactory.createOrdsConfiguration("{\"GLOBAL\": {\"httpPort\": 8080, \"metadataSource\": \"api\","
            + " \"advancedProperties\": {\"cache.metadata.jwks.enabled\": true}},"
            + " \"pools\": [{\"mapping\": \"hr\", \"unknown\": 1, \"apiSpecs\": [{\"displayName\": \"emp\", \"content\": \"" + OPENAPI + "\"}],"
            + " \"autoApiSpecs\": [{\"databaseObjectType\": \"table\", \"databaseObjectName\": \"EMP\", \"operations\": [\"READ\"]}],"
            + " \"advancedProperties\": {\"security.jwt.profile.allowed.roles\": \"SQL Developer\", \"db.hostname\": \"db\"}}]}", true);
        OrdsConfig config = (OrdsConfig)result.getConfig();
        PoolConfig pool = config.getPools().get(0);

        assertEquals(List.of(), result.getErrors());
        assertEquals(ConfigEnums.MetaDataSource.API, config.getGlobal().getMetadataSource());
        assertTrue(config.getGlobal().getAdvancedProperties().getCacheMetadataJwksEnabled());
        assertEquals("SQL Developer", pool.getAdvancedProperties().getSecurityJwtProfileAllowedRoles());
        assertEquals("db", pool.getAdvancedProperties().getDbHostname());
        // The YAML content is parsed into a real OpenAPI model that has a GET operation under
        // /emp/{id}.
        assertNotNull(pool.getApiSpecs().get(0).getOpenAPI().getPaths().get("/emp/{id}").getGet());
        assertEquals(ConfigEnums.DatabaseObjectType.TABLE, pool.getAutoApiSpecs().get(0).getDatabaseObjectType());
    }

    @Test
    void reportsTheRulesOfItsParts() {
        assertEquals(List.of("databaseObjectType cannot be null or empty", "databaseObjectName cannot be null or empty"),
            OrdsConfigurationFactory.validateAutoSpecConfiguration("{\"alias\": \"emp\"}"));
        // The content is JSON, but an array and not an OpenAPI document.
        assertTrue(OrdsConfigurationFactory.validateApiSpecConfiguration("{\"content\": \"[1, 2]\"}").contains("Failed to parse OpenAPI file."));
        // Truncated JSON gives no config and exactly one error.
        ValidationResult broken = OrdsConfigurationFactory.createPoolConfiguration("{\"mapping\": ", true);
        assertNull(broken.getConfig());
        assertEquals(1, broken.getErrors().size());
    }
}
