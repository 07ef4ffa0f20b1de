package oracle.dbtools.plugin.api.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * A path template that matched a request, with the values of its {@code :name} segments and the
 * request's query parameters.
 */
public final class PathTemplateMatch {
    PathTemplateMatch(PathTemplate template, MultiMap<String,String> raw, MultiMap<String,String> decoded) {
        this.template = template;
        this.raw = raw;
        this.decoded = decoded;
    }

    /**
     * @return the template's name
     */
    public String name() {
        return template.name();
    }

    /**
     * @return the template that matched
     */
    public PathTemplate template() {
        return template;
    }

    /**
     * @return the path and query parameters, URL-decoded
     */
    public MultiMap<String,String> parameters() {
        return decoded;
    }

    /**
     * @param decoded whether the values are URL-decoded
     *
     * @return the path and query parameters
     */
    public MultiMap<String,String> parameters(boolean decoded) {
        return decoded ? this.decoded : raw;
    }

    @Override
    public String toString() {
        return template.value() + " " + decoded;
    }

    private final PathTemplate template;
    private final MultiMap<String,String> raw;
    private final MultiMap<String,String> decoded;
}
