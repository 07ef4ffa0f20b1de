package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * The score of a target described by metadata: the handle of what it chose, and its
 * cross-origin rules.
 */
public interface MetaDataScore extends DispatchScore {
    /**
     * @return what the target chose for the request
     */
    Object handle();

    Iterable<String> allowedOrigins();

    /**
     * @return the source of origins allowed at run time, or null
     */
    String dynamicAllowedOriginsSource();

    CrossOriginSharingPolicy policy();
}
