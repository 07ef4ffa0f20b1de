/*
 * Submits DBCA jobs and reports their statuses over HTTP for the one Oracle home injected into the
 * servlet. A POST turns the JSON body into a JobRequest and passes it to the JobRequestHandler,
 * which returns the new job's id. A GET first asks the handler to finish any jobs of a DBCA run
 * that ended unwatched. It then reads each job folder under the Oracle base through JobUtils.
 */
package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * The DBCA jobs of the server's Oracle home: POST {@code jobs/} with a {@link JobRequest} whose
 * operation is CREATE or DELETE submits one (201, its URI as the location); GET {@code jobs/}
 * lists their statuses, newest first, and GET {@code jobs/<id>/} gives one.
 */
@Provides
@Dispatches({@PathTemplate(name = "dbcaJobs", value = "/environment/dbca/jobs/", methods = {"GET", "POST"}),
             @PathTemplate(name = "dbcaJob", value = "/environment/dbca/jobs/:job_id/", methods = "GET")})
@EnabledBy("database.api.enabled")
public class JobServlet extends HttpServlet {
    @Inject
    JobServlet(PathTemplates pathTemplates, JobRequestHandler handler, OracleHome oracleHome, OracleBase oracleBase, ObjectMapper jsonMapper, Log log) {
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.handler = handler;
        this.oracleHome = oracleHome;
        this.oracleBase = oracleBase;
        this.jsonMapper = jsonMapper;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        JobRequest jobRequest;

        try {
            jobRequest = jsonMapper.readValue(req.getInputStream(), JobRequest.class);
        }
        catch (IOException e) {
            throw new BadRequestException(e, Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters")));
        }
        // A body that is the JSON literal null, or one without an operation, is also answered 400.
        if (jobRequest == null || jobRequest.getOperation() == null) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "OperationParameterRequired", "Invalid request parameters")));
        }
        // Every operation other than DELETE is submitted as a create.
        String jobId = jobRequest.getOperation() == JobRequest.Operation.DELETE ? handler.submitDeleteDatabaseJob(oracleHome, jobRequest)
            : handler.submitCreateDatabaseJob(oracleHome, jobRequest);

        resp.setStatus(HttpServletResponse.SC_CREATED);
        // The Dispatcher sends this as the Location header; with a request URI ending
        // "/environment/dbca/jobs/" and id "abc", it becomes ".../jobs/abc/", and the trailing
        // slash keeps a later resolve below the job.
        InternalHeaders.FORWARD.set(resp, UriRequest.uriRequest(req).getURI().resolve(jobId + "/").toString());
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // This is null for the "dbcaJobs" template, which has no parameter, so the whole list is
        // returned.
        String jobId = pathTemplates.matchedTemplate(req).parameters().get("job_id");
        List<JobStatus> statuses = new ArrayList<>();

        // This runs before the folders are read, so a DBCA run that ended unwatched shows as
        // finished here.
        handler.refreshDbcaState(oracleHome);
        for (Path job : JobUtils.jobDirectories(JobUtils.jobDirectoryPath(oracleBase, oracleHome), log)) {
            if (jobId == null || job.getFileName().toString().equals(jobId)) {
                // For a RUNNING job whose DBCA has ended, reading the status also rewrites it to
                // SUCCEEDED or FAILURE.
                statuses.add(JobUtils.getJobStatus(job, jsonMapper));
            }
        }
        // An id whose folder is missing or has no status file gets a 404, not an empty body.
        if (jobId != null && statuses.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("application/json");
        // The list keeps the newest-first order of jobDirectories, wrapped as {"items": [...]}.
        jsonMapper.writeValue(resp.getOutputStream(), jobId == null ? Map.of("items", statuses) : statuses.get(0));
    }

    private static final long serialVersionUID = 1L;
    private final transient PathTemplates pathTemplates;
    private final transient JobRequestHandler handler;
    private final transient OracleHome oracleHome;
    private final transient OracleBase oracleBase;
    private final transient ObjectMapper jsonMapper;
    private final transient Log log;
}
