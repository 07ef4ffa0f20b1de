package oracle.dbtools.dbapi;

/**
 * Names the resource bundle of the database API's messages,
 * {@code oracle/dbtools/dbapi/DBAPIMessages.properties}: a {@code TranslatableMessage} built with
 * this class takes its text from there.
 */
public final class DBAPIMessages {
    private DBAPIMessages() {
    }
}
