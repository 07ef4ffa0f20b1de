package oracle.dbtools.common.credentials;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A user of a {@link Realm}.
 */
public interface User {
    String getName();

    boolean isInRole(String role);

    String[] getRoles();

    /**
     * @return whether the credentials are the user's
     */
    boolean validate(TextSecret credentials);
}
