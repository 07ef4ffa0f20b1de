package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;
import oracle.spatial.util.Util;

/**
 * The translator's toolbox: list building, variable sets, quoting, and the SQL pieces that the
 * tree nodes, SimpleBGP and the filter handlers put around the network's tables. A value of the
 * values table (VALUE$) is read through its columns VALUE_ID, VALUE_TYPE, VNAME_PREFIX,
 * VNAME_SUFFIX, LITERAL_TYPE, LANGUAGE_TYPE, LONG_VALUE (the text of a long literal, whose
 * VNAME_PREFIX is NULL), ORDER_NUM, ORDER_DATE and ORDER_TYPE; a query's variable x is a set of
 * columns named x + a suffix of RDFConstants (x$RDFVID, x$RDFVTYP, ...). An RDF term as text is
 * written as in N-Triples: &lt;iri&gt;, _:label, "text", "text"@lang or "text"^^&lt;type&gt;.
 */
public class QueryUtils implements RDFConstants
{
  /** The prefix of a masked variable's name (maskVar); '$' cannot occur in a SPARQL name. */
  private static final String MASK_PFX = "M$";

  /** A list of VARCHAR2 values of the extended size (32767). */
  private static final String LONG_VC_ARRAY_TYPE = "MDSYS.RDF_VARCHAR2S_32K";

  /** The depth of a path without the query option MAX_PP_DEPTH(n). */
  private static final int DEFAULT_PP_DEPTH = 10;

  /** The link aliases that updateLinkHintForAllHash names; the hint drops those past the BGP. */
  private static final int MAX_HINTED_LINKS = 64;

  /** The ORDER_TYPE codes: the order of SPARQL's ORDER BY among terms of different kinds. */
  private static final int OTYPE_BLANK = 1, OTYPE_IRI = 2, OTYPE_NUMBER = 3, OTYPE_DATE = 4,
    OTYPE_OTHER = 5;

  private static final Pattern HINT0 = Pattern.compile("HINT0\\s*=\\s*\\{", Pattern.CASE_INSENSITIVE);

  private static final Set<String> NUMERIC_TYPES = new HashSet<String>(SQLGenContext.DECIMAL_TYPES);
  static {
    NUMERIC_TYPES.add(xsdDouble);
    NUMERIC_TYPES.add(xsdFloat);
  }

  private static final Set<String> SCHEMA_PROPERTIES = new HashSet<String>(Arrays.asList(
    rdfsnsp + "subClassOf", rdfsnsp + "subPropertyOf"));

  private QueryUtils() {
  }

  // ---- lists and variable sets ----

  /**
   * Appends item to buf, with sep in front unless buf still holds just its initial text. Example:
   * a buffer started as "'" gets 'a b c' from the items a, b, c with the separator " ". With an
   * initial text the buffer never holds (such as "dummy"), every item gets the separator.
   */
  public static void appendToList(StringBuffer buf, String item, String sep, String initial) {
    if (!buf.toString().equals(initial))
      buf.append(sep);
    buf.append(item);
  }

  /** The variables in both sets, as a new set. */
  public static Set<String> getCommonVars(Set<String> a, Set<String> b) {
    Set<String> result = new LinkedHashSet<String>(a);
    result.retainAll(b);
    return result;
  }

  /** The variables of a that are not in b, as a new set. */
  public static Set<String> getDistinctVars(Set<String> a, Set<String> b) {
    Set<String> result = new LinkedHashSet<String>(a);
    result.removeAll(b);
    return result;
  }

  /** The variables of either set, as a new set. */
  public static Set<String> getUnion(Set<String> a, Set<String> b) {
    Set<String> result = new LinkedHashSet<String>(a);
    result.addAll(b);
    return result;
  }

  /**
   * The selectivity of a block inside another: 1 (selective) when either is selective, else 0.
   */
  public static int combineSelectivity(int local, int outer) {
    return Math.max(local, outer);
  }

  // ---- variables ----

