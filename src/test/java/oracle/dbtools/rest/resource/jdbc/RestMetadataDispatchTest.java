package oracle.dbtools.rest.resource.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.OrdsConfigurationFactory;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * REST services and privileges read from the metadata schema or the configuration document
 * (J19), and a request scored against them (J18).
 */
class RestMetadataDispatchTest {

    @Test
    void metadataSchemaServicesAndPrivileges() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:standin:rest;seed=standin/db/ords_metadata.sql"); Statement stmt = conn.createStatement()) {
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_ROLES values (5, 'HR Reader'), (6, 'HR Admin')");
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_PRIVILEGES (ID, NAME) values (5, 'hr.read')");
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_PRIVILEGE_ROLES values (5, 5), (5, 6)");
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_PRIVILEGE_MAPPINGS values (5, '/hr/*')");
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_SERVICES (MODULE_ID, NAME, BASE_PATH, STATUS, TEMPLATE_ID, PATTERN, HANDLER_ID, METHOD,"
                + " SOURCE_TYPE, PRIVILEGE_NAME, SOURCE) values (1, 'hr', 'hr', 'PUBLISHED', 2, 'emp/:id', 3, 'get', 'json/query', 'hr.read', 'select 1 from dual'),"
                + " (1, 'hr', 'hr', 'DRAFT', 4, 'dept', 5, 'GET', 'json/query', null, null)");
            MetadataLoader loader = new OrdsMetadataLoader(FallbackLog.log(), conn, new Statements(), new JDBCStatements(), null, null).get();

            List<MetadataLoader.Service> services = loader.getServices("/hr/emp/7");
            assertEquals(1, services.size());
            assertEquals(MetadataLoader.Method.GET, services.get(0).method());
            assertEquals("select 1 from dual", services.get(0).source());
            assertEquals(List.of(), loader.getServices("/payroll/"));
            assertEquals(List.of("HR Admin", "HR Reader"), loader.getPrivilegeRoles("hr.read").stream().sorted().toList());
            assertEquals(null, loader.getPrivilegeRoles("none"));
            assertEquals("hr.read", loader.getPrivilegeForPath("/hr/emp/7").get(0).privilege().name());
            assertEquals(List.of("/hr/*"), loader.getPrivilegeMappings().stream().filter(m -> m.privilege().name().equals("hr.read")).findFirst().get().patterns());
        }
    }

    @Test
    void configuredServicesDispatchARequest() {
        OrdsConfig config = (OrdsConfig)OrdsConfigurationFactory.createOrdsConfiguration("{\"global\": {\"metadataSource\": \"API\"}, \"pools\": [{\"mapping\": \"hr\","
            + " \"autoApiSpecs\": [{\"databaseObjectType\": \"TABLE\", \"databaseObjectName\": \"EMP\", \"securitySchemes\": [\"BASIC\"]}]}]}", true).getConfig();
        MetadataLoader loader = new OrdsMetadataLoader(FallbackLog.log(), null, null, null, new OCIConfiguration(config), "hr").get();
        JDBCDispatchMetaData module = new JDBCDispatchMetaData(() -> List.of("https://a", "https://b"), () -> "emp", loader.getServices());

        assertEquals(List.of("SQL Developer"), loader.getPrivilegeForPath("/emp/7").get(0).privilege().roles());
        JDBCResourceHandlerScore score = (JDBCResourceHandlerScore)module.canDispatch(request("GET", "/api/hr/emp/7"));
        MetadataLoader.Service item = loader.getServices().stream().filter(s -> s.pattern().equals(":id") && s.method() == MetadataLoader.Method.GET).findFirst().get();
        assertEquals(item.handlerId(), score.handlerId());
        assertEquals(item.moduleId(), score.key());
        assertEquals(List.of("https://a", "https://b"), List.copyOf((java.util.Collection<String>)score.allowedOrigins()));
        assertEquals(item.handlerId(), ((JDBCResourceHandlerScore)score.handler(request("GET", "/api/hr/emp/7"))).handlerId());
        assertEquals(List.of("DELETE", "GET", "PUT"), List.copyOf((java.util.Collection<String>)assertThrows(MethodNotAllowedException.class,
            () -> score.handler(request("PATCH", "/api/hr/emp/7"))).allowedMethods()));
        assertFalse(module.canDispatch(request("GET", "/api/hr/dept")).isMatch());
    }

    private static HttpServletRequest request(String method, String uri) {
        Map<String, Object> values = Map.of("getMethod", method, "getRequestURI", uri, "getContextPath", "/api");
        return (HttpServletRequest)Proxy.newProxyInstance(RestMetadataDispatchTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, m, args) -> values.get(m.getName()));
    }
}
