package oracle.dbtools.baas;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The parts that the BAAS servlets share: the project a request is for, and the reading of
 * request bodies and writing of responses.
 */
public final class BAAS {

	private BAAS() {
	}

	/**
	 * A project of the schema a request is for.
	 */
	public static class Project {
		/**
		 * Looks the project up and, when it exists, makes it the project of the database
		 * session (the BAAS_PROJECT_CTX context's project_id). OUT 2: 200, or 404 for no
		 * such project.
		 */
		private static final String CHECK_ACCESS = "begin OBAAS.OBAAS_CHECK_ACCESS(?, ?); end;";
		/**
		 * The project's app in the identity service. OUT 2: 200, or 404 when it has none; OUT 3:
		 * the app, {"clientID", "clientSecret", "domainURL"}.
		 */
		private static final String IDCS_APP = "begin OBAAS.OBAAS_CONSOLE_GETIDCSAPP(?, ?, ?); end;";

		private final Connection conn;
		private final Log log;
		private final String projectId;

		public Project(Connection conn, Log log, String projectId) {
			this.conn = conn;
			this.log = log;
			this.projectId = projectId;
		}

		public String getProjectId() {
			return projectId;
		}

		/**
		 * @return whether the project exists; it is then the project of the connection's session
		 * @throws ServiceUnavailableException if the database cannot be asked
		 */
		public boolean checkAccess() {
			try (CallableStatement stmt = conn.prepareCall(CHECK_ACCESS)) {
				stmt.setString(1, projectId);
				stmt.registerOutParameter(2, Types.NUMERIC);
				stmt.execute();
				int status = stmt.getInt(2);
				log.fine("Project " + projectId + " access: " + status);
				return status == HttpServletResponse.SC_OK;
			} catch (SQLException e) {
				throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e);
			}
		}

		/**
		 * @return the project's app in the identity service: clientID, clientSecret and domainURL;
		 *         null if it has none or the database cannot be asked
		 */
		public JsonObject getIDCSApp() {
			try (CallableStatement stmt = conn.prepareCall(IDCS_APP)) {
				stmt.setString(1, projectId);
				stmt.registerOutParameter(2, Types.NUMERIC);
				stmt.registerOutParameter(3, Types.CHAR);
				stmt.execute();
				if (stmt.getInt(2) != HttpServletResponse.SC_OK) {
					return null;
				}
				return Json.createReader(new StringReader(stmt.getString(3))).readObject();
			} catch (SQLException e) {
				log.warning(e);
				return null;
			}
		}
	}

	/**
	 * Reading request bodies.
	 */
	public static class Request {
		private Request() {
		}

		/**
		 * @return the JSON object of the body; an empty object when the body is empty or not a
		 *         JSON object
		 */
		public static JsonObject readBody(InputStream in) throws IOException {
			byte[] body = in.readAllBytes();
			try {
				return body.length == 0 ? JsonObject.EMPTY_JSON_OBJECT : Json.createReader(new ByteArrayInputStream(body)).readObject();
			} catch (JsonException e) {
				return JsonObject.EMPTY_JSON_OBJECT;
			}
		}

		/**
		 * @return whether the body has every one of the keys
		 */
		public static boolean checkBody(JsonObject body, String... keys) {
			for (String key : keys) {
				if (!body.containsKey(key)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Writing responses.
	 */
	public static class Response {
		private Response() {
		}

		/**
		 * Answers with the status and a JSON object {"error": msg}.
		 */
		public static void onError(HttpServletResponse resp, int status, String msg) throws IOException {
			resp.setStatus(status);
			write(resp, "application/json", Json.createObjectBuilder().add("error", msg == null ? "" : msg).build().toString());
		}

		/**
		 * Answers 200 with the text as it is.
		 */
		public static void onSuccess(HttpServletResponse resp, String text) throws IOException {
			resp.setStatus(HttpServletResponse.SC_OK);
			write(resp, "text/plain", text);
		}

		/**
		 * Answers 200 with the JSON object.
		 */
		public static void onSuccess(HttpServletResponse resp, JsonObject json) throws IOException {
			resp.setStatus(HttpServletResponse.SC_OK);
			write(resp, "application/json", json.toString());
		}

		/**
		 * Answers a finished sign-in to the app that started it: for the device web a page that
		 * posts the answer to the window that opened it, when that window has this server's
		 * origin, for others a redirect to the app's own scheme (baasmobile and the app's id) with
		 * the answer.
		 */
		public static void onSignIn(HttpServletResponse resp, String device, String appID, JsonObject res) throws IOException {
			if (device.equals("web")) {
				resp.setContentType("text/html");
				String popUpScript = ("window.opener.postMessage('" + escapeJsString(res.toString()) + "', window.location.origin)");
				PrintWriter out = resp.getWriter();
				out.println("<html>");
				out.println("<head><title>Response</title></head>");
				out.println("<body>");
				out.println("<script>");
				out.println(popUpScript);
				out.println("</script>");
				out.println("</body>");
				out.println("</html>");
				out.close();
			} else {
				resp.sendRedirect("baasmobile" + appID.toLowerCase() + "://nodata?resp=" + URLEncoder.encode(res.toString(), "UTF-8").replace("+", "%20"));
			}
		}

		// escapes a value for use inside a single-quoted JavaScript string in an HTML script block
		public static String escapeJsString(String value) {
			String text = String.valueOf(value);
			StringBuilder sb = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				switch (c) {
					case '\\': sb.append("\\\\"); break;
					case '\'': sb.append("\\x27"); break;
					case '"': sb.append("\\x22"); break;
					case '<': sb.append("\\x3c"); break;
					case '>': sb.append("\\x3e"); break;
					case '\n': sb.append("\\n"); break;
					case '\r': sb.append("\\r"); break;
					default: sb.append(c);
				}
			}
			return sb.toString();
		}

		private static void write(HttpServletResponse resp, String contentType, String body) throws IOException {
			resp.setContentType(contentType);
			resp.setCharacterEncoding("UTF-8");
			resp.getWriter().write(body);
		}
	}
}
