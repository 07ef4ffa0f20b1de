/*
 * Holds one OAuth approval record: its status, database id, owning user name, the client's
 * database id and an optional pending id. The three-argument constructor leaves clientDbId null,
 * and pendingId stays null until setPendingId is called.
 */
package oracle.dbtools.oauth;

import java.math.BigDecimal;

class OAuthApproval {
    OAuthProviderImpl.Status status;
    BigDecimal approvalId;
    String user;
    /**
     * OAuthTokenEndpoint.validateClientBinding compares this with the requesting client's dbId,
     * and a null value here makes that check reject the grant.
     */
    BigDecimal clientDbId;
    BigDecimal pendingId;

    public OAuthApproval(OAuthProviderImpl.Status approvalStatus, BigDecimal id, String user) {
        this(approvalStatus, id, user, null);
    }

    public OAuthApproval(OAuthProviderImpl.Status approvalStatus, BigDecimal id, String user, BigDecimal clientDbId) {
        this.status = approvalStatus;
        this.approvalId = id;
        this.user = user;
        this.clientDbId = clientDbId;
    }

    public OAuthProviderImpl.Status getStatus() {
        return status;
    }

    public BigDecimal getId() {
        return approvalId;
    }
    
    public String getUsername() {
        return user;
    }
    
    public BigDecimal getPendingId() {
        return pendingId;
    }
    
    public BigDecimal getClientDbId() {
        return clientDbId;
    }
    
    public void setPendingId(BigDecimal pendingId) {
        this.pendingId = pendingId;
    }
    
    public void setClientDbId(BigDecimal clientDbId) {
        this.clientDbId = clientDbId;
    }
}
