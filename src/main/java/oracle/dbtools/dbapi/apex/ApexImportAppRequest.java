package oracle.dbtools.dbapi.apex;

/**
 * A request to import a file as an APEX application of a workspace; the model of the import
 * script. The file's content type says what it is: {@code application/apex} an APEXlang source,
 * {@code application/zip} an archive, anything else an application export (SQL).
 */
public class ApexImportAppRequest extends ApexApplicationRequest {
    private ApexImportAppRequest(Builder builder) {
        super(builder);
        this.fileType = builder.fileType;
        this.subscriptionMode = builder.subscriptionMode;
    }

    public boolean isAPEXLangFileType() {
        return "application/apex".equals(mediaType());
    }

    public boolean isZipFileType() {
        return "application/zip".equals(mediaType());
    }

    /**
     * @return the subscription mode's number, or null
     */
    public String getSubscriptionMode() {
        return subscriptionMode;
    }

    /**
     * The content type without its parameters, such as a charset.
     */
    private String mediaType() {
        return fileType == null ? null : fileType.split(";")[0].trim().toLowerCase();
    }

    public static class Builder extends ApexApplicationRequest.Builder<Builder> {
        /**
         * @param fileType the file's content type
         */
        public Builder setFileType(String fileType) {
            this.fileType = fileType;
            return this;
        }

        public Builder setSubscriptionMode(int subscriptionMode) {
            this.subscriptionMode = String.valueOf(subscriptionMode);
            return this;
        }

        @Override
        public ApexImportAppRequest build() {
            return new ApexImportAppRequest(this);
        }

        private String fileType;
        private String subscriptionMode;
    }

    private final String fileType;
    private final String subscriptionMode;
}
