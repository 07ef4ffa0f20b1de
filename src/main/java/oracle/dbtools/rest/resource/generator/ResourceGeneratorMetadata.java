package oracle.dbtools.rest.resource.generator;

/**
 * What holds for every resource that one generator (such as a schema's REST modules) serves.
 */
public interface ResourceGeneratorMetadata {
    /**
     * @return the origins allowed to call its resources
     */
    Iterable<String> allowedOrigins();
}
