package oracle.spatial.dep3prt.sdojson;

/**
 * A reference system, known by its SRID.
 */
public record Rsid(Integer srid) {
    /** The reference system as written in JSON: the SRID's decimal form. */
    public String jsonRsid() {
        return srid == null ? null : srid.toString();
    }
}
