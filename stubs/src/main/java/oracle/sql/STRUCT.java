// Stands in for oracle.sql.STRUCT, the database driver's value of an object type: its type and
// its attribute values, in the type's order.
package oracle.sql;

import java.sql.Struct;
import java.util.Map;

public class STRUCT extends Datum implements Struct {

    private final StructDescriptor descriptor;

    public STRUCT(StructDescriptor descriptor, Object[] attributes) {
        super(attributes.clone());
        this.descriptor = descriptor;
    }

    public Datum[] getOracleAttributes() {
        return wrap((Object[]) value);
    }

    public StructDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public String getSQLTypeName() {
        return descriptor.name;
    }

    @Override
    public Object[] getAttributes() {
        return ((Object[]) value).clone();
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) {
        return getAttributes();
    }
}
