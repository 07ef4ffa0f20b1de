package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * A registered client: its key in the metadata (dbId), its identifier, the grant it is registered
 * for, and the scopes whose roles a user must hold to use it.
 */
class OAuthClient {
    BigDecimal dbId;
    String clientId;
    OAuthProviderImpl.AuthFlow authFlow;
    Collection<Scope> scopes;

    OAuthClient(BigDecimal dbId, String clientId, OAuthProviderImpl.AuthFlow authFlow, Collection<Scope> scopes) {
        this.dbId = dbId;
        this.clientId = clientId;
        this.authFlow = authFlow;
        this.scopes = scopes;
    }
}
