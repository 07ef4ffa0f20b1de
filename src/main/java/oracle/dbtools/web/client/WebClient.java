package oracle.dbtools.web.client;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * A client of one web service, over the JDK's HTTP client.
 */
public final class WebClient {
    WebClient(URI base) {
        this.base = base;
    }

    /**
     * @param uri the resource, absolute or relative to the service's address
     * @return a builder of a GET request for it: redirects followed, no timeouts
     */
    public Builder request(URI uri) {
        return new Builder(base.resolve(uri));
    }

    /**
     * Builds a request.
     */
    public static final class Builder {
        private Builder(URI uri) {
            this.uri = uri;
        }

        public Builder followRedirects(boolean follow) {
            this.followRedirects = follow;

            return this;
        }

        /**
         * @param timeout how long connecting may take; a disabled one means no limit
         */
        public Builder connectionTimeout(TimeDuration timeout) {
            this.connectionTimeout = timeout;

            return this;
        }

        /**
         * @param timeout how long the response may take; a disabled one means no limit
         */
        public Builder readTimeout(TimeDuration timeout) {
            this.readTimeout = timeout;

            return this;
        }

        public WebRequest build() {
            HttpClient.Builder client = HttpClient.newBuilder().followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);
            HttpRequest.Builder request = HttpRequest.newBuilder(uri).GET();

            if (connectionTimeout != null && connectionTimeout.enabled()) {
                client.connectTimeout(Duration.ofMillis(connectionTimeout.duration()));
            }
            if (readTimeout != null && readTimeout.enabled()) {
                request.timeout(Duration.ofMillis(readTimeout.duration()));
            }

            return new WebRequest(client.build(), request.build());
        }

        private final URI uri;
        private boolean followRedirects = true;
        private TimeDuration connectionTimeout;
        private TimeDuration readTimeout;
    }

    private final URI base;
}
