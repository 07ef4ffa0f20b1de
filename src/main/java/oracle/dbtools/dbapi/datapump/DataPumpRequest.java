/*
 * Jackson fills this from a Data Pump request's JSON body through the @JsonProperty names, and the
 * getters then supply the export or import script. Values are kept as text exactly as the body
 * gives them, with no checks in this class. The setters let code replace the operation, file name
 * and other fields after the body is read. The job name, log file and add-file fields have no JSON
 * name here.
 */
package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A Data Pump job that a request asks for, from its JSON body; after the servlet's review, the
 * model of the export or import script. The job mode is SCHEMA unless the body gives another.
 */
public class DataPumpRequest {
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobMode() {
        return jobMode;
    }

    public String getDataPumpDir() {
        return dataPumpDir;
    }

    public String getCredentialName() {
        return credentialName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    /**
     * @return the directory or credential that the job's files are added with
     */
    public String getAddFileDir() {
        return addFileDir;
    }

    public void setAddFileDir(String addFileDir) {
        this.addFileDir = addFileDir;
    }

    /**
     * @return how the files are added: 1 in a directory, 5 at a URI with a credential
     */
    public String getAddFileType() {
        return addFileType;
    }

    public void setAddFileType(String addFileType) {
        this.addFileType = addFileType;
    }

    public Integer getThreads() {
        return threads;
    }

    public Integer getKeepMaster() {
        return keepMaster;
    }

    public List<MetadataFilterExpression> getNameExpressions() {
        return nameExpressions;
    }

    public List<MetadataFilterExpression> getSchemaExpressions() {
        return schemaExpressions;
    }

    public List<MetadataFilterExpression> getTablespaceExpressions() {
        return tablespaceExpressions;
    }

    public List<RemapSchema> getRemapSchemas() {
        return remapSchemas;
    }

    /**
     * Joins the JSON names and values. The lists print through their elements' toString, so one
     * remap from HR to HR2 shows as remap_schemas=[HR->HR2] and each filter shows as its bare
     * expression. The log file and add-file fields are left out.
     */
    @Override
    public String toString() {
        return "DataPumpRequest[operation=" + operation + ", job_name=" + jobName + ", job_mode=" + jobMode + ", datapump_dir=" + dataPumpDir
            + ", credential_name=" + credentialName + ", file_name=" + fileName + ", filter=" + filter + ", threads=" + threads
            + ", keep_master=" + keepMaster + ", name_expressions=" + nameExpressions + ", schema_expressions=" + schemaExpressions
            + ", tablespace_expressions=" + tablespaceExpressions + ", remap_schemas=" + remapSchemas + "]";
    }

    @JsonProperty("operation")
    String operation;
    /**
     * Starts as the name of DataPumpJobMode.SCHEMA; a body's job_mode replaces it as text without
     * being matched against the enum.
     */
    @JsonProperty("job_mode")
    private String jobMode = DataPumpJobMode.SCHEMA.name();
    @JsonProperty("datapump_dir")
    private String dataPumpDir;
    @JsonProperty("credential_name")
    private String credentialName;
    @JsonProperty("file_name")
    private String fileName;
    @JsonProperty("filter")
    String filter;
    /**
     * Boxed, so a body that omits threads leaves null rather than 0 and an absent value can be
     * told from a given one; keep_master works the same way.
     */
    @JsonProperty("threads")
    Integer threads;
    @JsonProperty("keep_master")
    Integer keepMaster;
    /**
     * The lists start empty, so a body that omits one yields an empty list rather than null.
     */
    @JsonProperty("name_expressions")
    final List<MetadataFilterExpression> nameExpressions = new ArrayList<>();
    @JsonProperty("schema_expressions")
    final List<MetadataFilterExpression> schemaExpressions = new ArrayList<>();
    @JsonProperty("tablespace_expressions")
    final List<MetadataFilterExpression> tablespaceExpressions = new ArrayList<>();
    @JsonProperty("remap_schemas")
    final List<RemapSchema> remapSchemas = new ArrayList<>();
    /**
     * These four have no default; they stay null until their setters are called.
     */
    private String jobName;
    private String logFileName;
    private String addFileDir;
    private String addFileType;
}