  /**
   * The masked form of a variable: the atom of the variable that stands for it inside a block that
   * must not see it under its own name (a GRAPH variable around a subquery). unMaskVar gives the
   * name back.
   */
  public static ASTTripleAtom maskVar(String var) {
    ASTTripleAtom atom = new ASTTripleAtom(sparqlParseTreeConstants.JJTTRIPLEATOM);
    atom.type = 0;
    atom.name = MASK_PFX + var;
    return atom;
  }

  /** The variable that a masked name stands for; any other name is returned as it is. */
  public static String unMaskVar(String var) {
    return var.startsWith(MASK_PFX) ? var.substring(MASK_PFX.length()) : var;
  }

  /**
   * Rewrites the filter for the variables that are not in definedVars, which are unbound where
   * it is evaluated (see UnDefVarFilterOptimizer).
   */
  public static void processUnDefVars(Filter filter, Set<String> definedVars, SQLGenContext ctx)
    throws RDFException {
    Set<String> none = new HashSet<String>();
    try {
      filter.setFilterTree((SimpleNode) new UnDefVarFilterOptimizer(definedVars, none, none, ctx)
                           .optimizeFilter(filter.getFilterTree()));
    } catch (FilterException e) {
      throw new RDFException(e.getMessage());
    }
  }

  // ---- quoting ----

  /** s as an SQL string literal, its quotes doubled; NULL for null. */
  public static String enquoteLiteral(String s) throws SQLException {
    return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
  }

  /** A name in double quotes, as the dictionary stores it (see Util.enquoteNameSQLName). */
  public static String enquoteNameSQLName(String name) throws SQLException {
    return Util.enquoteNameSQLName(name, false);
  }

