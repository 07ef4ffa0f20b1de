package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * An object that represents a VALUES clause in a SPARQL query.
 * Values from a VALUES clause are encoded in the SQL query as JSON data
 * read through JSON_TABLE().  VALUE_NAME and VALUE_TYPE might not be
 * sufficient to identify some VALUE_$ row, so a left outer join to VALUE_$
 * is done for rows from the JSON table, falling back to a hashed VALUE_ID
 * when no row matches.
 */
public class JsonTableValuesSPARQLTreeNode extends AbstractSPARQLTreeNode implements SPARQLTreeNode {

  /**
   * Column alias for the short type code read from JSON. The outer query turns that code into
   * var$RDFVTYP via DECODE and also selects JT.*, so the inner column needs a different name or
   * the two would clash.
   */
  private static final String LOCAL_RDFVTYP_ALIAS = "$VTYP";
  private List<String> vars;                 // Per spec., the vars of the VALUES clause preserve order
  private Set<String> varSet;   // For find/contains, it's best to have a set as well
  private Set<String> varSetView;      // Immutable view of varSet
  private Node[][] valuesArray; // Rows of the VALUES clause
  private String sqlTrans;
  /**
   * Filled while the rows are translated: a var lands here as soon as any row has UNDEF for it.
   */
  private Set<String> localUnboundBoundVars;  /* Allows dropping of bound vars
                                                 that are UNDEF in some row */



  /**
   * Constructions a SPARQL tree node for VALUES clause values using the SQL Freeform mechanism.
   * 
   * @param type  the node type (SPARQLTreeNode.JOIN_NODE ...)
   * @param ctx  the context of the SPARQL query from which this node is constructed
   * @param bgpId  the ID of the node's (empty) BGP
   * @param vars  the VARs in the VALUES clause, in order of appearance;  can't be null
   * @param valuesArray  the data table for the VALUES clause
   * @throws RDFException if a value in the VALUES clause is illegal or the SQL cannot be built
   */
  public JsonTableValuesSPARQLTreeNode(int type, SQLGenContext ctx, int bgpId, List<String> vars, Node[][] valuesArray) throws RDFException {
    super(type, ctx, bgpId);
    this.vars = vars;
    this.valuesArray = valuesArray;
    this.varSet = new HashSet<String>(vars);    
    this.varSetView = Collections.unmodifiableSet(varSet);
    if (this.valuesArray == null)  /* No VALUES clause */
      this.valuesArray = new Node[0][];
    localUnboundBoundVars = new HashSet<String>();      

    // Must run after valuesArray is defaulted and localUnboundBoundVars exists, because
    // translation reads the former and adds to the latter.
    translateSQLforJSONTable();  /* Setup SQL and requiredLexVars */
  }


  /**
   * A var is definitely bound only if no row leaves it UNDEF. This relies on the constructor
   * having already filled localUnboundBoundVars. The result is computed once and cached.
   */
  public Set<String> getDefiniteBoundVars() {
    if (myDefBoundVars == null) {
      myDefBoundVars = new HashSet<String>();
      for (String var: vars) {
        if (!localUnboundBoundVars.contains(var))
          myDefBoundVars.add(var);
      }
      myDefBoundVars = Collections.unmodifiableSet(myDefBoundVars);
    }
    return myDefBoundVars;
  }

  public Set<String> getDefiniteBoundAndPushedVars() {
    return getDefiniteBoundVars();
  }
  
  public Set<String> getLobVars() {
    return Collections.emptySet(); 
  }

  public Set<String> getVcVars() {
    return varSetView;
  }

  public Set<String> getValuesVarsPotentiallyLex() {
    return varSetView;
  }

  public boolean isEmpty() {
    return false;
  }

  public boolean containsEmptyBGP() {
    return false;
  }


  public void setProjections() throws RDFException {
  }



  public Set<String> getAllLexVars() {
    return getRequiredLexVars();
  }


  public Set<String> getRequiredLexVars() {
    return Collections.emptySet(); 
  }


