/*
 * Handles PUT requests to the APEXlang import path. Each request is a JSON body that names a
 * temporary file already stored in the database; the file is compiled into an APEX application and
 * then imported. service resolves and caches the APEX version and rejects anything older than 26.1
 * before normal HTTP dispatch. doPut does the rest in order: it derives the workspace from the
 * session cookie, checks that the parsing schema belongs to that workspace, loads the stored file,
 * compiles it according to its mime type, and then either runs the import or returns the compile
 * errors as JSON. All database work goes through the single connection in sqlDeps. Once
 * compilation has started, the temporary file is deleted before the response is written or the
 * error is rethrown.
 */
package oracle.dbtools.ords.apexlang;

import static oracle.dbtools.http.errors.Reason.reason;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.DeploymentValue;
import oracle.dbtools.apex.support.apexlang.ApexImportZipPayloadValidator;
import oracle.dbtools.apex.support.apexlang.ApexLangZipCompilationSupport;
import oracle.dbtools.apexlang.ApexlangMessages;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.common.buffers.Buffers;
import oracle.dbtools.common.util.ScriptRunnerContexts;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangImporter;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangTranspiler;
import oracle.dbtools.extension.apex.core.apexlang.APEXSessionProperty;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.extension.apex.utility.ApexUtil;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidParameterException;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * Dispatches only PUT on the import template, and callers must hold the built-in Authenticated
 * privilege before any method here runs.
 */
@Provides
@Dispatches(
        @PathTemplate(name=APEXLangServlet.IMPORT_APEXLANG, value = APEXLangServlet.IMPORT_APEXLANG_URI, methods = "PUT")
)
@IntroducedSince("26.1.0")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
public class APEXLangServlet extends HttpServlet {
    protected final PathTemplates pathTemplates;
    protected final SQLDependencies sqlDeps;

    /**
     * Filled lazily on the first request and reused afterwards, so the version query runs at most
     * once per successful lookup.
     */
    private String apexVersion;
    private final ObjectMapper jsonMapper;
    private final Log log;
    /**
     * Upper bound in megabytes for zip payloads. It is passed to both size checks and to zip
     * compilation, and it is bound from the configuration key whose name isZipSizeError looks for
     * in error messages.
     */
    private final int apexImportZipMaxSizeMegaByte;
    private final Sessions sessions;
    private final IOStreams streams;

    /**
     * Template name that links the Dispatches annotation to the URI below.
     */
    public final static String IMPORT_APEXLANG  = "importAPEXlang";
    public static final String IMPORT_APEXLANG_URI ="/_/apexlang/import";

    /**
     * All collaborators come from injection; the zip size limit comes from the named configuration
     * value.
     */
    @Inject
    public APEXLangServlet(PathTemplates pathTemplates, SQLDependencies sqlDeps, IOStreams streams, Log log,
                           ObjectMapper jsonMapper, @Named("apex.import.zip.maxSizeMegaByte") int apexImportZipMaxSizeMegaByte,
                           Sessions sessions) {
        this.pathTemplates = pathTemplates;
        this.sqlDeps = sqlDeps;
        this.log = log;
        this.streams = streams;
        this.jsonMapper = jsonMapper;
        this.apexImportZipMaxSizeMegaByte = apexImportZipMaxSizeMegaByte;
        this.sessions = sessions;
    }

    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        // Only HTTP requests can reach doPut, so any other request type fails at once with a
        // ServletException.
        if(!(req instanceof HttpServletRequest)){
            throw new ServletException("non-HTTP request or response");
        }
        // double check that we are running against APEX 26.1, error out otherwise
        if (apexVersion == null) {
            try {
                // A missing APEX installation gets the same "needs 26.1" message as an outdated
                // one.
                apexVersion = getApexVersion();
            } catch (AppNotInstalledException e) {
                throw new BadRequestException(reason(REASON_REQUEST,new TranslatableMessage(ApexlangMessages.class, "ApexVersionInvalid", REASON_REQUEST_DEFAULT, "26.1")));
            }
        }
      
