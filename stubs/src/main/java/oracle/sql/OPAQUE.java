// Stands in for oracle.sql.OPAQUE, the database driver's type for a value that Java gets whole
// from the database (XMLType is made from one): here a holder of that value's bytes.
package oracle.sql;

public class OPAQUE extends Datum {

    public OPAQUE(byte[] value) {
        super(value.clone());
    }

    /** The value's bytes as the database sent them. */
    public byte[] getBytesValue() {
        return ((byte[]) value).clone();
    }
}
