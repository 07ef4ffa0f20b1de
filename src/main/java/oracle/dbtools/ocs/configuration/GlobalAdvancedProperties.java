/*
 * Holds one flat set of global settings that Jackson maps from dotted JSON keys, such as
 * "mongo.port", onto typed Java fields, and maps back to those keys when the object is written
 * out. Each key is bound by its @JsonProperty annotation to a private field. Each field is reached
 * only through a plain getter and setter pair that does no checks or conversions. Every field uses
 * a boxed type, so a key missing from the input stays null, and callers can tell an unset value
 * from false or zero. Timeouts and durations are kept as raw strings and are not parsed here; the
 * security.maxEntries pair overrides accessors declared in BaseAdvancedProperties.
 */
package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The base type declares getSecurityMaxEntries and setSecurityMaxEntries, which this class
 * overrides and backs with its own field further down.
 */
public class GlobalAdvancedProperties extends BaseAdvancedProperties {
    /**
     * The annotation value is the exact key matched in JSON, dots included. Renaming the Java
     * field leaves the key unchanged, but editing this string stops input that uses the old key
     * from binding. Jackson links the field with the getter and setter of the same implicit name,
     * so serialising writes the dotted key back out.
     */
    @JsonProperty("cache.metadata.graphql.expireAfterAccess")
    private String cacheMetadataGraphqlExpireAfterAccess;
    @JsonProperty("cache.metadata.graphql.expireAfterWrite")
    private String cacheMetadataGraphqlExpireAfterWrite;
    /**
     * Boolean rather than boolean: an absent "cache.metadata.jwks.enabled" key leaves null here,
     * and unboxing that null into a primitive boolean throws NullPointerException.
     */
    @JsonProperty("cache.metadata.jwks.enabled")
    private Boolean cacheMetadataJwksEnabled;
    /**
     * Stored exactly as given; a JSON value "5m" stays the text "5m". Nothing in this class checks
     * the format, so a malformed value only fails in whatever code later parses it.
     */
    @JsonProperty("cache.metadata.jwks.expireAfterAccess")
    private String cacheMetadataJwksExpireAfterAccess;
    @JsonProperty("cache.metadata.jwks.expireAfterWrite")
    private String cacheMetadataJwksExpireAfterWrite;
    /**
     * No range check applies here, so 0 or a negative number is stored as is.
     */
    @JsonProperty("cache.metadata.jwks.initialCapacity")
    private Integer cacheMetadataJwksInitialCapacity;
    @JsonProperty("cache.metadata.jwks.maximumSize")
    private Integer cacheMetadataJwksMaximumSize;
    @JsonProperty("cache.metadata.timeout")
    private String cacheMetadataTimeout;
    @JsonProperty("cache.metadata.enabled")
    private Boolean cacheMetadataEnabled;
    /**
     * The code gives this flag no default, so null, false and true remain three distinct states
     * that any reader of the getter must handle.
     */
    @JsonProperty("database.api.management.services.disabled")
    private Boolean databaseApiManagementServicesDisabled;
    @JsonProperty("debug.printDebugToScreen")
    private Boolean debugPrintDebugToScreen;
    @JsonProperty("error.externalPath")
    private String errorExternalPath;
    @JsonProperty("error.keepErrorMessage")
    private Boolean errorKeepErrorMessage;
    @JsonProperty("error.responseFormat")
    private String errorResponseFormat;
    @JsonProperty("feature.graphql.max.nesting.depth")
    private Integer featureGraphqlMaxNestingDepth;
    /**
     * The plain and secure ports are separate fields with no link between them; setting one leaves
     * the other null.
     */
    @JsonProperty("icap.port")
    private Integer icapPort;
    @JsonProperty("icap.secure.port")
    private Integer icapSecurePort;
    @JsonProperty("icap.server")
    private String icapServer;
    @JsonProperty("log.config.file")
    private String logConfigFile;
    @JsonProperty("mongo.access.log")
    private String mongoAccessLog;
    @JsonProperty("mongo.enabled")
    private Boolean mongoEnabled;
    @JsonProperty("mongo.host")
    private String mongoHost;
    @JsonProperty("mongo.idle.timeout")
    private String mongoIdleTimeout;
    @JsonProperty("mongo.op.timeout")
    private String mongoOpTimeout;
    @JsonProperty("mongo.port")
    private Integer mongoPort;
    @JsonProperty("mongo.tls")
    private Boolean mongoTls;
    /**
     * Kept as plain text; this class does not parse it as a URL, so an invalid address is only
     * noticed by code that uses it.
     */
    @JsonProperty("public.properties.url")
    private String publicPropertiesUrl;
    @JsonProperty("request.traceHeaderName")
    private String requestTraceHeaderName;
    @JsonProperty("resource.templates.enabled")
    private Boolean resourceTemplatesEnabled;
    @JsonProperty("security.credentials.file")
    private String securityCredentialsFile;
    @JsonProperty("security.credentials.lock.time")
    private String securityCredentialsLockTime;
    @JsonProperty("security.disableDefaultExclusionList")
    private Boolean securityDisableDefaultExclusionList;
    /**
     * List-valued settings such as the exclusion and inclusion lists are held as one string; any
     * splitting into entries happens outside this class.
     */
    @JsonProperty("security.exclusionList")
    private String securityExclusionList;
    @JsonProperty("security.externalHostMappingHeader")
    private String securityExternalHostMappingHeader;
    @JsonProperty("security.externalMappingPathPrefix")
    private Boolean securityExternalMappingPathPrefix;
    @JsonProperty("security.externalSessionTrustedOrigins")
    private String securityExternalSessionTrustedOrigins;
    @JsonProperty("security.httpsHeaderCheck")
    private String securityHttpsHeaderCheck;
    @JsonProperty("security.host.headers")
    private String securityHostHeaders;
    @JsonProperty("security.inclusionList")
    private String securityInclusionList;
    /**
     * Backing field for the overriding accessors below, so calls made through a
     * BaseAdvancedProperties reference to a GlobalAdvancedProperties object read and write this
     * field.
     */
    @JsonProperty("security.maxEntries")
    private Integer securityMaxEntries;
    @JsonProperty("security.verifySSL")
    private Boolean securityVerifySSL;
    /**
     * Unlike the string timeouts above, this one is an Integer, so the JSON value must be a whole
     * number, or text Jackson can coerce to one; a value such as "30m" does not bind here.
     */
    @JsonProperty("session.timeout")
    private Integer sessionTimeout;
    @JsonProperty("standalone.access.log")
    private String standaloneAccessLog;
    /**
     * No lower bound is enforced; 0 or -5 is stored unchanged.
     */
    @JsonProperty("standalone.access.log.retainDays")
    private Integer standaloneAccessLogRetainDays;
    @JsonProperty("standalone.binds")
    private String standaloneBinds;
    @JsonProperty("standalone.context.path")
    private String standaloneContextPath;
    @JsonProperty("standalone.http.host")
    private String standaloneHttpHost;
    @JsonProperty("standalone.https.host")
    private String standaloneHttpsHost;
    @JsonProperty("standalone.https.san")
    private Boolean standaloneHttpsSan;
    @JsonProperty("standalone.static.context.path")
    private String standaloneStaticContextPath;
    @JsonProperty("standalone.static.path")
    private String standaloneStaticPath;
    @JsonProperty("standalone.stop.timeout")
    private String standaloneStopTimeout;

