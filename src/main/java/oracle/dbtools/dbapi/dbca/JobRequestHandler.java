package oracle.dbtools.dbapi.dbca;

import oracle.dbtools.common.environment.OracleHome;

/**
 * Runs the DBCA jobs of an Oracle home: creating and deleting databases.
 */
public interface JobRequestHandler {
    /**
     * @return the new job's id
     */
    String submitCreateDatabaseJob(OracleHome oracleHome, JobRequest jobRequest);

    /**
     * @return the new job's id
     */
    String submitDeleteDatabaseJob(OracleHome oracleHome, JobRequest jobRequest);

    /**
     * Finishes the jobs of a DBCA run that ended while nothing watched it.
     */
    void refreshDbcaState(OracleHome oracleHome);
}
