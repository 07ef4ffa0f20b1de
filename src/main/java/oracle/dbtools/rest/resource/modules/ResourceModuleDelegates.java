package oracle.dbtools.rest.resource.modules;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads resource modules from the class path and answers their requests on the request's
 * connection. A module is an XML file:
 *
 * <pre>
 * &lt;module name="..." base="/database/datapump/"&gt;
 *   &lt;template uri="jobs/:job_name/"&gt;
 *     &lt;handler method="GET" source="item"&gt;select ... where job_name = :job_name&lt;/handler&gt;
 *   &lt;/template&gt;
 * &lt;/module&gt;
 * </pre>
 *
 * A template's path is the module's base followed by its uri, below the schema alias; a
 * {@code :name} segment matches any one segment. A handler's query takes its {@code :name} binds
 * from the path's segments, else from the query parameters; {@code :body} is the request's body
 * (text in UTF-8). Source {@code collection} answers
 * {@code {"items":[...]}}, one object a row; source {@code item} answers the first row as an
 * object, or 404 if there is none. Column names are the objects' keys, in lower case.
 */
@Provides
public class ResourceModuleDelegates {
    @Inject
    public ResourceModuleDelegates(Log log, @Optional Connection conn) {
        this.log = log;
        this.conn = conn;
    }

    /**
     * @param resources the modules' paths on the class path
     *
     * @throws IOException if one cannot be read or is not a valid module
     */
    public ResourceModuleDelegate using(String... resources) throws IOException {
        List<Handler> handlers = new ArrayList<>();

        for (String resource : resources) {
            try (InputStream in = ResourceModuleDelegates.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IOException("No resource module " + resource);
                }
                Element module = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                NodeList templates = module.getElementsByTagName("template");

                for (int i = 0; i < templates.getLength(); i++) {
                    Element template = (Element)templates.item(i);
                    NodeList methods = template.getElementsByTagName("handler");

                    for (int j = 0; j < methods.getLength(); j++) {
                        Element handler = (Element)methods.item(j);

                        handlers.add(new Handler(module.getAttribute("base") + template.getAttribute("uri"), handler.getAttribute("method"),
                            handler.getAttribute("source"), handler.getTextContent().trim()));
                    }
                }
            }
            catch (ParserConfigurationException | SAXException e) {
                throw new IOException("Resource module " + resource + ": " + e.getMessage(), e);
            }
        }

        return (request, response) -> service(handlers, (HttpServletRequest)request, (HttpServletResponse)response);
    }

    private boolean service(List<Handler> handlers, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        String below = path.substring(Math.max(path.indexOf('/', 1), 0));

        for (Handler handler : handlers) {
            Map<String,String> binds = new RoutePattern(handler.path).parameters(below);

            if (binds != null && handler.method.equalsIgnoreCase(request.getMethod())) {
                log.fine("Resource module handler " + handler.method + " " + handler.path);
                answer(handler, binds, request, response);

                return true;
            }
        }

        return false;
    }

    private void answer(Handler handler, Map<String,String> binds, HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<String> names = new ArrayList<>();
        String sql = handler.query(names);

        try (PreparedStatement query = conn.prepareStatement(sql)) {
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);

                query.setString(i + 1, binds.containsKey(name) ? binds.get(name)
                    : name.equals(BODY) ? new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : request.getParameter(name));
            }
            try (ResultSet rows = query.executeQuery()) {
                boolean item = handler.source.equals("item");

                if (item && !rows.next()) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);

                    return;
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                try (JsonGenerator json = JSON.createGenerator(response.getOutputStream())) {
                    if (item) {
                        row(rows, json);
                    }
                    else {
                        json.writeStartObject();
                        json.writeArrayFieldStart("items");
                        while (rows.next()) {
                            row(rows, json);
                        }
                        json.writeEndArray();
                        json.writeEndObject();
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new InternalServerException(e, new Reason[0]);
        }
    }

    /**
     * Writes the row as a JSON object: its column names, in lower case, the keys; numbers as
     * numbers, other values as text.
     */
    public static void row(ResultSet rows, JsonGenerator json) throws SQLException, IOException {
        ResultSetMetaData columns = rows.getMetaData();

        json.writeStartObject();
        for (int i = 1; i <= columns.getColumnCount(); i++) {
            Object value = rows.getObject(i);

            json.writeFieldName(columns.getColumnLabel(i).toLowerCase(Locale.ROOT));
            if (value instanceof Number) {
                json.writeNumber(new BigDecimal(value.toString()).toPlainString());
            }
            else {
                json.writeString(value == null ? null : rows.getString(i));
            }
        }
        json.writeEndObject();
    }

    /**
     * A handler of a module's template.
     */
    private static final class Handler {
        Handler(String path, String method, String source, String sql) {
            this.path = path;
            this.method = method;
            this.source = source;
            this.sql = sql;
        }

        /**
         * @param names receives the names of the query's :name binds, in order
         *
         * @return the query with a ? for each of them
         */
        String query(List<String> names) {
            StringBuilder query = new StringBuilder();
            boolean quoted = false;

            for (int i = 0; i < sql.length(); i++) {
                char c = sql.charAt(i);
                int end = i + 1;

                while (!quoted && c == ':' && end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
                    end++;
                }
                if (end > i + 1) {
                    names.add(sql.substring(i + 1, end));
                    query.append('?');
                    i = end - 1;
                }
                else {
                    quoted ^= c == '\'';
                    query.append(c);
                }
            }

            return query.toString();
        }

        private final String path;
        private final String method;
        private final String source;
        private final String sql;
    }

    private static final JsonFactory JSON = new JsonFactory();
    /** The bind that takes the request's body. */
    private static final String BODY = "body";

    private final Log log;
    private final Connection conn;
}
