/*
 * Checks a jwk_url at two stages, both reporting failure as IllegalArgumentException with one of
 * the message constants. When configured, validateConfiguredSchemaJWKURL picks a trust mode. A URL
 * on the allowlist gets ADMIN_CONTROLLED, which only requires http or https, a host and no user
 * info. Any other URL gets STRICT_SCHEMA, which requires https, no user info, a host other than
 * localhost or local, and a literal IP that is not blocked. Just before a fetch,
 * validateResolvedJWKURL applies the strict shape rules again and screens every DNS address of the
 * host against the blocked IPv4 and IPv6 ranges.
 */
package oracle.dbtools.oauth.jwt.common;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;

public final class JWKURLValidator {
  /**
   * Package-visible so callers in this package can match on them; JWKSetLoader copies the message
   * into its own error text.
   */
  static final String INVALID_JWK_URL_SCHEME = "The jwk_url must start with https://.";
  static final String INVALID_ADMIN_JWK_URL_SCHEME = "The jwk_url must start with http:// or https://.";
  static final String INVALID_JWK_URL_HOST = "The jwk_url must specify a valid host.";
  static final String INVALID_JWK_URL_USER_INFO = "The jwk_url must not include embedded credentials.";
  static final String INVALID_JWK_URL_ADDRESS =
      "The jwk_url host must not target unspecified, loopback, private, or link-local addresses.";

  private static final String HTTP_SCHEME = "http";
  private static final String HTTPS_SCHEME = "https";
  private static final String LOCALHOST_HOST = "localhost";
  private static final String LOCAL_HOST = "local";

  /**
   * Needs no DNS lookup: a host name passes if its shape is valid, and only an IP literal host is
   * checked against the blocked ranges here.
   */
  public static void validateConfiguredJWKURL(final URL jwkURL) {
    final URI jwkUri = toURI(jwkURL);
    validateUriShape(jwkUri);

    final InetAddress literalAddress = parseLiteralAddress(jwkUri.getHost());
    if (literalAddress != null) {
      validateResolvedAddress(literalAddress);
    }
  }

  /**
   * An allowlisted URL skips the https-only, localhost and address rules, and the mode returned
   * tells the loader which check to repeat at fetch time.
   */
  public static JWTProfile.JWKURLTrustMode validateConfiguredSchemaJWKURL(final URL jwkURL,
                                                                          final List<String> allowedJwkUrls) {
    IllegalArgumentChecker.ifNullThrowIAE(jwkURL);
    if (isAllowlisted(jwkURL, allowedJwkUrls)) {
      validateAdminConfiguredJWKURL(jwkURL);
      return JWTProfile.JWKURLTrustMode.ADMIN_CONTROLLED;
    }

    validateConfiguredJWKURL(jwkURL);
    return JWTProfile.JWKURLTrustMode.STRICT_SCHEMA;
  }

  public static void validateAdminConfiguredJWKURL(final URL jwkURL) {
    final URI jwkUri = toURI(jwkURL);
    validateAdminUriShape(jwkUri);
  }

  public static void validateResolvedJWKURL(final URL jwkURL) {
    validateResolvedJWKURL(jwkURL, InetAddress::getAllByName);
  }

