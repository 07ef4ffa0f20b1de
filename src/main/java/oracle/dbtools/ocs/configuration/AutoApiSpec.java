package oracle.dbtools.ocs.configuration;

import java.util.List;

/**
 * A database object that a pool REST-enables: its type and name, the alias of its base path (the
 * lower-cased name when none is given), what callers may do, and how they authenticate.
 */
public class AutoApiSpec {
    private ConfigEnums.DatabaseObjectType databaseObjectType;
    private String databaseObjectName;
    private String alias;
    private List<ConfigEnums.Operation> operations;
    private List<ConfigEnums.AuthType> securitySchemes;
    private String scope;
    private List<String> roles;

    public ConfigEnums.DatabaseObjectType getDatabaseObjectType() {
        return databaseObjectType;
    }

    public String getDatabaseObjectName() {
        return databaseObjectName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<ConfigEnums.Operation> getOperations() {
        return operations;
    }

    public List<ConfigEnums.AuthType> getSecuritySchemes() {
        return securitySchemes;
    }

    public String getScope() {
        return scope;
    }

    public List<String> getRoles() {
        return roles;
    }
}
