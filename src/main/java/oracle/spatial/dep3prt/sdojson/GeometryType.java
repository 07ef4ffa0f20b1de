package oracle.spatial.dep3prt.sdojson;

/**
 * GeometrySerializer throws for RHUMB, SPLINESURFACE and SPLINESOLID.
 */
public enum GeometryType {
	/*
	 * Some of these types are polymorphic: for example, an instance of type LINE
	 * could be a line string, a Circle or a Rectangle.  To determine which, you
	 * have to go down a layer.
	 */
	EMPTY,
	POINT,
	MULTIPOINT,
	LINE,
	RHUMB,
	CURVE,
	SURFACE,
	POLYGON,
	SPLINECURVE,
	SPLINESURFACE,
	SPLINESOLID,
	SOLID,
	MULTISOLID,
	COLLECTION
}
