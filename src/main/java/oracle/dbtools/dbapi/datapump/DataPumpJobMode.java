package oracle.dbtools.dbapi.datapump;

/**
 * What a Data Pump job moves: the whole database, schemas, tables or tablespaces.
 */
public enum DataPumpJobMode {
    FULL,
    SCHEMA,
    TABLE,
    TABLESPACE
}