    /**
     * Jackson uses this public no-argument constructor to create the instance before filling
     * fields. Replacing it with constructors that take arguments would stop default
     * deserialisation. Every field starts as null.
     */
    public GlobalAdvancedProperties() {
    }

    /**
     * Returns the raw stored text, or null if the key was absent; no default is substituted.
     */
    public String getCacheMetadataGraphqlExpireAfterAccess() {
        return cacheMetadataGraphqlExpireAfterAccess;
    }

    /**
     * Accepts any value, null included, with no validation; Jackson calls setters like this one
     * for the matching key while deserialising.
     */
    public void setCacheMetadataGraphqlExpireAfterAccess(String value) {
        this.cacheMetadataGraphqlExpireAfterAccess = value;
    }

    public String getCacheMetadataGraphqlExpireAfterWrite() {
        return cacheMetadataGraphqlExpireAfterWrite;
    }

    public void setCacheMetadataGraphqlExpireAfterWrite(String value) {
        this.cacheMetadataGraphqlExpireAfterWrite = value;
    }

    /**
     * Can return null, and using the result directly in an if condition throws
     * NullPointerException; Boolean.TRUE.equals(getCacheMetadataJwksEnabled()) treats null as
     * false without throwing.
     */
    public Boolean getCacheMetadataJwksEnabled() {
        return cacheMetadataJwksEnabled;
    }

