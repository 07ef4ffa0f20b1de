/*
 * Maps a flat JSON object of dotted configuration keys onto typed Java fields, and back again,
 * through Jackson. Each private field carries an @JsonProperty with the exact key, and its public
 * getter and setter are matched to it by the field's implicit name. So reading a key, storing it,
 * and writing it back all go through one logical property. The fields use boxed String, Integer
 * and Boolean types, so a key missing from the input leaves null rather than 0 or false. The one
 * exception is db.invalidPoolTimeout: it is output-only and keeps its initial value of "-1". With
 * Jackson's default settings, a key not declared here, such as one from the healthcheck, ignore_
 * or swagger namespaces, fails deserialization unless the mapper is set to ignore unknown
 * properties.
 */
package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Helper class that holds attributes from the Advanced Properties.
 *
 * The healthcheck, ignore_ and swagger namespaces are not included.
 */
public class BaseAdvancedProperties {
    /**
     * Jackson takes a dotted key such as "apex.security.administrator.roles" as one literal
     * property name, not as a path. The input must be a flat object like
     * {"apex.security.administrator.roles": "..."}, and a nested {"apex": {"security": ...}} will
     * not bind to this field. Matching is case-sensitive by default, so the key must be spelled
     * exactly as written here.
     */
    @JsonProperty("apex.security.administrator.roles")
    private String apexSecurityAdministratorRoles;
    @JsonProperty("apex.security.developer.roles")
    private String apexSecurityDeveloperRoles;
    @JsonProperty("apex.security.user.roles")
    private String apexSecurityUserRoles;
    /**
     * Location values are stored as raw strings with no path checking or normalising here. An
     * empty string is kept as given and is not turned into null.
     */
    @JsonProperty("autoupgrade.api.aulocation")
    private String autoupgradeApiAulocation;
    /**
     * The boxed Boolean gives three states. null means the key was absent, which is kept separate
     * from an explicit false. Jackson's default scalar coercion also accepts the JSON string
     * "true" here.
     */
    @JsonProperty("autoupgrade.api.enabled")
    private Boolean autoupgradeApiEnabled;
    @JsonProperty("autoupgrade.api.jvmlocation")
    private String autoupgradeApiJvmlocation;
    @JsonProperty("autoupgrade.api.loglocation")
    private String autoupgradeApiLoglocation;
    @JsonProperty("db.adminUser")
    private String dbAdminUser;
    @JsonProperty("db.authProvider")
    private String dbAuthProvider;
    @JsonProperty("db.cdb.adminUser")
    private String dbCdbAdminUser;
    @JsonProperty("db.connectionType")
    private String dbConnectionType;
    @JsonProperty("db.credentialsSource")
    private String dbCredentialsSource;
    /**
     * The JSON key spells "URL" in capitals while the Java members use "Url". The link between
     * them holds only because the annotation on the field names the whole property, getter and
     * setter included.
     */
    @JsonProperty("db.customURL")
    private String dbCustomUrl;
    @JsonProperty("db.hostname")
    private String dbHostname;
    /**
     * Timeout-like settings such as this one are held as text, so their value passes through
     * unparsed. Under default coercion a JSON number like 30 is stored as the string "30".
     */
    @JsonProperty("db.idlePoolTimeout")
    private String dbIdlePoolTimeout;

