// Stand-in for the APEXlang compiler's deployment value (oracle.apexlang): a value that a
// deployment gives an application property, and where it came from.
package oracle.apexlang.core;

public class DeploymentValue {

    /** Where a value came from. */
    public enum Type {
        /** the deployment file of the archive */
        DEPLOYMENT_FILE,
        /** the caller of the import */
        OVERRIDE,
        /** the importer itself (the request it serves): applied without a warning */
        APEX_INTERNAL
    }

    private final Object rawValue;
    private final Type type;

    public DeploymentValue(Object rawValue, Type type) {
        this.rawValue = rawValue;
        this.type = type;
    }

    public Object getRawValue() {
        return rawValue;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return rawValue + " (" + type + ")";
    }
}
