package oracle.dbtools.extension.apex.utility;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.apexlang.core.DeploymentValue;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.core.apexlang.APEXSessionProperty;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;

/**
 * Prepares the APEX session of a connection for the import of an APEXlang application: its
 * workspace, its application id and its deployment properties, each set through
 * {@code apex_application_install}.
 */
public final class APEXLangUtils {
    private APEXLangUtils() {
    }

    /**
     * @return the file name extension of APEXlang sources
     */
    public static String getAPEXlangExtension() {
        return ".apex";
    }

    /**
     * Sets the workspace to import into: the given id, else the given name, else the deployment
     * file's {@code workspace}.
     *
     * @throws ApexQueryException if the database refuses it, or none is given
     */
    public static SetApexSessionPropertyResult setApexSessionWorkspace(Connection conn, BigDecimal workspaceId, String workspaceName,
                                                                       APEXLangDeploymentFile deploymentFile) throws ApexQueryException {
        if (workspaceId != null) {
            return set(conn, "set_workspace_id", "workspace id", workspaceId);
        }
        String workspace = workspaceName != null ? workspaceName : deploymentFile == null ? null : deploymentFile.get("workspace");

        if (workspace == null) {
            throw new ApexQueryException("No workspace is given to import into", null);
        }

        return set(conn, "set_workspace", "workspace", workspace);
    }

    /**
     * Sets the id of the imported application: the given one, else the deployment file's
     * {@code applicationId}; with neither, the application keeps the id its import gives it.
     *
     * @throws ApexQueryException if the database refuses it
     */
    public static SetApexSessionPropertyResult setApexSessionApplicationId(APEXLangDeploymentFile deploymentFile, Connection conn,
                                                                           BigDecimal applicationId) throws ApexQueryException {
        String id = applicationId != null ? applicationId.toPlainString() : deploymentFile == null ? null : deploymentFile.get("applicationId");

        if (id == null) {
            return new SetApexSessionPropertyResult("No application id given: the import chooses one");
        }
        try {
            return set(conn, "set_application_id", "application id", new BigDecimal(id));
        }
        catch (NumberFormatException e) {
            throw new ApexQueryException("Not an application id: " + id, e);
        }
    }

    /**
     * Collects the deployment values of the properties: the value the override gives, else that of
     * the deployment file, and sets each in the APEX session. The special properties are taken
     * from the deployment file alone and not set in the session.
     *
     * @param deploymentInfo receives the values by {@link APEXSessionProperty#getDeploymentInfoMapKey()}
     *
     * @throws ApexQueryException if the database refuses a value
     */
    public static void populateDeploymentInfo(Map<String,DeploymentValue> deploymentInfo, List<String> specialProperties,
                                              List<APEXSessionProperty> properties, APEXLangDeploymentFile deploymentFile, Connection conn,
                                              Function<APEXSessionProperty,Object> override, Consumer<SetApexSessionPropertyResult> results)
        throws ApexQueryException {
        for (APEXSessionProperty property : properties) {
            String fromFile = deploymentFile == null ? null : deploymentFile.get(property.getPropertyName());

            if (specialProperties.contains(property.getPropertyName())) {
                if (fromFile != null) {
                    deploymentInfo.put(property.getDeploymentInfoMapKey(), new DeploymentValue(fromFile, DeploymentValue.Type.DEPLOYMENT_FILE));
                }
                continue;
            }
            Object given = override.apply(property);
            Object value = given != null ? given : fromFile;

            if (value == null) {
                continue;
            }
            if (property.procedure() != null) {
                results.accept(set(conn, property.procedure(), property.getPropertyName(), value));
            }
            deploymentInfo.put(property.getDeploymentInfoMapKey(), new DeploymentValue(value, given != null ? DeploymentValue.Type.OVERRIDE : DeploymentValue.Type.DEPLOYMENT_FILE));
        }
    }

    private static SetApexSessionPropertyResult set(Connection conn, String procedure, String property, Object value) throws ApexQueryException {
        try {
            QueryUtils.install(conn, procedure, value);

            return new SetApexSessionPropertyResult("APEX session " + property + " set to " + value);
        }
        catch (SQLException e) {
            throw new ApexQueryException("Setting the APEX session " + property + " to " + value + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * What setting a session property did.
     */
    public static final class SetApexSessionPropertyResult {
        SetApexSessionPropertyResult(String logMessage) {
            this.logMessage = logMessage;
        }

        public String getLogMessage() {
            return logMessage;
        }

        private final String logMessage;
    }
}