    public void setCacheMetadataJwksEnabled(Boolean value) {
        this.cacheMetadataJwksEnabled = value;
    }

    public String getCacheMetadataJwksExpireAfterAccess() {
        return cacheMetadataJwksExpireAfterAccess;
    }

    public void setCacheMetadataJwksExpireAfterAccess(String value) {
        this.cacheMetadataJwksExpireAfterAccess = value;
    }

    public String getCacheMetadataJwksExpireAfterWrite() {
        return cacheMetadataJwksExpireAfterWrite;
    }

    public void setCacheMetadataJwksExpireAfterWrite(String value) {
        this.cacheMetadataJwksExpireAfterWrite = value;
    }

    /**
     * Independent of the maximum size below: nothing here checks that capacity does not exceed
     * maximum size, so 500 and 100 are both accepted.
     */
    public Integer getCacheMetadataJwksInitialCapacity() {
        return cacheMetadataJwksInitialCapacity;
    }

    public void setCacheMetadataJwksInitialCapacity(Integer value) {
        this.cacheMetadataJwksInitialCapacity = value;
    }

    /**
     * Returns whatever number was bound, or null; zero and negatives pass through.
     */
    public Integer getCacheMetadataJwksMaximumSize() {
        return cacheMetadataJwksMaximumSize;
    }

    public void setCacheMetadataJwksMaximumSize(Integer value) {
        this.cacheMetadataJwksMaximumSize = value;
    }

    public String getCacheMetadataTimeout() {
        return cacheMetadataTimeout;
    }

    public void setCacheMetadataTimeout(String value) {
        this.cacheMetadataTimeout = value;
    }

    public Boolean getCacheMetadataEnabled() {
        return cacheMetadataEnabled;
    }

    public void setCacheMetadataEnabled(Boolean value) {
        this.cacheMetadataEnabled = value;
    }

    /**
     * Null when the key is absent, which differs from an explicit false.
     */
    public Boolean getDatabaseApiManagementServicesDisabled() {
        return databaseApiManagementServicesDisabled;
    }

    public void setDatabaseApiManagementServicesDisabled(Boolean value) {
        this.databaseApiManagementServicesDisabled = value;
    }

    public Boolean getDebugPrintDebugToScreen() {
        return debugPrintDebugToScreen;
    }

    public void setDebugPrintDebugToScreen(Boolean value) {
        this.debugPrintDebugToScreen = value;
    }

    public String getErrorExternalPath() {
        return errorExternalPath;
    }

    public void setErrorExternalPath(String value) {
        this.errorExternalPath = value;
    }

    public Boolean getErrorKeepErrorMessage() {
        return errorKeepErrorMessage;
    }

    public void setErrorKeepErrorMessage(Boolean value) {
        this.errorKeepErrorMessage = value;
    }

    public String getErrorResponseFormat() {
        return errorResponseFormat;
    }

    public void setErrorResponseFormat(String value) {
        this.errorResponseFormat = value;
    }

    public Integer getFeatureGraphqlMaxNestingDepth() {
        return featureGraphqlMaxNestingDepth;
    }

    public void setFeatureGraphqlMaxNestingDepth(Integer value) {
        this.featureGraphqlMaxNestingDepth = value;
    }

    /**
     * Returns the port exactly as bound; a value like 70000 is not rejected by this class.
     */
    public Integer getIcapPort() {
        return icapPort;
    }

