package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.models.OpenAPI;

/**
 * An OpenAPI document of a pool, as text; the factory sets the model parsed from it.
 */
public class ApiSpec {
    private String displayName;
    private String content;
    @JsonIgnore
    private OpenAPI openAPI;

    public String getDisplayName() {
        return displayName;
    }

    public String getContent() {
        return content;
    }

    @JsonIgnore
    public OpenAPI getOpenAPI() {
        return openAPI;
    }

    @JsonIgnore
    public void setOpenAPI(OpenAPI openAPI) {
        this.openAPI = openAPI;
    }
}
