package oracle.dbtools.dispatch;

import javax.servlet.ServletRequest;

import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * How well a dispatch target matches a request; the better score sorts first.
 */
public interface DispatchScore extends Comparable<DispatchScore> {
    /**
     * How a target's route matched: its literal path, or a path with parameters.
     */
    enum Type {
        LITERAL, PARAMETERIZED
    }

    Type type();

    boolean isMatch();

    /**
     * @return the route that matched
     */
    RoutePattern pattern();

    CommonMetaData common();

    /**
     * @return the target that scored
     */
    Dispatchable<ServletRequest> value();
}