    public void setIcapPort(Integer value) {
        this.icapPort = value;
    }

    public Integer getIcapSecurePort() {
        return icapSecurePort;
    }

    public void setIcapSecurePort(Integer value) {
        this.icapSecurePort = value;
    }

    public String getIcapServer() {
        return icapServer;
    }

    public void setIcapServer(String value) {
        this.icapServer = value;
    }

    public String getLogConfigFile() {
        return logConfigFile;
    }

    public void setLogConfigFile(String value) {
        this.logConfigFile = value;
    }

    public String getMongoAccessLog() {
        return mongoAccessLog;
    }

    public void setMongoAccessLog(String value) {
        this.mongoAccessLog = value;
    }

    public Boolean getMongoEnabled() {
        return mongoEnabled;
    }

    public void setMongoEnabled(Boolean value) {
        this.mongoEnabled = value;
    }

    public String getMongoHost() {
        return mongoHost;
    }

    public void setMongoHost(String value) {
        this.mongoHost = value;
    }

    public String getMongoIdleTimeout() {
        return mongoIdleTimeout;
    }

    public void setMongoIdleTimeout(String value) {
        this.mongoIdleTimeout = value;
    }

    public String getMongoOpTimeout() {
        return mongoOpTimeout;
    }

    public void setMongoOpTimeout(String value) {
        this.mongoOpTimeout = value;
    }

    /**
     * Returned unchanged; both 27017 and -1 come back as given, and null means the key was not
     * set.
     */
    public Integer getMongoPort() {
        return mongoPort;
    }

    public void setMongoPort(Integer value) {
        this.mongoPort = value;
    }

    public Boolean getMongoTls() {
        return mongoTls;
    }

    public void setMongoTls(Boolean value) {
        this.mongoTls = value;
    }

    /**
     * Plain string, not a parsed URL.
     */
    public String getPublicPropertiesUrl() {
        return publicPropertiesUrl;
    }

    public void setPublicPropertiesUrl(String value) {
        this.publicPropertiesUrl = value;
    }

    public String getRequestTraceHeaderName() {
        return requestTraceHeaderName;
    }

    public void setRequestTraceHeaderName(String value) {
        this.requestTraceHeaderName = value;
    }

    public Boolean getResourceTemplatesEnabled() {
        return resourceTemplatesEnabled;
    }

    public void setResourceTemplatesEnabled(Boolean value) {
        this.resourceTemplatesEnabled = value;
    }

    public String getSecurityCredentialsFile() {
        return securityCredentialsFile;
    }

    public void setSecurityCredentialsFile(String value) {
        this.securityCredentialsFile = value;
    }

    public String getSecurityCredentialsLockTime() {
        return securityCredentialsLockTime;
    }

    public void setSecurityCredentialsLockTime(String value) {
        this.securityCredentialsLockTime = value;
    }

    /**
     * Null when unset; callers must choose how to treat that case.
     */
    public Boolean getSecurityDisableDefaultExclusionList() {
        return securityDisableDefaultExclusionList;
    }

    public void setSecurityDisableDefaultExclusionList(Boolean value) {
        this.securityDisableDefaultExclusionList = value;
    }

    /**
     * The whole list as a single string, exactly as supplied.
     */
    public String getSecurityExclusionList() {
        return securityExclusionList;
    }

    public void setSecurityExclusionList(String value) {
        this.securityExclusionList = value;
    }

    public String getSecurityExternalHostMappingHeader() {
        return securityExternalHostMappingHeader;
    }

    public void setSecurityExternalHostMappingHeader(String value) {
        this.securityExternalHostMappingHeader = value;
    }

    /**
     * Typed Boolean, so the JSON value must be true, false, or something Jackson can coerce to one
     * of them.
     */
    public Boolean getSecurityExternalMappingPathPrefix() {
        return securityExternalMappingPathPrefix;
    }

    public void setSecurityExternalMappingPathPrefix(Boolean value) {
        this.securityExternalMappingPathPrefix = value;
    }

    public String getSecurityExternalSessionTrustedOrigins() {
        return securityExternalSessionTrustedOrigins;
    }

