/*
 * Holds one stored OAuth user session: its id, the state string the token endpoint turns back into
 * a principal, and a redirect URI. The two-argument constructor leaves the redirect URI null,
 * which makes the endpoint skip its redirect check.
 */
package oracle.dbtools.oauth;

import java.math.BigDecimal;

public class Session {
    private BigDecimal id;
    private String state;
    private String redirectUri;
    
    public Session(BigDecimal sessionId, String state) {
        this(sessionId, state, null);
    }
    
    public Session(BigDecimal sessionId, String state, String redirectUri) {
        this.id = sessionId;
        this.state = state;
        this.redirectUri = redirectUri;
    }
    
    public BigDecimal getId() {
        return id;
    }
    
    public String getState() {
        return state;
    }
    
    public String getRedirectUri() {
        return redirectUri;
    }
}
