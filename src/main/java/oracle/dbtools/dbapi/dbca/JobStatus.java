package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The state of a DBCA job, kept as JSON in its folder.
 */
public class JobStatus {
    /** Where a job is. */
    public enum Status {
        SUBMITTED,
        RUNNING,
        SUCCEEDED,
        FAILURE
    }

    JobStatus() {
    }

    /**
     * @param createdTime when it was submitted (ISO 8601)
     *
     * @param completedTime when it ended (ISO 8601), or null
     */
    public JobStatus(String description, JobRequest jobRequest, String createdTime, String completedTime) {
        this.description = description;
        this.jobRequest = jobRequest;
        this.createdTime = createdTime;
        this.completedTime = completedTime;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("status")
    private Status status = Status.SUBMITTED;
    @JsonProperty("description")
    private String description;
    @JsonProperty("job_request")
    private JobRequest jobRequest;
    @JsonProperty("created_time")
    private String createdTime;
    @JsonProperty("completed_time")
    String completedTime;
}
