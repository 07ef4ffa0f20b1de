package oracle.spatial.util;

import oracle.spatial.geometry.JGeometry;

/**
 * This class implements methods...
 * <ul>
 *  <li>Import Shapefile WKB.
 *  </li>
 * </ul>
 */
public class AdapterShapefileJGeom 
{
 /**
  * <DT><b>Calls:</b><DD> ShapefileReaderJGeom.
  *
  * @see ShapefileReaderJGeom
*/

  public JGeometry importGeometry(Object wkb,int dim) 
  {
    // Null input returns null instead of throwing.
    if (wkb == null) return null;
    try {
          if(wkb instanceof byte[])
            return ShapefileReaderJGeom.getGeometry((byte[]) wkb,dim);
          else
            throw new RuntimeException("Geometry Input Type Not Supported");
    } catch (Exception e) { 
              e.printStackTrace();
              // Any failure, including the unsupported-type exception above, reaches callers as
              // "Invalid Geometry"; only the printed stack trace shows the cause.
              throw new RuntimeException("Invalid Geometry");
    } /* endcatch */
  }
 }
