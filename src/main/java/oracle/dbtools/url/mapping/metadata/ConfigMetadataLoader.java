/*
 * Turns a pool configuration into REST service metadata: auto-REST specs for tables, views,
 * procedures and packages, and OpenAPI specs that carry x-dbtools extensions, each become Service
 * records in one shared list. The constructor loads auto specs, then API specs, and only then
 * derives privilege mappings from the finished service list. A single counter hands out module,
 * template and handler ids across both kinds of spec. Lookups filter the stored lists by base path
 * or by path prefix. Any exception during loading is logged, and whatever was added before it
 * stays.
 */
package oracle.dbtools.url.mapping.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import oracle.dbtools.ocs.configuration.ApiSpec;
import oracle.dbtools.ocs.configuration.AutoApiSpec;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.logging.Log;

public class ConfigMetadataLoader implements MetadataLoader {
	// Extensions
	private static final String X_DBTOOLS_PROPERTIES = "x-dbtools-properties";
	/**
	 * Read from each operation in addService; an operation without an object under this key
	 * produces no service.
	 */
	private static final String X_DBTOOLS_OPERATION = "x-dbtools-operation";
	private static final String X_DBTOOLS_ETAGS = "x-dbtools-etag";

	/**
	 * Page size used when an API spec has no x-dbtools-properties object, and for auto collection
	 * GETs.
	 */
	private static final int DEFAULT_ITEM_PER_PAGE = 25;

	// Patterns
	private static final String PATTERN_DOT = ".";
	/**
	 * Template patterns for auto tables: "." is the collection, ":id" an item and "batchload" the
	 * batch endpoint.
	 */
	private static final String PATTERN_ID = ":id";
	private static final String PATTERN_BATCHLOAD = "batchload";

	// Source types
	private static final String OBJECT_BATCH_LOAD = "object/action;type=batch";
	/**
	 * Values stored as Service source types; OBJECT_EXECUTE also makes addService give a handler
	 * id of 0.
	 */
	private static final String OBJECT_COLLECTION = "object/collection";
	private static final String OBJECT_FILTER_DELETE = "object/action;type=delete_filter";
	private static final String OBJECT_ITEM = "object/item";
	private static final String OBJECT_ITEM_CREATE = "object/action;type=create";
	private static final String OBJECT_ITEM_DELETE = "object/action;type=delete";
	private static final String OBJECT_ITEM_UPDATE = "object/action;type=update";
	private static final String OBJECT_PATCH_FILTER = "object/action;type=patch_filter";
	private static final String OBJECT_PATCH = "object/action;type=patch";
	private static final String OBJECT_EXECUTE = "object/execute";

	/**
	 * Lists the named subprograms of one package in the connected schema; overload is non-null
	 * only when a name is overloaded, and addAutoRestPackage then appends it to the pattern.
	 */
	private static final String GET_PROC_NAME = "SELECT procedure_name, overload FROM user_procedures WHERE object_type = 'PACKAGE' AND object_name = ? AND procedure_name IS NOT NULL";

	// Privilege
	private static final String PREFIX_UNIQUE_PRIVILEGE_NAME = "oracle.dbtools.privilege.";
	/**
	 * Unknown properties are ignored, so extension maps with extra keys still convert to the
	 * records below.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private static final String BEARER = "bearer";
	private static final String BASIC = "basic";

	/**
	 * Used when a path item has no x-dbtools-etag object: hash ETags with no query.
	 */
	private static final ApiETag DEFAULT_API_ETAG = new ApiETag(MetadataLoader.ETagType.HASH, null, null);
	/**
	 * Used when an API spec has no x-dbtools-properties object: published, 25 items per page, no
	 * origins or description.
	 */
	private static final ApiProperties DEFAULT_API_PROPERTIES = new ApiProperties(null, DEFAULT_ITEM_PER_PAGE, Published.PUBLISHED, null);

