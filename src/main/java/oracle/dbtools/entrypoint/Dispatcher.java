package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.privileges.builtin.BuiltInPrivileges;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.HttpResponseException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.oauth.OAuthException;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceModules;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.PoolInjector;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifiers;

/**
 * Serves the servlet plug-ins: the plug-in classes that are servlets and carry {@link Dispatches},
 * each unless an {@link EnabledBy} setting of it is off. A request for
 * {@code /<context>/<schema alias>/<path>} goes to the first servlet with a template that matches
 * the path and lists the request's method, or lists none; a servlet is built for each request, in
 * a child scope of the application scope that holds the request, the servlet's PathTemplates, the
 * request's tenant ({@link TenantMappingIdentifiers}, named {@code mapping}) and a connection of
 * the pool the alias (or with a configuration document, the tenant) maps to, and one of its
 * metadata schema (named {@code ords}), and the pool's own settings over the global ones. The
 * scope is closed after the request.
 * <p>
 * A request that no template matches goes to the schema's REST services, as its
 * {@link MetadataLoader} reads them ({@link JDBCResourceModules}).
 * <p>
 * A template that requires a privilege ({@code requiresPrivilege}, else the class's
 * {@link RequiresPrivilege}), a service whose handler requires privileges, a path that a privilege
 * mapping of the metadata schema covers (for the request's method) or a template that names the
 * Basic scheme is served only to a principal that the {@link Authenticators} find valid (the
 * credentials of a Basic {@code Authorization} header, when the template names that scheme or a
 * service requires a privilege), else 401; and that holds each privilege, else 403: every
 * principal holds {@link BuiltInPrivileges#AUTHENTICATED}, and a principal holds another
 * privilege when it is in one of the privilege's roles, or the privilege has none, or, for a
 * bearer token, the token holds the privilege as a scope (a role of that name is no scope). The
 * servlet or handler sees the principal as the request's user.
 * <p>
 * An alias (or tenant) that maps to no pool, or a path that no template or service matches, is
 * answered 404; a path that templates, or else services, match but not for the method, 405. The
 * {@code oracle.dbtools.http.errors} exceptions are answered with their status, an
 * {@link OAuthException} as OAuth's JSON error response;
 * {@link InternalHeaders#FORWARD} is sent as {@code Location}.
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
        PathTemplate template = null;
        Set<String> allowed = new TreeSet<>();

        for (Map.Entry<Class<?>,PathTemplates> route : routes.entrySet()) {
            // the path alone picks the template: the servlet reads the query, where a malformed one is a 400
            PathTemplateMatch match = route.getValue().match(path, null);

            if (match != null) {
                List<String> methods = List.of(match.template().methods());

                if (methods.isEmpty() || methods.contains(req.getMethod())) {
                    servlet = route.getKey();
                    template = match.template();
                    break;
                }
                allowed.addAll(methods);
            }
        }
        if (target == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);

            return;
        }
        try {
            if (servlet == null && !allowed.isEmpty()) {
                throw new MethodNotAllowedException(allowed);
            }
            dispatch(servlet, template, path, target, req, resp);
        }
        catch (OAuthException e) {
            log.fine(e);
            e.respond(resp);
        }
        catch (HttpResponseException e) {
            log.fine(e);
            // The status and the message as plain text, for every method (Jetty's sendError writes
            // its error page only for GET and POST).
            resp.reset();
            if (e instanceof MethodNotAllowedException) {
                resp.setHeader(HttpHeader.ALLOW.text(), String.join(", ", ((MethodNotAllowedException)e).allowedMethods()));
            }
            if (e instanceof UnauthorizedException && ((UnauthorizedException)e).challenge() != null) {
                resp.setHeader(HttpHeader.WWW_AUTHENTICATE.text(), ((UnauthorizedException)e).challenge());
            }
            resp.setStatus(e.status());
            resp.setContentType("text/plain;charset=utf-8");
            resp.getWriter().print(e.getMessage() == null ? "" : e.getMessage());
        }
    }

    /**
     * Serves the request with the servlet, or for none with the handler that it chooses of the
     * schema's REST services (404 for none).
     */
    private void dispatch(Class<?> servlet, PathTemplate template, String path, SchemaConnectionFactory target, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Services[] request = new Services[1];
        Services.Builder scope = app.services().scope()
            .set(Authenticators.class, new Authenticators(() -> request[0].acquireAll(TypeQualifier.provides(Authenticator.class), true).iterator()))
            .set(HttpServletRequest.class, req)
            .set(HttpServletResponse.class, resp)
            .set(PathTemplates.class, routes.get(servlet))
            .set(TypeQualifier.named(String.class, "mapping"), target.id().host())
            .set(URLMappingTargetIdentifier.class, target.id())
            .set(SchemaConnectionFactory.class, target);

        target.connectionDescriptor().settings().forEach((key, value) -> scope.set(TypeQualifier.named(String.class, key), value));
        PoolInjector pool = new PoolInjector(log, target, scope);

        pool.inject(ConnectionSchemaType.SCHEMA);
        pool.inject(ConnectionSchemaType.SCHEMA, TypeQualifier.named(Connection.class, "ords"));
        try (Services built = request[0] = scope.build("Request Scope")) {
            MetadataLoader metadata = built.acquire(OrdsMetadataLoader.class).get();
            JDBCResourceModules modules = servlet == null ? built.acquire(JDBCResourceModules.class) : null;
            JDBCChosenResource handler = modules == null ? null : modules.handler(metadata, path, req);

            if (servlet == null && handler == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);

                return;
            }
            List<String> privileges = privileges(metadata, servlet, template, handler, path, req.getMethod());
            HttpServletRequest authenticated = authenticate(built, metadata, privileges,
                handler == null ? List.of(template.authSchemes()).contains(HTTPAuthenticationScheme.BASIC) : !privileges.isEmpty(), req);

            if (handler == null) {
                ((Servlet)built.acquire(servlet)).service(authenticated, resp);
            }
            else {
                modules.serve(metadata, handler, authenticated, resp);
            }
        }
        String forward = InternalHeaders.FORWARD.remove(resp);

        if (forward != null) {
            resp.setHeader(HttpHeader.LOCATION.text(), forward);
        }
    }

    /**
     * @return the privileges that the request requires: the template's ({@code requiresPrivilege},
     *         else its class's {@link RequiresPrivilege}) or the handler's, and that of the first
     *         privilege mapping that covers the path for its method
     */
    private static List<String> privileges(MetadataLoader metadata, Class<?> servlet, PathTemplate template, JDBCChosenResource handler, String path, String method) {
        List<String> privileges = new ArrayList<>();

        if (handler == null) {
            RequiresPrivilege requires = servlet.getAnnotation(RequiresPrivilege.class);

            privileges.add(!template.requiresPrivilege().isEmpty() || requires == null ? template.requiresPrivilege() : requires.value());
        }
        else if (handler.service().privileges() != null) {
            handler.service().privileges().forEach(privilege -> privileges.add(privilege.name()));
        }
        metadata.getPrivilegeForPath(path).stream().filter(mapping -> mapping.method() == null || mapping.method().name().equals(method))
            .findFirst().ifPresent(mapping -> privileges.add(mapping.privilege().name()));
        privileges.removeIf(String::isEmpty);

        return privileges;
    }

    /**
     * @param basic whether the credentials of a Basic {@code Authorization} header are taken
     *
     * @return the request as its authenticated principal's, when it requires privileges or Basic
     */
    private static HttpServletRequest authenticate(Services request, MetadataLoader metadata, List<String> privileges, boolean basic, HttpServletRequest req) {
        if (privileges.isEmpty() && !basic) {
            return req;
        }
        String authorization = req.getHeader(HttpHeader.AUTHORIZATION.text());
        String[] credentials = basic && authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)
            ? basicCredentials(authorization.substring(6).trim()) : null;
        CallbackHandler handler = callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof HttpServletRequestCallback) {
                    ((HttpServletRequestCallback)callback).setRequest(req);
                }
                else if (callback instanceof NameCallback && credentials != null && credentials.length == 2) {
                    ((NameCallback)callback).setName(credentials[0]);
                }
                else if (callback instanceof PasswordCallback && credentials != null && credentials.length == 2) {
                    ((PasswordCallback)callback).setPassword(credentials[1].toCharArray());
                }
                else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        };
        AuthenticationResult result = request.acquire(Authenticators.class).authenticate(handler);

        if (!result.isValid()) {
            throw new UnauthorizedException(basic ? "Basic realm=\"" + req.getContextPath() + "\"" : null, null);
        }
        RoleBasedPrincipal principal = result.principal();

        for (String privilege : privileges) {
            List<String> roles = privilege.equals(BuiltInPrivileges.AUTHENTICATED) ? List.of() : metadata.getPrivilegeRoles(privilege);

            if (!principal.scopes().contains(privilege) && (roles == null || !(roles.isEmpty() || roles.stream().anyMatch(principal::isInRole)))) {
                throw new ForbiddenException();
            }
        }

        return new HttpServletRequestWrapper(req) {
            @Override
            public String getAuthType() {
                return basic ? BASIC_AUTH : null;
            }

            @Override
            public String getRemoteUser() {
                return principal.getName();
            }

            @Override
            public Principal getUserPrincipal() {
                return principal;
            }

            @Override
            public boolean isUserInRole(String role) {
                return principal.isInRole(role);
            }
        };
    }

    /**
     * @return the user name and password of a Basic payload, or null when it is not Base64
     */
    private static String[] basicCredentials(String payload) {
        try {
            return new String(Base64.getMimeDecoder().decode(payload), StandardCharsets.UTF_8).split(":", 2);
        }
        catch (IllegalArgumentException e) {
            return null;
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
