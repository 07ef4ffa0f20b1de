/*
 * Reads published REST service definitions and privilege data from the ords_metadata views over
 * one JDBC connection and turns the rows into the MetadataLoader records. getServices and
 * getSource build their SQL through the Statements builder and bind named parameters through
 * JDBCStatements. The privilege methods use plain PreparedStatements with positional binds and
 * read nested cursor columns as ResultSets. SQL errors are logged and rethrown as whatever
 * JDBCServletResponseExceptions.handle returns. getServices and getPrivilegeMappings return an
 * empty list when the connection is null, while the other query methods use the connection without
 * checking it.
 */
package oracle.dbtools.url.mapping.metadata;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.ocs.configuration.ConfigEnums;

public class DbMetadataLoader implements MetadataLoader {
	private final Connection conn;
	private final JDBCStatements jdbc;
	private final Statements stmts;
	public DbMetadataLoader(Connection conn, Statements stmts, JDBCStatements jdbc) {
		this.conn = conn;
		this.stmts = stmts;
		this.jdbc = jdbc;
	}

	@Override
	public List<MetadataLoader.Service> getServices() {
		// Passes an empty path, which the SERVICE query's null-or-empty check treats as no
		// base-path filter.
		return getServices("");
	}
	
	@Override
	public List<MetadataLoader.Service> getServices(String path) {
		List<MetadataLoader.Service> services = new ArrayList<>();
		if (conn == null) {
			return services;
		}
		
		// SERVICE keeps a service when its base path, trimmed of slashes and wrapped in single
		// slashes, is a prefix of the bound path. For example, base_path 'hr/' becomes '/hr/', and
		// instr('/hr/employees/', '/hr/') = 1, so that service matches.
		Statement stmt = stmts.query().append(SERVICE).build();
		try (BindableQuery query = jdbc.query(conn, stmt);) {
			query.bind(Map.of("path", path));
			try (ResultSet rs = query.executeQuery();) {
				while (rs.next()) {
					String name = rs.getString("name");
					String basePath = rs.getString("base_path");
					String pattern = rs.getString("pattern");
					// getInt yields 0 for a SQL NULL, so a missing id, items_per_page or priority
					// becomes 0 rather than failing the row.
					int moduleId = rs.getInt("module_id");
					int templateId = rs.getInt("template_id");
					int handlerId = rs.getInt("handler_id");
					String method = rs.getString("method");
					String sourceType = rs.getString("source_type");
					String privilegeName = rs.getString("privilege_name");
					String preHook = rs.getString("pre_hook");
					int limit = rs.getInt("items_per_page");
					// Read as Object because the column may arrive as a Clob or as some other
					// value, which is turned into text with toString.
					Object sourceHeadValue = rs.getObject("source_head");
					int priority = rs.getInt("priority");
					String objectType = rs.getString("type");
					String source = "";
					if (sourceHeadValue instanceof Clob) {
						Clob clob = (Clob) sourceHeadValue;
						try {
							// A zero-length Clob leaves source as the empty string, and only
							// characters from position 1 up to 255 are read.
							if (clob.length() != 0) {
								source = clob.getSubString(1, 255); // first 255 characters only
							}
						} finally {
							// Runs in finally, so the Clob is handed to Closeables.close whether
							// or not reading it succeeds.
							Closeables.close(clob);
						}
					} else if (sourceHeadValue != null) {
						source = sourceHeadValue.toString();
					}
					// A null privilege_name gives a null privileges list, not an empty one.
					// Otherwise the list holds one name-only Privilege from getPrivilege.
					List<MetadataLoader.Privilege> privilege = privilegeName == null
							? null
							: List.of(getPrivilege(privilegeName));
					try {
						// An IllegalArgumentException while building the record skips only this
						// row and does not end the loop. One source is Method.valueOf on a verb
						// outside the Method enum. The query upper-cases the method, so 'get' maps
						// to GET.
						MetadataLoader.Service service = new MetadataLoader.Service(
								moduleId,
								templateId,
								handlerId,
								name,
								basePath,
								pattern,
								MetadataLoader.Method.valueOf(method),
								source,
								sourceType,
								objectType == null ? null : ConfigEnums.DatabaseObjectType.forValue(objectType),
								null, // alias
								privilege,
								preHook,
								limit,
								priority,
								null //moduleDetails
						);
						services.add(service);
					} catch (IllegalArgumentException e) {
						// invalid method
						LOGGER.warning("Cannot create service record: %s".formatted(e.getMessage()));
					}
				}
			}
			// Returned inside the try, so the query and result set are closed before the caller
			// gets the list.
			return services;
		} catch (SQLException e) {
			LOGGER.warning("Cannot get service definitions: %s".formatted(e.getMessage()));
			// Throws the exception that handle returns rather than the SQLException, after logging
			// it.
			throw oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			LOGGER.warning("Cannot get service definitions: %s".formatted(e.getMessage()));
			// Any other exception is logged and rethrown unchanged.
			throw e;
		}
	}

