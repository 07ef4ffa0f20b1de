package oracle.ml;

import java.sql.SQLException;

/**
 * A failed request, with the error code of the wire protocol that the reply carries. A message of
 * the catalog gives its number as the code; a database error gives its own error code, a unique
 * key violation (ORA-00001) the protocol's DuplicateKey (11000); any other failure is BadValue (2).
 */
public class MongoSodaException extends Exception {
    private static final long serialVersionUID = 1L;

    static final int BAD_VALUE = 2;
    static final int DUPLICATE_KEY = 11000;

    private final int code;

    public MongoSodaException(String message) {
        this(message, BAD_VALUE);
    }

    public MongoSodaException(String message, int code) {
        super(message);
        this.code = code;
    }

    public MongoSodaException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = codeOf(cause);
    }

    public MongoSodaException(MongoMessage message, Object... args) {
        super(message.get(args));
        this.code = message.getKey();
    }

    public MongoSodaException(MongoMessage message, Throwable cause) {
        super(message.get(), cause);
        this.code = message.getKey();
    }

    public static MongoSodaException buildException(MongoMessage message, Object... args) {
        return new MongoSodaException(message, args);
    }

    public static MongoSodaException fromSqlException(SQLException e) {
        return new MongoSodaException(e);
    }

    private static int codeOf(Throwable cause) {
        if (cause instanceof SQLException) {
            int vendorCode = ((SQLException) cause).getErrorCode();
            if (vendorCode == 1) {
                return DUPLICATE_KEY;
            }
            return vendorCode > 0 ? vendorCode : MongoMessage.EX_SQL_ERROR.getKey();
        }
        return BAD_VALUE;
    }

    /** The wire protocol's error code. */
    public int getCode() {
        return code;
    }

    /** The message as the reply's errmsg carries it. */
    public String getErrorMessage() {
        return getMessage();
    }
}
