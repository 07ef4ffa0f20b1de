// Stands in for oracle.sql.ArrayDescriptor, the database driver's description of a collection
// type: here the type's name.
package oracle.sql;

public class ArrayDescriptor implements java.io.Serializable {

    final String name;

    public ArrayDescriptor(String name) {
        this.name = name;
    }
}
