package oracle.dbtools.rest.resource.modules;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * The score of a REST module's handler.
 */
public interface ResourceHandlerScore extends DispatchScore {
    /**
     * @return the score of the handler that serves the request
     * @throws MethodNotAllowedException if the request's path matches but its method does not
     */
    ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException;

    ResourceGeneratorMetadata resourceGeneratorMetadata();
}