  public Set<String> getCumulativeVars() {
    return varSetView;
  }

  public Set<String> getCumulativeAndPushedVars() {
    return getCumulativeVars();
  }


  public Set<String> getProjectVars() {
    return varSetView;
  }


  public Set<String> getPushCandidates() {
    return varSetView; 
  }


  /**
   * The argument is ignored; this node always reports selectivity 1.
   */
  public int setGlobalSelectivity(int globalSelectivity) {
    nodeSelectivity = 1;

    /* We consider this to be the ideal place to start the BGP, because there ordinarily will be
     * very few rows and no associated query with potentially many results.
     */
    return nodeSelectivity;
  }


  public String toSQL() throws RDFException {
    return sqlTrans;
  }



  /**
   * @param varName  The name as it would show up in the query grammar
   */
  private String buildProjectForNull(String varName) {
    
    // Used only when the VALUES clause has zero rows. It projects NULLs under the same column
    // names the JSON form exposes for var, except the internal $VTYP column, so that enclosing SQL
    // can still refer to them.
    StringBuilder buf = new StringBuilder();
    buf.append("TO_NUMBER(NULL) ").append(varName).append("$RDFVID").append(", ");
    buf.append("TO_CHAR(NULL) ").append(varName).append(", ");
    buf.append("TO_CHAR(NULL) ").append(varName).append("$RDFVTYP").append(", ");
    buf.append("TO_CHAR(NULL) ").append(varName).append("$_PREFIX").append(", ");
    buf.append("TO_CHAR(NULL) ").append(varName).append("$_SUFFIX").append(", ");
    buf.append("TO_CHAR(NULL) ").append(varName).append("$RDFLTYP").append(", ");
    buf.append("TO_CHAR(NULL) ").append(varName).append("$RDFLANG").append(", ");
    buf.append("TO_CLOB(NULL) ").append(varName).append("$RDFCLOB").append(", ");
    buf.append("TO_CHAR(NULL) ").append(varName).append("$RDFTERM");
    
    return buf.toString();
  }


  
  
