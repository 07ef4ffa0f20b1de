package oracle.dbtools.onprem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The sign-ins that have been sent to an identity provider and not come back yet: the session
 * data of each (JSON), under the state sent with it.
 */
@Provides
public class BAASAuthCredentialsMap {
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public void put(String state, String session) {
        sessions.put(state, session);
    }

    /**
     * @return the session data put under the state, taken out so that a state serves one sign-in;
     *         null if none was put or it was taken before
     */
    public String remove(String state) {
        return state == null ? null : sessions.remove(state);
    }
}
