package oracle.dbtools.extension.apex.core.apexlang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A deployment property that an import sets in the APEX session, through a procedure of
 * {@code apex_application_install}; one without such a procedure only passes on to the compiler.
 */
public final class APEXSessionProperty {
    private APEXSessionProperty(String name, String procedure) {
        this.name = name;
        this.procedure = procedure;
    }

    /**
     * @param deploymentFileProperties the compiler's deployment properties
     *
     * @return them as session properties
     */
    public static List<APEXSessionProperty> getAPEXSessionProperties(List<String> deploymentFileProperties) {
        List<APEXSessionProperty> properties = new ArrayList<>();

        for (String name : deploymentFileProperties) {
            properties.add(new APEXSessionProperty(name, PROCEDURES.get(name)));
        }

        return properties;
    }

    public String getPropertyName() {
        return name;
    }

    /**
     * @return the key of the property's value in the deployment values given to the compiler
     */
    public String getDeploymentInfoMapKey() {
        return name;
    }

    /**
     * @return the procedure of {@code apex_application_install} that sets it, or null
     */
    public String procedure() {
        return procedure;
    }

    @Override
    public String toString() {
        return name;
    }

    private static final Map<String,String> PROCEDURES = Map.of("name", "set_application_name", "alias", "set_application_alias",
        "buildStatus", "set_build_status", "parsingSchema", "set_schema");

    private final String name;
    private final String procedure;
}