  private void translateSQLforJSONTable() throws RDFException {
    
    myRequiredLexVars = new HashSet<String>();

    StringBuffer buf = new StringBuffer("");
    boolean [] isReallyLex = new boolean [1];
    isReallyLex[0] = false;

    /* Setup the projection */
    buf.append("SELECT ");
    
    StringBuffer projectSQL = new StringBuffer("");
    boolean isFirst = true;

    /* First re-package all values into a JSON structure which can be read using the 
     * JSON_TABLE() operator.
     */
    for (String var: vars) {
      // These names must match the column names declared in COLUMNS below, since this SELECT reads
      // them from the JSON table.
      String [] outCols = { var, 
                            var + LOCAL_RDFVTYP_ALIAS,
                            var + "$_PREFIX", 
                            var + "$_SUFFIX", 
                            var + "$RDFLTYP", 
                            var + "$RDFLANG", 
                            var + "$RDFCLOB", 
                            var + "$RDFTERM" };
      if (!isFirst)
        projectSQL.append(",");
      projectSQL.append(String.join(",", outCols));
      isFirst = false;
    }
    buf.append(projectSQL.toString()).append(" ").append("FROM JSON_TABLE(");

    /* Now for the JSON data */
    StringBuffer dataBuf = new StringBuffer("");
    // The resulting text has the form { "data": [ {"x":"a", "x5RDFVTYP":"PL", ...}, {...} ] },
    // with one object per VALUES row.
    dataBuf.append("{ \"data\": [\n");
    
    for (int i=0; i < valuesArray.length; i++) {
      if (i > 0)
        dataBuf.append(",\n");
      Node []valuesForRow = valuesArray[i];
      dataBuf.append("{ ");
      // Cell j belongs to vars.get(j), so a row must not have more cells than there are vars.
      for (int j = 0; j < valuesForRow.length; j++) {
        if (j > 0)
          dataBuf.append(",\n");
        isReallyLex[0] = false;
        dataBuf.append(buildJSONProjectForNode(vars.get(j), valuesForRow[j]));
        if (isReallyLex[0])
          myRequiredLexVars.add(vars.get(j));
      }
      dataBuf.append("}");
    }
    
    dataBuf.append("] }");
    
    try {
      buf.append(QueryUtils.splitClobInChunks(dataBuf.toString(), 3500));
    } catch (SQLException e) {
      throw new RDFException(e.getMessage(), e);
    }
    
    /* Finalize the JSON_TABLE operator */
    
    /* Setup the row path and prepare for COLUMNS */
    buf.append(", '$.data[*]' \n");

    /* Setup columns */
    buf.append("COLUMNS(");
    isFirst = true;
    String maxStrSize = Integer.toString(ctx.networkMaxStringSize);
    
    // For each var in vars and for each rdf term column:
    for (String var: vars) {
      // SQL column names keep the $, but their PATH keys must go through jsonPathifyName in the
      // same way the JSON keys were written. For example, column x$VTYP reads key x5RDFVTYP.
      String [] newColSpecs = {
                               var + " VARCHAR2(" + maxStrSize + ") PATH '$." + jsonPathifyName(var) + "'", 
                               var + LOCAL_RDFVTYP_ALIAS + " VARCHAR2(10) PATH '$." + jsonPathifyName(var + "$RDFVTYP") + "'", 
                               var + "$_PREFIX" + " VARCHAR2(" + maxStrSize + ") PATH '$." + jsonPathifyName(var + "$_PREFIX") + "'", 
                               var + "$_SUFFIX" + " VARCHAR2(512) PATH '$." + jsonPathifyName(var + "$_SUFFIX") + "'", 
                               var + "$RDFLTYP" + " VARCHAR2(1000) PATH '$." + jsonPathifyName(var + "$RDFLTYP") + "'", 
                               var + "$RDFLANG" + " VARCHAR2(80) PATH '$." + jsonPathifyName(var + "$RDFLANG") + "'", 
                               var + "$RDFCLOB" + " CLOB PATH '$." + jsonPathifyName(var + "$RDFCLOB") + "'",
                               var + "$RDFTERM" + " VARCHAR2(" + maxStrSize + ") PATH '$." + jsonPathifyName(var + "$RDFTERM") + "'"
                               };
      if (!isFirst)
        buf.append(",");
      buf.append(String.join(",", newColSpecs));
      isFirst = false;
    }
    
    buf.append("))");
    
    /* Setup RDFVID */
    
    String localValueDollarName = QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
    
    // Each var wraps the whole query built so far: a SELECT is inserted in front and a join is
    // appended behind. With vars x and y, y's wrapper is the outermost one. Each level's JT.*
    // carries the inner columns outward, and the VJT and JT aliases are scoped to their own level.
    for (String var: vars) {
      // The VALUE_ID comes from VALUE_$ when the join finds a row, otherwise from a hash of the
      // term text. DECODE maps UR to URI, BN and BL to BLN, NULL (UNDEF) to NULL and every other code to LIT.
      buf.insert(0, "SELECT COALESCE(VJT.VALUE_ID," + QueryUtils.buildVidHash("JT." + var + "$RDFTERM")
          + ") " + var + "$RDFVID" +
          ", DECODE(" + var + LOCAL_RDFVTYP_ALIAS + ",'UR','URI','BN','BLN','BL','BLN',NULL,NULL,'LIT') " + var + "$RDFVTYP" +
          ", JT.*\n" +
          "FROM (");
      // COALESCE to '"' on both sides lets NULL match NULL, which a plain = never does. For
      // example, a URI with no suffix or a literal with no language still joins.
      buf.append(") JT\n" 
          + "LEFT OUTER JOIN\n" 
          + localValueDollarName + " " + "VJT" + "\n" 
          + "ON (VJT." + "VNAME_PREFIX" + " = JT." + var + "$_PREFIX" 
          + " AND VJT." + "VALUE_TYPE" + " = JT." + var + LOCAL_RDFVTYP_ALIAS 
          + " AND COALESCE(VJT." + "VNAME_SUFFIX" + ",'\"') = COALESCE(JT." + var + "$_SUFFIX" + ",'\"')"
          + " AND COALESCE(VJT." + "LITERAL_TYPE" + ",'\"') = COALESCE(JT." + var + "$RDFLTYP" + ",'\"')" 
          + " AND COALESCE(VJT." + "LANGUAGE_TYPE" + ",'\"') = COALESCE(JT." + var + "$RDFLANG" + ",'\"'))");
    }
    
    
    myRequiredLexVars = Collections.unmodifiableSet(myRequiredLexVars);
    
    /* Setup SQL */
    if (valuesArray.length == 0) {  
      /* Special case of 0 rows in VALUES clause; project nulls for all vars
       * from SYS.DUAL with a condition that returns no rows.
       */
      buf = new StringBuffer("");
      buf.append("SELECT\n");
      for (int i = 0; i < vars.size(); i++) {
        if (i > 0)
          buf.append(",\n");
        buf.append(buildProjectForNull(vars.get(i)));
      }
      buf.append("\nFROM SYS.DUAL\n");
      buf.append("\nWHERE (1=0)\n");
    }
    
    sqlTrans = buf.toString();
  }

