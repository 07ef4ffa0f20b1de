package oracle.dbtools.common.tash;

/**
 * A compiled script template.
 */
public interface TashTemplate {
    /**
     * @param model the object whose properties (getters, fields) the template reads
     *
     * @return the script
     */
    String render(Object model);
}
