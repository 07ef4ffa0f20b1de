// Stands in for oracle.sql.StructDescriptor, the database driver's description of an object
// type: here the type's name.
package oracle.sql;

public class StructDescriptor implements java.io.Serializable {

    final String name;

    public StructDescriptor(String name) {
        this.name = name;
    }
}