  private String buildJSONProjectForNode(String var, Node node) throws RDFException {
    
    // Only a constant term or UNDEF is accepted; anything else throws.
    switch (((SimpleNode)node).id) {
      case sparqlParseTreeConstants.JJTTRIPLEATOM:  // constant term
        return buildJSONProjectForConst(var, (ASTTripleAtom)node);
      case sparqlParseTreeConstants.JJTUNDEF:  // UNDEF
        localUnboundBoundVars.add(var);
        // This marker key matches no column PATH, so every column of var reads NULL for this row.
        // Returning a non-empty pair also keeps the comma-separated object valid JSON.
        return "\"$" + var + "\":1";
    }
    throw new RDFException("Illegal value in VALUES clause");
  }

  /**
   * Mutates the AST node in place. For example, "5"^^xsd:int becomes "5"^^xsd:decimal, xsd:string
   * becomes a plain literal (type 3), and any boolean spelling other than TRUE or 1 in any case
   * becomes "false".
   */
  private void canonicalizeTerm(ASTTripleAtom at) {
    /* 1.  Indicate that all numeric terms are compatible with 
     * xsd:decimal, except for xsd:double and xsd:float.
     */
    if (at.litType != null && QueryUtils.isNumericType(at.litType)) {
      if (!at.litType.equals("http://www.w3.org/2001/XMLSchema#double") && !at.litType.equals("http://www.w3.org/2001/XMLSchema#float")) {
        at.litType = "http://www.w3.org/2001/XMLSchema#decimal";
      }
    }
    /* 2.  Canonicalize xsd:string to be plain literals */
    else if (at.litType != null && at.litType.equals("http://www.w3.org/2001/XMLSchema#string")) {
      at.litType = null;
      at.type = 3;
    }
    /* 3.  Canonicalize xsd:boolean to be "true" and "false" literals */
    if (at.litType != null && at.litType.equals("http://www.w3.org/2001/XMLSchema#boolean") && at.name != null) {
      String upperStr = at.name.toUpperCase();
      if (upperStr.equals("TRUE") || upperStr.equals("1"))
        at.name = "true";
      else
        at.name = "false";
    }
  }
  
