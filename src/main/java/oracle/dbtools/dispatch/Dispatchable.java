package oracle.dbtools.dispatch;

/**
 * A target that requests can be dispatched to.
 *
 * @param <T> the kind of request
 */
public interface Dispatchable<T> {
    /**
     * @return how well the target matches the request
     */
    DispatchScore canDispatch(T request);
}
