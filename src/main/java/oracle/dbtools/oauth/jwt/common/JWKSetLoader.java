/*
 * Downloads and parses the JSON Web Key Set named by a JWT profile's jwk_url, and is run as a
 * Callable task. Each call re-checks the URL against the profile's trust mode before connecting,
 * makes one GET with the profile's timeouts and redirects turned off, reads at most the profile's
 * size limit, and parses the "keys" array into JWK objects. Failures are reported as
 * JWKSetReadException, with user info removed from any URL quoted in the message.
 */
package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;
import jakarta.json.spi.JsonProvider;

import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebClient;
import oracle.dbtools.web.client.WebClients;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

public class JWKSetLoader implements Callable<JWKSet> {
  private final JWTProfile jwtProfile;
  private final Log log;
  /**
   * Builds the WebClient for the jwk_url's URI; the public constructor uses the shared WebClients
   * instance.
   */
  private final Function<URI, WebClient> webClientFactory;
  /**
   * Used only in STRICT_SCHEMA mode to resolve the host, so every address it returns can be
   * screened before the request.
   */
  private final JWKURLValidator.HostResolver hostResolver;

  /**
   * Constructor.
   *
   * @param jwtProfile JWT profile.
   * @param log        Logger.
   */
  public JWKSetLoader(final JWTProfile jwtProfile, final Log log) {
    this(jwtProfile, log, baseUri -> WebClients.getInstance().client(baseUri), InetAddress::getAllByName);
  }

  /**
   * Constructor.
   *
   * @param jwtProfile JWT profile.
   * @param log        Logger.
   */
  JWKSetLoader(final JWTProfile jwtProfile, final Log log, final Function<URI, WebClient> webClientFactory) {
    this(jwtProfile, log, webClientFactory, InetAddress::getAllByName);
  }

