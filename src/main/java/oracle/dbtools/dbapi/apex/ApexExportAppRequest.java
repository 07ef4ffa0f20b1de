package oracle.dbtools.dbapi.apex;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A request to export an APEX application, from the parameters of its URL
 * ({@code application_id}, {@code export_format}, {@code split}, {@code with_date}, ...) and, for
 * a POST, the components and runtime instances of its JSON body; the model of the export script.
 */
public class ApexExportAppRequest {
    /**
     * A yes or no option; its text, as bound to the export script, is Y or N.
     */
    public enum YesNo {
        Y, N;

        public boolean getValue() {
            return this == Y;
        }
    }

    /**
     * @param params the parameters of the URL
     *
     * @param components the components to export, or null for the whole application
     *
     * @param runtimeInstances the runtime instances to export with it, or null
     *
     * @throws BadRequestException if a yes or no option is neither
     */
    public static ApexExportAppRequest buildApexExportRequest(MultiMap<String,String> params, String[] components, String[] runtimeInstances) {
        ApexExportAppRequest request = new ApexExportAppRequest();

        request.applicationId = params.get("application_id");
        request.exportType = params.get("export_format") == null ? "SQL" : params.get("export_format").toUpperCase(Locale.ROOT);
        request.split = yesNo(params, "split");
        request.withDate = yesNo(params, "with_date");
        request.withIrPublicReports = yesNo(params, "with_ir_public_reports");
        request.withIrPrivateReports = yesNo(params, "with_ir_private_reports");
        request.withIrNotifications = yesNo(params, "with_ir_notifications");
        request.withTranslations = yesNo(params, "with_translations");
        request.withPkgAppMapping = yesNo(params, "with_pkg_app_mapping");
        request.withOriginalIds = yesNo(params, "with_original_ids");
        request.withComments = yesNo(params, "with_comments");
        request.withAclAssignments = yesNo(params, "with_acl_assignments");
        request.withSupportingObjects = params.get("with_supporting_objects");
        request.withAuditInfo = params.get("with_audit_info");
        request.components = components;
        request.withRuntimeInstances = runtimeInstances;

        return request;
    }

    private static YesNo yesNo(MultiMap<String,String> params, String name) {
        String value = params.get(name);

        if (value == null || value.isEmpty()) {
            return YesNo.N;
        }
        switch (value.toUpperCase(Locale.ROOT)) {
        case "Y":
        case "YES":
        case "TRUE":
            return YesNo.Y;
        case "N":
        case "NO":
        case "FALSE":
            return YesNo.N;
        default:
            throw new BadRequestException(Reason.reason("request",
                new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", name)));
        }
    }

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * @return the export_format, upper case; SQL if none is given
     */
    public String getExportType() {
        return exportType;
    }

    public YesNo getSplit() {
        return split;
    }

    public YesNo getWithDate() {
        return withDate;
    }

    public YesNo getWithIrPublicReports() {
        return withIrPublicReports;
    }

    public YesNo getWithIrPrivateReports() {
        return withIrPrivateReports;
    }

    public YesNo getWithIrNotifications() {
        return withIrNotifications;
    }

    public YesNo getWithTranslations() {
        return withTranslations;
    }

    public YesNo getWithPkgAppMapping() {
        return withPkgAppMapping;
    }

    public YesNo getWithOriginalIds() {
        return withOriginalIds;
    }

    public YesNo getWithComments() {
        return withComments;
    }

    public YesNo getWithAclAssignments() {
        return withAclAssignments;
    }

    /**
     * @return Y, N or I (install them too), or null for the database's default
     */
    public String getWithSupportingObjects() {
        return withSupportingObjects;
    }

    /**
     * @return which audit columns to export, or null for none
     */
    public String getWithAuditInfo() {
        return withAuditInfo;
    }

    public String[] getComponents() {
        return components;
    }

    public String[] getWithRuntimeInstances() {
        return withRuntimeInstances;
    }

    private String applicationId;
    private String exportType;
    private YesNo split;
    private YesNo withDate;
    private YesNo withIrPublicReports;
    private YesNo withIrPrivateReports;
    private YesNo withIrNotifications;
    private YesNo withTranslations;
    private YesNo withPkgAppMapping;
    private YesNo withOriginalIds;
    private YesNo withComments;
    private YesNo withAclAssignments;
    private String withSupportingObjects;
    private String withAuditInfo;
    @JsonProperty("components")
    private String[] components;
    @JsonProperty("with_runtime_instances")
    private String[] withRuntimeInstances;
}
