package oracle.dbtools.rest.resource.jdbc;

import java.util.Map;

import oracle.dbtools.url.mapping.metadata.MetadataLoader;

/**
 * The handler of a REST service chosen for a request, with the values of its template's
 * {@code :name} parameters in the request's path.
 */
public record JDBCChosenResource(MetadataLoader.Service service, Map<String, String> parameters) {
    Number id() {
        return service.handlerId();
    }

    Number moduleId() {
        return service.moduleId();
    }
}