    /**
     * Each getter returns the stored reference as it is, with no default applied. A caller gets
     * null for any key the input did not contain.
     */
    public String getApexSecurityAdministratorRoles() {
        return apexSecurityAdministratorRoles;
    }
    /**
     * A setter's name must keep matching its field's name, for example
     * setApexSecurityAdministratorRoles and apexSecurityAdministratorRoles. If one is renamed
     * alone, Jackson may see it as a separate property under its own implicit name, outside the
     * dotted key.
     */
    public void setApexSecurityAdministratorRoles(final String apexSecurityAdministratorRoles) {
        this.apexSecurityAdministratorRoles = apexSecurityAdministratorRoles;
    }
    public String getApexSecurityDeveloperRoles() {
        return apexSecurityDeveloperRoles;
    }
    public void setApexSecurityDeveloperRoles(final String apexSecurityDeveloperRoles) {
        this.apexSecurityDeveloperRoles = apexSecurityDeveloperRoles;
    }
    public String getApexSecurityUserRoles() {
        return apexSecurityUserRoles;
    }
    public void setApexSecurityUserRoles(final String apexSecurityUserRoles) {
        this.apexSecurityUserRoles = apexSecurityUserRoles;
    }
    public String getAutoupgradeApiAulocation() {
        return autoupgradeApiAulocation;
    }
    public void setAutoupgradeApiAulocation(final String autoupgradeApiAulocation) {
        this.autoupgradeApiAulocation = autoupgradeApiAulocation;
    }
    /**
     * This can return null when autoupgrade.api.enabled was absent. Unboxing the result straight
     * into a primitive boolean would then throw a NullPointerException, so callers should
     * null-check or compare with Boolean.TRUE.
     */
    public Boolean getAutoupgradeApiEnabled() {
        return autoupgradeApiEnabled;
    }
    public void setAutoupgradeApiEnabled(final Boolean autoupgradeApiEnabled) {
        this.autoupgradeApiEnabled = autoupgradeApiEnabled;
    }
    public String getAutoupgradeApiJvmlocation() {
        return autoupgradeApiJvmlocation;
    }
    public void setAutoupgradeApiJvmlocation(final String autoupgradeApiJvmlocation) {
        this.autoupgradeApiJvmlocation = autoupgradeApiJvmlocation;
    }
    public String getAutoupgradeApiLoglocation() {
        return autoupgradeApiLoglocation;
    }
    public void setAutoupgradeApiLoglocation(final String autoupgradeApiLoglocation) {
        this.autoupgradeApiLoglocation = autoupgradeApiLoglocation;
    }
    public String getDbAdminUser() {
        return dbAdminUser;
    }
    public void setDbAdminUser(final String dbAdminUser) {
        this.dbAdminUser = dbAdminUser;
    }

