package oracle.dbtools.dbapi.apex;

/**
 * A request about one APEX application of a workspace; the model of the delete script.
 */
public class ApexApplicationRequest {
    protected ApexApplicationRequest(Builder<?> builder) {
        this.workspaceName = builder.workspaceName;
        this.applicationId = builder.applicationId;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    /**
     * @return the application id, or null
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * @param <B> the builder's own type, which its setters return
     */
    public static class Builder<B extends Builder<B>> {
        @SuppressWarnings("unchecked")
        public B setWorkspaceName(String workspaceName) {
            this.workspaceName = workspaceName;
            return (B)this;
        }

        @SuppressWarnings("unchecked")
        public B setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return (B)this;
        }

        public ApexApplicationRequest build() {
            return new ApexApplicationRequest(this);
        }

        private String workspaceName;
        private String applicationId;
    }

    private final String workspaceName;
    private final String applicationId;
}
