package oracle.dbtools.common.credentials;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A named store of users, their credentials and their roles.
 */
public interface Realm {
    String name();

    /**
     * @return the user of that name, or null if there is none
     */
    User user(String name);

    /**
     * @return whether there was such a user
     */
    boolean removeUser(String name) throws IOException;

    /**
     * @return every user's roles, by user name
     */
    Map<String, String[]> users();

    /**
     * Adds the user, or replaces the one of that name.
     */
    @Deprecated
    void createUser(String name, char[] credentials, String... groups) throws IOException;

    /**
     * Adds the user, or replaces the one of that name.
     */
    void createUser(String name, TextSecret credentials, String... groups) throws IOException;
}