    public String getDbAuthProvider() {
        return dbAuthProvider;
    }
    public void setDbAuthProvider(final String dbAuthProvider) {
        this.dbAuthProvider = dbAuthProvider;
    }
    public String getDbCdbAdminUser() {
        return dbCdbAdminUser;
    }
    public void setDbCdbAdminUser(final String dbCdbAdminUser) {
        this.dbCdbAdminUser = dbCdbAdminUser;
    }
    public String getDbConnectionType() {
        return dbConnectionType;
    }
    public void setDbConnectionType(final String dbConnectionType) {
        this.dbConnectionType = dbConnectionType;
    }
    public String getDbCredentialsSource() {
        return dbCredentialsSource;
    }
    public void setDbCredentialsSource(final String dbCredentialsSource) {
        this.dbCredentialsSource = dbCredentialsSource;
    }
    /**
     * As an example, the implicit name "dbCustomUrl" from this getter matches the field
     * dbCustomUrl. Both are then renamed to "db.customURL", so serializing an instance writes
     * "db.customURL" and never "dbCustomUrl".
     */
    public String getDbCustomUrl() {
        return dbCustomUrl;
    }
    public void setDbCustomUrl(final String dbCustomUrl) {
        this.dbCustomUrl = dbCustomUrl;
    }
    public String getDbHostname() {
        return dbHostname;
    }
    public void setDbHostname(final String dbHostname) {
        this.dbHostname = dbHostname;
    }
    public String getDbIdlePoolTimeout() {
        return dbIdlePoolTimeout;
    }
    public void setDbIdlePoolTimeout(final String dbIdlePoolTimeout) {
        this.dbIdlePoolTimeout = dbIdlePoolTimeout;
    }
    /**
     * This property has no setter, and its annotation marks it READ_ONLY. Its value therefore
     * stays at its initial "-1" after deserialization, and serialization always writes that value.
     */
    public String getDbInvalidPoolTimeout() {
        return dbInvalidPoolTimeout;
    }
    public String getDbOciProfile() {
        return dbOciProfile;
    }
    public void setDbOciProfile(final String dbOciProfile) {
        this.dbOciProfile = dbOciProfile;
    }
    public String getDbPoolDestroyTimeout() {
        return dbPoolDestroyTimeout;
    }
    public void setDbPoolDestroyTimeout(final String dbPoolDestroyTimeout) {
        this.dbPoolDestroyTimeout = dbPoolDestroyTimeout;
    }
    /**
     * The port is bound as an Integer. A JSON string like "1521" is coerced to 1521 by default,
     * while non-numeric text fails the whole read. A missing key leaves null, so unboxing to int
     * needs a null check.
     */
    public Integer getDbPort() {
        return dbPort;
    }
    public void setDbPort(final Integer dbPort) {
        this.dbPort = dbPort;
    }
    public String getDbServiceNameSuffix() {
        return dbServiceNameSuffix;
    }
    public void setDbServiceNameSuffix(final String dbServiceNameSuffix) {
        this.dbServiceNameSuffix = dbServiceNameSuffix;
    }
    /**
     * This property's key is the all-lowercase "db.servicename", while the suffix property just
     * above uses camel case, "db.serviceNameSuffix". Both keys must appear in the input exactly as
     * written in the annotations.
     */
    public String getDbServiceName() {
        return dbServiceName;
    }
    public void setDbServiceName(final String dbServiceName) {
        this.dbServiceName = dbServiceName;
    }
    public String getDbSid() {
        return dbSid;
    }
    public void setDbSid(final String dbSid) {
        this.dbSid = dbSid;
    }
    public String getDbTnsAliasName() {
        return dbTnsAliasName;
    }
    public void setDbTnsAliasName(final String dbTnsAliasName) {
        this.dbTnsAliasName = dbTnsAliasName;
    }
    public String getDbTnsDirectory() {
        return dbTnsDirectory;
    }
    public void setDbTnsDirectory(final String dbTnsDirectory) {
        this.dbTnsDirectory = dbTnsDirectory;
    }
    public String getDbUsername() {
        return dbUsername;
    }
    public void setDbUsername(final String dbUsername) {
        this.dbUsername = dbUsername;
    }
    /**
     * The wallet zip content and the wallet zip path use two separate keys, "db.wallet.zip" and
     * "db.wallet.zip.path". Because keys are flat strings, one being a prefix of the other causes
     * no clash in binding.
     */
    public String getDbWalletZip() {
        return dbWalletZip;
    }
    public void setDbWalletZip(final String dbWalletZip) {
        this.dbWalletZip = dbWalletZip;
    }
    public String getDbWalletZipPath() {
        return dbWalletZipPath;
    }
    public void setDbWalletZipPath(final String dbWalletZipPath) {
        this.dbWalletZipPath = dbWalletZipPath;
    }
    public String getDbWalletZipService() {
        return dbWalletZipService;
    }
    public void setDbWalletZipService(final String dbWalletZipService) {
        this.dbWalletZipService = dbWalletZipService;
    }
    public String getFeatureGraphql() {
        return featureGraphql;
    }
    public void setFeatureGraphql(final String featureGraphql) {
        this.featureGraphql = featureGraphql;
    }
    public Boolean getFeatureOpenservicebrokerExclude() {
        return featureOpenservicebrokerExclude;
    }
    public void setFeatureOpenservicebrokerExclude(final Boolean featureOpenservicebrokerExclude) {
        this.featureOpenservicebrokerExclude = featureOpenservicebrokerExclude;
    }
    public Boolean getFeatureSdwSelfServiceSchema() {
        return featureSdwSelfServiceSchema;
    }
    public void setFeatureSdwSelfServiceSchema(final Boolean featureSdwSelfServiceSchema) {
        this.featureSdwSelfServiceSchema = featureSdwSelfServiceSchema;
    }
    public String getHttpCookieFilter() {
        return httpCookieFilter;
    }
    public void setHttpCookieFilter(final String httpCookieFilter) {
        this.httpCookieFilter = httpCookieFilter;
    }
    public String getHttpCookieFilterByValue() {
        return httpCookieFilterByValue;
    }
    public void setHttpCookieFilterByValue(final String httpCookieFilterByValue) {
        this.httpCookieFilterByValue = httpCookieFilterByValue;
    }
    public Boolean getInstanceApiEnabled() {
        return instanceApiEnabled;
    }
    public void setInstanceApiEnabled(final Boolean instanceApiEnabled) {
        this.instanceApiEnabled = instanceApiEnabled;
    }
    /**
     * Count and duration settings in the jdbc namespace are Integer-typed. A JSON value beyond the
     * int range, such as 3000000000, makes Jackson throw instead of wrapping around.
     */
    public Integer getJdbcConnectionWaitTimeout() {
        return jdbcConnectionWaitTimeout;
    }
    public void setJdbcConnectionWaitTimeout(final Integer jdbcConnectionWaitTimeout) {
        this.jdbcConnectionWaitTimeout = jdbcConnectionWaitTimeout;
    }
    public String getJdbcDriverType() {
        return jdbcDriverType;
    }
    public void setJdbcDriverType(final String jdbcDriverType) {
        this.jdbcDriverType = jdbcDriverType;
    }
    public Integer getJdbcInactivityTimeout() {
        return jdbcInactivityTimeout;
    }
    public void setJdbcInactivityTimeout(final Integer jdbcInactivityTimeout) {
        this.jdbcInactivityTimeout = jdbcInactivityTimeout;
    }
    public Integer getJdbcMaxConnectionReuseCount() {
        return jdbcMaxConnectionReuseCount;
    }
    public void setJdbcMaxConnectionReuseCount(final Integer jdbcMaxConnectionReuseCount) {
        this.jdbcMaxConnectionReuseCount = jdbcMaxConnectionReuseCount;
    }
    /**
     * Unlike the reuse count just above, the reuse time is kept as a String. Its text is stored
     * without numeric checking, and any parsing is left to whoever reads it.
     */
    public String getJdbcMaxConnectionReuseTime() {
        return jdbcMaxConnectionReuseTime;
    }
    public void setJdbcMaxConnectionReuseTime(final String jdbcMaxConnectionReuseTime) {
        this.jdbcMaxConnectionReuseTime = jdbcMaxConnectionReuseTime;
    }
    public Integer getJdbcMaxStatementsLimit() {
        return jdbcMaxStatementsLimit;
    }
    public void setJdbcMaxStatementsLimit(final Integer jdbcMaxStatementsLimit) {
        this.jdbcMaxStatementsLimit = jdbcMaxStatementsLimit;
    }
    public String getJdbcAuthAdminRole() {
        return jdbcAuthAdminRole;
    }
    public void setJdbcAuthAdminRole(final String jdbcAuthAdminRole) {
        this.jdbcAuthAdminRole = jdbcAuthAdminRole;
    }
    public Boolean getJdbcAuthEnabled() {
        return jdbcAuthEnabled;
    }
    public void setJdbcAuthEnabled(final Boolean jdbcAuthEnabled) {
        this.jdbcAuthEnabled = jdbcAuthEnabled;
    }
    public String getJdbcCleanupMode() {
        return jdbcCleanupMode;
    }
    public void setJdbcCleanupMode(final String jdbcCleanupMode) {
        this.jdbcCleanupMode = jdbcCleanupMode;
    }
    public String getJdbcDriverName() {
        return jdbcDriverName;
    }
    public void setJdbcDriverName(final String jdbcDriverName) {
        this.jdbcDriverName = jdbcDriverName;
    }
    public Integer getJdbcStatementTimeout() {
        return jdbcStatementTimeout;
    }
    public void setJdbcStatementTimeout(final Integer jdbcStatementTimeout) {
        this.jdbcStatementTimeout = jdbcStatementTimeout;
    }
    /**
     * The JSON key ends in "enableJMX" in capitals, while the Java members say "Jmx". The field
     * annotation is what binds the two.
     */
    public Boolean getJdbcUcpEnableJmx() {
        return jdbcUcpEnableJmx;
    }
    public void setJdbcUcpEnableJmx(final Boolean jdbcUcpEnableJmx) {
        this.jdbcUcpEnableJmx = jdbcUcpEnableJmx;
    }
    public Boolean getJsonSdoGeometryOutputGeojson() {
        return jsonSdoGeometryOutputGeojson;
    }
    public void setJsonSdoGeometryOutputGeojson(final Boolean jsonSdoGeometryOutputGeojson) {
        this.jsonSdoGeometryOutputGeojson = jsonSdoGeometryOutputGeojson;
    }
    public String getMiscDefaultPage() {
        return miscDefaultPage;
    }
    public void setMiscDefaultPage(final String miscDefaultPage) {
        this.miscDefaultPage = miscDefaultPage;
    }
    /**
     * A null result means the key was not supplied. This class does not bound the value, so zero
     * or negative numbers are stored as given.
     */
    public Integer getMiscPaginationMaxRows() {
        return miscPaginationMaxRows;
    }
    public void setMiscPaginationMaxRows(final Integer miscPaginationMaxRows) {
        this.miscPaginationMaxRows = miscPaginationMaxRows;
    }
    public String getOracleJdbcVectorDefaultGetObjectType() {
        return oracleJdbcVectorDefaultGetObjectType;
    }
    public void setOracleJdbcVectorDefaultGetObjectType(final String oracleJdbcVectorDefaultGetObjectType) {
        this.oracleJdbcVectorDefaultGetObjectType = oracleJdbcVectorDefaultGetObjectType;
    }
    public String getOwaDocTable() {
        return owaDocTable;
    }
    public void setOwaDocTable(final String owaDocTable) {
        this.owaDocTable = owaDocTable;
    }
    public Boolean getOwaTraceSql() {
        return owaTraceSql;
    }
    public void setOwaTraceSql(final Boolean owaTraceSql) {
        this.owaTraceSql = owaTraceSql;
    }
    public String getPlsqlGatewayMode() {
        return plsqlGatewayMode;
    }
    public void setPlsqlGatewayMode(final String plsqlGatewayMode) {
        this.plsqlGatewayMode = plsqlGatewayMode;
    }
    public String getProcedurePostProcess() {
        return procedurePostProcess;
    }
    public void setProcedurePostProcess(final String procedurePostProcess) {
        this.procedurePostProcess = procedurePostProcess;
    }
    public String getProcedurePreProcess() {
        return procedurePreProcess;
    }
    public void setProcedurePreProcess(final String procedurePreProcess) {
        this.procedurePreProcess = procedurePreProcess;
    }
    public String getProcedureRestPreHook() {
        return procedureRestPreHook;
    }
    public void setProcedureRestPreHook(final String procedureRestPreHook) {
        this.procedureRestPreHook = procedureRestPreHook;
    }
    public Boolean getRestEnabledSqlActive() {
        return restEnabledSqlActive;
    }
    public void setRestEnabledSqlActive(final Boolean restEnabledSqlActive) {
        this.restEnabledSqlActive = restEnabledSqlActive;
    }
    /**
     * The attempt count arrives as an Integer without range checks. Whatever limit applies to it
     * must be enforced by the code that reads it.
     */
    public Integer getSecurityCredentialsAttempts() {
        return securityCredentialsAttempts;
    }
    public void setSecurityCredentialsAttempts(final Integer securityCredentialsAttempts) {
        this.securityCredentialsAttempts = securityCredentialsAttempts;
    }
    public String getSecurityJwtAllowedAge() {
        return securityJwtAllowedAge;
    }
    public void setSecurityJwtAllowedAge(final String securityJwtAllowedAge) {
        this.securityJwtAllowedAge = securityJwtAllowedAge;
    }
    public String getSecurityJwtAllowedSkew() {
        return securityJwtAllowedSkew;
    }
    public void setSecurityJwtAllowedSkew(final String securityJwtAllowedSkew) {
        this.securityJwtAllowedSkew = securityJwtAllowedSkew;
    }
    public Boolean getSecurityJwtProfileEnabled() {
        return securityJwtProfileEnabled;
    }
    public void setSecurityJwtProfileEnabled(final Boolean securityJwtProfileEnabled) {
        this.securityJwtProfileEnabled = securityJwtProfileEnabled;
    }
    public String getSecurityJwtProfileMode() {
        return securityJwtProfileMode;
    }
    public void setSecurityJwtProfileMode(final String securityJwtProfileMode) {
        this.securityJwtProfileMode = securityJwtProfileMode;
    }
    public String getSecurityJwksConnectionTimeout() {
        return securityJwksConnectionTimeout;
    }
    public void setSecurityJwksConnectionTimeout(final String securityJwksConnectionTimeout) {
        this.securityJwksConnectionTimeout = securityJwksConnectionTimeout;
    }
    public String getSecurityJwksReadTimeout() {
        return securityJwksReadTimeout;
    }
    public void setSecurityJwksReadTimeout(final String securityJwksReadTimeout) {
        this.securityJwksReadTimeout = securityJwksReadTimeout;
    }
    public String getSecurityJwksRefreshInterval() {
        return securityJwksRefreshInterval;
    }
    public void setSecurityJwksRefreshInterval(final String securityJwksRefreshInterval) {
        this.securityJwksRefreshInterval = securityJwksRefreshInterval;
    }
    public Integer getSecurityJwksSize() {
        return securityJwksSize;
    }
    public void setSecurityJwksSize(final Integer securityJwksSize) {
        this.securityJwksSize = securityJwksSize;
    }
    public Integer getSecurityMaxEntries() {
        return securityMaxEntries;
    }
    public void setSecurityMaxEntries(final Integer securityMaxEntries) {
        this.securityMaxEntries = securityMaxEntries;
    }
    public Boolean getSecurityParEnabled() {
        return securityParEnabled;
    }
    public void setSecurityParEnabled(final Boolean securityParEnabled) {
        this.securityParEnabled = securityParEnabled;
    }
    public String getSecurityRequestAuthenticationFunction() {
        return securityRequestAuthenticationFunction;
    }
    public void setSecurityRequestAuthenticationFunction(final String securityRequestAuthenticationFunction) {
        this.securityRequestAuthenticationFunction = securityRequestAuthenticationFunction;
    }
    public String getSecurityRequestValidationFunction() {
        return securityRequestValidationFunction;
    }
    public void setSecurityRequestValidationFunction(final String securityRequestValidationFunction) {
        this.securityRequestValidationFunction = securityRequestValidationFunction;
    }
    public String getSecurityValidationFunctionType() {
        return securityValidationFunctionType;
    }
    public void setSecurityValidationFunctionType(final String securityValidationFunctionType) {
        this.securityValidationFunctionType = securityValidationFunctionType;
    }
    /**
     * This accessor pair sits at the end of the methods, while its field is declared among the db
     * fields further down. Jackson matches members by name, not by position, so the order in the
     * source has no effect on binding.
     */
    public Boolean getDebugTrackResources() {
        return debugTrackResources;
    }
    public void setDebugTrackResources(final Boolean debugTrackResources) {
        this.debugTrackResources = debugTrackResources;
    }


