/*
 * Jackson fills this from a DBCA job's JSON body and skips unknown properties. The operation, job
 * id and Oracle home can also be set by code, and the Oracle home takes no part in JSON.
 * dbcaCommandLineArguments() and passwordArguments() branch on the same fields in the same order.
 * DELETE comes first, then a non-empty response file, and otherwise a template creation, with
 * container options when container_configuration is present. The passwords match the arguments
 * only when both are taken from the same request.
 */
package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.dbtools.common.environment.OracleHome;

/**
 * A DBCA job: a database to create (from a template, or as a response file says) or to delete,
 * from the JSON body of its request. The passwords are read from the body but never written out:
 * DBCA gets them on its standard input ({@link #passwordArguments()}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobRequest {
    /** What the job does. */
    public enum Operation {
        CREATE,
        DELETE
    }

    /**
     * The pluggable databases of a new container database.
     */
    public static class ContainerConfiguration {
        public Integer getNumberOfPDBs() {
            return numberOfPDBs;
        }

        public String getPdbName() {
            return pdbName;
        }

        @JsonIgnore
        public String getPDBAdministratorPassword() {
            return pdbAdministratorPassword;
        }

        @JsonProperty("number_of_pdbs")
        private Integer numberOfPDBs;
        @JsonProperty("pdb_name")
        private String pdbName;
        @JsonProperty(value = "pdb_administrator_password", access = JsonProperty.Access.WRITE_ONLY)
        private String pdbAdministratorPassword;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    @JsonIgnore
    public OracleHome getOracleHome() {
        return oracleHome;
    }

    public void setOracleHome(OracleHome oracleHome) {
        this.oracleHome = oracleHome;
    }

    public String getGlobalDatabaseName() {
        return globalDatabaseName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getResponseFile() {
        return responseFile;
    }

    public ContainerConfiguration getContainerConfiguration() {
        return containerConfiguration;
    }

    public String getUsername() {
        return username;
    }

    public String getSysUserPassword() {
        return sysUserPassword;
    }

    public String getSystemUserPassword() {
        return systemUserPassword;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return DBCA's arguments but the passwords
     */
    public Collection<String> dbcaCommandLineArguments() {
        // Every job starts with -silent, whichever branch follows.
        List<String> arguments = new ArrayList<>(List.of("-silent"));

        // DELETE is checked first, so a delete ignores any response file or template and names the
        // database by its global name and the SYSDBA user by username.
        if (operation == Operation.DELETE) {
            arguments.addAll(List.of("-deleteDatabase", "-sourceDB", globalDatabaseName, "-sysDBAUserName", username));
        }
        else if (responseFile != null && !responseFile.isEmpty()) {
            arguments.addAll(List.of("-createDatabase", "-responseFile", responseFile));
        }
        else {
            // With global_database_name ORCL and template_name General_Purpose.dbc this gives
            // -silent -createDatabase -gdbName ORCL -templateName General_Purpose.dbc. List.of
            // throws NullPointerException on a null element, so a missing name or template fails
            // here, as does a missing username on delete or pdb_name.
            arguments.addAll(List.of("-createDatabase", "-gdbName", globalDatabaseName, "-templateName", templateName));
            if (containerConfiguration != null) {
                // String.valueOf takes the Integer as an Object, so an absent number_of_pdbs
                // becomes the text null.
                arguments.addAll(List.of("-createAsContainerDatabase", "true", "-numberOfPDBs", String.valueOf(containerConfiguration.numberOfPDBs),
                    "-pdbName", containerConfiguration.pdbName));
            }
        }

        return arguments;
    }

    /**
     * @return the passwords in the order DBCA asks for them: SYS, SYSTEM and the PDB
     *         administrator's for a new database, the SYSDBA user's to delete one
     */
    public Iterable<String> passwordArguments() {
        List<String> passwords = new ArrayList<>();

        // A delete sends only the SYSDBA user's password.
        if (operation == Operation.DELETE) {
            passwords.add(password);
        }
        else if (responseFile == null || responseFile.isEmpty()) {
            passwords.add(sysUserPassword);
            passwords.add(systemUserPassword);
            // The PDB administrator's password is added only for a container database, third after
            // SYS and SYSTEM.
            if (containerConfiguration != null) {
                passwords.add(containerConfiguration.pdbAdministratorPassword);
            }
        }

        return passwords;
    }

    @JsonProperty("operation")
    private Operation operation;
    @JsonProperty("job_id")
    private String jobId;
    @JsonProperty("global_database_name")
    private String globalDatabaseName;
    @JsonProperty("template_name")
    private String templateName;
    @JsonProperty("response_file")
    private String responseFile;
    @JsonProperty("container_configuration")
    private ContainerConfiguration containerConfiguration;
    @JsonProperty("username")
    private String username;
    @JsonProperty(value = "sys_user_password", access = JsonProperty.Access.WRITE_ONLY)
    private String sysUserPassword;
    @JsonProperty(value = "system_user_password", access = JsonProperty.Access.WRITE_ONLY)
    private String systemUserPassword;
    @JsonProperty(value = "password", access = JsonProperty.Access.WRITE_ONLY)
    private String password;
    private OracleHome oracleHome;
}
