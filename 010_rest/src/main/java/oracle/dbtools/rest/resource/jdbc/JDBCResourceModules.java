package oracle.dbtools.rest.resource.jdbc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;
import oracle.dbtools.url.mapping.metadata.DbMetadataLoader;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

/**
 * Serves a schema's REST services, as a {@link MetadataLoader} reads them: chooses the handler of
 * a request ({@link JDBCDispatchMetaData}) and runs its source on the request's connection, in the
 * plainest form of its source type:
 * <ul>
 * <li>{@code json/collection}, {@code json/query}: the rows as {@code {"items":[...]}}, one object
 * a row, {@code items_per_page} rows a page (all, for 0) from the row that the {@code offset}
 * query parameter gives, with {@code hasMore}, {@code limit}, {@code offset}, {@code count} and
 * {@code links}: the next page's, when there is one;</li>
 * <li>{@code json/query;type=feed}: the same, each item the row's first column with its
 * {@code self} link, the request's URL followed by the value;</li>
 * <li>{@code json/item}, {@code json/query;type=single}: the first row as an object, 404 if there
 * is none;</li>
 * <li>{@code plsql/block}: runs the block; the binds that the request gives no value for are OUT
 * binds, answered as an object by name;</li>
 * <li>{@code resource/lob}: the first row's second column, of the content type its first column
 * names; 404 if there is none.</li>
 * </ul>
 * The source's {@code :name} binds take their values from the template's parameters, else the
 * query string or form, else the fields of a JSON body; the values are bound, never put in the SQL.
 */
@Provides
public class JDBCResourceModules {
    @Inject
    public JDBCResourceModules(Log log, @Optional Connection conn, Statements stmts, JDBCStatements jdbc, ObjectMapper mapper) {
        this.log = log;
        this.conn = conn;
        this.stmts = stmts;
        this.jdbc = jdbc;
        this.mapper = mapper;
    }

    /**
     * @param loader the schema's services
     * @param path the request's path below its schema alias
     *
     * @return the handler of the service that the request's path and method choose, or null if
     *         no service matches the path
     *
     * @throws MethodNotAllowedException if services match the path, but not with its method
     */
    public JDBCChosenResource handler(MetadataLoader loader, String path, HttpServletRequest request) throws MethodNotAllowedException {
        DispatchScore score = new JDBCDispatchMetaData(List::of, null, loader.getServices(path)).canDispatch(request);

        if (score instanceof HasAllowedMethods) {
            throw new MethodNotAllowedException(((HasAllowedMethods)score).allowedMethods());
        }

        return score.isMatch() ? ((JDBCResourceHandlerScore)score).chosen() : null;
    }

    /**
     * Runs the handler's source, read whole from the metadata schema, whose services carry only
     * its head.
     *
     * @throws IOException if the answer cannot be written
     */
    public void serve(MetadataLoader loader, JDBCChosenResource handler, HttpServletRequest request, HttpServletResponse response) throws IOException {
        MetadataLoader.Service service = handler.service();
        String source = loader instanceof DbMetadataLoader ? ((DbMetadataLoader)loader).getSource(service.handlerId()) : service.source();
        Map<String,Object> binds = binds(handler, request);

        log.fine("REST service handler " + service.handlerId() + " " + service.sourceType());
        try {
            switch (service.sourceType()) {
            case "json/collection", "json/query" -> rows(service, source, binds, false, request, response);
            case "json/query;type=feed" -> rows(service, source, binds, true, request, response);
            case "json/item", "json/query;type=single", "resource/lob" -> row(service, source, binds, response);
            case "plsql/block" -> block(source, binds, response);
            default -> throw new InternalServerException(new UnsupportedOperationException("Source type " + service.sourceType() + " is not served"));
            }
        }
        catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
    }

    /**
     * @return the values of the binds, by name in lower case
     */
    private Map<String,Object> binds(JDBCChosenResource handler, HttpServletRequest request) throws IOException {
        Map<String,Object> binds = new HashMap<>();

        if (request.getContentType() != null && request.getContentType().startsWith("application/json")) {
            try {
                for (Map.Entry<String,JsonNode> field : mapper.readTree(request.getInputStream()).properties()) {
                    JsonNode value = field.getValue();

                    binds.put(field.getKey().toLowerCase(Locale.ROOT), value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString());
                }
            }
            catch (JsonProcessingException e) {
                throw new BadRequestException(e);
            }
        }
        request.getParameterMap().forEach((name, values) -> binds.put(name.toLowerCase(Locale.ROOT), values[0]));
        handler.parameters().forEach((name, value) -> binds.put(name.toLowerCase(Locale.ROOT), value));

        return binds;
    }

