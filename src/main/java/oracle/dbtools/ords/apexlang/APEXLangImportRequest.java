package oracle.dbtools.ords.apexlang;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import oracle.dbtools.common.util.Maps;

/**
 * A request to import an APEXLang file into an APEX application.
 * <BR>
 * The source file is identified by UUID; the request also carries the name, alias, id, build status and
 * parsing schema for the imported application.
 * <BR>
 *
 */
public class APEXLangImportRequest {
    /**
     * Desired name for the application in APEX.
     * <p/>
     */
    @JsonProperty("application_name")
    private String applicationName;

    /**
     * Alias of the application.
     * <p/>
     */
    @JsonProperty("application_alias")
    private String applicationAlias;

    /**
     * Id of the application.
     * <p/>
     */
    @JsonProperty("application_id")
    private BigDecimal applicationId;

    /**
     * File UUID of an import file.
     * <p/>
     */
    @JsonProperty("file_uuid")
    private String fileUUID;

    /**
     * Build status of the imported application.
     * <p/>
     */
    @JsonProperty("build_status")
    private String buildStatus;
    /**
     * Name of the parsing schema to be set for the imported application.
     */
    @JsonProperty("parsing_schema")
    private String parsingSchema;
    
    public String getApplicationAlias() {
        return applicationAlias;
    }

    public String getFileUUID() {
        return fileUUID;
    }
    
    /**
     * BigDecimal keeps the id exactly as sent, with no rounding and no int or long overflow on
     * large values.
     */
    public BigDecimal getApplicationId() {
        return applicationId;
    }
    
    /**
     * The value is not checked as a UUID here; any string is accepted.
     */
    public void setFileUUID(String fileUUID) {
        this.fileUUID = fileUUID;
    }
    
    public String getApplicationName() {
        return applicationName;
    }
    
    public void setApplicationAlias(String applicationAlias) {
        this.applicationAlias = applicationAlias;
    }
    
    public String getBuildStatus() {
        return buildStatus;
    }
    
    public void setApplicationId(BigDecimal applicationId) {
        this.applicationId = applicationId;
    }
    
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
    
    public void setBuildStatus(String buildStatus) {
        this.buildStatus = buildStatus;
    }

    public String getParsingSchema() {
        return parsingSchema;
    }

    public void setParsingSchema(String parsingSchema) {
        this.parsingSchema = parsingSchema;
    }

    /**
     * Image of the object as a map.
     */
    @Override
    public String toString() {
        // The output is built from the bean's properties, so adding a property changes what gets
        // logged.
        return Maps.beanAsMap(this).toString();
    }

}