	private final Log log;
	private final Connection conn;
	/**
	 * Filled in constructor order and returned as is by getServices, so callers see the same
	 * mutable list.
	 */
	private final List<Service> services = new ArrayList<>();
	private final List<PrivilegeMapping> privilegeMappings = new ArrayList<>();
	private final JwtType jwtType;

	/**
	 * Starts at 10001 and grows by one per getNextId call, so ids stay unique across all specs
	 * loaded by this instance.
	 */
	private int nextId = 10001;

	public ConfigMetadataLoader(Log log, Connection conn, PoolConfig poolConfig) {
		this.log = log;
		this.conn = conn;
		// Must be set before loading, because getSecuritySchemaComponent reads jwtType to decide
		// which schemes it keeps.
		jwtType = getJwtProfileType(poolConfig);

		// Order matters: loadPrivilegeMappings walks services, so it must follow both spec
		// loaders. An exception in either loader skips the mapping step entirely.
		try {
			loadAutoApiSpec(poolConfig.getAutoApiSpecs());
			loadApiSpec(poolConfig.getApiSpecs());
			loadPrivilegeMappings();
		} catch (Exception e) {
			log.warning("Could not load api specifications: %s".formatted(e.getMessage()));
		}
	}

	/**
	 * Parses the pool configuration from JSON first; invalid JSON throws IllegalArgumentException
	 * before anything is loaded.
	 */
	ConfigMetadataLoader(Log log, Connection conn, String poolConfig) {
		this(log, conn, getPoolConfig(poolConfig));
	}

	@Override
	public List<Service> getServices() {
		return services;
	}

	@Override
	public List<Service> getServices(String basePath) {
		// Matches on prefix: a service with base path "/emp/" matches "/emp/1" but not "/emp", and
		// a "/" base path matches every path.
		return services.stream()
			.filter(s -> basePath.startsWith(s.basePath()))
			.collect(Collectors.toList());
	}

	@Override
	public List<PrivilegeMapping> getPrivilegeForPath(String path) {
		List<PrivilegeMapping> mappings = new ArrayList<>();

		for (PrivilegeMapping pm : privilegeMappings) {
			for (String pattern : pm.patterns()) {
				String modifiedPattern = removeEndingStar(pattern);

				if (path.startsWith(modifiedPattern)) {
					// Keep a more specific mapping already found for this method
					if (mappings.stream().anyMatch(m -> m.method() == pm.method() && m.patterns().stream().map(ConfigMetadataLoader::removeEndingStar)
						.anyMatch(p -> path.startsWith(p) && p.startsWith(modifiedPattern) && !p.equals(modifiedPattern))))
						continue;

					// Remove less specific mappings
					mappings.removeIf(m -> m.method() == pm.method() && m.patterns().stream().anyMatch(p -> modifiedPattern.startsWith(removeEndingStar(p))));

					// Add
					mappings.add(pm);
				}
			}
		}

		return mappings;
	}

	@Override
	public List<String> getPrivilegeRoles(String name) {
		for (MetadataLoader.PrivilegeMapping privilegeMapping : privilegeMappings) {
			if (privilegeMapping.privilege().name().equals(name))
				return privilegeMapping.privilege().roles();
		}

		// The first match wins. A privilege that no spec makes (the token endpoint's) has the roles
		// of the metadata schema, as with the database loader: null when it has none of this name.
		return new DbMetadataLoader(conn, null, null).getPrivilegeRoles(name);
	}

	@Override
	public List<PrivilegeMapping> getPrivilegeMappings() {
		return privilegeMappings;
	}

	@Override
	public OrdsModule getModule(String path) {
		// Takes only API-spec services (null object type) whose base path equals the path exactly;
		// every privilege mapping is passed along, not just those for this module.
		List<Service> module = services.stream()
			.filter(s -> path.equals(s.basePath()) && s.objectType() == null)
			.toList();

		return new OrdsModule(module, getPrivilegeMappings());
	}

	private static PoolConfig getPoolConfig(String poolConfig) {
		try {
			return MAPPER.readValue(poolConfig, PoolConfig.class);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Invalid pool configuration", e);
		}
	}