    public void setSecurityExternalSessionTrustedOrigins(String value) {
        this.securityExternalSessionTrustedOrigins = value;
    }

    public String getSecurityHttpsHeaderCheck() {
        return securityHttpsHeaderCheck;
    }

    public void setSecurityHttpsHeaderCheck(String value) {
        this.securityHttpsHeaderCheck = value;
    }

    public String getSecurityHostHeaders() {
        return securityHostHeaders;
    }

    public void setSecurityHostHeaders(String value) {
        this.securityHostHeaders = value;
    }

    public String getSecurityInclusionList() {
        return securityInclusionList;
    }

    public void setSecurityInclusionList(String value) {
        this.securityInclusionList = value;
    }

    /**
     * Overrides the base accessor and returns this class's own field, so any value the base class
     * keeps of its own is not what callers see through this object.
     */
    @Override
    public Integer getSecurityMaxEntries() {
        return securityMaxEntries;
    }

    /**
     * Writes only this class's field and does not call super, so any logic in the base setter is
     * not run for this object.
     */
    @Override
    public void setSecurityMaxEntries(Integer value) {
        this.securityMaxEntries = value;
    }

    /**
     * The implicit name Jackson derives from this getter is "securityVerifySSL", which matches the
     * field, so both join under the "security.verifySSL" key.
     */
    public Boolean getSecurityVerifySSL() {
        return securityVerifySSL;
    }

    public void setSecurityVerifySSL(Boolean value) {
        this.securityVerifySSL = value;
    }

    /**
     * Whole number or null; no unit is stored with it, so its meaning rests on the code that reads
     * it.
     */
    public Integer getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Integer value) {
        this.sessionTimeout = value;
    }

    public String getStandaloneAccessLog() {
        return standaloneAccessLog;
    }

    public void setStandaloneAccessLog(String value) {
        this.standaloneAccessLog = value;
    }

    /**
     * Returned unchanged; 0 or -5 come back exactly as bound.
     */
    public Integer getStandaloneAccessLogRetainDays() {
        return standaloneAccessLogRetainDays;
    }

    public void setStandaloneAccessLogRetainDays(Integer value) {
        this.standaloneAccessLogRetainDays = value;
    }

    /**
     * Single string as supplied; any splitting into separate entries is left to callers.
     */
    public String getStandaloneBinds() {
        return standaloneBinds;
    }

    public void setStandaloneBinds(String value) {
        this.standaloneBinds = value;
    }

    public String getStandaloneContextPath() {
        return standaloneContextPath;
    }

    public void setStandaloneContextPath(String value) {
        this.standaloneContextPath = value;
    }

    public String getStandaloneHttpHost() {
        return standaloneHttpHost;
    }

    public void setStandaloneHttpHost(String value) {
        this.standaloneHttpHost = value;
    }

    public String getStandaloneHttpsHost() {
        return standaloneHttpsHost;
    }

    public void setStandaloneHttpsHost(String value) {
        this.standaloneHttpsHost = value;
    }

    /**
     * Null when unset, so unboxing it without a check throws NullPointerException.
     */
    public Boolean getStandaloneHttpsSan() {
        return standaloneHttpsSan;
    }

    public void setStandaloneHttpsSan(Boolean value) {
        this.standaloneHttpsSan = value;
    }

    public String getStandaloneStaticContextPath() {
        return standaloneStaticContextPath;
    }

    public void setStandaloneStaticContextPath(String value) {
        this.standaloneStaticContextPath = value;
    }

    public String getStandaloneStaticPath() {
        return standaloneStaticPath;
    }

    public void setStandaloneStaticPath(String value) {
        this.standaloneStaticPath = value;
    }

    /**
     * Raw duration text, parsed, if at all, by the caller.
     */
    public String getStandaloneStopTimeout() {
        return standaloneStopTimeout;
    }

    /**
     * Stores the text unchecked; an empty string and null are kept as two different values.
     */
    public void setStandaloneStopTimeout(String value) {
        this.standaloneStopTimeout = value;
    }
}