  /**
   * Every resolved address must pass, so a name that resolves to one public and one private
   * address is rejected. An empty result or an UnknownHostException is reported as an invalid
   * host.
   */
  static void validateResolvedJWKURL(final URL jwkURL, final HostResolver hostResolver) {
    IllegalArgumentChecker.ifNullThrowIAE(hostResolver);
    final URI jwkUri = toURI(jwkURL);
    validateUriShape(jwkUri);

    // Brackets are removed, so an IPv6 host reaches the resolver in bare form.
    final String host = normalizeHost(jwkUri.getHost());
    try {
      boolean foundAddress = false;
      for (final InetAddress address : hostResolver.resolve(host)) {
        validateResolvedAddress(address);
        foundAddress = true;
      }
      if (!foundAddress) {
        throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
      }
    } catch (final UnknownHostException e) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
    }
  }

  /**
   * A URL that can't be converted to a URI is reported with the invalid-host message.
   */
  private static URI toURI(final URL jwkURL) {
    IllegalArgumentChecker.ifNullThrowIAE(jwkURL);
    try {
      return jwkURL.toURI();
    } catch (final URISyntaxException e) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
    }
  }

  private static void validateAdminUriShape(final URI jwkUri) {
    final String scheme = jwkUri.getScheme();
    if (!HTTP_SCHEME.equalsIgnoreCase(scheme) && !HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
      throw new IllegalArgumentException(INVALID_ADMIN_JWK_URL_SCHEME);
    }

    final String host = normalizeHost(jwkUri.getHost());
    if (host == null || host.isBlank()) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
    }

    if (jwkUri.getUserInfo() != null && !jwkUri.getUserInfo().isBlank()) {
      throw new IllegalArgumentException(INVALID_JWK_URL_USER_INFO);
    }
  }

  /**
   * The name check is case-insensitive, so "LOCALHOST" is rejected too. Other names that point at
   * local addresses are caught only when their resolved addresses are checked.
   */
  private static void validateUriShape(final URI jwkUri) {
    if (!HTTPS_SCHEME.equalsIgnoreCase(jwkUri.getScheme())) {
      throw new IllegalArgumentException(INVALID_JWK_URL_SCHEME);
    }

    final String host = normalizeHost(jwkUri.getHost());
    if (host == null || host.isBlank()) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
    }

    if (jwkUri.getUserInfo() != null && !jwkUri.getUserInfo().isBlank()) {
      throw new IllegalArgumentException(INVALID_JWK_URL_USER_INFO);
    }

    if (LOCALHOST_HOST.equalsIgnoreCase(host) || LOCAL_HOST.equalsIgnoreCase(host)) {
      throw new IllegalArgumentException(INVALID_JWK_URL_ADDRESS);
    }
  }

  /**
   * Returns null for host names, so getByName only ever receives a literal and does no name
   * lookup.
   */
  private static InetAddress parseLiteralAddress(final String host) {
    final String normalizedHost = normalizeHost(host);
    if (normalizedHost == null || normalizedHost.isBlank()) {
      return null;
    }

    if (!isIpLiteral(normalizedHost)) {
      return null;
    }

    try {
      return InetAddress.getByName(normalizedHost);
    } catch (final UnknownHostException e) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
    }
  }

  /**
   * Checks only the shape, four dot-separated groups of one to three digits; it does not check
   * that each group is at most 255.
   */
  private static final Pattern IPV4_LITERAL =
      Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");

  /**
   * Any colon counts as IPv6, since host names can't contain one.
   */
  private static boolean isIpLiteral(final String host) {
    return IPV4_LITERAL.matcher(host).matches()
        || host.indexOf(':') >= 0;
  }

  private static void validateResolvedAddress(final InetAddress address) {
    if (address == null) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
    }

    if (isBlockedAddress(address)) {
      throw new IllegalArgumentException(INVALID_JWK_URL_ADDRESS);
    }
  }

  private static boolean isBlockedAddress(final InetAddress address) {
    if (address.isAnyLocalAddress()) {
      return true;
    }

    if (address instanceof Inet4Address) {
      return isBlockedIpv4(address.getAddress());
    }

    if (address instanceof Inet6Address) {
      return isBlockedIpv6(address.getAddress());
    }

    return false;
  }

  private static boolean isBlockedIpv4(final byte[] address) {
    final int first = unsigned(address[0]);
    final int second = unsigned(address[1]);

    return first == 127
        || first == 10
        || (first == 172 && second >= 16 && second <= 31)
        || (first == 192 && second == 168)
        || (first == 169 && second == 254);
  }

  private static boolean isBlockedIpv6(final byte[] address) {
    return isIpv6Loopback(address)
        || isIpv6UniqueLocal(address)
        || isIpv6LinkLocal(address);
  }

  /**
   * Matches ::1 only: fifteen zero bytes followed by a final byte of 1.
   */
  private static boolean isIpv6Loopback(final byte[] address) {
    for (int i = 0; i < 15; i++) {
      if (address[i] != 0) {
        return false;
      }
    }
    return address[15] == 1;
  }

  /**
   * fc00::/7. Masking with 0xfe drops the low bit of the first byte, so both 0xfc and 0xfd match.
   */
  private static boolean isIpv6UniqueLocal(final byte[] address) {
    return (unsigned(address[0]) & 0xfe) == 0xfc;
  }

  /**
   * fe80::/10: the first byte is 0xfe and the top two bits of the second byte are 10, which covers
   * fe80 through febf.
   */
  private static boolean isIpv6LinkLocal(final byte[] address) {
    return unsigned(address[0]) == 0xfe
        && (unsigned(address[1]) & 0xc0) == 0x80;
  }

  /**
   * Java bytes are signed, so a byte holding 0xfe reads as -2; masking with 0xff gives 254 for the
   * comparisons.
   */
  private static int unsigned(final byte value) {
    return value & 0xff;
  }

  /**
   * Matching is exact after normalization: scheme and host case, surrounding brackets and an
   * explicit default port are ignored, while path, query and fragment must be identical. Null or
   * blank entries are skipped. A malformed entry throws and ends the whole check, even if a later
   * entry would have matched.
   */
  private static boolean isAllowlisted(final URL jwkURL, final List<String> allowedJwkUrls) {
    if (allowedJwkUrls == null || allowedJwkUrls.isEmpty()) {
      return false;
    }

    final URI candidate = normalizedComparisonUri(toURI(jwkURL));
    for (String allowedValue : allowedJwkUrls) {
      if (allowedValue == null || allowedValue.isBlank()) {
        continue;
      }

      final URI allowedUri = normalizedComparisonUri(toURI(toURL(allowedValue)));
      if (candidate.equals(allowedUri)) {
        return true;
      }
    }

    return false;
  }

  private static String normalizeHost(final String host) {
    if (host == null) {
      return null;
    }
    // The length guard stops a lone "[" from reaching substring(1, 0), which would throw.
    if (host.length() > 1
        && host.startsWith("[")
        && host.endsWith("]")) {
      return host.substring(1, host.length() - 1);
    }
    return host;
  }

  /**
   * User info is left out, so embedded credentials never affect whether two URLs are equal.
   */
  private static URI normalizedComparisonUri(final URI uri) {
    try {
      return new URI(
          uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT),
          null,
          normalizeHostForComparison(uri.getHost()),
          normalizedPort(uri),
          uri.getPath(),
          uri.getQuery(),
          uri.getFragment()
      );
    } catch (final URISyntaxException e) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
    }
  }

  private static String normalizeHostForComparison(final String host) {
    final String normalizedHost = normalizeHost(host);
    return normalizedHost == null ? null : normalizedHost.toLowerCase(Locale.ROOT);
  }

  /**
   * Returns -1 for "no port". For https, 443 becomes -1 and so equals a URL with no port, while
   * 8443 is kept.
   */
  private static int normalizedPort(final URI uri) {
    final int port = uri.getPort();
    if (port < 0 || port == defaultPort(uri.getScheme())) {
      return -1;
    }
    return port;
  }

  /**
   * Only http (80) and https (443) have a default; any other or null scheme gives -1, so its
   * explicit port is kept.
   */
  private static int defaultPort(final String scheme) {
    if (scheme == null) {
      return -1;
    }
    if (HTTP_SCHEME.equalsIgnoreCase(scheme)) {
      return 80;
    }
    if (HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
      return 443;
    }
    return -1;
  }

  /**
   * Any failure to build the URL is reported with the invalid-host message.
   */
  private static URL toURL(final String url) {
    try {
      return new URL(url);
    } catch (final Exception e) {
      throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
    }
  }

  private JWKURLValidator() {}

  /**
   * Lets callers substitute name resolution. The public overload and JWKSetLoader's public
   * constructor pass InetAddress::getAllByName.
   */
  @FunctionalInterface
  interface HostResolver {
    InetAddress[] resolve(String hostName) throws UnknownHostException;
  }
}