	private JwtType getJwtProfileType(PoolConfig config) {
		// All three JWT profile settings are needed to enable JWT; a role claim name then selects
		// ROLE, and without one SCOPE is used.
		if (config.getJwtProfileAudience() != null &&
			config.getJwtProfileIssuer() != null &&
			config.getJwtProfileJwkUrl() != null) {
			return config.getJwtProfileRoleClaimName() == null ? JwtType.SCOPE : JwtType.ROLE;
		}
		return JwtType.NONE;
	}

	private void loadApiSpec(List<ApiSpec> apiSpecs) {
		// Skips specs with no OpenAPI model, specs not marked published, and specs without paths.
		if (apiSpecs == null) return;

		for (ApiSpec spec : apiSpecs) {
			OpenAPI api = spec.getOpenAPI();
			if (api == null) continue;

			ApiProperties props = getApiProperties(api);
			if (props.published() != Published.PUBLISHED) continue;

			Paths paths = api.getPaths();
			if (paths == null) continue;

			String basePath = getServerUrl(api);
			// One module id per spec and one template id per path; a path with no operations still
			// uses up its template id.
			int moduleId = getNextId();
			Map<String, SecuritySchemeComponent> secScheme = getSecuritySchemaComponent(api);
			// Spec-level security, used by addService for operations that give no valid security
			// of their own.
			List<Privilege> apiPrivileges = getApiPrivileges(secScheme, api.getSecurity());

			paths.forEach((path, item) -> {
				int templateId = getNextId();
				List<Operation> operations = item.readOperations();
				if (operations == null) return;

				ApiETag etag = getApiETag(item);
				// Every operation under this path shares the pattern, ETag settings and template
				// id.
				String pattern = pathToPattern(path);

				item.readOperationsMap()
					.forEach((method, operation) -> addService(spec.getDisplayName(), basePath, pattern, moduleId, templateId, props, etag, method.name(), operation, secScheme, apiPrivileges));
			});
		}
	}

	private List<Privilege> getApiPrivileges(Map<String, SecuritySchemeComponent> secScheme, List<SecurityRequirement> sec) {
		List<Privilege> apiPrivileges = getPrivileges(secScheme, sec);
		return apiPrivileges == null ? List.of() : apiPrivileges;
	}

	private void addService(String name, String basePath, String pattern, int moduleId, int templateId, ApiProperties props, ApiETag etag, String method,
		Operation operation, Map<String, SecuritySchemeComponent> secScheme, List<Privilege> apiPrivileges) {
		// Operations without extensions are skipped with a warning; those whose
		// x-dbtools-operation is not an object are skipped silently.
		if (operation.getExtensions() == null) {
			log.warning("No operation extensions defined for %s".formatted(name));
			return;
		}

		// Null means the operation has no security list or a requirement was invalid; both fall
		// back to the spec-level privileges.
		List<Privilege> privileges = getPrivileges(secScheme, operation.getSecurity());
		if (privileges == null)
			privileges = apiPrivileges;

		Object opObj = operation.getExtensions().get(X_DBTOOLS_OPERATION);
		if (!(opObj instanceof Map<?, ?> opMap))
			return;

		// Jackson maps sourceType by enum constant name (for example "plsql"), and the service
		// stores that constant's name field.
		ApiOperation op = MAPPER.convertValue(opMap, ApiOperation.class);
		final ModuleDetails md = new ModuleDetails(props.description, op.description, etag.httpEntityTagType,
			etag.eTagQuery, props.originsAllowed, op.mleEnvName, op.parameters);

		// The new id becomes the handler id, and the null object type marks this as an API-spec
		// service for getModule and loadPrivilegeMappings.
		services.add(new Service(
			moduleId,
			templateId,
			getNextId(),
			name,
			basePath,
			pattern,
			Method.valueOf(method),
			op.source,
			op.sourceType.name,
			null,
			null,
			privileges,
			null,
			props.itemsPerPage,
			0,
			md
		));
	}