  /**
   * Main constructor; the other two fill in the default client factory and DNS resolver. The
   * profile, factory and resolver are checked on entry, so a loader can't be built without them.
   */
  JWKSetLoader(final JWTProfile jwtProfile,
               final Log log,
               final Function<URI, WebClient> webClientFactory,
               final JWKURLValidator.HostResolver hostResolver) {
    IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwtProfile);
    IllegalArgumentChecker.ifNullThrowIAE(webClientFactory);
    IllegalArgumentChecker.ifNullThrowIAE(hostResolver);
    this.jwtProfile = jwtProfile;
    this.log = log;
    this.webClientFactory = webClientFactory;
    this.hostResolver = hostResolver;
  }

  @Override
  public JWKSet call() throws Exception {
    return getJWKSet();
  }

  /**
   * URL, size limit and both timeouts are read from the profile again on every call.
   */
  private JWKSet getJWKSet() throws JWKSetReadException {
    return new JWKSet(parseJWKSet(
        getJWKSet(
            this.jwtProfile.getJWKURL(),
            this.jwtProfile.getJWKSMaxSize(),
            this.jwtProfile.getJWKSConnectionTimeout(),
            this.jwtProfile.getJWKSReadTimeout()
        )
    ));
  }

  private String getJWKSet(final URL jwkURL,
                           final int maxReadSize,
                           final TimeDuration maxConnectionTimeout,
                           final TimeDuration maxReadTimeout)
      throws JWKSetReadException {
    try {
      try {
        // Runs before any connection is opened, so a rejected URL never produces network traffic.
        validateFetchTarget(jwkURL);
      } catch (IllegalArgumentException e) {
        // The validator's message, such as the https-only rule, is placed inside the caller-facing
        // message.
        throw new JWKSetReadException(
            "ORDS could not acquire the JWK definition from the jwk_url provided. "
                + e.getMessage() + " Provided jwk_url: " + redactJwkUrl(jwkURL));
      }
      final URI jwkUri = jwkURL.toURI();
      // Redirects are off because validation only covered jwkURL; following a redirect would fetch
      // from a target that was never checked.
      final WebRequest request = webClientFactory.apply(jwkUri)
          .request(jwkUri)
          .followRedirects(false)
          .connectionTimeout(maxConnectionTimeout)
          .readTimeout(maxReadTimeout)
          .build();
      final WebResponse response = request.call();
      // Only 200 is accepted. Because redirects are not followed, a 3xx reply also ends here.
      if (200 != response.status()) {
        throw new JWKSetReadException(
            "ORDS could not acquire the JWK definition from the jwk_url provided. " +
            "A Web request for JWK Set returned an unexpected status code: " + response.status()
                + " for " + redactJwkUrl(jwkURL)
                + ". Please ensure the jwk_url is public and accessible from the ORDS server."
        );
      } else {
        log.info("Web request for JWK Set successful: " + jwkURL);
        // A body longer than maxReadSize is cut at that many bytes rather than rejected; the
        // truncated JSON then fails in parseJWKSet.
        final byte[] bytesRead =
            JWKSetLoader.readResponse(
                response,
                maxReadSize
            );
        return new String(
            bytesRead,
            StandardCharsets.UTF_8
        );
      }
    } catch (final ConnectException e) {
      throw new JWKSetReadException(
          "ORDS could not acquire the JWK definition from the jwk_url provided. " +
          "A Web request for JWK Set returned an unexpected result: Connection refused"
              + " for " + redactJwkUrl(jwkURL)
              + ". Please ensure the jwk_url is public and accessible from the ORDS server.");
    } catch (final JWKSetReadException e) {
      throw e;
    } catch (final Exception e) {
      throw new JWKSetReadException(e);
    }
  }

  /**
   * STRICT_SCHEMA resolves the host through hostResolver and rejects private, loopback or
   * link-local targets. ADMIN_CONTROLLED only checks the URL's shape, so http and internal hosts
   * pass. Any other mode throws, and getJWKSet turns that into JWKSetReadException.
   */
  private void validateFetchTarget(final URL jwkURL) {
    switch (this.jwtProfile.getJWKURLTrustMode()) {
      case STRICT_SCHEMA:
        JWKURLValidator.validateResolvedJWKURL(jwkURL, this.hostResolver);
        break;
      case ADMIN_CONTROLLED:
        JWKURLValidator.validateAdminConfiguredJWKURL(jwkURL);
        break;
      default:
        throw new IllegalArgumentException("Unsupported JWKS URL trust mode");
    }
  }

  private static List<JWK> parseJWKSet(final String jwkSet) throws JWKSetReadException {
    // Sits outside the try block, so what it throws for an empty body is not wrapped into
    // JWKSetReadException.
    IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwkSet);
    final JsonProvider jsonProvider = JsonProvider.provider();
    List<JWK> jwks = new ArrayList<>();
    try (final JsonReader jwkSetReader = jsonProvider.createReader(new StringReader(jwkSet))) {
      final JsonStructure jsonStructure = jwkSetReader.read();
      final JsonObject jsonObject = jsonStructure.asJsonObject();
      // If the document is not an object, or has no "keys" array, the failure is caught by the
      // outer catch and reported as JWKSetReadException.
      final JsonArray keysArray = jsonObject.getJsonArray("keys");
      for (JsonValue jwk : keysArray) {
        try {
          // Each key is handed to JWK as its own serialized JSON text.
          jwks.add(new JWK(jwk.toString()));
        } catch (final Exception e) {
          throw new JWKSetReadException(e);
        }
      }
      return jwks;
    } catch (final Exception e) {
      throw new JWKSetReadException(e);
    }
  }

  private static byte[] readResponse(final WebResponse response, final int maxSizeToRead)
      throws IOException {
    return response.body().readNBytes(maxSizeToRead);
  }

  /**
   * Rebuilds the URI with a null user-info part, so a URL carrying user and password before the
   * host is shown with only scheme, host, port, path, query and fragment. If the URL can't be
   * converted, only the protocol and a placeholder are shown.
   */
  private static String redactJwkUrl(final URL jwkURL) {
    try {
      final URI uri = jwkURL.toURI();
      return new URI(
          uri.getScheme(),
          null,
          uri.getHost(),
          uri.getPort(),
          uri.getPath(),
          uri.getQuery(),
          uri.getFragment()
      ).toString();
    } catch (final URISyntaxException e) {
      return jwkURL.getProtocol() + "://<redacted>";
    }
  }
}