    /**
     * READ_ONLY lets Jackson write the property but not read it. For example, input containing
     * "db.invalidPoolTimeout": "30" is skipped, and the field still holds "-1", which is what
     * serialization then emits. Removing the initializer would make the output null instead.
     */
    @JsonProperty(value = "db.invalidPoolTimeout", access = JsonProperty.Access.READ_ONLY)
    private String dbInvalidPoolTimeout = "-1";
    @JsonProperty("db.ociProfile")
    private String dbOciProfile;
    @JsonProperty("db.poolDestroyTimeout")
    private String dbPoolDestroyTimeout;
    @JsonProperty("db.port")
    private Integer dbPort;
    @JsonProperty("db.serviceNameSuffix")
    private String dbServiceNameSuffix;
    @JsonProperty("db.servicename")
    private String dbServiceName;
    @JsonProperty("db.sid")
    private String dbSid;
    @JsonProperty("db.tnsAliasName")
    private String dbTnsAliasName;
    @JsonProperty("db.tnsDirectory")
    private String dbTnsDirectory;
    @JsonProperty("db.username")
    private String dbUsername;
    @JsonProperty("db.wallet.zip")
    private String dbWalletZip;
    /**
     * The blank line between the annotation and its field changes nothing. The annotation still
     * applies to the next declaration, dbWalletZipPath.
     */
    @JsonProperty("db.wallet.zip.path")

