/*
 * Exposes APEX application administration over HTTP by running SQL rendered from tash templates on
 * the connection in sqlDeps. GET and POST export an application, PUT imports one and DELETE
 * removes one. service first lets a resource module answer plain GETs; otherwise it checks the
 * APEX release and dispatches to the HTTP method handlers. Imports are buffered and size-checked
 * when they are ZIPs, then go either to the APEXlang path (transpile, then APEXLangImporter,
 * needing APEX 26.1) or to the SQL import script, which receives the payload as a BLOB. Exports
 * return named CLOB files, sent as SQL text or zipped, and most failures become 400 Bad Request.
 */
package oracle.dbtools.dbapi.apex;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.dbtools.apex.support.apexlang.ApexImportZipPayloadValidator;
import oracle.dbtools.apex.support.apexlang.ApexLangArchiveAnalysis;
import oracle.dbtools.apex.support.apexlang.ApexLangZipCompilationSupport;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.common.buffers.Buffers;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.dbtools.common.util.ScriptRunnerContexts;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.connections.PDBSQLDependencies;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangImporter;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangTranspiler;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.extension.apex.utility.QueryUtils;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.util.Pair;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Two routes: the export template takes GET and POST on an application id, and the importWithAppId
 * template takes PUT and DELETE under a workspace. Their names match EXPORT and IMPORT_WITH_APPID,
 * and each handler resolves its parameters through pathTemplates.matchedTemplate.
 */
@Dispatches({@PathTemplate(name = "export", value = "/apex/applications/:application_id", methods = {"GET", "POST"}), @PathTemplate(name = "importWithAppId", value = "/apex/workspaces/:workspace_name/applications/:application_id", methods = {"PUT", "DELETE"})})
@BelongsTo("ords-db-api")
@IntroducedSince("23.1.0")
@Provides(HttpServlet.class)
@EnabledBy("database.api.enabled")
public class ApexAdministratorServlet extends HttpServlet {
    // Resource module built from getXMLResources in the constructor; service offers it plain GET
    // requests before this servlet's own handlers run.
    public final ResourceModuleDelegate delegate;
    // Supplies the JDBC connection, conn, that every query, call, blob and array in this class
    // uses, including the APEX session properties set during import.
    protected final SQLDependencies sqlDeps;
    protected final PathTemplates pathTemplates;
    final private ObjectMapper jsonMapper;
    // Template resources are resolved once here but read and rendered afresh by
    // generateScriptFromTash on every request.
    final private Resource exportTashResource;
    final private Resource importTashResource;
    final private Resource deleteTashResource;
    final private IOStreams streams;
    final private TashTemplates tashTemplates;
    final private Log log;
    // Upper bound in megabytes for ZIP imports. It is applied to the Content-Length header and to
    // the buffered payload, and is passed on to ZIP compilation.
    final private int apexImportZipMaxSizeMegaByte;
    // Minimum APEX release for APEXlang imports; apexLangImport checks it on top of the 22.1 check
    // that service already made.
    private static final String SUPPORTED_APEXLANG_IMPORT_APEX_VERSION = "26.1";
    // Minimum release at which doPut accepts a subscription_mode parameter; below it a supplied
    // mode is rejected with 400.
    private static final String SUPPORTED_APEXLANG_IMPORT_APEX_VERSION_SUBSCRIPTION_MODE = "26.1";
    // Minimum release for every request this servlet handles itself, checked in service before
    // dispatch.
    private static final String SUPPORTED_ORDS_DB_API_APEX_VERSION = "22.1";
    public static final String URI = "/apex/";
    public static final String EXPORT_URI = "/apex/applications/:application_id";
    public static final String WORKSPACES_URI = "/apex/workspaces/";
    public static final String IMPORT_WITH_APPID_URI = "/apex/workspaces/:workspace_name/applications/:application_id";
    // Names of the path templates declared in Dispatches.
    public static final String EXPORT = "export";
    public static final String IMPORT_WITH_APPID = "importWithAppId";
    // Same path that getXMLResources returns.
    private static final String APEX_XML_RESOURCE_MODULE = "META-INF/modules/dbapi/sections/apex/apex_application.xml";
    private static final String APEX_EXPORT_TASH = "oracle/dbtools/dbapi/apex/apex_export.tash";
    private static final String APEX_IMPORT_TASH = "oracle/dbtools/dbapi/apex/apex_import.tash";
    private static final String APEX_DELETE_TASH = "oracle/dbtools/dbapi/apex/apex_delete.tash";