	private String pathToPattern(String path) {
		// Turns OpenAPI placeholders into colon parameters and drops one leading slash:
		// "/emp/{id}" becomes "emp/:id". The reluctant match keeps "{a}/{b}" as ":a/:b".
		String pattern = path.replaceAll("\\{(.*?)}", ":$1");
		return pattern.startsWith("/") ? pattern.substring(1) : pattern;
	}

	private String getServerUrl(OpenAPI api) {
		List<Server> servers = api.getServers();

		// No servers gives the root base path "/", which is a prefix of every path in getServices.
		if (servers == null || servers.isEmpty())
			return "/";

		// Only the first server counts, and a trailing slash is added: "/hr" becomes "/hr/".
		String url = servers.get(0).getUrl();
		return url.endsWith("/") ? url : url + "/";
	}

	private ApiProperties getApiProperties(OpenAPI api) {
		Map<String, Object> ext = api.getExtensions();
		if (ext == null) return DEFAULT_API_PROPERTIES;

		Object obj = ext.get(X_DBTOOLS_PROPERTIES);
		// An extension that is present but not an object also falls back to the defaults.
		return obj instanceof Map<?, ?> map ? MAPPER.convertValue(map, ApiProperties.class) : DEFAULT_API_PROPERTIES;
	}

	private ApiETag getApiETag(PathItem item) {
		Map<String, Object> ext = item.getExtensions();
		if (ext == null) return DEFAULT_API_ETAG;

		Object obj = ext.get(X_DBTOOLS_ETAGS);
		return obj instanceof Map<?, ?> map ? MAPPER.convertValue(map, ApiETag.class) : DEFAULT_API_ETAG;
	}

	private Map<String, SecuritySchemeComponent> getSecuritySchemaComponent(OpenAPI api) {
		Map<String, SecuritySchemeComponent> secScheme = new HashMap<>();
		Components components = api.getComponents();

		if (components == null || components.getSecuritySchemes() == null)
			return secScheme;

		// Basic HTTP schemes are always kept; OAuth2 and OpenID Connect only under SCOPE; bearer
		// HTTP only under ROLE. Schemes that are dropped make any requirement naming them fail in
		// getPrivileges.
		components.getSecuritySchemes().forEach((name, scheme) -> {
			if (scheme.getType() == SecurityScheme.Type.HTTP && BASIC.equalsIgnoreCase(scheme.getScheme()))
				secScheme.put(name, new SecuritySchemeComponent(JwtType.NONE, null));
			else if (jwtType == JwtType.SCOPE && scheme.getType() == SecurityScheme.Type.OAUTH2)
				secScheme.put(name, new SecuritySchemeComponent(JwtType.SCOPE, getOAuthScopes(scheme.getFlows())));
			else if (jwtType == JwtType.SCOPE && scheme.getType() == SecurityScheme.Type.OPENIDCONNECT)
				secScheme.put(name, new SecuritySchemeComponent(JwtType.SCOPE, null));
			else if (jwtType == JwtType.ROLE && scheme.getType() == SecurityScheme.Type.HTTP && BEARER.equalsIgnoreCase(scheme.getScheme()))
				secScheme.put(name, new SecuritySchemeComponent(JwtType.ROLE, null));
		});

		return secScheme;
	}

	private static Map<String, String> getOAuthScopes(OAuthFlows flows) {
		// Scopes of all four flows are merged; if a name repeats, the later flow's description
		// overwrites, so the authorization code flow wins.
		Map<String, String> scopes = new HashMap<>();

		if (flows != null) {
			addScope(scopes, flows.getImplicit());
			addScope(scopes, flows.getPassword());
			addScope(scopes, flows.getClientCredentials());
			addScope(scopes, flows.getAuthorizationCode());
		}

		return scopes;
	}

	private static void addScope(Map<String, String> scopes, OAuthFlow flow) {
		if (flow == null || flow.getScopes() == null) return;
		scopes.putAll(flow.getScopes());
	}

