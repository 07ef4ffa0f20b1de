// Stands in for oracle.sql.OPAQUE, the database driver's type for a value that Java gets whole
// from the database (XMLType is made from one): here a holder of that value.
package oracle.sql;

public class OPAQUE extends Datum {

    public OPAQUE(Object value) {
        super(value);
    }
}
