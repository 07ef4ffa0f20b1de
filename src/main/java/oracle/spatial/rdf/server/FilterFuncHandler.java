package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Builds the SQL of the filter functions it knows; SQLGenContext.funcHandMap maps a function's
 * name to its handler. An argument row holds the SQL of one argument (see StringFilterHandler).
 */
public interface FilterFuncHandler {

  /**
   * @param args the argument rows, in argument order
   * @param funcName the function's name or IRI
   * @param flags options of the call, such as NESTED_INPUT=TRUE
   * @return the SQL, or an empty string for a function this handler does not know
   */
  public String genSQL(List<String[]> args, String funcName, String flags) throws RDFException;
}