  private String buildJSONProjectForConst(String var, ASTTripleAtom at) throws RDFException {
    
    String value = "";
    // Canonicalization must come first, because the escaping, the type code and the term text
    // below all read the updated name, type and litType.
    canonicalizeTerm(at);
    String escName = QueryUtils.jsonEscape(at.name, ctx.networkStorageForm);
    String escTerm = buildJSONEscTermForConst(escName, at);

    String rdfVtype = null;
    String prefix = null;
    String suffix = null;
    String type = null;
    String lang = null;
    
    // A URI is split into prefix and suffix to match VNAME_PREFIX and VNAME_SUFFIX. A literal
    // keeps its whole escaped form in prefix and has no suffix.
    if (at.type == 1) {
      rdfVtype = "UR";
      String [] components = QueryUtils.decomposeUri(at.name);
      prefix = QueryUtils.jsonEscape(components[0], ctx.networkStorageForm);
      suffix = QueryUtils.jsonEscape(components[1], ctx.networkStorageForm);
    }
    else {
      // The code is TL when a datatype is present, PL@ when only a language is present, and PL
      // otherwise. DECODE maps all three to LIT.
      rdfVtype = "PL";
      if (at.litType != null)
        rdfVtype = "TL";
      else if (at.litLang != null)
        rdfVtype = "PL@";
      prefix = escName;
      type = at.litType != null ? QueryUtils.jsonEscape(at.litType, ctx.networkStorageForm) : null;
      lang = at.litLang != null ? QueryUtils.jsonEscape(at.litLang, ctx.networkStorageForm) : null;    
    }
    
    // Keys with a null value are left out, so those columns read NULL. No $RDFCLOB key is ever
    // written.
    value = "\"" + var + "\":\"" + escName + "\", " +
            (rdfVtype != null ? "\"" + jsonPathifyName(var + "$RDFVTYP") + "\":\"" + rdfVtype + "\", " : "") +
            (prefix != null ? "\"" + jsonPathifyName(var + "$_PREFIX") + "\":\"" + prefix + "\", " : "") +
            (suffix != null ? "\"" + jsonPathifyName(var + "$_SUFFIX") + "\":\"" + suffix + "\", " : "") +
            (type != null ? "\"" + jsonPathifyName(var + "$RDFLTYP") + "\":\"" + type + "\", " : "") +
            (lang != null ? "\"" + jsonPathifyName(var + "$RDFLANG") + "\":\"" + lang + "\", " : "") +
            "\"" + jsonPathifyName(var + "$RDFTERM") + "\":\"" + escTerm + "\"";
            
    
    return value;
  }

  private String buildJSONEscTermForConst(String escName, ASTTripleAtom at) throws RDFException {
    
    StringBuffer buf = new StringBuffer();
    // The term sits inside a JSON string, so its quotes are written as \" and JSON_TABLE yields
    // "abc" for a plain literal abc.
    String escQuot = "\\\"";

    switch (at.type) {
      case 1:  // URI
        buf.append("<");
        buf.append(escName);
        buf.append(">");
        break;

      // Type 2 shares this branch with type 5; without a datatype it emits only the quoted text.
      case 2:
      case 5:  // typed literal
        buf.append(escQuot);
        buf.append(escName);
        buf.append(escQuot);
        if (at.litType != null) {

          buf.append("^^<");

          /* Output the datatype */
          String litTypeStr = at.litType;
          buf.append(QueryUtils.jsonEscape(litTypeStr, ctx.networkStorageForm));

          buf.append(">");
        }
        break;

      case 3:  // plain literal
        buf.append(escQuot);
        buf.append(escName);
        buf.append(escQuot);
        break;

      case 4:  // language-tagged literal
        buf.append(escQuot);
        buf.append(escName);
        buf.append(escQuot + "@");
        buf.append(QueryUtils.jsonEscape(at.litLang, ctx.networkStorageForm));
        break;

      default:
        throw new RDFException("Illegal value in VALUES clause");
    }
    return buf.toString();
  }
  
  /**
   * Both the JSON writer and the COLUMNS PATH clauses must use this. For example, x$RDFTERM
   * becomes x5RDFTERM.
   */
  private static String jsonPathifyName(String varName) {
    // Translate $ characters to 5 for use as JSON keys and path steps
    return varName.replace("$", "5");
  }

}