	/**
	 * Folds all requirements into at most one privilege. Example: {"basicAuth": [], "oauth":
	 * ["read"]} sets basic and scope "read", giving one privilege named "read" with the basic
	 * role. A later scope or role list replaces an earlier one. Returns null for no requirements
	 * or any invalid one, and an empty list when nothing applies.
	 */
	private List<Privilege> getPrivileges(Map<String, SecuritySchemeComponent> secScheme, List<SecurityRequirement> reqs) {
		if (reqs == null) return null;

		boolean basic = false;
		String scope = null;
		String description = null;
		List<String> roles = null;

		for (SecurityRequirement req : reqs) {
			for (Map.Entry<String, List<String>> entry : req.entrySet()) {
				String name = entry.getKey();
				List<String> list = entry.getValue();

				SecuritySchemeComponent scheme = secScheme.get(name);
				if (scheme == null) {
					log.warning("Security requirement %s is not defined in Security Schemes.".formatted(name));
					return null;
				}

				if (scheme.type() == JwtType.NONE) {
					basic = true;
					continue;
				}

				if (scheme.type() == JwtType.SCOPE) {
					if (list.size() != 1) {
						log.warning("Security requirement %s must have exactly one scope name.".formatted(name));
						return null;
					}
					String scopeName = list.get(0);

					// OpenID Connect components have no scope map, so any single scope name is
					// accepted, with no description.
					if (scheme.scopes() == null) {
						scope = scopeName;
						continue;
					}

					if (scheme.scopes().containsKey(scopeName)) {
						scope = scopeName;
						description = scheme.scopes().get(scopeName);
					} else {
						log.warning("Scope %s in security requirement %s is not defined in Security Schemes".formatted(scopeName, name));
						return null;
					}
					continue;
				}

				if (scheme.type() == JwtType.ROLE)
					roles = list;
			}
		}

		if (basic || scope != null || roles != null)
			return List.of(getPrivilege(basic, false, scope, description, roles));

		return List.of();
	}

	private void addAutoRestPackage(AutoApiSpec spec) {
		// All procedures of the package share one module id, and their template ids count up from
		// 1 in result order. Example: procedure GET_EMP with overload 2 in package PKG gives
		// pattern "GET_EMP/2" and source "PKG.GET_EMP".
		int id = getNextId();
		List<Privilege> privileges = getPrivileges(spec);
		int templateId = 1;

		try (PreparedStatement ps = conn.prepareStatement(GET_PROC_NAME)) {
			ps.setString(1, spec.getDatabaseObjectName());

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String procName = rs.getString("procedure_name");
					String overload = rs.getString("overload");
					String pattern = overload == null ? procName : String.format("%s/%s", procName, overload);
					String source = "%s.%s".formatted(spec.getDatabaseObjectName(), procName);
					addService(id, spec, pattern, Method.POST, OBJECT_EXECUTE, templateId++, source, privileges);
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get procedure name from package %s: %s".formatted(spec.getDatabaseObjectName(), e.getMessage()));
		}
	}

	private void addAutoRestTable(AutoApiSpec spec) {
		int id = getNextId();
		List<Privilege> privileges = getPrivileges(spec);

		// A null operations list enables both read and write.
		boolean read = spec.getOperations() == null || spec.getOperations().contains(ConfigEnums.Operation.READ);
		boolean write = spec.getOperations() == null || spec.getOperations().contains(ConfigEnums.Operation.WRITE);

		// Template ids follow the pattern: 0 for ".", 1 for batchload and 2 for ":id". PATCH
		// services are added only for duality views.
		if (read)
			addService(id, spec, PATTERN_DOT, Method.GET, OBJECT_COLLECTION, 0, privileges);

		if (write) {
			addService(id, spec, PATTERN_DOT, Method.POST, OBJECT_ITEM_CREATE, 0, privileges);
			addService(id, spec, PATTERN_DOT, Method.DELETE, OBJECT_FILTER_DELETE, 0, privileges);

			if (spec.getDatabaseObjectType() == ConfigEnums.DatabaseObjectType.DUALITYVIEW)
				addService(id, spec, PATTERN_DOT, Method.PATCH, OBJECT_PATCH_FILTER, 0, privileges);

			addService(id, spec, PATTERN_BATCHLOAD, Method.POST, OBJECT_BATCH_LOAD, 1, privileges);
		}

		if (read)
			addService(id, spec, PATTERN_ID, Method.GET, OBJECT_ITEM, 2, privileges);

		if (write) {
			addService(id, spec, PATTERN_ID, Method.DELETE, OBJECT_ITEM_DELETE, 2, privileges);
			addService(id, spec, PATTERN_ID, Method.PUT, OBJECT_ITEM_UPDATE, 2, privileges);

			if (spec.getDatabaseObjectType() == ConfigEnums.DatabaseObjectType.DUALITYVIEW)
				addService(id, spec, PATTERN_ID, Method.PATCH, OBJECT_PATCH, 2, privileges);
		}
	}

