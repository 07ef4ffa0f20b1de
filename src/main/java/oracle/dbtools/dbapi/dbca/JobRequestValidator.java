/*
 * Checks DBCA job requests before they run and throws a BadRequestException at the first rule a
 * request breaks. validate picks a path by operation. A create request without a response file
 * must carry a valid global database name, a template name and both admin passwords. A create
 * request with a response file has only that file checked. A delete request needs a global
 * database name, a username and a password. Any other operation passes unchecked.
 */
package oracle.dbtools.dbapi.dbca;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class JobRequestValidator {
    /**
     * The operation is compared from the constant side, so a null operation falls through both
     * branches and nothing is checked rather than failing with an NPE.
     */
    public void validate(JobRequest jobRequest) {
        if (JobRequest.Operation.CREATE.equals(jobRequest.getOperation())) {
            reviewCreateJobRequest(jobRequest);
        } else if (JobRequest.Operation.DELETE.equals(jobRequest.getOperation())) {
            reviewDeleteJobRequest(jobRequest);
        }
    }

    /**
     * Checks run in a fixed order: global name, then template, then SYS password, then SYSTEM
     * password. The caller sees only the first failure.
     */
    private void reviewCreateJobRequest(JobRequest jobRequest) {
        if (NullOrEmpty.nullOrEmpty(jobRequest.getResponseFile())) {
            reviewGlobalDatabaseName(jobRequest);
            reviewTemplateName(jobRequest);
            if (NullOrEmpty.nullOrEmpty(jobRequest.getSysUserPassword())) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCASysDBAPasswordRequired", "Invalid request parameters")));
            }
            if (NullOrEmpty.nullOrEmpty(jobRequest.getSystemUserPassword())) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCASystemPasswordRequired", "Invalid request parameters")));
            }
        }

        // Validate PDB creation user input.
        // <editor-fold defaultstate="collapsed" desc="pdb-creation">
        if (jobRequest.getContainerConfiguration() != null && NullOrEmpty.nullOrEmpty(jobRequest.getResponseFile())) {
            // A null PDB count and a count below 1, such as 0, both give a bare
            // BadRequestException with no reason attached, unlike the messages used elsewhere.
            if (jobRequest.getContainerConfiguration().getNumberOfPDBs() == null) {
                throw new BadRequestException();
            } else {
                if (jobRequest.getContainerConfiguration().getNumberOfPDBs() < 1) {
                    throw new BadRequestException();
                }
            }
            if (NullOrEmpty.nullOrEmpty(jobRequest.getContainerConfiguration().getPDBAdministratorPassword())) {
                throw new BadRequestException();
            }

            if (NullOrEmpty.nullOrEmpty(jobRequest.getContainerConfiguration().getPdbName())) {
                throw new BadRequestException();
            }
        }
        // </editor-fold>
        if (!NullOrEmpty.nullOrEmpty(jobRequest.getResponseFile())) {
            // This is the only check a response-file request gets beyond the version rule below,
            // because the field checks above were skipped for it.
            validateResponseFile(jobRequest);
        }

        // Validate if Container info is being provided for previous versions of DB.
        // <editor-fold defaultstate="collapsed" desc="version-validation">
        if (!VersionTracker.checkVersion(jobRequest.getOracleHome().version(), null, new Version("12"))
                && jobRequest.getContainerConfiguration() != null) {
            // This check also covers response-file requests and dereferences getOracleHome()
            // without a null check, so every create request must have an Oracle home set.
            throw new BadRequestException(Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "DBCAInvalidCreateContainerDBParamaters", "Invalid request parameters")));
        }
        // </editor-fold>
    }

    /**
     * Accepts only an absolute path naming an existing regular file. For example, a relative
     * "db.rsp" is rejected even if it exists in the working directory. A malformed path string and
     * a missing file produce the same response_file error.
     */
    private void validateResponseFile(JobRequest jobRequest) {
        Path responseFilePath;
        try {
            responseFilePath = Path.of(jobRequest.getResponseFile());
        } catch (InvalidPathException e) {
            throw invalidParameter("response_file");
        }
        if (!responseFilePath.isAbsolute() || !Files.exists(responseFilePath) || !Files.isRegularFile(responseFilePath)) {
            throw invalidParameter("response_file");
        }
    }

    private void reviewTemplateName(JobRequest jobRequest) {
        if (NullOrEmpty.nullOrEmpty(jobRequest.getTemplateName())) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCATemplateNameRequired", "Invalid request parameters")));
        } else {
            // The suffix is compared in lower case, so "General_Purpose.DBC" passes while
            // "custom.sql" fails.
            String templateName = jobRequest.getTemplateName().toLowerCase();
            if (!(templateName.endsWith(".dbc") || templateName.endsWith(".dbt"))) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", "template_name")));
            }
        }
    }

    private void reviewGlobalDatabaseName(JobRequest jobRequest) {
        if (NullOrEmpty.nullOrEmpty(jobRequest.getGlobalDatabaseName())) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCAGlobalDatabaseNameRequired", "Invalid request parameters")));
        } else {
            // Because the pattern is anchored at both ends, find() requires the whole name to
            // match. "orcl.example" passes, and "1orcl" fails because the name must start with a
            // letter.
            Matcher matcher = GLOBAL_DATABASE_PATTERN.matcher(jobRequest.getGlobalDatabaseName());
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", "global_database_name")));
            }
        }
    }

    /**
     * The password comes from getPassword(), not the create-time SYS field, but a missing one
     * reports the same SYSDBA-password message key.
     */
    private void reviewDeleteJobRequest(JobRequest jobRequest) {
        reviewGlobalDatabaseName(jobRequest);
        reviewUsername(jobRequest);
        if (NullOrEmpty.nullOrEmpty(jobRequest.getPassword())) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCASysDBAPasswordRequired", "Invalid request parameters")));
        }
    }

    private void reviewUsername(JobRequest jobRequest) {
        if (NullOrEmpty.nullOrEmpty(jobRequest.getUsername())) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCASysDBAUserNameRequired", "Invalid request parameters")));
        } else {
            // Any username containing a quote or a newline is rejected. For example, sys passes
            // and o'brien fails.
            Matcher matcher = USERNAME_PATTERN.matcher(jobRequest.getUsername());
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", "username")));
            }
        }
    }

    /**
     * Creates a {@link BadRequestException} containing the {@code parameterName}
     */
    private BadRequestException invalidParameter(String parameterName) {
        // Shared by the response_file checks. The parameter name fills the InvalidParameter
        // message so the client learns which field failed.
        return new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", parameterName)));
    }

    /**
     * A global database name is a letter followed by letters, digits, underscore, dot, dollar or
     * hash.
     */
    private final Pattern GLOBAL_DATABASE_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_.$#]*$");
    /**
     * A username is one or more characters, none of them a double quote, a single quote or a
     * newline.
     */
    private final Pattern USERNAME_PATTERN = Pattern.compile("^[^\"'\\n]+$");
}
