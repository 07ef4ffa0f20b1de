package oracle.dbtools.url.mapping.tenant;

import java.util.Objects;

import oracle.dbtools.url.mapping.RequestMapper;

/**
 * Application-specific definition of how to identify mappings.
 * This would allow the application to do something more clever like creating
 * composite objects for a scheme of mapping that combines multiple identifying elements
 * that work together to uniquely map requests.
 */
public abstract class TenantMappingIdentifier {

    protected TenantMappingIdentifier() { }

    /**
     * Generate a class-appropriate hash code
     * @return hash code
     */
    @Override
    public abstract int hashCode();

    /**
     * Compare this object to another object to determine if they are the same
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * Create a <code>RequestMapper</code> builder using this object as the basis
     * @param existing the mapper to be modified
     * @return a new or updated <code>RequestMapper</code>.
     */
    public abstract RequestMapper modify(RequestMapper existing);

    /**
     * Create a string representation of this object
     * @return string representation
     */
    @Override
    public abstract String toString();

    /**
     * Get the host information for this object
     *
     * @param id the identifier to convert
     * @return the host information, or <code>null</code> if this is not a host-specific mapping
     */
    public static String host(TenantMappingIdentifier id) {
        // A null id also yields null, because instanceof is false for null.
        return (id instanceof HostIdentifier) ? ((HostIdentifier)id).host : null;
    }

    /**
     * Create an identifier using the given host information.
     * @param host the host name or address
     * @return a host identifier
     */
    public static TenantMappingIdentifier ofHost(String host) {
        // A null host throws NullPointerException here instead of creating an identifier without a
        // host.
        Objects.requireNonNull(host);
        // The host is lowercased, so "Tenant1" and "tenant1" produce equal identifiers and the
        // same hash.
        return new HostIdentifier(host.toLowerCase());
    }

    private static class HostIdentifier extends TenantMappingIdentifier {
        private final String host;

        HostIdentifier(String host) {
            this.host = host;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof HostIdentifier other)) return false;
            // Equality and hashCode both depend only on host, which keeps identifiers usable as
            // map keys.
            return Objects.equals(host, other.host);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host);
        }

        @Override
        public RequestMapper modify(RequestMapper existing) {
            // Starts from the existing mapper's builder and overrides only the host; existing must
            // not be null.
            return existing.modify()
                .host(host)
                .build();
        }

        @Override
        public String toString() {
            return host;
        }
    }
}
