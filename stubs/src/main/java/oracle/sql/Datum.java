// Stands in for oracle.sql.Datum, the database driver's type for one value as the database holds
// it: here a holder of the Java value. STRUCT, ARRAY and OPAQUE are Datums; they are
// Serializable, so the database stand-in can keep one in a column.
package oracle.sql;

public class Datum implements java.io.Serializable {

    protected final Object value;

    public Datum(Object value) {
        this.value = value;
    }

    /**
     * The values as Datums: a value that is one already stays as it is.
     */
    static Datum[] wrap(Object[] values) {
        Datum[] datums = new Datum[values.length];
        for (int i = 0; i < values.length; i++) {
            datums[i] = values[i] instanceof Datum ? (Datum) values[i] : new Datum(values[i]);
        }
        return datums;
    }
}
