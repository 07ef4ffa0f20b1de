package oracle.spatial.dep3prt.sdojson;

/**
 * One coordinate, written in JSON as an array of its ordinates.
 */
public record Directposition(double[] ordinates) {
}
