package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.HttpResponseException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.PoolInjector;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifiers;

/**
 * Serves the servlet plug-ins: the plug-in classes that are servlets and carry {@link Dispatches},
 * each unless an {@link EnabledBy} setting of it is off. A request for
 * {@code /<context>/<schema alias>/<path>} goes to the first servlet with a template that matches
 * the path and lists the request's method, or lists none; a servlet is built for each request, in
 * a child scope of the application scope that holds the request, the servlet's PathTemplates and a
 * connection of the pool the alias maps to. The scope is closed after the request.
 * <p>
 * An alias that maps to no pool, or a path that no template matches, is answered 404; a path that
 * templates match but not for the method, 405. The {@code oracle.dbtools.http.errors} exceptions
 * are answered with their status; {@link InternalHeaders#FORWARD} is sent as {@code Location}.
 */
final class Dispatcher extends HttpServlet {
    Dispatcher(Iterable<Class<?>> types) {
        this.types = types;
    }

    @Override
    public void init() {
        app = (ApplicationContext)getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        Services services = app.services();

        log = services.acquire(Log.class);
        tenants = services.acquire(TenantMappingIdentifiers.class);
        mapper = services.acquire(RequestMapper.class);
        for (Class<?> type : types) {
            if (Servlet.class.isAssignableFrom(type) && type.isAnnotationPresent(Dispatches.class) && enabled(services, type)) {
                routes.put(type, new PathTemplates(type));
            }
        }
        log.info("Serving " + routes.keySet());
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String alias = RequestPathSegments.firstSegment(req);
        SchemaConnectionFactory target = alias == null ? null : tenants.from(req).modify(mapper).map(alias);
        String path = alias == null ? "" : req.getRequestURI().substring(req.getContextPath().length() + 1 + alias.length());
        Class<?> servlet = null;
        Set<String> allowed = new TreeSet<>();

        for (Map.Entry<Class<?>,PathTemplates> route : routes.entrySet()) {
            PathTemplateMatch match = route.getValue().match(path, req.getQueryString());

            if (match != null) {
                List<String> methods = List.of(match.template().methods());

                if (methods.isEmpty() || methods.contains(req.getMethod())) {
                    servlet = route.getKey();
                    break;
                }
                allowed.addAll(methods);
            }
        }
        if (target == null || (servlet == null && allowed.isEmpty())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);

            return;
        }
        try {
            if (servlet == null) {
                throw new MethodNotAllowedException(allowed);
            }
            dispatch(servlet, target, req, resp);
        }
        catch (HttpResponseException e) {
            log.fine(e);
            if (e instanceof MethodNotAllowedException) {
                resp.setHeader(HttpHeader.ALLOW.text(), String.join(", ", ((MethodNotAllowedException)e).allowedMethods()));
            }
            resp.sendError(e.status(), e.getMessage());
        }
    }

    private void dispatch(Class<?> servlet, SchemaConnectionFactory target, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Services.Builder scope = app.services().scope()
            .set(HttpServletRequest.class, req)
            .set(HttpServletResponse.class, resp)
            .set(PathTemplates.class, routes.get(servlet))
            .set(URLMappingTargetIdentifier.class, target.id())
            .set(SchemaConnectionFactory.class, target);

        new PoolInjector(log, target, scope).inject(ConnectionSchemaType.SCHEMA);
        try (Services request = scope.build("Request Scope")) {
            ((Servlet)request.acquire(servlet)).service(req, resp);
        }
        String forward = InternalHeaders.FORWARD.remove(resp);

        if (forward != null) {
            resp.setHeader(HttpHeader.LOCATION.text(), forward);
        }
    }

    /**
     * Whether every setting that the servlet's {@link EnabledBy} names is true.
     */
    private static boolean enabled(Services services, Class<?> type) {
        EnabledBy enabledBy = type.getAnnotation(EnabledBy.class);

        for (String key : enabledBy == null ? new String[0] : enabledBy.value()) {
            Iterable<Boolean> values = services.acquireAll(TypeQualifier.named(Boolean.class, key), true);

            if (!values.iterator().hasNext() || !values.iterator().next()) {
                return false;
            }
        }

        return true;
    }

    private static final long serialVersionUID = 1L;
    private final transient Iterable<Class<?>> types;
    private final transient Map<Class<?>,PathTemplates> routes = new LinkedHashMap<>();
    private transient ApplicationContext app;
    private transient Log log;
    private transient TenantMappingIdentifiers tenants;
    private transient RequestMapper mapper;
}