    private void rows(MetadataLoader.Service service, String source, Map<String,Object> binds, boolean feed, HttpServletRequest request, HttpServletResponse response) throws SQLException, IOException {
        int limit = service.itemPerPage();
        int offset;

        try {
            offset = request.getParameter("offset") == null ? 0 : Integer.parseInt(request.getParameter("offset"));
        }
        catch (NumberFormatException e) {
            throw new BadRequestException(e);
        }
        try (BindableQuery query = jdbc.query(conn, stmts.query().append(source).build()).bind(binds); ResultSet rows = query.executeQuery(); JsonGenerator json = json(response)) {
            String url = request.getRequestURL().toString();
            int count = 0;

            for (int row = 0; row < offset && rows.next(); row++) {
                // skips the rows before the page
            }
            json.writeStartObject();
            json.writeArrayFieldStart("items");
            for (; (limit == 0 || count < limit) && rows.next(); count++) {
                if (feed) {
                    json.writeStartObject();
                    json.writeStringField(rows.getMetaData().getColumnLabel(1).toLowerCase(Locale.ROOT), rows.getString(1));
                    links(json, "self", url + (url.endsWith("/") ? "" : "/") + URLEncoder.encode(rows.getString(1), StandardCharsets.UTF_8).replace("+", "%20"));
                    json.writeEndObject();
                }
                else {
                    ResourceModuleDelegates.row(rows, json);
                }
            }
            json.writeEndArray();
            boolean more = limit > 0 && rows.next();
            String others = request.getQueryString() == null ? "" : request.getQueryString().replaceAll("(^|&)offset=[^&]*", "").replaceFirst("^&", "");

            json.writeBooleanField("hasMore", more);
            json.writeNumberField("limit", limit);
            json.writeNumberField("offset", offset);
            json.writeNumberField("count", count);
            links(json, more ? "next" : null, url + "?" + (others.isEmpty() ? "" : others + "&") + "offset=" + (offset + count));
            json.writeEndObject();
        }
    }

    /**
     * Writes the field {@code links}: the link of the relation, none for null.
     */
    private static void links(JsonGenerator json, String rel, String href) throws IOException {
        json.writeArrayFieldStart("links");
        if (rel != null) {
            json.writeStartObject();
            json.writeStringField("rel", rel);
            json.writeStringField("href", href);
            json.writeEndObject();
        }
        json.writeEndArray();
    }

    /**
     * Answers the first row: as an object, or for {@code resource/lob} as its content.
     */
    private void row(MetadataLoader.Service service, String source, Map<String,Object> binds, HttpServletResponse response) throws SQLException, IOException {
        try (BindableQuery query = jdbc.query(conn, stmts.query().append(source).build()).bind(binds); ResultSet rows = query.executeQuery()) {
            if (!rows.next()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            else if (service.sourceType().equals("resource/lob")) {
                response.setContentType(rows.getString(1));
                response.getOutputStream().write(rows.getBytes(2));
            }
            else {
                try (JsonGenerator json = json(response)) {
                    ResourceModuleDelegates.row(rows, json);
                }
            }
        }
    }

    private void block(String source, Map<String,Object> binds, HttpServletResponse response) throws SQLException, IOException {
        try (BindableQuery call = jdbc.call(conn, stmts.query().append(source).build()).bind(binds)) {
            Map<String,String> outs = call.execute();

            try (JsonGenerator json = json(response)) {
                json.writeStartObject();
                for (Map.Entry<String,String> out : outs.entrySet()) {
                    json.writeStringField(out.getKey(), out.getValue());
                }
                json.writeEndObject();
            }
        }
    }

    /**
     * @return a writer of the response's JSON body
     */
    private JsonGenerator json(HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        return mapper.getFactory().createGenerator(response.getOutputStream());
    }

    private final Log log;
    private final Connection conn;
    private final Statements stmts;
    private final JDBCStatements jdbc;
    private final ObjectMapper mapper;
}
