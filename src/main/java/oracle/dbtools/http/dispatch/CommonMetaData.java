package oracle.dbtools.http.dispatch;

/**
 * What the targets of one module share, such as its name.
 */
public interface CommonMetaData {
    String name();
}