	private void addAutoRestExec(AutoApiSpec spec) {
		addService(getNextId(), spec, PATTERN_DOT, Method.POST, OBJECT_EXECUTE, 0, getPrivileges(spec));
	}

	private void addService(int id, AutoApiSpec spec, String pattern, Method method, String sourceType, int templateId, List<Privilege> privileges) {
		addService(id, spec, pattern, method, sourceType, templateId, spec.getDatabaseObjectName(), privileges);
	}

	private void addService(int id, AutoApiSpec spec, String pattern, Method method, String sourceType, int templateId, String source, List<Privilege> privileges) {
		// Execute services get handler id 0; every other auto service uses the module id as its
		// handler id.
		int handlerId = OBJECT_EXECUTE.equals(sourceType) ? 0 : id;

		// Writes the default alias back into the spec, so later calls for the same spec reuse it:
		// object EMP gets alias "emp" and base path "/emp/".
		if(spec.getAlias() == null)
			spec.setAlias(spec.getDatabaseObjectName().toLowerCase());

		String basePath = "/%s/".formatted(spec.getAlias());

		Service service = new Service(
			id,
			templateId,
			handlerId,
			source,
			basePath,
			pattern,
			method,
			source,
			sourceType,
			spec.getDatabaseObjectType(),
			spec.getAlias(),
			privileges,
			null,
			sourceType.equals(OBJECT_COLLECTION) ? DEFAULT_ITEM_PER_PAGE : 0,
			0,
			null);

		services.add(service);
	}

	private void loadAutoApiSpec(List<AutoApiSpec> autoApiSpec) {
		if (autoApiSpec == null) return;

		for (AutoApiSpec spec : autoApiSpec) {
			ConfigEnums.DatabaseObjectType type = spec.getDatabaseObjectType();

			switch (type) {
				case TABLE, VIEW, MVIEW, DUALITYVIEW -> addAutoRestTable(spec);
				case FUNCTION, PROCEDURE -> addAutoRestExec(spec);
				case PACKAGE -> addAutoRestPackage(spec);
				// Other object types add no services.
				default -> {
				}
			}
		}
	}

	private List<Privilege> getPrivileges(AutoApiSpec spec) {
		// Without a basic or bearer scheme the spec is unprotected and gets no privilege.
		if (spec == null || spec.getSecuritySchemes() == null || spec.getSecuritySchemes().isEmpty())
			return Collections.emptyList();

		boolean hasBasicAuth = spec.getSecuritySchemes().contains(ConfigEnums.AuthType.BASIC);
		boolean hasBearerAuth = spec.getSecuritySchemes().contains(ConfigEnums.AuthType.BEARER);

		if (!hasBasicAuth && !hasBearerAuth)
			return Collections.emptyList();

		// An empty scope string counts as no scope.
		String scope = spec.getScope() == null || spec.getScope().isEmpty() ? null : spec.getScope();
		return List.of(getPrivilege(hasBasicAuth, hasBearerAuth, scope, null, spec.getRoles()));
	}

