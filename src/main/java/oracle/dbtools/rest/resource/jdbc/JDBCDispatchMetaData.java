package oracle.dbtools.rest.resource.jdbc;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchScoreBase;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

/**
 * Dispatches requests to the handlers of a schema's REST services, as a MetadataLoader reads them:
 * a request whose path below the schema alias is a service's base path (with one slash before and
 * after it) followed by its pattern ({@code .} standing for the base path itself), with the
 * service's method, is scored for that
 * handler (of several, the best: a literal pattern before one with parameters, then the higher
 * priority); a path that services match but not with the request's method gets a score that lists
 * their methods; any other is no match.
 */
class JDBCDispatchMetaData implements Dispatchable<ServletRequest> {
    private final ResourceGeneratorMetadata generator;
    private final CommonMetaData common;
    private final List<MetadataLoader.Service> services;

    JDBCDispatchMetaData(ResourceGeneratorMetadata generator, CommonMetaData common, List<MetadataLoader.Service> services) {
        this.generator = generator;
        this.common = common;
        this.services = services;
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        HttpServletRequest http = (HttpServletRequest) request;
        String path = http.getRequestURI().substring(http.getContextPath().length());
        path = path.indexOf('/', 1) < 0 ? "" : path.substring(path.indexOf('/', 1));
        Set<String> allowed = new TreeSet<>();
        Score best = null;
        for (MetadataLoader.Service service : services) {
            String base = ("/" + (service.basePath() == null ? "" : service.basePath()) + "/").replaceAll("/+", "/");
            RoutePattern pattern = new RoutePattern(".".equals(service.pattern()) ? "" : service.pattern());
            Map<String, String> parameters = path.startsWith(base) ? pattern.parameters(path.substring(base.length())) : null;
            if (parameters != null) {
                if (service.method().name().equals(http.getMethod())) {
                    Score score = new Score(service, pattern, parameters);
                    int diff = best == null ? -1 : score.compareTo(best);
                    if (diff < 0 || diff == 0 && service.priority() > best.service.priority()) {
                        best = score;
                    }
                }
                allowed.add(service.method().name());
            }
        }
        if (best != null) {
            return new JDBCResourceHandlerScore(generator, this, best);
        }
        return allowed.isEmpty() ? new Score(null, null, null) : new MethodMismatch(allowed);
    }

    /**
     * A service that matched, or none.
     */
    private final class Score extends DispatchScoreBase implements MetaDataScore {
        private final MetadataLoader.Service service;
        private final RoutePattern pattern;
        private final Map<String, String> parameters;

        Score(MetadataLoader.Service service, RoutePattern pattern, Map<String, String> parameters) {
            super(pattern == null || pattern.pattern().contains(":") ? Type.PARAMETERIZED : Type.LITERAL);
            this.service = service;
            this.pattern = pattern;
            this.parameters = parameters;
        }

        @Override
        public Object handle() {
            return new JDBCChosenResource(service, parameters);
        }

        @Override
        public Iterable<String> allowedOrigins() {
            return service.moduleDetails() == null || service.moduleDetails().originsAllowed() == null ? List.of()
                    : service.moduleDetails().originsAllowed();
        }

        @Override
        public String dynamicAllowedOriginsSource() {
            return null;
        }

        @Override
        public CrossOriginSharingPolicy policy() {
            return null;
        }

        @Override
        public boolean isMatch() {
            return service != null;
        }

        @Override
        public RoutePattern pattern() {
            return pattern;
        }

        @Override
        public CommonMetaData common() {
            return common;
        }

        @Override
        public Dispatchable<ServletRequest> value() {
            return JDBCDispatchMetaData.this;
        }
    }

    /**
     * Services matched the path, with other methods.
     */
    private final class MethodMismatch extends DispatchScoreBase implements HasAllowedMethods {
        private final Set<String> allowed;

        MethodMismatch(Set<String> allowed) {
            super(Type.PARAMETERIZED);
            this.allowed = allowed;
        }

        @Override
        public Iterable<String> allowedMethods() {
            return allowed;
        }

        @Override
        public boolean isMatch() {
            return false;
        }

        @Override
        public RoutePattern pattern() {
            return null;
        }

        @Override
        public CommonMetaData common() {
            return common;
        }

        @Override
        public Dispatchable<ServletRequest> value() {
            return JDBCDispatchMetaData.this;
        }
    }
}