  /**
   * s as it stands inside a JSON string. In the network storage form ESC the values table holds
   * a value with the escapes of N-Triples (\\, \", \n, \r, \t), so those are applied first.
   */
  public static String jsonEscape(String s, String storageForm) {
    if (NETWORK_STORAGE_FORM_ESC.equals(storageForm))
      s = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
           .replace("\t", "\\t");
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int esc = "\"\\\n\r\t".indexOf(c);
      if (esc >= 0)
        sb.append('\\').append("\"\\nrt".charAt(esc));
      else if (c < 0x20)
        sb.append(String.format("\\u%04x", (int) c));
      else
        sb.append(c);
    }
    return sb.toString();
  }

  /** name inside an SQL comment, to show what a number in the SQL stands for. */
  public static String wrapWithSQLComment(String name) {
    return "/* " + String.valueOf(name).replace("*/", "* /") + " */";
  }

  /**
   * The text as a CLOB expression: TO_CLOB('...') pieces of at most chunkSize characters each,
   * joined by ||, so no SQL literal outgrows the database's limit.
   */
  public static String splitClobInChunks(String text, int chunkSize) throws SQLException {
    StringBuilder sb = new StringBuilder();
    int start = 0;
    do {
      int end = Math.min(start + chunkSize, text.length());
      if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1)))
        end--;
      if (start > 0)
        sb.append("||");
      sb.append("TO_CLOB(").append(enquoteLiteral(text.substring(start, end))).append(")");
      start = end;
    } while (start < text.length());
    return sb.toString();
  }

  /**
   * The collection constructor of type over the given strings, for example
   * MDSYS.RDF_MODELS('M1','M2'); NULL for null.
   */
  public static String buildSQLCollectionStr(String type, String[] values) throws SQLException {
    if (values == null)
      return "NULL";
    StringBuilder sb = new StringBuilder(type).append("(");
    for (int i = 0; i < values.length; i++)
      sb.append(i > 0 ? "," : "").append(enquoteLiteral(values[i]));
    return sb.append(")").toString();
  }

  /**
   * The collection constructor of type over the given numbers, for example
   * SYS.ODCINumberList(1,2); NULL for null. ctx is not read.
   */
  public static String buildSQLCollectionStr(String type, long[] values, SQLGenContext ctx) {
    if (values == null)
      return "NULL";
    StringBuilder sb = new StringBuilder(type).append("(");
    for (int i = 0; i < values.length; i++)
      sb.append(i > 0 ? "," : "").append(values[i]);
    return sb.append(")").toString();
  }

  /**
   * The condition that col holds one of the graph IDs. Past the database's 1000 items of an IN
   * list the IDs are read from a collection. ctx is not read.
   */
  public static String buildGidInList(String col, long[] gids, SQLGenContext ctx) {
    if (gids.length > 1000)
      return col + " IN (SELECT COLUMN_VALUE FROM TABLE(" +
        buildSQLCollectionStr("SYS.ODCINumberList", gids, ctx) + "))";
    StringBuilder sb = new StringBuilder(col).append(" IN (");
    for (int i = 0; i < gids.length; i++)
      sb.append(i > 0 ? "," : "").append(gids[i]);
    return sb.append(")").toString();
  }

  // ---- names of the network's objects ----

  /** The values table of the network whose table names start with pfx. */
  public static String getLocalValueDollarName(String pfx) {
    return pfx + "VALUE$";
  }

  /** The namespace table of the network whose table names start with pfx. */
  public static String getLocalNamespaceDollarName(String pfx) {
    return pfx + "NAMESPACE$";
  }

  /** The release of the database behind conn. */
  public static OracleDatabaseVersion getDatabaseVersion(Connection conn) throws SQLException {
    DatabaseMetaData md = conn.getMetaData();
    return new OracleDatabaseVersion(md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion());
  }

  // ---- terms ----

  /**
   * Splits an IRI into the parts the values table keeps in VNAME_PREFIX and VNAME_SUFFIX: the
   * prefix runs to the last '#', else the last '/', else the last ':'; with none of them the whole
   * IRI is the prefix. Example: http://ex.org/a#b gives http://ex.org/a# and b.
   */
  public static String[] decomposeUri(String uri) {
    int cut = uri.lastIndexOf('#');
    if (cut < 0)
      cut = uri.lastIndexOf('/');
    if (cut < 0)
      cut = uri.lastIndexOf(':');
    if (cut < 0)
      cut = uri.length() - 1;
    return new String[] { uri.substring(0, cut + 1), uri.substring(cut + 1) };
  }

  /** The VNAME_PREFIX of a value: the prefix of an IRI (see decomposeUri), else the whole value. */
  public static String valueNamePrefix(String value, String valueType) {
    return "UR".equals(valueType) || valTypeCodeURI.equals(valueType) ? decomposeUri(value)[0] : value;
  }

  /** True for the numeric XML Schema datatypes. */
  public static boolean isNumericType(String litType) {
    return NUMERIC_TYPES.contains(litType);
  }

  /** The length of a literal written as a term: its quotes, @lang or ^^&lt;type&gt; included. */
  public static int computeConstTermLen(String literal, String lang, String type) {
    return literal.length() + 2 + (lang != null ? lang.length() + 1 : 0) +
      (type != null ? type.length() + 4 : 0);
  }

  /** SQL: the characters that a term adds to its value name, as computeConstTermLen counts them. */
  private static String termOverhead(String lang, String litType) {
    return "(2+NVL(LENGTH(" + lang + ")+1,0)+NVL(LENGTH(" + litType + ")+4,0))";
  }

  /** SQL: the length of the term of a long literal, from its CLOB, language and datatype. */
  public static String computeClobTermLen(String clob, String lang, String litType) {
    return "(DBMS_LOB.GETLENGTH(" + clob + ")+" + termOverhead(lang, litType) + ")";
  }

  /**
   * SQL: a value cut to the length that leaves room in a string of the network's maximum size for
   * the rest of its term (quotes, language, datatype). The result is a character string even for
   * a CLOB value.
   */
  public static String shortenVNforTerm(String value, String lang, String litType, SQLGenContext ctx) {
    return "DBMS_LOB.SUBSTR(" + value + "," + ctx.networkMaxStringSize + "-" +
      termOverhead(lang, litType) + ",1)";
  }

  /**
   * SQL: the value name to compose a term from: vname, or for a long literal (longValue not NULL)
   * the start of its text, shortened to fit the term (shortenVNforTerm).
   */
  public static String genVNameSubstr(String vname, String longValue, String lang, String litType,
                                      SQLGenContext ctx) {
    return "NVL2(" + longValue + "," + shortenVNforTerm(longValue, lang, litType, ctx) + "," +
      vname + ")";
  }

  /**
   * SQL: the term of a value, built in line from its value name, type, language and datatype
   * (serialised as in N-Triples); NULL when the type is NULL (an unbound variable). With canonical
   * an xsd:string literal is written as a plain one; with escape the value name is escaped first
   * (SEM_APIS.escape_rdf_value), for a network that stores it unescaped.
   */
  public static String buildInLineRDFT(String vname, String vtype, String lang, String litType,
                                       boolean canonical, boolean escape) {
    String value = escape ? "SEM_APIS.escape_rdf_value(" + vname + ")" : vname;
    String typeTest = canonical ? " IS NOT NULL AND " + litType + " <> '" + xsdString + "'" :
      " IS NOT NULL";
    return "(CASE WHEN " + vtype + " IS NULL THEN NULL" +
      " WHEN " + vtype + " IN " + URI_TYPES + " THEN '<'||" + value + "||'>'" +
      " WHEN " + vtype + " IN " + BLN_TYPES + " THEN " + value +
      " ELSE '\"'||" + value + "||'\"'||(CASE WHEN " + litType + typeTest + " THEN '^^<'||" +
      litType + "||'>' WHEN " + lang + " IS NOT NULL THEN '@'||" + lang + " ELSE '' END) END)";
  }

  /** SQL: func called with the arguments at the given positions of args. */
  public static String buildFuncCall(String func, int[] cols, List<String> args) {
    StringBuilder sb = new StringBuilder(func).append("(");
    for (int i = 0; i < cols.length; i++)
      sb.append(i > 0 ? "," : "").append(args.get(cols[i]));
    return sb.append(")").toString();
  }

  /** SQL: a VALUE_TYPE code made one of URI, BLN and LIT (NULL stays NULL). */
  public static String buildVTYPCaseForVar(String vtype) {
    return "(CASE WHEN " + vtype + " IS NULL THEN NULL WHEN " + vtype + " IN " + URI_TYPES +
      " THEN '" + valTypeCodeURI + "' WHEN " + vtype + " IN " + BLN_TYPES + " THEN '" +
      valTypeCodeBlankNode + "' ELSE '" + valTypeCodeLit + "' END)";
  }

  /**
   * SQL: the ORDER_TYPE of a term, which ranks it in ORDER BY before its number, date or text:
   * blank node 1, IRI 2, number 3, date or time 4, other literal 5; NULL for NULL.
   */
  public static String genOrderTypeExpr(String term) {
    return "(CASE WHEN " + term + " IS NULL THEN NULL" +
      " WHEN " + VTYPE_VC_FUNC + "(" + term + ") IN " + BLN_TYPES + " THEN " + OTYPE_BLANK +
      " WHEN " + VTYPE_VC_FUNC + "(" + term + ") IN " + URI_TYPES + " THEN " + OTYPE_IRI +
      " WHEN " + ONUM_VC_FUNC + "(" + term + ") IS NOT NULL THEN " + OTYPE_NUMBER +
      " WHEN " + ODATE_VC_FUNC + "(" + term + ") IS NOT NULL THEN " + OTYPE_DATE +
      " ELSE " + OTYPE_OTHER + " END)";
  }

  /**
   * SQL: a value ID for a term that the values table may not hold, hashed from the term's text
   * (60 bits of its MD5).
   */
  public static String buildVidHash(String term) {
    return "TO_NUMBER(SUBSTR(RAWTOHEX(STANDARD_HASH(" + term + ",'MD5')),1,15),'XXXXXXXXXXXXXXX')";
  }

  // ---- SQL wrappers ----

  /** SQL: expr selected as the column alias. ctx is not read. */
  public static String buildAliasExpr(SQLGenContext ctx, String expr, String alias) {
    return expr + " AS " + alias;
  }

  /** SQL: a CLOB as a character string. */
  public static String wrapClobToChar(String expr) {
    return "TO_CHAR(" + expr + ")";
  }

  /** SQL: a character string cut to the standard size of 4000. */
  public static String wrapFor4kVc(String expr) {
    return "SUBSTR(" + expr + ",1," + DB_STANDARD_VC_LEN + ")";
  }

  /** SQL: a string as an Oracle Text query that matches it literally (in braces, } doubled). */
  public static String wrapForOraTextSearchStr(String expr) {
    return "('{'||REPLACE(" + expr + ",'}','}}')||'}')";
  }

  /** SQL: a number, whatever type expr has. */
  public static String wrapSQLforNumeric(String expr) {
    return "TO_NUMBER(" + expr + ")";
  }

  /** SQL: a number as text, independent of the session's number format. */
  public static String buildSafeToChar(String expr) {
    return "TO_CHAR(" + expr + "," + DEFAULT_NUM_FMT + "," + NLS_NUM_CHAR_ARG + ")";
  }

  /**
   * SQL: a filter argument as a number: a numeric constant (kind 12) as written, else the numeric
   * value of its value columns (positions 1 to 5).
   */
  public static String buildOptNumber(String[] arg) {
    if (arg[7] != null && Integer.parseInt(arg[7]) == 12)
      return arg[9];
    return NUMBER_FUNC + "(" + arg[1] + "," + arg[2] + "," + arg[3] + "," + arg[4] + "," + arg[5] + ")";
  }

  /**
   * The named argument that gives a function of the network the maximum string size, when it is
   * larger than the standard 4000, as ",max_vc_len=>32767"; "" otherwise.
   */
  public static String getMaxVcLenArg(SQLGenContext ctx) {
    return ctx.networkMaxStringSize > DB_STANDARD_VC_LEN ? ",max_vc_len=>" + ctx.networkMaxStringSize : "";
  }

  /** The collection type of strings of the network's maximum size. */
  public static String getMaxVCArrayType(SQLGenContext ctx) {
    return ctx.networkMaxStringSize > DB_STANDARD_VC_LEN ? LONG_VC_ARRAY_TYPE : "SYS.ODCIVarchar2List";
  }

  /**
   * SQL: the long literal (LONG_VALUE) of the value with the given ID, looked up in the values
   * table only for a value without a VNAME_PREFIX; NULL for any other. networkName is not read.
   */
  public static String buildSubQForCLOB(String var, String vid, String prefix, String valuesTab,
                                        String networkName) {
    return "(CASE WHEN " + prefix + " IS NULL THEN (SELECT LONG_VALUE FROM " + valuesTab +
      " WHERE VALUE_ID = " + vid + ") END)";
  }

  /**
   * Builds the join of the values table for the variables of outerVars over the block R: for each
   * variable (in name order) an alias aliasPfx + n of valuesTab joins on its ID, an outer join
   * (+) unless the variable is in defVars (always bound). Appends ", valuesTab alias" to from[0]
   * and " AND alias.VALUE_ID = R.x$RDFVID" to where[0], puts alias into aliases, and into
   * components the variable's eleven columns in the order value name, ID, prefix, suffix, value
   * type (URI, BLN or LIT), CLOB, datatype, language, ORDER_NUM, ORDER_DATE, ORDER_TYPE, in a list
   * the caller may extend (SelectSPARQLTreeNode adds the term). The CLOB is read only for a
   * variable of clobVars, through a subquery when inlineClobSubQ is set.
   */
  public static void genOuterSelectComponents(Set<String> outerVars, Set<String> defVars,
                                              Map<String, List<String>> components,
                                              String[] from, String[] where,
                                              Map<String, String> aliases, String valuesTab,
                                              Set<String> clobVars, boolean inlineClobSubQ,
                                              String networkName, String aliasPfx) {
    int n = 0;
    for (String var : new TreeSet<String>(outerVars)) {
      String v = aliasPfx + n++;
      String vid = "R." + var + valueIdSuffix;
      from[0] += ", " + valuesTab + " " + v;
      where[0] += " AND " + v + ".VALUE_ID" + (defVars.contains(var) ? "" : "(+)") + " = " + vid;
      aliases.put(var, v);
      String clob = !clobVars.contains(var) ? NULL_CLOB :
        inlineClobSubQ ? buildSubQForCLOB(var, vid, v + "." + v_prefix_Suffix, valuesTab, networkName) :
        v + "." + v_longLitSuffix;
      components.put(var, new ArrayList<String>(Arrays.asList(
        v + "." + v_prefix_Suffix + " || " + v + "." + v_suffix_Suffix, vid,
        v + "." + v_prefix_Suffix, v + "." + v_suffix_Suffix,
        buildVTYPCaseForVar(v + "." + v_valTypeSuffix), clob,
        v + "." + v_litTypeSuffix, v + "." + v_litLangSuffix,
        v + "." + v_ordNumSuffix, v + "." + v_ordDateSuffix, v + "." + v_ordTypeSuffix)));
    }
  }

  /**
   * The condition that keeps a row of the head side (MINUS) when the tail SQL has no matching row.
   * vars are the shared variables; headCols and tailCols their columns on each side, and
   * headFill and tailFill the value that stands for an unbound one. With an EXISTS form of op
   * ("NOT EXISTS") the tail is searched for a row that agrees on each variable, the conditions
   * joined by conj; unless strict, a variable unbound on either side agrees with anything, and a
   * row agrees only if some variable is bound on both sides (SPARQL's MINUS). With op "NOT IN" the
   * columns, their unbound values filled in, must equal one row of the tail. hint is put after the
   * tail's SELECT. Example: NOT EXISTS (SELECT 1 FROM (tail) r2 WHERE r1.X$RDFVID = r2.X$RDFVID).
   */
  public static String buildMaskedInListClause(String[] vars, Set<String> headDefVars,
                                               Set<String> tailDefVars, String[] headCols,
                                               String[] tailCols, String[] headFill,
                                               String[] tailFill, String tailSQL,
                                               String tailAlias, String op, String conj,
                                               boolean strict, String hint, SQLGenContext ctx) {
    String select = "SELECT " + (hint == null || hint.isEmpty() ? "" : hint + " ");
    String tail = " FROM (" + tailSQL + ") " + tailAlias;
    StringBuilder sb = new StringBuilder();
    if (!op.toUpperCase().endsWith("EXISTS")) {
      StringBuilder tailList = new StringBuilder();
      for (int i = 0; i < vars.length; i++) {
        sb.append(i > 0 ? ", " : "").append("NVL(" + headCols[i] + "," + headFill[i] + ")");
        tailList.append(i > 0 ? ", " : "").append("NVL(" + tailCols[i] + "," + tailFill[i] + ")");
      }
      return "(" + sb + ") " + op + " (" + select + tailList + tail + ")";
    }
    StringBuilder boundOnBoth = new StringBuilder();
    boolean alwaysBoundOnBoth = false;
    for (int i = 0; i < vars.length; i++) {
      String h = headCols[i], t = tailCols[i];
      boolean bothDef = headDefVars.contains(vars[i]) && tailDefVars.contains(vars[i]);
      String cond = bothDef ? h + " = " + t :
        strict ? "NVL(" + h + "," + headFill[i] + ") = NVL(" + t + "," + tailFill[i] + ")" :
        "COALESCE(" + h + "," + t + "," + headFill[i] + ") = COALESCE(" + t + "," + h + "," +
        tailFill[i] + ")";
      sb.append(i > 0 ? " " + conj + " " : "").append(cond);
      alwaysBoundOnBoth |= bothDef;
      boundOnBoth.append(i > 0 ? " OR " : "").append("(" + h + " IS NOT NULL AND " + t + " IS NOT NULL)");
    }
    if (!strict && !alwaysBoundOnBoth)
      sb.append(" " + conj + " (" + boundOnBoth + ")");
    return op + " (" + select + "1" + tail + " WHERE " + sb + ")";
  }

  // ---- hints ----

  /**
   * The contents of the HINT0={...} part of a comment, the braces removed; "" when it has none.
   */
  public static String extractHint0Contents(String comment) {
    Matcher m = HINT0.matcher(comment);
    if (!m.find())
      return "";
    int depth = 1;
    for (int i = m.end(); i < comment.length(); i++) {
      char c = comment.charAt(i);
      if (c == '{')
        depth++;
      else if (c == '}' && --depth == 0)
        return comment.substring(m.end(), i).trim();
    }
    return comment.substring(m.end()).trim();
  }

  /**
   * The hint text with the query option that joins every value table outside the BGP by hash,
   * unless it already chooses how those are joined.
   */
  public static String updateValueHintForAllHash(String hint) {
    if (hint != null && hint.toUpperCase().contains("ALL_NONLOCAL_VALUE_"))
      return hint;
    return (hint == null || hint.trim().isEmpty() ? "" : hint + " ") + "ALL_NONLOCAL_VALUE_HASH";
  }

  /**
   * The hint text with a hash join for every link alias past the first (T1, T2, ...; the hint
   * generator drops those the BGP does not have), unless it already chooses a join method.
   */
  public static String updateLinkHintForAllHash(String hint) {
    if (hint != null && hint.toUpperCase().matches("(?s).*\\b(USE_NL|USE_HASH|USE_MERGE)\\s*\\(.*"))
      return hint;
    StringBuilder sb = new StringBuilder("USE_HASH(");
    for (int i = 1; i < MAX_HINTED_LINKS; i++)
      sb.append(i > 1 ? " " : "").append("T").append(i);
    sb.append(")");
    return (hint == null || hint.trim().isEmpty() ? "" : hint + " ") + sb;
  }

  /**
   * The depth to which an unbounded property path is expanded: the query option MAX_PP_DEPTH, else
   * 10.
   */
  public static int getMaxPPDepth(Map<Hint.QueryOption, String> queryOptions) {
    String depth = queryOptions == null ? null : queryOptions.get(Hint.QueryOption.MAX_PP_DEPTH);
    return depth == null ? DEFAULT_PP_DEPTH : Integer.parseInt(depth.trim());
  }

  // ---- properties and the subject-property matrix (SPM) tables ----

  /** True for rdf:type, whose few objects (classes) make a triple unselective. */
  public static boolean isUnselectiveProperty(String iri) {
    return RDF_TYPE.equals(iri);
  }

  /** True for rdfs:subClassOf and rdfs:subPropertyOf, whose paths run over the small schema. */
  public static boolean isSchemaProperty(String iri) {
    return SCHEMA_PROPERTIES.contains(iri);
  }

  /**
   * The SPM column of a property followed forward (P&lt;id&gt;: subject in START_NODE_ID, object
   * in the column) and backward (R&lt;id&gt;: the two swapped).
   */
  public static String getForwardPredCol(String predId) {
    return "P" + predId;
  }

  public static String getReversePredCol(String predId) {
    return "R" + predId;
  }

  public static boolean isForwardPred(String predCol) {
    return predCol.startsWith("P");
  }

  public static boolean isReversePred(String predCol) {
    return predCol.startsWith("R");
  }

  /** The property ID of an SPM column. */
  public static String removeSpmPfxFromPred(String predCol) {
    return predCol.substring(1);
  }

  /** True when the SPM column is one of the property with that ID. */
  public static boolean predMatchesSpmPid(String predId, String predCol) {
    return removeSpmPfxFromPred(predCol).equals(predId);
  }

  /**
   * An SPM table holding the property with that ID whole, for a path over it: its first MVP
   * table, else the first SVP table with its forward column; null when there is none.
   */
  public static String getSPMTabForPP(SQLGenContext ctx, String predId) {
    Set<String> mvp = ctx.mvpPropSetMap.get(predId);
    if (mvp != null && !mvp.isEmpty())
      return new TreeSet<String>(mvp).first();
    for (String tab : new TreeSet<String>(ctx.svpPropSetMap.keySet()))
      if (ctx.svpPropSetMap.get(tab).contains(getForwardPredCol(predId)))
        return tab;
    return null;
  }

  /** True when the path or one of its parts is followed backward (^). */
  public static boolean pathContainsReverse(PPNode path) {
    if (path.getDirection() == 1)
      return true;
    for (int i = 0; i < path.getNumChildren(); i++)
      if (pathContainsReverse(path.getChild(i)))
        return true;
    return false;
  }
}