    // Builds the resource module delegate first. An IOException while loading its XML aborts
    // construction with an InternalServerException, so the servlet never exists without a
    // delegate.
    @Inject
    public ApexAdministratorServlet(final PathTemplates pathTemplates, final PDBSQLDependencies sqlDeps,
                                    final ResourceModuleDelegates resourceModules, final ClassLoaderResources classLoaderResources, final IOStreams streams, final TashTemplates tashTemplates, final ObjectMapper jsonMapper, @Named("apex.import.zip.maxSizeMegaByte") int apexImportZipMaxSizeMegaByte,
                                    Log log) {
        this.pathTemplates = pathTemplates;
        this.sqlDeps = sqlDeps;
        try {
            this.delegate = resourceModules.using(new String[]{this.getXMLResources()});
        } catch (IOException e) {
            throw new InternalServerException(e, new Reason[0]);
        }

        this.log = log;
        this.tashTemplates = tashTemplates;
        this.jsonMapper = jsonMapper;
        this.exportTashResource = classLoaderResources.get(APEX_EXPORT_TASH);
        this.importTashResource = classLoaderResources.get(APEX_IMPORT_TASH);
        this.deleteTashResource = classLoaderResources.get(APEX_DELETE_TASH);
        this.streams = streams;
        this.apexImportZipMaxSizeMegaByte = apexImportZipMaxSizeMegaByte;
    }

    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        // The pattern-matching instanceof binds request only for HTTP requests; anything else is
        // refused.
        if (!(req instanceof HttpServletRequest request)) {
            throw new ServletException("non-HTTP request or response");
        } else {
            // Short-circuit order matters: only a GET with no export_format parameter is offered
            // to the delegate. When the delegate reports that it handled the request, neither the
            // version check nor doGet runs. A GET with export_format, or any other method, falls
            // through.
            boolean isDelegatedToResourceModule = request.getMethod().equals("GET") && request.getParameter("export_format") == null && this.delegate.service(req, resp);
            if (!isDelegatedToResourceModule) {
                // Queries apex_release and throws 400 when the installed release orders before
                // 22.1. This happens before HttpServlet.service dispatches to doGet, doPost, doPut
                // or doDelete.
                this.checkApexVersion(SUPPORTED_ORDS_DB_API_APEX_VERSION);
                super.service(req, resp);
            }

        }
    }

    // Compiles APEXlang input, either one source text or a previously analysed ZIP, and imports
    // the result through APEXLangImporter on sqlDeps.conn. Warnings are only logged; compile
    // errors and import errors become 400.
    protected void apexLangImport(final BufferHandle importData, final ApexImportAppRequest apexImportRequest,
                                  final ApexLangArchiveAnalysis archiveAnalysis) {
        // Both calls sit outside the try, so a version or subscription-mode failure reaches the
        // client with its own reason instead of the generic ERROR_PROCESSING_REQUEST wrapper
        // below.
        this.checkApexVersion(SUPPORTED_APEXLANG_IMPORT_APEX_VERSION);
        this.setSubscriptionModeApexSessionProperty(apexImportRequest.getSubscriptionMode());

        try {
            // Looks up the workspace by case-insensitive name; a missing workspace throws inside
            // the try and is rewrapped by the catch.
            BigDecimal workspaceId = this.getWorkspaceId(apexImportRequest.getWorkspaceName());
            APEXLangTranspiler transpiler;
            APEXLangCompilationResult result;
            if (apexImportRequest.isAPEXLangFileType()) {
                // Sets the APEX session workspace and application id on the connection before
                // transpiling the single source. new BigDecimal throws NumberFormatException for a
                // null or non-numeric id, which the catch turns into 400.
                APEXLangUtils.SetApexSessionPropertyResult setWsResult = APEXLangUtils.setApexSessionWorkspace(this.sqlDeps.conn, workspaceId, null, null);
                this.log.info(setWsResult.getLogMessage());
                APEXLangUtils.SetApexSessionPropertyResult setIdResult = APEXLangUtils.setApexSessionApplicationId(null, this.sqlDeps.conn, new BigDecimal(apexImportRequest.getApplicationId()));
                this.log.info(setIdResult.getLogMessage());
                // Only this stream is closed after reading; the buffered payload itself stays
                // owned by importFile.
                try (final InputStream importStream = importData.getStream()) {
                    String apexLangStr = this.streams.asString(importStream);
                    Map<String, APEXAppFile> srcFiles = new HashMap<>();
                    // The whole body becomes one source file, named application plus the APEXlang
                    // extension.
                    srcFiles.put("application" + APEXLangUtils.getAPEXlangExtension(), new APEXAppFile(apexLangStr));
                    transpiler = new APEXLangTranspiler();
                    result = transpiler.transpile(srcFiles, null);

                }
            } else if (apexImportRequest.isZipFileType()) {
                // importFile analyses every ZIP before calling here. A caller that passes null
                // gets a NullPointerException, which the catch turns into 400.
                ApexLangArchiveAnalysis resolvedArchiveAnalysis = Objects.requireNonNull(archiveAnalysis,
                        "archiveAnalysis is required for ZIP imports");
                // Passes the size limit again, a resolver lambda that answers null for every name,
                // and a callback that logs each session property result message.
                ApexLangZipCompilationSupport.CompilationOutcome zipCompilation = ApexLangZipCompilationSupport.compile(importData, "application.zip",
                        this.sqlDeps.conn, resolvedArchiveAnalysis, workspaceId, new BigDecimal(apexImportRequest.getApplicationId()),
                        this.apexImportZipMaxSizeMegaByte, name -> null, false, result2 -> this.log.info(result2.getLogMessage()));
                transpiler = zipCompilation.getTranspiler();
                result = zipCompilation.getCompilationResult();
            } else {
                // Reached when the content type is neither of the two checked types; the message
                // lists application/apex and application/zip.
                throw new BadRequestException(new Reason[]{Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "APEXlangInvalidContentTypeHeader",
                                "Invalid request parameters", "application/apex", "application/zip"))});
            }

            // Warnings never stop the import.
            if (result.getWarnings().length > 0) {
                this.log.info(transpiler.formatWarnings(result.getWarnings()));
            }

            // Any compile error stops the request before the importer runs.
            if (result.getErrors().length != 0) {
                throw new BadRequestException(new Exception(transpiler.formatErrors(result.getErrors()))
                        , new Reason[0]);
            }

            // Uses a runner context from ScriptRunnerContexts.runtimeRestricted on the same
            // connection, so the session properties set above stay in effect for the import.
            ScriptRunnerContext ctx = ScriptRunnerContexts.runtimeRestricted(this.sqlDeps.conn);
            APEXLangImporter importer = new APEXLangImporter(this.sqlDeps.conn, ctx);

            // A non-null syntax error means the import failed; its formatted text goes into the
            // 400 message.
            APEXLangSyntaxError error = importer.importResult(result);
            if (error != null) {
                throw new BadRequestException(new Reason[]{Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "APEXlangImportError",
                                "Invalid request parameters", importer.formatErrors(error)))});
            }
        } catch (Exception e) {
            // The catch takes every exception, including the BadRequestExceptions thrown above.
            // They reach the client rewrapped under ERROR_PROCESSING_REQUEST, carrying the inner
            // exception's message.
            this.log.info(e.getMessage());
            throw new BadRequestException(new Reason[]{Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST",
                            "Invalid request parameters", e.getMessage()))});
        }
    }

    // Classpath location of the resource module XML, the same value as APEX_XML_RESOURCE_MODULE;
    // the constructor passes it to ResourceModuleDelegates.using.
    public String getXMLResources() {
        return "META-INF/modules/dbapi/sections/apex/apex_application.xml";
    }

    // Handles a GET that the delegate did not serve. It builds the export request from the matched
    // parameters only, with null components and runtime instances, so getExportStmt binds no
    // arrays.
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        PathTemplateMatch uriTemplate = this.pathTemplates.matchedTemplate(req);
        MultiMap<String, String> params = uriTemplate.parameters();
        ApexExportAppRequest apexExportRequest = ApexExportAppRequest.buildApexExportRequest(params, null, null);
        String exportSql = this.generateScriptFromTash(this.exportTashResource, apexExportRequest);
        this.executeExport(resp, apexExportRequest, exportSql);
    }

    // Imports the request body into workspace_name, optionally as application_id. It then answers
    // 201 and points InternalHeaders.FORWARD at the application's export URL.
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) {
        PathTemplateMatch uriTemplate = this.pathTemplates.matchedTemplate(req);
        MultiMap<String, String> params = uriTemplate.parameters();
        String workspace = params.get("workspace_name");
        String applicationId = params.get("application_id");
        String subscriptionModeParam = params.get("subscription_mode");
        // A null or blank subscription_mode means none was given; otherwise
        // SubscriptionMode.fromParam maps the text.
        SubscriptionMode subscriptionMode = subscriptionModeParam != null && !subscriptionModeParam.isBlank() ? SubscriptionMode.fromParam(subscriptionModeParam) : null;
        boolean isSubscriptionModeProvided = subscriptionMode != null;
        // Queries the APEX release on every PUT, even when no mode was supplied.
        boolean isSubscriptionModeSupported = this.isSubscriptionModeSupported();
        if (isSubscriptionModeProvided && !isSubscriptionModeSupported) {
            throw new BadRequestException(new Reason[]{Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "SubscriptionModeNotSupported", "Invalid request parameters"))});
        } else {
            // The request Content-Type sets the file type, which importFile later uses to choose
            // ZIP, APEXlang or SQL handling.
            ApexImportAppRequest.Builder builder = (new ApexImportAppRequest.Builder()).setWorkspaceName(workspace).setApplicationId(applicationId).setFileType(req.getContentType());
            if (isSubscriptionModeProvided && isSubscriptionModeSupported) {
                // The request later yields this value through getSubscriptionMode as a string,
                // which setSubscriptionModeApexSessionProperty and sqlImport each parse again.
                builder.setSubscriptionMode(subscriptionMode.getNumber());
            }

            ApexImportAppRequest apexImportRequest = builder.build();
            this.importFile(req, apexImportRequest);
            // Status is set only after importFile returns; every failure inside it throws first,
            // so a 201 means the import call completed.
            resp.setStatus(201);
            UriRequest uri = UriRequest.uriRequest(req);
            String originalURL = uri.getAbsoluteLocation();
            // With an application id the forward target is the export URL for that application;
            // without one the PUT URL itself is used.
            if (applicationId != null) {
                String newURI = this.extractGetApplicationURL(applicationId, originalURL);
                InternalHeaders.FORWARD.set(resp, newURI);
            } else {
                InternalHeaders.FORWARD.set(resp, originalURL);
            }

        }
    }

    private String extractGetApplicationURL(String applicationId, String originalURL) {
        int workspaceIndex = originalURL.indexOf("/apex/workspaces/");
        int applicationIndex = originalURL.indexOf("/applications/" + applicationId);
        return originalURL.substring(0, workspaceIndex + "/apex/workspaces/".indexOf("workspaces") - 1) + originalURL.substring(applicationIndex);
    }

    // Export with options from a JSON body: the body supplies components and runtime instances,
    // and the matched parameters supply the rest.
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        PathTemplateMatch uriTemplate = this.pathTemplates.matchedTemplate(req);
        MultiMap<String, String> params = uriTemplate.parameters();
        ApexExportAppRequest apexExportRequestBody = null;

        try {
            // A JSON null literal yields null and unreadable input throws; both end in the
            // EmptyPayload 400 below.
            apexExportRequestBody = this.jsonMapper.readValue(req.getInputStream(), ApexExportAppRequest.class);
        } catch (Exception e) {
            // an unreadable body is reported as an empty payload below
        }

        if (apexExportRequestBody == null) {
            throw new BadRequestException(new Reason[]{Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "EmptyPayload", "Invalid request parameters"))});
        } else {
            ApexExportAppRequest apexExportRequest = ApexExportAppRequest.buildApexExportRequest(params, apexExportRequestBody.getComponents(), apexExportRequestBody.getWithRuntimeInstances());
            // 200 is set before the export runs; an export failure afterwards throws
            // BadRequestException instead.
            resp.setStatus(200);
            String exportSql = this.generateScriptFromTash(this.exportTashResource, apexExportRequest);
            this.executeExport(resp, apexExportRequest, exportSql);
        }
    }

    // Deletes the application through the rendered delete script and answers 204; the boolean
    // returned by deleteApplication is not used.
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) {
        PathTemplateMatch uriTemplate = this.pathTemplates.matchedTemplate(req);
        MultiMap<String, String> params = uriTemplate.parameters();
        String workspace = params.get("workspace_name");
        String applicationId = params.get("application_id");
        // The generic Builder carries only the workspace name and application id, which the delete
        // template and its binds use.
        ApexApplicationRequest apexDeleteRequest = (new ApexApplicationRequest.Builder<>()).setWorkspaceName(workspace).setApplicationId(applicationId).build();
        String deleteSql = this.generateScriptFromTash(this.deleteTashResource, apexDeleteRequest);
        this.deleteApplication(apexDeleteRequest, deleteSql);
        resp.setStatus(204);
    }

    // Throws 400 ApexVersionInvalid when the installed release orders before supportedVersion; a
    // SQL failure while reading the release also becomes 400.
    private void checkApexVersion(String supportedVersion) {
        try {
            // getApexVersion queries the database of the current request on every check.
            String apex = this.getApexVersion();

            // Removes every hyphen from the release text before Version parses it;
            // isSubscriptionModeSupported cleans the text the same way, so both comparisons agree.
            String cleanversion = apex.replaceAll("-", "");
            Version source = new Version(cleanversion);
            if (source.compareTo(new Version(supportedVersion)) < 0) {
                // The installed release is logged only on rejection.
                this.log.info("apex version:" + apex);
                throw new BadRequestException(new Reason[]{Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "ApexVersionInvalid", "Invalid request parameters", supportedVersion))});
            }
        } catch (SQLException e) {
            throw new BadRequestException(new Reason[]{Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST"
                            , "Invalid request parameters", e.getMessage()))});
        }

    }

    // Accepts only the integers 1 to 4 and stores the mode as the APEX session property
    // apex.command.set_subscription_mode; null leaves the session untouched. Non-numeric text
    // throws NumberFormatException, a subclass of IllegalArgumentException. Both that and an
    // out-of-range value such as 5 therefore end in the APEXlangSubscriptionModeNotSupported 400,
    // quoting the given text.
    private void setSubscriptionModeApexSessionProperty(String subscriptionModeQueryParameter) {
        if (subscriptionModeQueryParameter != null) {
            try {
                int subscriptionMode = Integer.parseInt(subscriptionModeQueryParameter);
                if (subscriptionMode >= 1 && subscriptionMode <= 4) {
                    QueryUtils.setApexSessionProperty(this.sqlDeps.conn, "apex.command.set_subscription_mode", subscriptionMode);
                } else {
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException e) {
                throw new BadRequestException(new Reason[]{Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "APEXlangSubscriptionModeNotSupported",
                                "Invalid request parameters", subscriptionModeQueryParameter))});
            } catch (SQLException e) {
                throw new BadRequestException(new Reason[]{Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST"
                                , "Invalid request parameters", e.getMessage()))});
            }

        }
    }

    // This reads the version the same way as checkApexVersion. It returns false below 26.1 instead
    // of throwing.
    private boolean isSubscriptionModeSupported() {
        // A SQL failure still throws 400, unlike an older release, which only returns false.
        try {
            String apex = this.getApexVersion();
            String cleanVersion = apex.replaceAll("-", "");
            Version current = new Version(cleanVersion);
            // A release that orders equal to or above 26.1 returns true.
            Version required = new Version(SUPPORTED_APEXLANG_IMPORT_APEX_VERSION_SUBSCRIPTION_MODE);
            return current.compareTo(required) >= 0;
        } catch (SQLException e) {
            throw new BadRequestException(new Reason[]{Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST",
                            "Invalid request parameters", e.getMessage()))});
        }
    }

    // Buffers the body once so it can be read several times: ZIPs are size-checked, analysed and
    // then compiled or imported from fresh streams of the same buffer. The import path is chosen
    // by content type and, for ZIPs, by whether the archive holds APEXlang sources.
    protected void importFile(HttpServletRequest request, ApexImportAppRequest apexImportRequest) {
        Instant start = Instant.now();
        // getContentLengthLong returns -1 when the length is unknown, for example with chunked
        // transfer, so this early check runs only when a length was declared.
        long requestContentLength = request.getContentLengthLong();
        if (apexImportRequest.isZipFileType() && requestContentLength >= 0L) {
            ApexImportZipPayloadValidator.validateCompressedPayloadSize(requestContentLength,
                    this.apexImportZipMaxSizeMegaByte, "application.zip");
        }
        // The buffer is closed by try-with-resources after whichever import path ran.
        try (BufferHandle payload = Buffers.buffer(request.getInputStream())) {
            if (apexImportRequest.isZipFileType()) {
                // Checked again on the buffered bytes, which also covers requests that declared no
                // length.
                ApexImportZipPayloadValidator.validateCompressedPayloadSize(payload, this.apexImportZipMaxSizeMegaByte,
                        "application.zip");
            }
            ApexLangArchiveAnalysis archiveAnalysis = apexImportRequest.isZipFileType()
                    ? this.analyzeAPEXLangArchive(payload, "application.zip") : null;
            // APEXlang handling applies to an APEXlang content type, or to a ZIP whose analysis
            // found APEXlang sources. A ZIP without them, and any other content type, go to the
            // SQL import script.
            boolean isAPEXlang = apexImportRequest.isAPEXLangFileType()
                    || archiveAnalysis != null && archiveAnalysis.containsApexLangSources();
            if (isAPEXlang) {
                this.apexLangImport(payload, apexImportRequest, archiveAnalysis);
            } else {
                String importSql = this.generateScriptFromTash(this.importTashResource,apexImportRequest);
                try (final InputStream importData = payload.getStream()) {
                    this.sqlImport(importData, apexImportRequest, importSql);
                }
            }
        } catch (IOException e) {
            // Only IOException is translated here; other exceptions from the import paths
            // propagate unchanged.
            this.log.info(e.getMessage());
            throw new BadRequestException(new Reason[]{Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST",
                            "Invalid request parameters", e.getMessage()))});

        } finally {
            // Elapsed milliseconds are logged at fine level even when the import throws.
            Instant finish = Instant.now();
            this.log.fine("import file takes:" + Duration.between(start, finish).toMillis());
        }
    }

    // Runs the rendered import script as a callable statement, binding the workspace name twice,
    // then the optional application id and subscription mode, then the payload as a BLOB. An empty
    // payload is rejected before any SQL runs.
    protected void sqlImport(final InputStream importData, ApexImportAppRequest apexImportRequest, final String importSql) throws IOException {
        // Reads the whole payload into memory, since Blob.setBytes takes a byte array.
        final byte[] importdataBytes = importData.readAllBytes();
        if (importdataBytes.length < 1) {
            throw new BadRequestException(new Reason[]{Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "ERROR_PROCESSING_REQUEST", "Invalid request parameters", "file is empty"))});
        }

        try (CallableStatement importStmt = this.sqlDeps.conn.prepareCall(importSql)) {
            importStmt.setString(1, apexImportRequest.getWorkspaceName());
            importStmt.setString(2, apexImportRequest.getWorkspaceName());
            String applicationId = apexImportRequest.getApplicationId();
            // The application id is bound only when present; new BigDecimal throws
            // NumberFormatException for non-numeric text, which is not caught here.
            if (applicationId != null) {
                importStmt.setBigDecimal(3, new BigDecimal(applicationId));
            }

            String subscriptionMode = apexImportRequest.getSubscriptionMode();
            if (subscriptionMode != null) {
                try {
                    // A non-numeric mode becomes IllegalArgumentException rather than
                    // BadRequestException, while an in-range check failure such as 0 or 5 gives a
                    // 400.
                    int modeInt = Integer.parseInt(subscriptionMode);
                    if (modeInt < 1 || modeInt > 4) {
                        throw new BadRequestException(new IllegalArgumentException("subscriptionMode must be between 1 and 4"), new Reason[0]);
                    }

                    // The mode goes to position 4 whether or not an application id took position
                    // 3.
                    importStmt.setInt(4, modeInt);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("subscriptionMode is not a valid integer", e);
                }
            }

            // the blob's bind position depends on which optional parameters were bound before it
            Blob importDataBlob = this.sqlDeps.conn.createBlob();
            try {
                importDataBlob.setBytes(1L, importdataBytes);
                // Blob positions traced per case: no id and no mode gives 3; id only gives 4,
                // after the id at 3; mode only gives 4; both give 5, after the mode at 4.
                if (applicationId == null && subscriptionMode == null) {
                    importStmt.setBlob(3, importDataBlob);
                } else if (applicationId != null && subscriptionMode == null) {
                    importStmt.setBlob(4, importDataBlob);
                } else if (applicationId == null && subscriptionMode != null) {
                    importStmt.setBlob(4, importDataBlob);
                } else {
                    importStmt.setBlob(5, importDataBlob);
                }

                // ZIP imports bind the same blob once more at the next position. For application
                // id 100 and no mode, the workspace name sits at 1 and 2, 100 at 3, and the blob
                // at 4 and 5.
                if (apexImportRequest.isZipFileType()) {
                    if (applicationId == null && subscriptionMode == null) {
                        importStmt.setBlob(4, importDataBlob);
                    } else if (applicationId != null && subscriptionMode == null) {
                        importStmt.setBlob(5, importDataBlob);
                    } else if (applicationId == null && subscriptionMode != null) {
                        importStmt.setBlob(5, importDataBlob);
                    } else {
                        importStmt.setBlob(6, importDataBlob);
                    }
                }

                importStmt.execute();
            } finally {
                // The temporary LOB is freed whether or not execute succeeded.
                importDataBlob.free();
            }
        } catch (SQLException e) {
            // SQL errors, including those raised by the import script, become 400 carrying the
            // database message.
            this.log.info(e.getMessage());
            throw new BadRequestException(new Reason[]{Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST",
                            "Invalid request parameters", e.getMessage()))});
        }
    }

    // Runs the export call, reads the returned array of file records and writes them to the
    // response: zipped when split is true, otherwise as SQL text.
    protected void executeExport(HttpServletResponse response, ApexExportAppRequest apexExportRequest, String exportSql) {
        // getExportStmt hands over an open statement, which this try-with-resources closes.
        try (CallableStatement statement = this.getExportStmt(exportSql, apexExportRequest)) {
            statement.execute();
            // Position 1 is the OUT array registered as PUBLIC.APEX_T_EXPORT_FILES; getSqlFile
            // reads each element as a struct.
            Array array = (Array) statement.getObject(1);
            Object[] l_result = (Object[]) array.getArray();
            if (apexExportRequest.getSplit().getValue()) {
                response.setContentType("application/x-zip-compressed");
                // The archive is named after the application id, for example 100.zip.
                response.addHeader("Content-Disposition", "attachment; filename=" + apexExportRequest.getApplicationId() + ".zip");

                try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(response.getOutputStream())) {
                    for (Object l_tmp : l_result) {
                        Pair<String, String> sqlInfo = this.getSqlFile(l_tmp);
                        // Each record's name becomes the entry name, and its CLOB text is written
                        // as UTF-8.
                        ZipArchiveEntry entry = new ZipArchiveEntry(sqlInfo.second());
                        zos.putArchiveEntry(entry);
                        zos.write(sqlInfo.first().getBytes(StandardCharsets.UTF_8));
                    }

                    zos.closeArchiveEntry();
                } catch (IOException e) {
                    this.log.fine(e);
                    throw new BadRequestException(new Reason[]{Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters", e.getMessage()))});
                }
            } else {
                for (Object l_tmp : l_result) {
                    Pair<String, String> sqlInfo = this.getSqlFile(l_tmp);
                    // Content type and Content-Disposition are set from the record's name before
                    // its text goes through the response writer, which the try-with-resources then
                    // closes.
                    response.setContentType("application/sql");
                    response.setHeader("Content-Disposition", "attachment; filename=" + sqlInfo.second());

                    try (PrintWriter writer = response.getWriter()) {
                        writer.write(sqlInfo.first());
                        writer.flush();
                    } catch (IOException e) {
                        throw new BadRequestException(new Reason[]{Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters", e.getMessage()))});
                    }
                }
            }
        } catch (SQLException e) {
            // Failures while executing the call or reading the array become 400.
            throw new BadRequestException(new Reason[]{Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters", e.getMessage()))});
        }
    }

    // Struct attribute 0 is the file name and attribute 1 its CLOB contents. The pair holds
    // contents first and name second, which is why callers use second() for file and entry names.
    private Pair<String, String> getSqlFile(Object l_tmp) throws SQLException {
        Struct l_rec = (Struct) l_tmp;
        String l_name = (String) l_rec.getAttributes()[0];
        Clob l_contents = (Clob) l_rec.getAttributes()[1];
        this.log.fine("export file length = " + l_contents.length());
        // CLOB positions start at 1, and the length is cast to int for getSubString.
        String sqlcontent = l_contents.getSubString(1L, (int) l_contents.length());
        return new Pair(sqlcontent, l_name);
    }

    // Binds the workspace at 1 and, when given, the application id at 2. It returns execute's
    // result, which is true only when the first result is a result set.
    protected boolean deleteApplication(ApexApplicationRequest apexRequest, String deleteSql) {
        try (CallableStatement call = this.sqlDeps.conn.prepareCall(deleteSql)) {
            call.setString(1, apexRequest.getWorkspaceName());
            String applicationId = apexRequest.getApplicationId();
            if (applicationId != null) {
                call.setBigDecimal(2, new BigDecimal(applicationId));
            }

            return call.execute();
        } catch (SQLException e) {
            throw new BadRequestException(new Reason[]{Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST",
                            "Invalid request parameters", e.getMessage()))});
        }
    }


    // Reads the template text from the resource on every call, compiles it and renders it with the
    // request object as the model, so the script text depends on the request passed in. An
    // IOException becomes a 500 rather than the 400 used elsewhere.
    protected String generateScriptFromTash(Resource resource, Object request) {
        try {
            String scriptTash = this.streams.asString(resource.inputStream());
            TashTemplate template = this.tashTemplates.template(scriptTash, null);
            String script = template.render(request);
            // The full script is logged only at finer level.
            this.log.finer("Generate script to run..." + System.lineSeparator() + script);
            return script;
        } catch (IOException e) {
            throw new InternalServerException(e, new Reason[0]);
        }
    }

    // Prepares the export call and binds inputs in a fixed order: the OUT array at 1, application
    // id at 2, export type at 3 and option strings at 4 to 16, with optional arrays from 17
    // upward. On any SQLException or runtime exception the statement is closed, a close failure is
    // attached as suppressed, and the original is rethrown. On success the caller owns the
    // statement and must close it.
    private CallableStatement getExportStmt(String p_stmt, ApexExportAppRequest apexExportRequest) throws SQLException {
        this.log.fine(p_stmt.replace("\n", "\n  "));
        CallableStatement exportStmt = this.sqlDeps.conn.prepareCall(p_stmt);
        try {
            exportStmt.registerOutParameter(1, OracleTypes.ARRAY, "PUBLIC.APEX_T_EXPORT_FILES");
            exportStmt.setBigDecimal(2, new BigDecimal(apexExportRequest.getApplicationId()));
            exportStmt.setString(3, apexExportRequest.getExportType());
            // Most options are bound as their toString text, while supporting objects and audit
            // info are bound as strings directly.
            exportStmt.setString(4, apexExportRequest.getSplit().toString());
            exportStmt.setString(5, apexExportRequest.getWithDate().toString());
            exportStmt.setString(6, apexExportRequest.getWithIrPublicReports().toString());
            exportStmt.setString(7, apexExportRequest.getWithIrPrivateReports().toString());
            exportStmt.setString(8, apexExportRequest.getWithIrNotifications().toString());
            exportStmt.setString(9, apexExportRequest.getWithTranslations().toString());
            exportStmt.setString(10, apexExportRequest.getWithPkgAppMapping().toString());
            exportStmt.setString(11, apexExportRequest.getWithOriginalIds().toString());
            exportStmt.setString(12, apexExportRequest.getWithOriginalIds().toString());
            exportStmt.setString(13, apexExportRequest.getWithComments().toString());
            exportStmt.setString(14, apexExportRequest.getWithSupportingObjects());
            exportStmt.setString(15, apexExportRequest.getWithAclAssignments().toString());
            exportStmt.setString(16, apexExportRequest.getWithAuditInfo());
            int index = 16;
            // createOracleArray is an OracleConnection method, so the connection is downcast
            // first.
            OracleConnection oracleConnection = JDBCTypes.downcast(this.sqlDeps.conn, OracleConnection.class);
            // Null or empty arrays are not bound, and the next array moves down one position:
            // runtime instances take 17 when no components were given, and 18 otherwise.
            if (apexExportRequest.getComponents() != null && apexExportRequest.getComponents().length > 0) {
                Array componentsArray = oracleConnection.createOracleArray("PUBLIC.APEX_T_VARCHAR2", apexExportRequest.getComponents());
                ++index;
                exportStmt.setArray(index, componentsArray);
            }

            if (apexExportRequest.getWithRuntimeInstances() != null && apexExportRequest.getWithRuntimeInstances().length > 0) {
                Array runtimeInstancesArray = oracleConnection.createOracleArray("PUBLIC.APEX_T_VARCHAR2", apexExportRequest.getWithRuntimeInstances());
                ++index;
                exportStmt.setArray(index, runtimeInstancesArray);
            }

            return exportStmt;
        } catch (SQLException | RuntimeException e) {
            try {
                exportStmt.close();
            } catch (SQLException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    // Returns the first version_no from apex_release. With no row it throws 400
    // ApexVersionInvalid, and SQL errors go to the caller.
    protected String getApexVersion() throws SQLException {
        String sqlProc = "select version_no from apex_release";

        try (PreparedStatement stmt = this.sqlDeps.conn.prepareStatement(sqlProc)) {
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    throw new BadRequestException(new Reason[]{Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "ApexVersionInvalid", "Invalid request parameters"))});
                }
            }
        }
    }

    // Opens a fresh stream on the buffer and closes it after analysis, leaving the buffer readable
    // for the import that follows.
    protected ApexLangArchiveAnalysis analyzeAPEXLangArchive(final BufferHandle payload, final String archiveName)
            throws IOException {
        try (InputStream payloadStream = payload.getStream()) {
            return ApexLangArchiveAnalysis.analyze(payloadStream, archiveName);
        }
    }

    // Compares the stored workspace with the upper-cased name, so dev and DEV both find workspace
    // DEV; no match throws 400 ApexWorkspaceNotFound.
    protected BigDecimal getWorkspaceId(String workspaceName) throws SQLException {
        String sqlProc = "select workspace_id from apex_workspaces where workspace = UPPER(?)";
        try (PreparedStatement stmt = this.sqlDeps.conn.prepareStatement(sqlProc)) {
            stmt.setString(1, workspaceName);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getBigDecimal(1);
                } else {
                    throw new BadRequestException(new Reason[]{Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "ApexWorkspaceNotFound", "Invalid request parameters"))});
                }
            }
        }
    }

}