        // Versions that compare lower than 26.1 are rejected, and 26.1 itself or anything newer
        // passes.
        Version source = new Version(apexVersion);
        if(source.compareTo(new Version("26.1")) < 0) {
            throw new BadRequestException(reason(REASON_REQUEST,new TranslatableMessage(ApexlangMessages.class, "ApexVersionInvalid", REASON_REQUEST_DEFAULT, "26.1")));
        }
        // HttpServlet dispatch routes PUT to doPut; other methods fall back to the default
        // HttpServlet handling.
        super.service(req,resp);
    }

    /**
     * Chooses the compile path from the stored mime type. Every failure is rethrown as a
     * BadRequestException carrying ERROR_PROCESSING_REQUEST, except zip size errors, which keep
     * their original message so that doPut can still recognise them.
     */
    protected APEXLangCompilationResult compileAPEXlang(APEXLangImportRequest request, BigDecimal workspaceId, APEXLangFileData input) throws SQLException {
        try {
            APEXLangCompilationResult result = null;
            String mimeType = input.getMimeType();
            switch (mimeType) {
                case "application/apex":
                    // The extension rule applies only to single-source uploads. For example, a
                    // file named app.zip with mime type application/apex is rejected here.
                    if (!input.getFileName().endsWith(APEXLangUtils.getAPEXlangExtension())) {
                        throw new BadRequestException(reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "InvalidFileExtension", REASON_REQUEST_DEFAULT, APEXLangUtils.getAPEXlangExtension())));
                    }
                    try (InputStream dataStream = input.getBlob().getBinaryStream()) {
                        // The whole blob is read into one string, and the source map gets a single
                        // entry keyed by the upload's file name.
                        String apexLangStr = streams.asString(dataStream);
                        Map<String, APEXAppFile> srcFiles = new HashMap<String, APEXAppFile>();
                        srcFiles.put(input.getFileName(), new APEXAppFile(apexLangStr));
                        // Sets the workspace and application id on the database session as a side
                        // effect. It passes no deployment file or metadata version because a
                        // single source file carries neither.
                        Map<String, DeploymentValue> deploymentInfo = setApexSessionProperties(request, workspaceId, null, null);
                        APEXLangTranspiler transpiler = new APEXLangTranspiler();
                        result = transpiler.transpile(srcFiles, deploymentInfo);
                    }
                    break;
                case "application/zip":
                    // The first size check uses the length reported by the database, so an
                    // oversized blob is rejected before any bytes are buffered.
                    ApexImportZipPayloadValidator.validateCompressedPayloadSize(input.getBlob().length(), this.apexImportZipMaxSizeMegaByte, input.getFileName());
                    try (InputStream dataStream = input.getBlob().getBinaryStream();
                         BufferHandle zipPayload = Buffers.buffer(dataStream)) {
                        // A second check runs against the bytes actually buffered, which catches
                        // payloads whose streamed size differs from the reported length.
                        ApexImportZipPayloadValidator.validateCompressedPayloadSize(zipPayload, this.apexImportZipMaxSizeMegaByte, input.getFileName());

                        // Zip compilation receives the shared connection, the workspace and
                        // application ids and the size limit. Request values are supplied through
                        // getRequestPropertyInput, and each property result is logged.
                        ApexLangZipCompilationSupport.CompilationOutcome zipCompilation = ApexLangZipCompilationSupport.compile(
                                zipPayload,
                                input.getFileName(),
                                this.sqlDeps.conn,
                                null,
                                workspaceId,
                                request.getApplicationId(),
                                this.apexImportZipMaxSizeMegaByte,
                                property -> this.getRequestPropertyInput(request, property),
                                true,
                                propResult -> this.log.info(propResult.getLogMessage()));

                        result = zipCompilation.getCompilationResult();
                    }
                    break;
                default:
                    // The mime type cannot be null here because getAPEXlangInput rejects that
                    // case; every value other than the two handled types lands here.
                    throw new BadRequestException(reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "APEXlangInvalidImportFileType", REASON_REQUEST_DEFAULT, APEXLangUtils.getAPEXlangExtension())));
            }

            return result;
        } catch (BadRequestException e) {
            // A zip size error passes through unchanged. Any other bad request is rewrapped, with
            // its message used as the argument of the generic error.
            if (isZipSizeError(input, e)) {
                throw e;
            }
            log.info(e.getMessage());
            throw new BadRequestException(reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "ERROR_PROCESSING_REQUEST", REASON_REQUEST_DEFAULT, e.getMessage())));
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new BadRequestException(reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "ERROR_PROCESSING_REQUEST", REASON_REQUEST_DEFAULT, e.getMessage())));
        }
    }

    /**
     * Runs an anonymous PL/SQL block whose first bind receives the number of deleted files. A
     * count other than 1, such as 0 when the file is already gone, is only logged and never
     * thrown. The statement is closed in finally whether or not execution fails.
     */
    protected void deleteAPEXlangInput(String fileUUID) throws SQLException {
        StringBuilder query = new StringBuilder();
        query.append("BEGIN\n");
        query.append("? := ords.delete_temp_file(?);\n");
        query.append("END;");

        CallableStatement stmt = null;
        try {
            stmt = this.sqlDeps.conn.prepareCall(query.toString());
            stmt.registerOutParameter(1, Types.NUMERIC);
            stmt.setString(2, fileUUID);
            stmt.execute();

            int numDeletedFiles = stmt.getInt(1);
            if(numDeletedFiles != 1) {
                this.log.warning(String.format("Expected number of temp files to be deleted to be 1 but was %d", numDeletedFiles));
            }
        } finally {
            if(stmt != null) {
                stmt.close();
            }
        }
    }


    /**
     * Returns 201 with the application id when the import succeeds. It returns 400 with the error
     * list when compilation or the import reports errors, and 400 with a synthetic error when a
     * zip is too large. Other failures leave as BadRequestException.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) {
        try {
            // get request object
            APEXLangImportRequest importRequest = jsonMapper.readValue(req.getInputStream(), APEXLangImportRequest.class);
            // Jackson returns null when the body is the JSON literal null; a body that cannot be
            // parsed throws IOException instead, which is handled at the end.
            if (importRequest==null) {
                throw new BadRequestException(reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "InvalidFormatException", REASON_REQUEST_DEFAULT, new Object[0])));
            }

            // check parameters
            final BigDecimal workspaceId = extractWorkspaceIdFromOrdsSessionId(req);
            // Null covers three cases: no session cookie, a session that fails validation, and a
            // principal name without the expected shape.
            if (workspaceId==null) {
                throw new BadRequestException(reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "OrdsSessionAuthError", REASON_REQUEST_DEFAULT, new Object[0])));
            }
            // The workspace id comes from the session and not from the request body, so the schema
            // check binds the import to the caller's own workspace.
            if (!isSchemaAllowedToImportInWorkspace(workspaceId, importRequest.getParsingSchema())) {
                throw new BadRequestException(reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "InvalidWorkspaceOrSchema", REASON_REQUEST_DEFAULT, workspaceId.toString(), importRequest.getParsingSchema())));
            }

            // get APEX lang file from temp file store in DB
            APEXLangFileData input = getAPEXlangInput(importRequest.getFileUUID());

            // compile file
            APEXLangCompilationResult result;
            // A failed compile always deletes the temporary file first. A zip size error then
            // becomes a 400 JSON body in place of an exception.
            try {
                result = compileAPEXlang(importRequest, workspaceId, input);
            } catch (BadRequestException e) {
                deleteAPEXlangInput(importRequest.getFileUUID());
                if (isZipSizeError(input, e)) {
                    writeImportZipSizeErrorResponse(resp, input, e.getMessage());
                    return;
                }
                throw e;
            } catch (Exception e) {
                deleteAPEXlangInput(importRequest.getFileUUID());
                throw e;
            }

            // write response (errors and/or warnings) or call PLSQL API to run APEXlang file
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            PrintWriter respWriter = resp.getWriter();
            APEXLangImportResponse importResp = new APEXLangImportResponse();
            // Warnings are left unset when the compiler returns none.
            if (result.getWarnings().length > 0) {
                importResp.setWarnings(result.getWarnings());
            }
            // The import runs only when compilation produced no errors. A non-null error from the
            // importer means the import failed and yields 400, while null means success and yields
            // 201.
            if (result.getErrors().length == 0) {
                APEXLangSyntaxError errors;
                try {
                    errors = runAPEXlangPLSQL(importRequest, workspaceId, result);
                } catch (BadRequestException e) {
                    deleteAPEXlangInput(importRequest.getFileUUID());
                    throw e;
                }
                if (errors!=null) {
                    // import has failed, response with 400
                    resp.setStatus(400);
                    importResp.setErrors(new APEXLangImportResponse.Errors(errors));
                } else {
                    importResp.setApp(new APEXLangImportResponse.App(importRequest.getApplicationId()));
                    resp.setStatus(201);
                }
            } else {
                importResp.setErrors(new APEXLangImportResponse.Errors(result.getErrors()));
                resp.setStatus(400);
            }

            // The temporary file is deleted before serialization, so it is removed even if writing
            // the body later fails.
            deleteAPEXlangInput(importRequest.getFileUUID());

            respWriter.write(jsonMapper.writeValueAsString(importResp));

        } catch (SQLException e) {
            // Database errors become a generic bad request that carries the driver's message.
            throw new BadRequestException(reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "ERROR_PROCESSING_REQUEST", REASON_REQUEST_DEFAULT, e.getMessage())));
        } catch (IOException e) {
            // Read and parse failures of the JSON body are logged and rethrown with their cause
            // attached.
            log.info(e);
            throw new BadRequestException(e,reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "InvalidFormatException", REASON_REQUEST_DEFAULT, e.getMessage())));
        }
    }

    /**
     * Looks for the first cookie named __ords_sid__ and validates it as a first-party session. It
     * then splits the principal name on slashes; for example, APEX/12345/USER1 gives three parts
     * and returns 12345. APEX/12345 has only two parts and gives null, and any later cookie with
     * the same name is ignored. A non-numeric middle part makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    protected BigDecimal extractWorkspaceIdFromOrdsSessionId(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null){
            for (Cookie c : cookies){
                if (c.getName().equals("__ords_sid__")){
                    String ordsSid = c.getValue();
                    Session s = sessions.validate(SecurityToken.Kind.FIRST_PARTY,ordsSid);
                    if (s!=null){
                        // expected principal name: APEX/<workspaceId>/<user>
                        String userName = s.principal().getName();
                        String[] chunks = userName.split("/");
                        if (chunks.length==3 && chunks[0].equals("APEX")){
                            return new BigDecimal(chunks[1]);
                        }
                    }
                    return null;
                }
            }
            return null;
        }else {
            return null;
        }
    }

    /**
     * Matches by message text. It is true only for zip inputs whose error message contains the
     * name of the size-limit configuration key.
     */
    protected boolean isZipSizeError(APEXLangFileData input, BadRequestException error) {
        String message = error.getMessage();
        return "application/zip".equals(input.getMimeType())
                && message != null
                && message.contains("apex.import.zip.maxSizeMegaByte");
    }

    /**
     * Wraps the size message in one syntax error with zero positions, the upload's file name and
     * an empty detail list. Clients therefore receive the same errors shape as for compile
     * failures.
     */
    protected void writeImportZipSizeErrorResponse(HttpServletResponse resp, APEXLangFileData input, String errorMessage) throws IOException {
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.setStatus(400);

        APEXLangImportResponse importResp = new APEXLangImportResponse();
        importResp.setErrors(new APEXLangImportResponse.Errors(new APEXLangSyntaxError[] {
                new APEXLangSyntaxError(0, 0, errorMessage, 0, "", 0, 0, input.getFileName(),
                        APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, Collections.emptyList())
        }));

        resp.getWriter().write(jsonMapper.writeValueAsString(importResp));
    }

    /**
     * Runs an anonymous PL/SQL block with the binds in this order: the file id as input, then the
     * blob, the file name and the mime type as outputs. The three getter calls must use the same
     * indexes as the registrations.
     */
    protected APEXLangFileData getAPEXlangInput(String fileUUID) throws SQLException {
        StringBuilder query = new StringBuilder();
        query.append("DECLARE\n");
        query.append("l_bfile_info ords_types.t_temp_file_info;\n");
        query.append("BEGIN\n");
        query.append("l_bfile_info := ords.get_temp_file_data(?);\n");
        query.append("? := l_bfile_info.data;\n");
        query.append("? := l_bfile_info.file_name;\n");
        query.append("? := l_bfile_info.mime_type;\n");
        query.append("END;");

        Blob blob = null;
        String fileName = null;
        String mimeType = null;
        CallableStatement stmt = null;
        try {
            stmt = this.sqlDeps.conn.prepareCall(query.toString());
            stmt.setString(1, fileUUID);
            stmt.registerOutParameter(2, Types.BLOB);
            stmt.registerOutParameter(3, Types.VARCHAR);
            stmt.registerOutParameter(4, Types.VARCHAR);

            stmt.execute();
            blob = stmt.getBlob(2);
            fileName = stmt.getString(3);
            mimeType = stmt.getString(4);
            // If any of the three outputs is null the file counts as not found. The throw happens
            // inside try, so the statement is still closed in finally.
            if (blob==null || fileName==null || mimeType==null) {
                throw new BadRequestException(reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "APEXlangImportFileNotFound", REASON_REQUEST_DEFAULT, fileUUID)));
            }
        } finally {
            if(stmt != null) {
                stmt.close();
            }
        }

        return new APEXLangFileData(blob, fileName, mimeType);
    }

    /**
     * Kept as a separate method so the version lookup can be overridden on its own.
     */
    protected String getApexVersion() throws AppNotInstalledException{
        return ApexUtil.getApexVersion(this.sqlDeps.conn);
    }

    /**
     * Returns true only when exactly one row in APEX_WORKSPACE_SCHEMAS matches. The schema is
     * uppercased before binding, so "hr" and "HR" match the same row. A null schema binds SQL
     * NULL, which never equals anything, so the result is false.
     */
    protected boolean isSchemaAllowedToImportInWorkspace(BigDecimal workspaceId, String schema) throws SQLException {
        String query = "select COUNT(*) from APEX_WORKSPACE_SCHEMAS where schema = ? and workspace_id = ?";
        try (PreparedStatement stmt = this.sqlDeps.conn.prepareStatement(query)) {
            stmt.setString(1,  schema != null ? schema.toUpperCase() : null);
            stmt.setBigDecimal(2,  workspaceId);

            try (ResultSet rs = stmt.executeQuery()) {
                boolean res = false;
                if (rs.next()) {
                    int count = rs.getInt(1);
                    res = (count==1);
                }
                return res;
            }
        }
    }

    /**
     * Runs the import under a restricted script-runner context on the shared connection. A null
     * result means the import succeeded and a non-null syntax error means it failed; any exception
     * is wrapped as a bad request.
     */
    protected APEXLangSyntaxError runAPEXlangPLSQL(APEXLangImportRequest request, BigDecimal workspaceId, APEXLangCompilationResult compilationResult) {
        try {
            final ScriptRunnerContext ctx = ScriptRunnerContexts.runtimeRestricted(this.sqlDeps.conn);
            APEXLangImporter importer = new APEXLangImporter(this.sqlDeps.conn, ctx);
            APEXLangSyntaxError error = importer.importResult(compilationResult);

            return error;
        } catch (Exception e) {
            throw new BadRequestException(reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "ERROR_PROCESSING_REQUEST", REASON_REQUEST_DEFAULT, e.getMessage())));
        }
    }

    /**
     * Maps deployment property names to request fields. The schema and alias are uppercased, so an
     * alias of myApp becomes MYAPP, while name and buildStatus pass through as given. An unknown
     * name or an absent field gives null, which means no value came from the request.
     */
    protected Object getRequestPropertyInput(APEXLangImportRequest request, APEXSessionProperty property) {
        String propertyName = property.getPropertyName();
        String s;
        switch (propertyName) {
            case "parsingSchema":
                s = request.getParsingSchema()!=null ? request.getParsingSchema().toUpperCase() : null;
                break;
            case "name":
                s = request.getApplicationName();
                break;
            case "alias":
                s = request.getApplicationAlias()!=null ? request.getApplicationAlias().toUpperCase() : null;
                break;
            case "buildStatus":
                s = request.getBuildStatus();
                break;
            default:
                s = null;
        }
        return s;
    }

    /**
     * Sets the session workspace and then the application id, and collects deployment values from
     * the properties known to the compiler. Keys whose value came from the request are then
     * retagged as APEX_INTERNAL while keeping their raw value.
     */
    protected Map<String, DeploymentValue> setApexSessionProperties(APEXLangImportRequest request, BigDecimal workspaceId, APEXLangDeploymentFile deploymentFile, String mmdVersion) throws SQLException, ApexQueryException, InvalidParameterException {
        Map<String, DeploymentValue> deploymentInfo = new HashMap<>();
        APEXLangUtils.SetApexSessionPropertyResult setWorkspaceResult = APEXLangUtils.setApexSessionWorkspace(this.sqlDeps.conn, workspaceId, null, deploymentFile);
        log.info(setWorkspaceResult.getLogMessage());

        APEXLangUtils.SetApexSessionPropertyResult setAppIdResult = APEXLangUtils.setApexSessionApplicationId(deploymentFile, this.sqlDeps.conn, request.getApplicationId());
        log.info(setAppIdResult.getLogMessage());

        // These two subscription properties are passed to populateDeploymentInfo as a separate
        // list so they are handled apart from the rest.
        List<String> specialDeploymentFileProps = List.of("subscription.masterApps", "subscription.mode");
        // The metadata version selects the compiler instance whose property list is used; the
        // single-file path passes null.
        List<APEXSessionProperty> sessionProperties = APEXSessionProperty.getAPEXSessionProperties(APEXLangCompiler.getInstance(mmdVersion).getDeploymentFileProperties());
        final Set<String> requestProvidedKeys = new HashSet<>();
        APEXLangUtils.populateDeploymentInfo(
                deploymentInfo,
                specialDeploymentFileProps,
                sessionProperties,
                deploymentFile,
                this.sqlDeps.conn,
                property -> {
                    // A key is recorded only when the request supplied a non-null value and the
                    // property has a map key, so values taken from other sources keep their type.
                    Object propertyInput = this.getRequestPropertyInput(request, property);
                    if (propertyInput != null) {
                        String key = property.getDeploymentInfoMapKey();
                        if (key != null) {
                            requestProvidedKeys.add(key);
                        }
                    }
                    return propertyInput;
                },
                propResult -> log.info(propResult.getLogMessage()));
        // A key recorded as request-provided but absent from the map is skipped rather than added.
        for (String key : requestProvidedKeys) {
            DeploymentValue existing = deploymentInfo.get(key);
            if (existing != null) {
                deploymentInfo.put(key, new DeploymentValue(existing.getRawValue(), DeploymentValue.Type.APEX_INTERNAL));
            }
        }

        return deploymentInfo;
    }


    /**
     * Reason code and default message used by every BadRequestException thrown in this class.
     */
    public static String REASON_REQUEST = "request";
    public static String REASON_REQUEST_DEFAULT = "Invalid request parameters";
}
