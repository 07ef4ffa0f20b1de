/*
 * Routes Oracle-specific JDBC operations through one replaceable JDBCExtensionInterface held in a
 * static field. Every public method delegates to that field. initialize swaps the field's
 * implementation, so it must run before other calls for them to use the chosen extension. The
 * default implementation casts arguments to Oracle driver types (STRUCT, ARRAY, OPAQUE,
 * OracleConnection) and uses JNDI to find data sources.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.OPAQUE;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

/**
 * Supports version-specific aspects of JDBC.
 *
 */
public class JDBCAdapter {

    /**
     * Only static access is intended, so instances cannot be created.
     */
    private JDBCAdapter() {
    }
    /**
     * Used until initialize installs another extension; shared by all callers.
     */
    private static JDBCExtensionInterface jdbcExtension = new DefaultJDBCExtension();

    /**
     * A null argument is ignored, so the current extension stays in place.
     */
    public static void initialize(JDBCExtensionInterface jdbcExt) {

        if (jdbcExt == null) {
            return;
        }

        jdbcExtension = jdbcExt;
    }

    public static OracleConnection getOracleConnection(Connection con) throws SQLException {

        return jdbcExtension.getOracleConnection(con);
    }

    public static void clearStatementCache(Connection con) throws SQLException {

        jdbcExtension.clearStatementCache(con);
    }

    public static JGeometry getJGeometry(Object geomStruct) throws SQLException {

        return jdbcExtension.getJGeometry(geomStruct);
    }

    public static Datum[] getOracleAttributes(Object struct) throws SQLException {

        return jdbcExtension.getOracleAttributes(struct);
    }

    public static StructDescriptor getStructDescriptor(Object struct) throws SQLException {

        return jdbcExtension.getStructDescriptor(struct);
    }

    public static Datum[] getOracleArray(Object array) throws SQLException {

        return jdbcExtension.getOracleArray(array);
    }

    public static ArrayDescriptor getArrayDescriptor(Object array) throws SQLException {

        return jdbcExtension.getArrayDescriptor(array);
    }

    public static void closeOracleConnection(OracleConnection con) throws SQLException {

        jdbcExtension.closeOracleConnection(con);
    }

    public static DataSource[] getDataSource(String... name) {

        return jdbcExtension.getDataSource(name);
    }

    public static XMLType getXMLType(Object struct) throws SQLException {

        return jdbcExtension.getXMLType(struct);
    }

    private static class DefaultJDBCExtension implements JDBCExtensionInterface {

        /**
         * Throws IllegalArgumentException for null. Otherwise it casts, which fails with
         * ClassCastException for a non-Oracle connection.
         */
        @Override
        public OracleConnection getOracleConnection(Connection con) throws SQLException {

            if (con == null) {
                throw new IllegalArgumentException();
            }

            return (OracleConnection) con;
        }

        /**
         * Does nothing in the default extension.
         */
        @Override
        public void clearStatementCache(Connection con) throws SQLException {
        }

        @Override
        public JGeometry getJGeometry(Object geomStruct) throws SQLException {

            return JGeometry.loadJS((Struct) geomStruct);
        }

        @Override
        public Datum[] getOracleAttributes(Object struct) throws SQLException {

            return ((STRUCT) struct).getOracleAttributes();
        }

        @Override
        public StructDescriptor getStructDescriptor(Object struct) throws SQLException {

            return ((STRUCT) struct).getDescriptor();
        }

        @Override
        public Datum[] getOracleArray(Object array) throws SQLException {

            return ((ARRAY) array).getOracleArray();
        }

        @Override
        public ArrayDescriptor getArrayDescriptor(Object array) throws SQLException {

            return ((ARRAY) array).getDescriptor();
        }

        /**
         * Null is ignored; otherwise the connection is closed.
         */
        @Override
        public void closeOracleConnection(OracleConnection con) throws SQLException {

            if (con == null) {
                return;
            }

            con.close();
        }

        /**
         * Returns one slot per requested name, in the same order. For each name it lists the root
         * JNDI context and looks up an entry whose name matches exactly. Unmatched names leave
         * null. Any NamingException becomes an IllegalStateException naming all requested names.
         * The context is always closed, and errors from closing are ignored.
         */
        @Override
        public DataSource[] getDataSource(String... name) {

            Context ctx = null;
            DataSource[] dataSource = new DataSource[name.length];

            try {
                ctx = new InitialContext();

                for (int i = 0; i < name.length; i++) {
                    NamingEnumeration jdbcListEnum = ctx.list("");

                    while (jdbcListEnum.hasMore()) {
                        NameClassPair entry = (NameClassPair) jdbcListEnum.next();
                        if (entry.getName().equals(name[i])) {
                            dataSource[i] = (DataSource) ctx.lookup(entry.getName());
                        }
                    }
                }
            } catch (NamingException e) {
                throw new IllegalStateException("DataSource " + Arrays.toString(name) + " not found");
            } finally {
                if (ctx != null) {
                    try {
                        ctx.close();
                    } catch (NamingException e) {
                    }
                }
            }

            return dataSource;
        }

        @Override
        public XMLType getXMLType(Object struct) throws SQLException {

            return XMLType.createXML((OPAQUE) struct);
        }
    }
}
