package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Class to generate SQL for rdf4j filter functions.
 */
public class Rdf4jFilterHandler implements FilterFuncHandler
{
  /**
   * The full URI is rdf4jshaclnsp + "valueConformsToXsdDatatypeFunction". The match below is exact
   * and case-sensitive.
   */
  public final static String RDF4J_DATATYPE = RDFConstants.rdf4jshaclnsp + "valueConformsToXsdDatatypeFunction" ;

  private SQLGenContext ctx = null;

  public Rdf4jFilterHandler(SQLGenContext ctx) {
    this.ctx = ctx;
  }

  /**
   * Generate SQL string for specific filter function.
   *
   * @param argList Argument list.
   * @param funcUri Function URI.
   * @param datasetSep Dataset separator.
   * @return Generated SQL string.
   * @throws RDFException
   */
  @Override
  public String genSQL(List<String[]> argList, String funcUri, String datasetSep)
    throws RDFException
  {
    // Any other funcUri yields this empty string, not null and not an exception.
    String sql = "";

    if (funcUri.equals(RDF4J_DATATYPE)) {

      if (argList.size() != 2) {
        throw new RDFException(
          "Two arguments are required for function: " +
          RDF4J_DATATYPE + "." );
      }

      // argument type code 5 denotes a URI
      if (Integer.valueOf(argList.get(1)[7]).intValue() !=
          5) {
        throw new RDFException("Second argument to function " +
          RDF4J_DATATYPE +
          " must be a URI.");
      }

      // Produces the first argument's datatype as a bracketed URI: slot 4 if it is non-null, else
      // xsd:string for the listed literal codes, else NULL, which makes the comparison unknown.
      String lhs = 
        "(CASE WHEN (" +
          argList.get(0)[4] +
        ") IS NOT NULL THEN " +
          "'<' ||" +
          argList.get(0)[4] + 
          "|| '>' " +
          "ELSE " +
          "(CASE WHEN (" +
            argList.get(0)[1] +
          " IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'CPLL', 'CPLL@', 'CTLL', 'LIT')) " + 
          "THEN " +
          "'<" + RDFConstants.xsdString + ">' " +
          "ELSE " +
          "NULL " + // non-literal case
          "END) " +
        "END)";

      // Drops the first and last characters, so "<x>" becomes "x", then wraps the result as the
      // SQL literal '<x>'. A value shorter than two characters throws
      // StringIndexOutOfBoundsException.
      String rhs = "'<" +
        argList.get(1)[0].substring(1, argList.get(1)[0].length()-1) +
        ">'";

      sql = "(" + lhs + " = " + rhs + ")";
    } 

    return sql ;
  }
}
