// Part of the database stand-in (it stands in for the database package DBMS_DATAPUMP and the
// dictionary views its callers read): a block's calls define one job (OPEN, ADD_FILE,
// METADATA_FILTER, METADATA_REMAP, SET_PARALLEL, SET_PARAMETER) that START_JOB runs at once.
// Jobs are kept in USER_DATAPUMP_JOBS, their files, filters and remaps in DATAPUMP_JOB_DETAILS,
// the dump files that exports wrote in DATAPUMP_FILES; the directories (ALL_DIRECTORIES) and
// credentials (USER_CREDENTIALS) that files name are filled by a seed script; SYS_CONTEXT answers
// the session's CURRENT_SCHEMA. An import needs a dump file that an export wrote (ORA-31640); a
// job name is used once (ORA-31634).
package standin.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DbmsDatapump implements PackageHandler {

    @Override
    public String name() {
        return "DBMS_DATAPUMP";
    }

    @Override
    public void open(Connection database) throws SQLException {
        try (Statement statement = database.createStatement()) {
            statement.execute("create table ALL_DIRECTORIES (OWNER varchar2(128), DIRECTORY_NAME varchar2(128) primary key,"
                    + " DIRECTORY_PATH varchar2(4000))");
            statement.execute("create table USER_CREDENTIALS (CREDENTIAL_NAME varchar2(128) primary key, USERNAME varchar2(128),"
                    + " ENABLED varchar2(5))");
            statement.execute("create table USER_DATAPUMP_JOBS (JOB_NAME varchar2(128) primary key, OPERATION varchar2(128),"
                    + " JOB_MODE varchar2(128), STATE varchar2(30), DEGREE number, ATTACHED_SESSIONS number, DATAPUMP_SESSIONS number)");
            statement.execute("create table DATAPUMP_JOB_DETAILS (JOB_NAME varchar2(128), DETAIL varchar2(128), DETAIL_VALUE varchar2(4000))");
            statement.execute("create table DATAPUMP_FILES (DIRECTORY_NAME varchar2(4000), FILE_NAME varchar2(4000), JOB_NAME varchar2(128))");
            statement.execute("create alias SYS_CONTEXT for 'standin.db.DbmsDatapump.sysContext'");
        }
    }

    /** SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA'), which a job's item compares its schema with: the session's schema. */
    public static String sysContext(Connection connection, String namespace, String parameter) throws SQLException {
        // Only USERENV's CURRENT_SCHEMA is answered; any other namespace or parameter gives null
        // here, whereas the database answers many more USERENV parameters.
        return "USERENV".equalsIgnoreCase(namespace) && "CURRENT_SCHEMA".equalsIgnoreCase(parameter) ? connection.getSchema() : null;
    }

    @Override
    public void call(Call call) throws SQLException {
        Connection db = call.database();
        String job = null;
        String operation = null;
        String mode = null;
        BigDecimal degree = BigDecimal.ONE;
        List<String[]> details = new ArrayList<>();
        for (Plsql.Invocation invocation : Plsql.calls(call.sql(), call)) {
            // A job lives only within this block, so any call before OPEN in it fails with
            // ORA-31623, whereas the database keeps the handle from OPEN for later calls of the
            // session.
            if (job == null && !invocation.procedure.equals("OPEN")) {
                throw new SQLException("ORA-31623: a job is not attached to this session via the specified handle", "72000", 31623);
            }
            switch (invocation.procedure) {
            case "OPEN":
                operation = String.valueOf(invocation.string("operation", 1)).toUpperCase(Locale.ROOT);
                mode = String.valueOf(invocation.string("job_mode", 2)).toUpperCase(Locale.ROOT);
                job = invocation.string("job_name", 4);
                // SQL_FILE operations and TRANSPORTABLE jobs, which the database accepts, fail
                // here with ORA-39001.
                if (!operation.matches("EXPORT|IMPORT") || !mode.matches("FULL|SCHEMA|TABLE|TABLESPACE") || job == null) {
                    throw new SQLException("ORA-39001: invalid argument value", "72000", 39001);
                }
                if (ApexApplicationInstall.query(db, "select JOB_NAME from USER_DATAPUMP_JOBS where JOB_NAME = ?", null, job) != null) {
                    throw new SQLException("ORA-31634: job already exists", "72000", 31634);
                }
                break;
            case "ADD_FILE":
                details.add(addFile(db, invocation, operation));
                break;
            case "METADATA_REMAP":
                details.add(new String[] {invocation.string("name", 2), invocation.string("old_value", 3) + "->" + invocation.string("value", 4)});
                break;
            case "SET_PARALLEL":
                degree = ApexApplicationInstall.number(invocation.arg("degree", 2));
                break;
            case "METADATA_FILTER":
            case "SET_PARAMETER":
                details.add(new String[] {invocation.string("name", 2), invocation.string("value", 3)});
                break;
            case "START_JOB":
                start(db, job, operation, mode, degree, details);
                break;
            case "DETACH":
                break;
            default:
                throw call.unanswered();
            }
        }
    }

    /** Checks the directory (filetype 1 or 3) or the credential (5) of the file. */
    private static String[] addFile(Connection db, Plsql.Invocation invocation, String operation) throws SQLException {
        // %U becomes only 01, so one file is named, whereas the database makes 01, 02 and onward
        // as the job needs files.
        String file = invocation.string("filename", 2).replace("%U", "01");
        String directory = invocation.string("directory", 3);
        BigDecimal type = ApexApplicationInstall.number(invocation.arg("filetype", 5));
        int kind = type == null ? 1 : type.intValue();
        if (kind == 5) {
            ApexApplicationInstall.query(db, "select CREDENTIAL_NAME from USER_CREDENTIALS where CREDENTIAL_NAME = ?",
                    "ORA-39001: invalid argument value: credential " + directory + " does not exist", directory);
        } else {
            directory = directory == null ? "DATA_PUMP_DIR" : directory;
            ApexApplicationInstall.query(db, "select DIRECTORY_NAME from ALL_DIRECTORIES where DIRECTORY_NAME = ?",
                    "ORA-39087: directory name " + directory + " is invalid", directory);
        }
        if (kind != 3 && operation.equals("IMPORT")) {
            ApexApplicationInstall.query(db, "select FILE_NAME from DATAPUMP_FILES where DIRECTORY_NAME = ? and FILE_NAME = ?",
                    "ORA-31640: unable to open dump file \"" + file + "\" for read", directory, file);
        }
        return new String[] {kind == 3 ? "LOG_FILE" : "DUMP_FILE", directory, file};
    }

    private static void start(Connection db, String job, String operation, String mode, BigDecimal degree, List<String[]> details)
            throws SQLException {
        // The job is stored as COMPLETED at once and no data is read or written, whereas the
        // database runs the job apart from the call and writes real dump files.
        try (PreparedStatement insert = db.prepareStatement("insert into USER_DATAPUMP_JOBS values (?, ?, ?, 'COMPLETED', ?, 0, 0)");
                PreparedStatement detail = db.prepareStatement("insert into DATAPUMP_JOB_DETAILS values (?, ?, ?)");
                PreparedStatement dump = db.prepareStatement("insert into DATAPUMP_FILES values (?, ?, ?)")) {
            insert.setString(1, job);
            insert.setString(2, operation);
            insert.setString(3, mode);
            insert.setBigDecimal(4, degree);
            insert.executeUpdate();
            for (String[] value : details) {
                detail.setString(1, job);
                detail.setString(2, value[0]);
                detail.setString(3, value.length > 2 ? value[1] + ":" + value[2] : value[1]);
                detail.executeUpdate();
                if (value[0].equals("DUMP_FILE") && operation.equals("EXPORT")) {
                    dump.setString(1, value[1]);
                    dump.setString(2, value[2]);
                    dump.setString(3, job);
                    dump.executeUpdate();
                }
            }
        }
    }
}
