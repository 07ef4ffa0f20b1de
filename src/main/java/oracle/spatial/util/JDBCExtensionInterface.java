/*
 * Declares the Oracle-specific JDBC calls the spatial code needs: unwrapping a connection, reading
 * STRUCT and ARRAY values as Datum arrays with their descriptors, and turning values into
 * JGeometry or XMLType. Value parameters are typed Object, so callers hand over values just as the
 * driver returned them.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

/**
 * The JDBC operations that JDBCAdapter hands on, so a version-specific implementation can be
 * installed with JDBCAdapter.initialize.
 */
public interface JDBCExtensionInterface {

    OracleConnection getOracleConnection(Connection con) throws SQLException;

    void clearStatementCache(Connection con) throws SQLException;

    JGeometry getJGeometry(Object geomStruct) throws SQLException;

    Datum[] getOracleAttributes(Object struct) throws SQLException;

    StructDescriptor getStructDescriptor(Object struct) throws SQLException;

    Datum[] getOracleArray(Object array) throws SQLException;

    ArrayDescriptor getArrayDescriptor(Object array) throws SQLException;

    void closeOracleConnection(OracleConnection con) throws SQLException;

    DataSource[] getDataSource(String... name);

    /**
     * SchemaEntityResolver reaches this through JDBCAdapter with the raw value of a query column,
     * as ResultSet.getObject returns it.
     */
    XMLType getXMLType(Object struct) throws SQLException;
}