	/**
	 * The whole source of a handler, of which getServices keeps the first 255 characters.
	 */
	public String getSource(int handlerId) {
		Statement stmt = stmts.query().append(SOURCE).build();
		try (BindableQuery query = jdbc.query(conn, stmt);) {
			query.bind(Map.of("id", handlerId));
			try (ResultSet rs = query.executeQuery();) {
				// Only the first row is read. The result is null when no service has this handler
				// id.
				return rs.next() ? rs.getString("source") : null;
			}
		} catch (SQLException e) {
			LOGGER.warning("Cannot get the source of handler %d: %s".formatted(handlerId, e.getMessage()));
			throw oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions.handle(e);
		}
	}

	/**
	 * Label, description and roles stay null, so the privileges on a Service from getServices
	 * carry no role list.
	 */
	private MetadataLoader.Privilege getPrivilege(String privilegeName) {
		return new MetadataLoader.Privilege(privilegeName, null, null, null);
	}
	
	@Override
	public List<PrivilegeMapping> getPrivilegeForPath(String path) {
		List<PrivilegeMapping> privileges = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(
				PRIVILEGES_FOR_PATH);) {
			ps.setString(1, path);
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					String name = rs.getString("name");
					String label = rs.getString("label");
					String description = rs.getString("description");
					PrivilegeMapping mapping = new PrivilegeMapping(new Privilege(name, label, description, new ArrayList<>()), null, new ArrayList<>());
					mapping.patterns().add(rs.getString("pattern"));
					// The roles column is a nested cursor cast to ResultSet and closed after each
					// outer row.
					try (ResultSet rolesCursor = (ResultSet) rs.getObject("roles");) {
						while (rolesCursor.next()) {
							mapping.privilege().roles().add(rolesCursor.getString("name"));
						}
					}
					privileges.add(mapping);
				}
			}
			return privileges;
		} catch (SQLException e) {
			LOGGER.warning("Cannot get privileges for path %s: %s".formatted(path, e.getMessage()));
			throw oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions.handle(e);
		}
	}

	/**
	 * Yields one mapping per privilege, ordered by name, with all of its roles and patterns. A
	 * privilege with no patterns still appears, with an empty pattern list.
	 */
	@Override
	public List<PrivilegeMapping> getPrivilegeMappings() {
		List<PrivilegeMapping> mappings = new ArrayList<>();
		if (conn == null) {
			return mappings;
		}
		try (PreparedStatement ps = conn.prepareStatement(        PRIVILEGE_MAPPINGS_QUERY);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String name = rs.getString("name");
				String label = rs.getString("label");
				String description = rs.getString("description");
				PrivilegeMapping mapping = new PrivilegeMapping(new Privilege(name, label, description, new ArrayList<>()), null, new ArrayList<>());
				try (ResultSet rolesCursor = (ResultSet) rs.getObject("roles");) {
					while (rolesCursor.next()) {
						mapping.privilege().roles().add(rolesCursor.getString("name"));
					}
				}
				try (ResultSet patternsCursor = (ResultSet) rs.getObject("patterns");) {
					while (patternsCursor.next()) {
						String pattern = patternsCursor.getString("pattern");
						mapping.patterns().add(pattern);
					}
				}
				mappings.add(mapping);
			}
			return mappings;
		} catch (SQLException e) {
			LOGGER.warning("Cannot get privilege mappings: %s".formatted(e.getMessage()));
			throw oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			LOGGER.severe("Cannot get privilege mappings: %s".formatted(e.getMessage()));
			throw e;
		}
	}

	/**
	 * Returns null when no privilege has this name and an empty list when it has no roles. A null
	 * cursor or a null role name is skipped.
	 */
	@Override
	public List<String> getPrivilegeRoles(String name) {
		try (PreparedStatement ps = conn.prepareStatement(        PRIVILEGE_ROLES);) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					List<String> roles = new ArrayList<>();
					try (ResultSet privilegeRoles = (ResultSet) rs.getObject("roles");) {
						if (privilegeRoles != null) {
							while (privilegeRoles.next()) {
								String roleName = privilegeRoles.getString("name");
								if (roleName != null) {
									roles.add(roleName);
								}
							}
						}
					}
					return roles;
				}
			}
		} catch (SQLException e) {
			throw oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions.handle(e);
		}
		// Reached only when the query finds no privilege with this name.
		return null;
	}

	/**
	 * This loader has no module lookup and always returns null.
	 */
	@Override
	public MetadataLoader.OrdsModule getModule(String path) {
		return null;
	}

	private static final Logger LOGGER = Logger.getLogger(DbMetadataLoader.class.getName());
	/**
	 * Its single positional bind is the request path. The pattern is stripped of trailing '*' and
	 * matched as a prefix, and rows come in descending pattern order.
	 */
	private static final String PRIVILEGES_FOR_PATH =
  "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.name, p.label, p.description, pm.pattern,\n" +
  "  cursor(select r.name from ords_metadata.user_ords_privilege_roles pr, ords_metadata.user_ords_roles r\n" +
  "         where pr.privilege_id = p.id and pr.role_id = r.id) roles\n" +
  "from ords_metadata.user_ords_privileges p, ords_metadata.user_ords_privilege_mappings pm\n" +
  "where instr(?,trim(trailing '*' from pm.pattern)) = 1 and pm.privilege_id = p.id\n" +
  "order by pm.pattern desc\n";
	private final static String PRIVILEGE_MAPPINGS_QUERY =
			"select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.name, p.label, p.description,\n" +
					"  cursor(select r.name from ords_metadata.user_ords_privilege_roles pr, ords_metadata.user_ords_roles r\n" +
					"         where pr.privilege_id = p.id and pr.role_id = r.id) roles,\n" +
					"  cursor(select pm.pattern from ords_metadata.user_ords_privilege_mappings pm\n" +
					"         where pm.privilege_id = p.id) patterns\n" +
					"from ords_metadata.user_ords_privileges p order by p.name";

	private final static String PRIVILEGE_ROLES =
			"select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.name,\n" +
			"  cursor(select r.name from ords_metadata.user_ords_roles r, ords_metadata.user_ords_privilege_roles pr\n" +
			"         where pr.privilege_id = p.id and r.id = pr.role_id) roles\n" +
			"from ords_metadata.user_ords_privileges p where p.name = ?";
	/**
	 * Uses the named :id bind, matching the Map key passed by getSource.
	 */
	private final static String SOURCE =
			"select s.source from ords_metadata.user_ords_services s where s.handler_id = :id";
	/**
	 * Only PUBLISHED services are returned. The left join leaves type null for modules without an
	 * enabled object, which gives a null objectType. The ordering groups rows by module, template
	 * and handler.
	 */
	private final static String SERVICE =
			"select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */\n" +
			"       s.module_id, s.template_id, s.base_path, s.pattern, s.priority, s.privilege_name, upper(s.method) method,\n" +
			"       s.handler_id, s.source_type, s.items_per_page, s.pre_hook, s.source source_head, o.type, s.name\n" +
			"from ords_metadata.user_ords_services s LEFT JOIN ords_metadata.user_ords_enabled_objects o on s.module_id = o.id\n" +
			"where s.status = 'PUBLISHED' and\n" +
			"      (:path is NULL OR :path = '' or instr(:path,replace('/' || trim(both '/' from nvl(s.base_path,'')) || '/', '//','/'),1) = 1)\n" +
			"order by s.module_id, s.template_id, s.handler_id"; 
}