    private String dbWalletZipPath;
    /**
     * The debug.trackResources key is declared here among the db fields, but binding depends only
     * on the annotation value. Moving this declaration elsewhere changes nothing in the mapping.
     */
    @JsonProperty("debug.trackResources")

    private Boolean debugTrackResources;
    @JsonProperty("db.wallet.zip.service")
    private String dbWalletZipService;
    @JsonProperty("feature.graphql")
    private String featureGraphql;
    @JsonProperty("feature.openservicebroker.exclude")
    private Boolean featureOpenservicebrokerExclude;
    @JsonProperty("feature.sdw.selfServiceSchema")
    private Boolean featureSdwSelfServiceSchema;
    @JsonProperty("http.cookie.filter")
    private String httpCookieFilter;
    @JsonProperty("http.cookie.filter.byValue")
    private String httpCookieFilterByValue;
    @JsonProperty("instance.api.enabled")

    private Boolean instanceApiEnabled;
    /**
     * The keys in this group start with a capital after "jdbc." (ConnectionWaitTimeout,
     * DriverType, and so on), unlike later jdbc keys such as "jdbc.driverName". Since matching is
     * case-sensitive by default, the exact casing shown must be used in the input.
     */
    @JsonProperty("jdbc.ConnectionWaitTimeout")
    private Integer jdbcConnectionWaitTimeout;
    @JsonProperty("jdbc.DriverType")
    private String jdbcDriverType;
    @JsonProperty("jdbc.InactivityTimeout")
    private Integer jdbcInactivityTimeout;
    @JsonProperty("jdbc.MaxConnectionReuseCount")

