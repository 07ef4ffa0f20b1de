package oracle.dbtools.ocs.configuration;

import java.util.Locale;

/**
 * The enumerated values of the configuration documents. Documents name them by constant, in any
 * case.
 */
public final class ConfigEnums {
    private ConfigEnums() {
    }

    /**
     * Where the REST service definitions of a pool come from: the metadata schema of its database,
     * the configuration document itself (API), or the cloud service.
     */
    public enum MetaDataSource {
        DATABASE, API, CLOUD
    }

    public enum Action {
        ENABLED, DISABLED
    }

    /**
     * What an AutoApiSpec lets callers do with its object.
     */
    public enum Operation {
        READ, WRITE
    }

    public enum AuthType {
        BASIC, BEARER
    }

    /**
     * The kinds of database object that can be REST-enabled.
     */
    public enum DatabaseObjectType {
        TABLE, VIEW, MVIEW, DUALITYVIEW, FUNCTION, PROCEDURE, PACKAGE;

        /**
         * @param value an object type as the database's dictionary names it, such as
         *              {@code MATERIALIZED VIEW}, or a constant's name
         * @return the type
         * @throws IllegalArgumentException for a type that cannot be REST-enabled
         */
        public static DatabaseObjectType forValue(String value) {
            String type = value.trim().toUpperCase(Locale.ROOT);
            switch (type) {
            case "MATERIALIZED VIEW":
                return MVIEW;
            case "JSON RELATIONAL DUALITY VIEW":
            case "DUALITY VIEW":
                return DUALITYVIEW;
            default:
                return valueOf(type);
            }
        }
    }
}
