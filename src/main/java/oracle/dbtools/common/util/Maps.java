/*
 * Reads a bean's public, no-argument instance getters by reflection into a map sorted by property
 * name.
 */
package oracle.dbtools.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * Map utilities.
 */
public final class Maps {
    private Maps() {
    }

    /**
     * @return the bean's properties, read by its public getters ({@code getX}, {@code isX}), by
     *         name
     */
    public static Map<String,Object> beanAsMap(Object bean) {
        Map<String,Object> properties = new TreeMap<>();

        for (Method getter : bean.getClass().getMethods()) {
            String name = getter.getName();
            // This is the length of the prefix to strip: getUserName gives 3 and userName,
            // isActive gives 2 and active, and 0 rejects the method.
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;

            // Excluding Object's methods drops getClass, and a bare get or is has no name to keep.
            if (prefix > 0 && name.length() > prefix && getter.getParameterCount() == 0 && !Modifier.isStatic(getter.getModifiers())
                && getter.getDeclaringClass() != Object.class) {
                try {
                    properties.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), getter.invoke(bean));
                }
                catch (IllegalAccessException | InvocationTargetException e) {
                    // A failing getter still gets an entry, with the exception as its value.
                    properties.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), e);
                }
            }
        }

        return properties;
    }
}
