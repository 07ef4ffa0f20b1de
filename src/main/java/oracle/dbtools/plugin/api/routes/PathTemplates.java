package oracle.dbtools.plugin.api.routes;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * The path templates of one servlet. Paths are those below the schema alias: a request for
 * {@code /<context>/<alias>/a/b} is matched with {@code /a/b}.
 */
public final class PathTemplates {
    /**
     * @param type a class carrying {@link Dispatches}
     */
    public PathTemplates(Class<?> type) {
        this.templates = type.getAnnotation(Dispatches.class).value();
    }

    /**
     * Matches the request's path below its schema alias, and adds its query parameters.
     *
     * @param request the request
     *
     * @return the first template that matches, or null
     */
    public PathTemplateMatch matchedTemplate(HttpServletRequest request) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        int alias = path.indexOf('/', 1);

        return alias < 0 ? null : match(path.substring(alias), request.getQueryString());
    }

    /**
     * @param path the path below the schema alias, starting with a slash
     *
     * @param query the query string, or null
     *
     * @return the first template that matches, or null
     */
    public PathTemplateMatch match(String path, String query) {
        String[] segments = path.split("/", -1);

        for (PathTemplate template : templates) {
            String[] parts = template.value().split("/", -1);
            MultiMap<String,String> raw = new MultiMap<>();
            MultiMap<String,String> decoded = new MultiMap<>();
            boolean matches = parts.length == segments.length;

            for (int i = 0; matches && i < parts.length; i++) {
                if (parts[i].startsWith(":") && !segments[i].isEmpty()) {
                    String name = parts[i].substring(1);

                    // a '+' in a path is itself, not a space
                    raw.add(name, segments[i]);
                    decoded.add(name, decode(segments[i].replace("+", "%2B")));
                }
                else {
                    matches = parts[i].equals(segments[i]);
                }
            }
            if (matches) {
                for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);

                    raw.add(name, value);
                    decoded.add(decode(name), decode(value));
                }

                return new PathTemplateMatch(template, raw, decoded);
            }
        }

        return null;
    }

    /**
     * @throws BadRequestException if the text holds a malformed escape ({@code %} without two hex
     *         digits)
     */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e) {
            throw new BadRequestException(e);
        }
    }

    private final PathTemplate[] templates;
}