    private Integer jdbcMaxConnectionReuseCount;
    @JsonProperty("jdbc.MaxConnectionReuseTime")
    private String jdbcMaxConnectionReuseTime;
    @JsonProperty("jdbc.MaxStatementsLimit")
    private Integer jdbcMaxStatementsLimit;
    /**
     * Role and auth settings are plain strings and booleans. No relation between jdbc.auth.enabled
     * and jdbc.auth.admin.role is checked here.
     */
    @JsonProperty("jdbc.auth.admin.role")
    private String jdbcAuthAdminRole;
    @JsonProperty("jdbc.auth.enabled")

    private Boolean jdbcAuthEnabled;
    @JsonProperty("jdbc.cleanup.mode")
    private String jdbcCleanupMode;
    @JsonProperty("jdbc.driverName")
    private String jdbcDriverName;
    @JsonProperty("jdbc.statementTimeout")

    private Integer jdbcStatementTimeout;
    @JsonProperty("jdbc.ucp.enableJMX")
    private Boolean jdbcUcpEnableJmx;
    @JsonProperty("json.sdo.geometry.output.geojson")
    private Boolean jsonSdoGeometryOutputGeojson;
    @JsonProperty("misc.defaultPage")

    private String miscDefaultPage;
    @JsonProperty("misc.pagination.maxRows")
    private Integer miscPaginationMaxRows;
    /**
     * The whole dotted key, including its "oracle." prefix, is one flat name like the others. It
     * is not a namespace that changes how it is bound.
     */
    @JsonProperty("oracle.jdbc.vectorDefaultGetObjectType")
    private String oracleJdbcVectorDefaultGetObjectType;
    @JsonProperty("owa.docTable")
    private String owaDocTable;
    @JsonProperty("owa.trace.sql")