	/**
	 * The privilege is named after the scope, or else after a generated unique name. Basic adds a
	 * fixed role, except when an empty role list is given, which clears it. Example: basic with
	 * roles ["HR"] gives the fixed role plus "HR"; bearer without roles gives none.
	 */
	private Privilege getPrivilege(boolean basic, boolean bearer, String scope, String description, List<String> roleList) {
		List<String> roles = new ArrayList<>();
		if (basic) roles.add("SQL Developer");

		// scope or unique privilege name with empty roles for api via user role passed by token
		if (scope != null)
			return new Privilege(scope, null, description, roles);
		else if (roleList != null) {
			if (roleList.isEmpty())
				return new Privilege(generateUniquePrivilegeName(), null, description, List.of());

			roles.addAll(roleList);
			return new Privilege(generateUniquePrivilegeName(), null, description, roles);
		} else if (bearer)
			return new Privilege(generateUniquePrivilegeName(), null, description, List.of());

		// basic
		return new Privilege(generateUniquePrivilegeName(), null, description, roles);
	}

	private static String generateUniquePrivilegeName() {
		// The UUID loses its dashes, leaving 32 hex digits after the prefix.
		return PREFIX_UNIQUE_PRIVILEGE_NAME + UUID.randomUUID().toString().replace("-", "");
	}

	private void loadPrivilegeMappings() {
		for (MetadataLoader.Service service : services) {
			if (service.privileges().isEmpty())
				continue;

			MetadataLoader.Privilege privilege = service.privileges().get(0);
			String pattern;
			MetadataLoader.Method method;

			if (service.objectType() == null) {
				pattern = service.basePath() + removeParam(service.pattern());
				method = service.method();
			} else {
				pattern = service.basePath() + "*";
				method = null;
			}

			// Auto services share one privilege list per spec, so only the first service for that
			// privilege name and base path gets a mapping.
			if (service.objectType() != null && !privilegeMappings.stream().noneMatch(pm -> pm.privilege().name().equals(privilege.name()) && pm.patterns().get(0).equals(pattern)))
				continue;

			// Each mapping covers the path itself and the same path under "/metadata-catalog".
			privilegeMappings.add(new MetadataLoader.PrivilegeMapping(service.privileges().get(0), method, List.of("%s".formatted(pattern), "/metadata-catalog%s".formatted(pattern))));
		}
	}

	private static String removeParam(String path) {
		int index = ("/" + path).indexOf("/:");
		return index == -1 ? path : path.substring(0, index) + "*";
	}

	private static String removeEndingStar(String pattern) {
		// Removes at most one trailing star, turning a mapping pattern into a plain prefix.
		return pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
	}

	private int getNextId() {
		return nextId++;
	}

	/**
	 * Shape of the x-dbtools-operation object; the stored source type comes from sourceType.
	 */
	record ApiOperation(ApiSourceType sourceType, String source, String mleEnvName, String mimesAllowed, String description, List<Parameter> parameters) {}
	/**
	 * Constant names are the values written in specs; each name field is the source type stored in
	 * the service.
	 */
	enum ApiSourceType {
		collection_feed("json/collection"),
		collection_item("json/item"),
		media("resource/lob"),
		plsql("plsql/block"),
		query("json/query"),
		csv_query("csv/query"),
		query_one_row("json/query;type=single"),
		feed("json/query;type=feed"),
		mle_javascript("mle/javascript");

		private final String name;

		ApiSourceType(String name) {
			this.name = name;
		}
	}

	record ApiProperties(List<String> originsAllowed, int itemsPerPage, Published published, String description) {}
	enum Published {PUBLISHED, NOT_PUBLISHED}
	record ApiETag(MetadataLoader.ETagType httpEntityTagType, String eTagQuery, String description) {}
	/**
	 * NONE marks both a pool without a JWT profile and a basic-auth scheme component.
	 */
	enum JwtType {NONE, SCOPE, ROLE}
	record SecuritySchemeComponent(JwtType type, Map<String, String> scopes) {}
}
