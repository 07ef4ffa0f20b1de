package oracle.dbtools.oauth;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.Date;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RequestAuthenticator;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.oauth.jwt.common.JWK;
import oracle.dbtools.oauth.jwt.common.JWKSetLoader;
import oracle.dbtools.oauth.jwt.common.JWTClaim;
import oracle.dbtools.oauth.jwt.common.JWTClaimsSet;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.pool.PoolJWTProfileLoader;
import oracle.dbtools.oauth.jwt.profile.schema.JWTProfileLoader;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Authenticates a request by the bearer token of its Authorization header. An access token that
 * {@link OAuthTokenEndpoint} issued stands, while it lasts, for the principal its session keeps. A
 * JWT is checked against the JWT profile: the pool's settings when they name a JWK set URL, else
 * the schema's in the metadata; its signature must be that of the key of its {@code kid} in the
 * profile's JWK set, its issuer and audience the profile's, and its times within the allowed skew
 * and age. It stands for its subject, in the roles of its role claim and holding the scopes of its
 * scope claim, apart, as {@link JWTClaimsSet} admits them. A token that fails a check is invalid;
 * without a bearer token, or at the token endpoint, which takes its client by the client's
 * credentials ({@link OAuthClientAuthenticator}), the result is unknown.
 */
@Provides
public class BearerTokenAuthenticator implements RequestAuthenticator, Authenticator {
    private final Log log;
    private final OAuthProvider provider;
    private final RoleBasedPrincipals principals;
    private final PoolJWTProfileLoader poolProfile;
    private final JWTProfileLoader schemaProfile;
    private static final String BEARER = "Bearer ";
    private static final String TOKEN_ENDPOINT = "/oauth/token";

    @Inject
    BearerTokenAuthenticator(Log log, OAuthProvider provider, RoleBasedPrincipals principals,
                             @Optional PoolJWTProfileLoader poolProfile, JWTProfileLoader schemaProfile) {
        this.log = log;
        this.provider = provider;
        this.principals = principals;
        this.poolProfile = poolProfile;
        this.schemaProfile = schemaProfile;
    }

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler, HttpServletRequest request) {
        String authorization = request == null ? null : request.getHeader(HttpHeader.AUTHORIZATION.text());
        if (authorization == null || !authorization.regionMatches(true, 0, BEARER, 0, BEARER.length())
                || request.getRequestURI().endsWith(TOKEN_ENDPOINT)) {
            return AuthenticationResult.unknown();
        }
        String token = authorization.substring(BEARER.length()).trim();
        // Access tokens are URL-safe Base64, without dots; a JWT has three parts.
        return token.split("\\.", -1).length == 3 ? jwt(token) : accessToken(token);
    }

    /**
     * Without the request there is no token, so the result is unknown.
     */
    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        return authenticate(callbackHandler, null);
    }

    private AuthenticationResult accessToken(String token) {
        Pair<Session, OAuthApproval> session = provider.sessionAndApprovalByToken(token, AccessTokens.TokenType.ACCESS);
        if (session == null || session.second() == null) {
            log.fine("No session found for the bearer token, or its access token has expired");
            return AuthenticationResult.invalid();
        }
        return AuthenticationResult.valid(principals.fromString(session.first().getState()));
    }

    private AuthenticationResult jwt(String token) {
        try {
            JWTProfile profile = poolProfile != null ? poolProfile.call() : schemaProfile.call();
            SignedJWT jwt = SignedJWT.parse(token);
            JWK key = new JWKSetLoader(profile, log).call().getKey(jwt.getHeader().getKeyID())
                    .orElseThrow(() -> new BadJWTException("No key of the JWK set has the token's kid"));
            if (!key.verifies(jwt)) {
                throw new BadJWTException("Invalid signature");
            }
            verifyClaims(profile, jwt.getJWTClaimsSet());
            JsonObject payload = Json.createReader(new StringReader(jwt.getPayload().toString())).readObject();
            JWTClaimsSet claims = new JWTClaimsSet(profile.getAllowedScopes(), payload, profile.getRoleClaimName(), profile.getAllowedRoles());
            String subject = claims.getJWTClaim("sub").map(JWTClaim::getStringValue).orElse(null);
            return AuthenticationResult.valid(principals.principal(subject, claims.getRoles(), claims.getScopes()));
        } catch (Exception e) {
            log.fine("JWT refused: " + e.getMessage());
            return AuthenticationResult.invalid();
        }
    }

    /**
     * The issuer and audience are the profile's; the token has not expired and is valid already,
     * within the allowed skew; and with an allowed age, it was issued no longer ago.
     */
    private static void verifyClaims(JWTProfile profile, com.nimbusds.jwt.JWTClaimsSet claims) throws BadJWTException {
        long skew = profile.getAllowedSkew().enabled() ? profile.getAllowedSkew().duration() : 0;
        DefaultJWTClaimsVerifier<SecurityContext> verifier = new DefaultJWTClaimsVerifier<>(profile.getAudience(),
                new com.nimbusds.jwt.JWTClaimsSet.Builder().issuer(profile.getIssuer()).build(), Set.of());
        verifier.setMaxClockSkew((int) (skew / 1000));
        verifier.verify(claims, null);
        TimeDuration age = profile.getAllowedAge();
        Date issued = claims.getIssueTime();
        if (age.enabled() && (issued == null || issued.getTime() + age.duration() + skew < System.currentTimeMillis())) {
            throw new BadJWTException("The token is older than the allowed age");
        }
    }
}