    private Boolean owaTraceSql;
    @JsonProperty("plsql.gateway.mode")
    private String plsqlGatewayMode;
    @JsonProperty("procedure.postProcess")
    private String procedurePostProcess;
    @JsonProperty("procedure.preProcess")

    private String procedurePreProcess;
    @JsonProperty("procedure.rest.preHook")
    private String procedureRestPreHook;
    /**
     * The key begins with the camel-cased segment "restEnabledSql". An input written as
     * "restenabledsql.active" would not bind under default settings.
     */
    @JsonProperty("restEnabledSql.active")
    private Boolean restEnabledSqlActive;
    @JsonProperty("security.credentials.attempts")
    private Integer securityCredentialsAttempts;
    /**
     * The JWT age and skew values are kept as strings, so their text is stored as supplied. Any
     * unit parsing happens elsewhere.
     */
    @JsonProperty("security.jwt.allowed.age")
    private String securityJwtAllowedAge;
    @JsonProperty("security.jwt.allowed.skew")
    private String securityJwtAllowedSkew;
    @JsonProperty("security.jwt.profile.enabled")
    private Boolean securityJwtProfileEnabled;
    @JsonProperty("security.jwt.profile.mode")
    private String securityJwtProfileMode;
    @JsonProperty("security.jwks.connection.timeout")
    private String securityJwksConnectionTimeout;
    @JsonProperty("security.jwks.read.timeout")
    private String securityJwksReadTimeout;
    @JsonProperty("security.jwks.refresh.interval")
    private String securityJwksRefreshInterval;
    /**
     * Unlike the three JWKS timing settings above, which are strings, the JWKS size is an Integer.
     * A non-numeric value here fails deserialization.
     */
    @JsonProperty("security.jwks.size")
    private Integer securityJwksSize;
    @JsonProperty("security.maxEntries")
    private Integer securityMaxEntries;
    @JsonProperty("security.par.enabled")
    private Boolean securityParEnabled;
    /**
     * The function settings in the security namespace are stored as text. This class applies no
     * check on their format or on how they relate to security.validationFunctionType.
     */
    @JsonProperty("security.requestAuthenticationFunction")

    private String securityRequestAuthenticationFunction;
    @JsonProperty("security.requestValidationFunction")
    private String securityRequestValidationFunction;
    @JsonProperty("security.validationFunctionType")
    private String securityValidationFunctionType;
}
