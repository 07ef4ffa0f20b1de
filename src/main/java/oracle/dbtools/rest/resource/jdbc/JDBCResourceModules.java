package oracle.dbtools.rest.resource.jdbc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.TreeMap;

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
 * {@code self} link, the request's URL followed by the value (none for null);</li>
 * <li>{@code json/item}, {@code json/query;type=single}: the first row as an object, 404 if there
 * is none;</li>
 * <li>{@code plsql/block}: runs the block; the binds that the request gives no value for are OUT
 * binds, answered as an object by name;</li>
 * <li>{@code resource/lob}: the first row's second column, of the content type its first column
 * names; 404 if there is none, or its content is null.</li>
 * </ul>
 * The source's {@code :name} binds take their values from the template's parameters, else the
 * query string or form, else the fields of a JSON body; the values are bound, never put in the SQL.
 * <p>
 * The object source types (of a configuration's REST-enabled objects) name a table or view, whose
 * row the {@code :id} parameter gives by its primary key (its columns' values, comma-separated; 404
 * for a table without one),
 * and whose columns a JSON object's fields name (case does not matter; 400 for a field that names
 * none):
 * <ul>
 * <li>{@code object/collection}: its rows, by primary key, paged as for {@code json/collection};</li>
 * <li>{@code object/item}: the row, 404 if there is none;</li>
 * <li>{@code object/action;type=create}: inserts the JSON body's row; 201 with the row, read by the
 * key that the insert made;</li>
 * <li>{@code object/action;type=update}, {@code patch}: sets the JSON body's columns of the row;
 * the row, 404 if there is none;</li>
 * <li>{@code object/action;type=delete}: deletes the row; {@code delete_filter} and
 * {@code patch_filter}: deletes, or sets the JSON body's columns of, the rows whose columns equal
 * the fields of the {@code q} parameter's JSON object; {@code {"rowsDeleted": n}} or
 * {@code {"rowsUpdated": n}};</li>
 * <li>{@code object/action;type=batch}: inserts the rows of a JSON array body, else of a CSV body
 * whose first line names the columns; {@code {"rowsInserted": n}};</li>
 * <li>{@code object/execute}: calls the procedure or function that the source names
 * ({@code PACKAGE.NAME} or {@code NAME}) with the arguments that the data dictionary
 * ({@code user_arguments}) lists, by name, the IN ones bound to the values of the binds of their
 * names; answers its OUT arguments and a function's {@code result}, as for {@code plsql/block}.</li>
 * </ul>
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
        JsonNode body = body(request);
        Map<String,Object> binds = binds(body, handler, request);

        log.fine("REST service handler " + service.handlerId() + " " + service.sourceType());
        try {
            switch (service.sourceType()) {
            case "json/collection", "json/query" -> rows(service, source, binds, false, request, response);
            case "json/query;type=feed" -> rows(service, source, binds, true, request, response);
            case "json/item", "json/query;type=single", "resource/lob" -> row(service, source, binds, response);
            case "plsql/block" -> block(source, binds, response);
            case "object/execute" -> execute(source, binds, response);
            default -> {
                if (!service.sourceType().startsWith("object/")) {
                    throw notServed(service);
                }
                object(service, handler.parameters().get("id"), body, request, response);
            }
            }
        }
        catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
    }

    /**
     * @return the request's JSON body, missing for another
     */
    private JsonNode body(HttpServletRequest request) throws IOException {
        if (request.getContentType() == null || !request.getContentType().startsWith("application/json")) {
            return MissingNode.getInstance();
        }
        try {
            return mapper.readTree(request.getInputStream());
        }
        catch (JsonProcessingException e) {
            throw new BadRequestException(e);
        }
    }

    /**
     * @return the values of the binds, by name in lower case
     */
    private Map<String,Object> binds(JsonNode body, JDBCChosenResource handler, HttpServletRequest request) {
        Map<String,Object> binds = new HashMap<>();

        for (Map.Entry<String,JsonNode> field : body.properties()) {
            binds.put(field.getKey().toLowerCase(Locale.ROOT), value(field.getValue()));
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
        try (BindableQuery query = query(source, binds); ResultSet rows = query.executeQuery(); JsonGenerator json = json(response)) {
            String url = request.getRequestURL().toString();
            int count = 0;

            for (int row = 0; row < offset && rows.next(); row++) {
                // skips the rows before the page
            }
            json.writeStartObject();
            json.writeArrayFieldStart("items");
            for (; (limit == 0 || count < limit) && rows.next(); count++) {
                if (feed) {
                    String value = rows.getString(1);

                    json.writeStartObject();
                    json.writeStringField(rows.getMetaData().getColumnLabel(1).toLowerCase(Locale.ROOT), value);
                    links(json, value == null ? null : "self", value == null ? null
                        : url + (url.endsWith("/") ? "" : "/") + URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"));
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
        try (BindableQuery query = query(source, binds); ResultSet rows = query.executeQuery()) {
            if (!rows.next() || service.sourceType().equals("resource/lob") && rows.getBytes(2) == null) {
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
     * Runs a source of an object type on the table or view it names.
     */
    private void object(MetadataLoader.Service service, String id, JsonNode body, HttpServletRequest request, HttpServletResponse response) throws SQLException, IOException {
        String table = service.source();
        Map<String,String> columns = new HashMap<>();
        Map<Short,String> keys = new TreeMap<>();
        Map<String,Object> binds = new HashMap<>();

        try (BindableQuery query = query("select * from " + table + " where 1 = 0", binds); ResultSet rows = query.executeQuery()) {
            for (int column = 1; column <= rows.getMetaData().getColumnCount(); column++) {
                columns.put(rows.getMetaData().getColumnName(column).toLowerCase(Locale.ROOT), rows.getMetaData().getColumnName(column));
            }
        }
        try (ResultSet rows = conn.getMetaData().getPrimaryKeys(null, conn.getSchema(), table.toUpperCase(Locale.ROOT))) {
            while (rows.next()) {
                keys.put(rows.getShort("KEY_SEQ"), rows.getString("COLUMN_NAME"));
            }
        }
        Map<String,Object> key = new LinkedHashMap<>();
        String[] values = id == null ? new String[0] : id.split(",", keys.size());

        for (String column : keys.values()) {
            key.put(column, key.size() < values.length ? values[key.size()] : null);
        }
        if (id != null && keys.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        switch (service.sourceType()) {
        case "object/collection" -> rows(service, "select * from " + table + (keys.isEmpty() ? "" : " order by " + String.join(", ", keys.values().stream().map(column -> '"' + column + '"').toList())), binds, false, request, response);
        case "object/item" -> row(service, "select * from " + table + where(key, binds), binds, response);
        case "object/action;type=create" -> {
            Map<String,Object> row = fields(body, columns);

            insert(table, row, key);
            response.setStatus(HttpServletResponse.SC_CREATED);
            if (key.isEmpty()) {
                try (JsonGenerator json = json(response)) {
                    json.writeStartObject();
                    for (Map.Entry<String,Object> column : row.entrySet()) {
                        json.writeStringField(column.getKey().toLowerCase(Locale.ROOT), Objects.toString(column.getValue(), null));
                    }
                    json.writeEndObject();
                }
            }
            else {
                row(service, "select * from " + table + where(key, binds), binds, response);
            }
        }
        case "object/action;type=update", "object/action;type=patch" -> {
            if (update("update " + table + " set " + equal(fields(body, columns), ", ", binds) + where(key, binds), binds) == 0) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            else {
                row(service, "select * from " + table + where(key, binds), binds, response);
            }
        }
        case "object/action;type=delete" -> count("rowsDeleted", update("delete from " + table + where(key, binds), binds), response);
        case "object/action;type=delete_filter" -> count("rowsDeleted", update("delete from " + table + where(filter(request, columns), binds), binds), response);
        case "object/action;type=patch_filter" -> count("rowsUpdated", update("update " + table + " set " + equal(fields(body, columns), ", ", binds)
            + where(filter(request, columns), binds), binds), response);
        case "object/action;type=batch" -> {
            JsonNode rows = body.isArray() ? body
                : mapper.valueToTree(new CsvMapper().readerFor(Map.class).with(CsvSchema.emptySchema().withHeader()).readValues(request.getInputStream()).readAll());
            int count = 0;

            for (JsonNode row : rows) {
                count += insert(table, fields(row, columns), Map.of());
            }
            count("rowsInserted", count, response);
        }
        default -> throw notServed(service);
        }
    }

    /**
     * @return the columns that the fields of the JSON object name, with their values
     *
     * @throws BadRequestException if it is no object, or a field names no column
     */
    private static Map<String,Object> fields(JsonNode object, Map<String,String> columns) {
        Map<String,Object> fields = new LinkedHashMap<>();

        if (!object.isObject()) {
            throw new BadRequestException(new IllegalArgumentException("Not a JSON object: " + object));
        }
        for (Map.Entry<String,JsonNode> field : object.properties()) {
            String column = columns.get(field.getKey().toLowerCase(Locale.ROOT));

            if (column == null) {
                throw new BadRequestException(new IllegalArgumentException("No column " + field.getKey()));
            }
            fields.put(column, value(field.getValue()));
        }

        return fields;
    }

    /**
     * @return the columns of the {@code q} parameter's JSON object, with their values
     */
    private Map<String,Object> filter(HttpServletRequest request, Map<String,String> columns) {
        try {
            return fields(mapper.readTree(Objects.toString(request.getParameter("q"), "")), columns);
        }
        catch (JsonProcessingException e) {
            throw new BadRequestException(e);
        }
    }

    /**
     * @return the condition that each column equals its value, none for no columns
     */
    private static String where(Map<String,Object> values, Map<String,Object> binds) {
        return values.isEmpty() ? "" : " where " + equal(values, " and ", binds);
    }

    /**
     * @return each column's {@code "COLUMN" = :bind}, its value added to the binds, joined by the
     *         separator
     */
    private static String equal(Map<String,Object> values, String separator, Map<String,Object> binds) {
        StringJoiner equal = new StringJoiner(separator);

        values.forEach((column, value) -> equal.add('"' + column + "\" = :" + bind(value, binds)));

        return equal.toString();
    }

    /**
     * @return the name of a new bind, whose value is added to the binds
     */
    private static String bind(Object value, Map<String,Object> binds) {
        String name = "b" + binds.size();

        binds.put(name, value);

        return name;
    }

    /**
     * Inserts the row; the key's columns take the values of the row that the insert made.
     */
    private int insert(String table, Map<String,Object> row, Map<String,Object> key) throws SQLException {
        Map<String,Object> binds = new HashMap<>();
        StringJoiner names = new StringJoiner(", ");
        StringJoiner values = new StringJoiner(", ");

        row.forEach((column, value) -> {
            names.add('"' + column + '"');
            values.add(":" + bind(value, binds));
        });

        try (BindableQuery insert = jdbc.query(conn, stmts.query().append("insert into " + table + " (" + names + ") values (" + values + ")").build(),
                key.keySet().toArray(new String[0])).bind(binds)) {
            int count = insert.executeUpdate();

            if (!key.isEmpty()) {
                try (ResultSet made = insert.generatedKeys()) {
                    made.next();
                    for (Map.Entry<String,Object> column : key.entrySet()) {
                        column.setValue(made.getObject(column.getKey()));
                    }
                }
            }
            return count;
        }
    }

    private int update(String sql, Map<String,Object> binds) throws SQLException {
        try (BindableQuery update = query(sql, binds)) {
            return update.executeUpdate();
        }
    }

    private void count(String name, int count, HttpServletResponse response) throws IOException {
        try (JsonGenerator json = json(response)) {
            json.writeStartObject();
            json.writeNumberField(name, count);
            json.writeEndObject();
        }
    }

    /**
     * Calls the procedure or function that the source names, as {@code object/execute}.
     */
    private void execute(String source, Map<String,Object> binds, HttpServletResponse response) throws SQLException, IOException {
        String name = source.toUpperCase(Locale.ROOT);
        Map<String,Object> in = new HashMap<>();
        StringJoiner arguments = new StringJoiner(", ", "(", ")");
        String result = "";

        try (BindableQuery query = query(ARGUMENTS, Map.of("name", name.substring(name.lastIndexOf('.') + 1),
                "package", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : "-")); ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                String argument = rows.getString("argument_name");

                if (rows.getInt("position") == 0) {
                    result = ":result := ";
                }
                else if (argument != null) {
                    arguments.add('"' + argument + "\" => :" + argument.toLowerCase(Locale.ROOT));
                    if (!"OUT".equals(rows.getString("in_out"))) {
                        in.put(argument.toLowerCase(Locale.ROOT), binds.get(argument.toLowerCase(Locale.ROOT)));
                    }
                }
            }
        }
        block("begin " + result + source + arguments + "; end;", in, response);
    }

    /**
     * @return the query prepared on the request's connection, with its binds
     */
    private BindableQuery query(String sql, Map<String,?> binds) throws SQLException {
        return jdbc.query(conn, stmts.query().append(sql).build()).bind(binds);
    }

    /**
     * @return a bind's value of a JSON value: text, or null
     */
    private static String value(JsonNode value) {
        return value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString();
    }

    private static InternalServerException notServed(MetadataLoader.Service service) {
        return new InternalServerException(new UnsupportedOperationException("Source type " + service.sourceType() + " is not served"));
    }

    /**
     * @return a writer of the response's JSON body
     */
    private JsonGenerator json(HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        return mapper.getFactory().createGenerator(response.getOutputStream());
    }

    /**
     * The arguments of a procedure or function (of a package, or {@code -} for none), in order; a
     * function's result at position 0.
     */
    private static final String ARGUMENTS = "select argument_name, position, in_out from user_arguments"
        + " where object_name = :name and nvl(package_name, '-') = :package order by position";

    private final Log log;
    private final Connection conn;
    private final Statements stmts;
    private final JDBCStatements jdbc;
    private final ObjectMapper mapper;
}
