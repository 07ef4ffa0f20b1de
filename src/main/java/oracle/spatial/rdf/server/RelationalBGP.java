package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.rdfddl.Prefix;
import oracle.spatial.rdf.server.parser.rdfddl.Property;
import oracle.spatial.rdf.server.parser.rdfddl.QuotedString;
import oracle.spatial.rdf.server.parser.rdfddl.RMAP;
import oracle.spatial.rdf.server.parser.rdfddl.RdfDdlParser;
import oracle.spatial.rdf.server.parser.rdfddl.TMAP;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;

/**
 * A BGP over an RDF view model: the triples are those that the view's mapping (ctx.rdfViewMap,
 * its RMAPs and TMAPs) makes of the rows of relational tables, so the SQL reads those tables. A
 * triple pattern becomes the UNION ALL of what each map that may give its predicate makes of its
 * table's rows (an RMAP's class and properties, a TMAP's predicate), with the subject, predicate
 * and object as terms built from the columns; the patterns join on the terms of their shared
 * variables. There are no value IDs: every variable comes with all its columns and its term, its
 * ID a hash of the term. A view has no named graphs, so a GRAPH pattern matches nothing.
 */
public class RelationalBGP implements SPARQLBGP {

  private static final String[] POS = {"S", "P", "O"};

  private final int id;
  private final SQLGenContext ctx;
  private final List<SPARQLTriplesBlock> mandatory = new ArrayList<SPARQLTriplesBlock>();
  private final List<SPARQLTriplesBlock> optional = new ArrayList<SPARQLTriplesBlock>();
  private final List<Filter> filters = new ArrayList<Filter>();
  private final Set<String> joinVarsForHint = new HashSet<String>();
  private boolean graphQuery = false;
  private ASTTripleAtom activeGraph = null;
  private int localSelectivity = 0;

  public RelationalBGP(int id, SQLGenContext ctx) {
    this.id = id;
    this.ctx = ctx;
  }

  // ---- triples and variables ----

  public void addTriplesBlock(SPARQLTriplesBlock block) {
    mandatory.add(block);
  }

  public void addOptionalTriplesBlock(SPARQLTriplesBlock block) {
    optional.add(block);
  }

  public List<SPARQLTriplesBlock> getTriplesBlocks() {
    List<SPARQLTriplesBlock> all = new ArrayList<SPARQLTriplesBlock>(mandatory);
    all.addAll(optional);
    return all;
  }

  public List<SPARQLTriplesBlock> getMandatoryTriplesBlocks() {
    return mandatory;
  }

  public List<SPARQLTriplesBlock> getOptionalTriplesBlocks() {
    return optional;
  }

  private static List<Node> patterns(List<SPARQLTriplesBlock> blocks) {
    List<Node> patterns = new ArrayList<Node>();
    for (SPARQLTriplesBlock block : blocks)
      patterns.addAll(block.getTriplePatterns());
    return patterns;
  }

  public int getNumTriples() {
    return patterns(getTriplesBlocks()).size();
  }

  public int getId() {
    return id;
  }

  private Set<String> vars(List<SPARQLTriplesBlock> blocks) {
    Set<String> vars = new LinkedHashSet<String>();
    for (Node tp : patterns(blocks))
      for (int pos = 0; pos < 3; pos++)
        if (isVar(tp.jjtGetChild(pos)))
          vars.add(((ASTTripleAtom) tp.jjtGetChild(pos)).name.toUpperCase());
    if (graphQuery && activeGraph.type == 0 && !blocks.isEmpty())
      vars.add(activeGraph.name.toUpperCase());
    return vars;
  }

  private static boolean isVar(Node n) {
    return n instanceof ASTTripleAtom && ((ASTTripleAtom) n).type == 0;
  }

  public Set<String> getBGPVars() {
    return vars(getTriplesBlocks());
  }

  public Set<String> getDefiniteBoundVars() {
    return vars(mandatory);
  }

  public Set<String> getOptionalBGPVars() {
    Set<String> vars = vars(optional);
    vars.removeAll(getDefiniteBoundVars());
    return vars;
  }

  public Set<String> getBGPAndPushedVars() {
    return getBGPVars();
  }

  public Set<String> getDefiniteBoundAndPushedVars() {
    return getDefiniteBoundVars();
  }

  /** Every variable comes with its columns and its term. */
  public Set<String> addProjectVars(Set<String> projectVars) {
    return Collections.emptySet();
  }

  public boolean addProjectVar(String projectVar) {
    return true;
  }

  public Set<String> addLexVars(Set<String> lexVars) {
    return Collections.emptySet();
  }

  public Set<String> getProjectVars() {
    return getBGPVars();
  }

  public Set<String> getAllLexVars() {
    return getBGPVars();
  }

  public Set<String> getRequiredLexVars() {
    return getBGPVars();
  }

  public Set<String> getVcVars() {
    return getBGPVars();
  }

  public Set<String> getLobVars() {
    return Collections.emptySet();
  }

  public Set<String> getBindVars() {
    return Collections.emptySet();
  }

  public Set<String> getHintVars() {
    return Collections.emptySet();
  }

  public Set<String> getSPMAuxValueVars() {
    return Collections.emptySet();
  }

  /** The filter is applied to the BGP's rows. */
  public boolean addFilter(Filter filter) {
    filters.add(filter);
    return true;
  }

  public void setIsGraphQuery(boolean isGraphQuery) {
    graphQuery = isGraphQuery;
  }

  public void setActiveGraph(ASTTripleAtom graph) {
    activeGraph = graph;
  }

  // ---- what a view needs not: pushed BGPs, hints, subject-property matrices, value IDs ----

  public void pushBGP(SPARQLBGP bgp, String alias) {
  }

  public boolean needsParentBGPPushDown() {
    return false;
  }

  public boolean verifyPushedBGP() {
    return true;
  }

  public SPARQLBGP shallowClone() {
    RelationalBGP clone = new RelationalBGP(id, ctx);
    clone.mandatory.addAll(mandatory);
    clone.optional.addAll(optional);
    clone.graphQuery = graphQuery;
    clone.activeGraph = activeGraph;
    return clone;
  }

  public void addUserHint(String hint) {
  }

  public String getJoinHint(String leftVar, String rightVar) {
    return "";
  }

  public String getAntiJoinHint() {
    return "";
  }

  public String getValueJoinHint(Collection<String> leftVars, String rightVar) {
    return "";
  }

  public void addJoinVarsForHint(Set<String> joinVars) {
    joinVarsForHint.addAll(joinVars);
  }

  public Set<String> getJoinVarsForHint() {
    return joinVarsForHint;
  }

  public void setLocalSelectivity() {
    localSelectivity = getNumTriples();
  }

  public int getLocalSelectivity() {
    return localSelectivity;
  }

  public void setGlobalSelectivity(int parentGlobalSelectivity) {
  }

  public boolean refsNonExistingTerm() {
    return false;
  }

  public void popSPMAuxTabsInfo() {
  }

  public SPMComponents extractSPMComponents() {
    return new SPMComponents();
  }

  /**
   * The columns of the variables are those of the BGP's rows (R), the order columns from the
   * term: nothing to join.
   */
  public void genOuterSelectComponents(Set<String> outerProjVars, Set<String> visibleVars,
                                       Map<String, List<String>> varPlaces,
                                       String[] bindPatterns, String[] bindColValues,
                                       Map<String, String> varAliases, Set<String> groupByVars) {
    for (String var : outerProjVars) {
      List<String> cols = new ArrayList<String>();
      for (String suffix : new String[] {"", RDFConstants.valueIdSuffix, RDFConstants.prefix_Suffix,
                                         RDFConstants.suffix_Suffix, RDFConstants.valTypeSuffix,
                                         RDFConstants.longLitSuffix, RDFConstants.litTypeSuffix,
                                         RDFConstants.litLangSuffix})
        cols.add("R." + var + suffix);
      String term = "R." + var + RDFConstants.termSuffix;
      cols.add(RDFConstants.ONUM_VC_FUNC + "(" + term + ")");
      cols.add(RDFConstants.ODATE_VC_FUNC + "(" + term + ")");
      cols.add(QueryUtils.genOrderTypeExpr(term));
      varPlaces.put(var, cols);
    }
  }

  public String buildSubQForCLOB(String var, String innerAlias, String outerAlias,
                                 Set<String> clobVars) {
    return RDFConstants.NULL_CLOB;
  }

  public String distinctGraphsQuery(String graphVar, boolean useNonTempTabs) {
    return "SELECT TO_NUMBER(NULL) AS " + graphVar + RDFConstants.valueIdSuffix + " FROM DUAL WHERE 1=0";
  }

  // ---- SQL ----

  /**
   * SELECT, for each variable, its columns from the first pattern that binds it, FROM the rows
   * of each mandatory pattern (Tn) joined on its constants' terms and on the terms of the
   * variables it shares with the patterns before it, then each optional pattern's rows outer
   * joined the same way; then the filters.
   */
  public String toSQL() throws RDFException {
    Map<String, String> first = new LinkedHashMap<String, String>();
    StringBuilder from = new StringBuilder();
    List<String> where = new ArrayList<String>();
    List<Node> all = patterns(mandatory);
    int nMandatory = all.size();
    all.addAll(patterns(optional));
    for (int t = 0; t < all.size(); t++) {
      String alias = "T" + t;
      List<String> conds = matchConditions(all.get(t), alias, first);
      String rows = "(" + tripleSQL(all.get(t)) + ") " + alias;
      if (t == 0 && nMandatory > 0) {
        from.append(rows);
        where.addAll(conds);
      }
      else
        from.append(t == 0 ? "DUAL" : "").append(t < nMandatory ? "\nINNER JOIN " : "\nLEFT OUTER JOIN ")
          .append(rows).append(" ON (").append(conds.isEmpty() ? "1=1" : String.join(" AND ", conds))
          .append(")");
    }
    // no triples: one row, no variables
    if (graphQuery)
      where.add("1=0");
    StringBuilder cols = new StringBuilder();
    for (Map.Entry<String, String> var : first.entrySet())
      cols.append(cols.length() == 0 ? "" : ",\n").append(varColumns(var.getKey(), var.getValue()));
    if (graphQuery && activeGraph.type == 0 && !getTriplesBlocks().isEmpty()) {
      String g = activeGraph.name.toUpperCase();
      if (!first.containsKey(g)) {
        cols.append(cols.length() == 0 ? "" : ",\n").append("TO_NUMBER(NULL) AS ").append(g)
          .append(RDFConstants.valueIdSuffix);
        for (String suffix : new String[] {"", RDFConstants.valTypeSuffix, RDFConstants.litTypeSuffix,
                                           RDFConstants.litLangSuffix, RDFConstants.termSuffix,
                                           RDFConstants.prefix_Suffix, RDFConstants.suffix_Suffix})
          cols.append(", NULL AS ").append(g).append(suffix);
        cols.append(", ").append(RDFConstants.NULL_CLOB).append(" AS ").append(g).append(RDFConstants.longLitSuffix);
      }
    }
    String bgp = "SELECT " + (cols.length() == 0 ? "1 AS DUMMY" : cols) + "\nFROM " +
      (from.length() == 0 ? "DUAL" : from) +
      (where.isEmpty() ? "" : "\nWHERE " + String.join(" AND ", where));
    if (filters.isEmpty())
      return bgp;
    Map<String, String> varMap = new java.util.HashMap<String, String>();
    for (String var : first.keySet())
      varMap.put(var, "R." + var);
    List<String> conds = new ArrayList<String>();
    for (Filter filter : filters) {
      if (filter.containsExists())
        throw new RDFException("EXISTS is not supported over an RDF view model");
      conds.add("(" + filter.toSQL(varMap, ctx.funcTypeMap, ctx.funcHandMap) + ")");
    }
    return "SELECT * FROM (" + bgp + ") R\nWHERE " + String.join(" AND ", conds);
  }

  /**
   * The conditions of a pattern's row source: its constants' terms, and each variable's term
   * equal to that of its first place; first gets the places of the variables new here.
   */
  private List<String> matchConditions(Node tp, String alias, Map<String, String> first)
    throws RDFException {
    List<String> conds = new ArrayList<String>();
    for (int pos = 0; pos < 3; pos++) {
      if (!(tp.jjtGetChild(pos) instanceof ASTTripleAtom))
        continue;
      ASTTripleAtom atom = (ASTTripleAtom) tp.jjtGetChild(pos);
      String col = alias + "." + POS[pos];
      if (atom.type == 0) {
        String var = atom.name.toUpperCase();
        if (first.containsKey(var))
          conds.add(col + RDFConstants.termSuffix + " = " + first.get(var) + RDFConstants.termSuffix);
        else
          first.put(var, col);
      }
      else if (pos != 1)
        conds.add(col + RDFConstants.termSuffix + " = " + quote(term(atom)));
    }
    return conds;
  }

  /** A variable's columns, read from a pattern's place (Tn.S, Tn.P or Tn.O). */
  private static String varColumns(String var, String place) {
    StringBuilder sb = new StringBuilder();
    sb.append(QueryUtils.buildVidHash(place + RDFConstants.termSuffix)).append(" AS ")
      .append(var).append(RDFConstants.valueIdSuffix);
    sb.append(", ").append(place).append(" AS ").append(var);
    for (String suffix : new String[] {RDFConstants.valTypeSuffix, RDFConstants.litTypeSuffix,
                                       RDFConstants.litLangSuffix, RDFConstants.termSuffix})
      sb.append(", ").append(place).append(suffix).append(" AS ").append(var).append(suffix);
    sb.append(", ").append(place).append(" AS ").append(var).append(RDFConstants.prefix_Suffix);
    sb.append(", NULL AS ").append(var).append(RDFConstants.suffix_Suffix);
    sb.append(", TO_CLOB(NULL) AS ").append(var).append(RDFConstants.longLitSuffix);
    return sb.toString();
  }

  // ---- the rows of one triple pattern ----

  /** A term the mapping builds: value, value type, literal type, language and term as SQL. */
  private static class Term {
    final String value, vtype, litType, lang, term;

    Term(String value, String vtype, String litType, String lang) {
      this.value = value;
      this.vtype = vtype;
      this.litType = litType;
      this.lang = lang;
      term = vtype.equals("'URI'") ? "'<' || " + value + " || '>'" :
        "'\"' || " + value + " || " + (!lang.equals("NULL") ? "'\"@' || " + lang :
          !litType.equals("NULL") ? "'\"^^<' || " + litType + " || '>'" : "'\"'");
    }
  }

  /**
   * The UNION ALL, over the maps that can give the pattern's predicate, of one row per triple
   * that the map makes of a row of its table: columns S, P and O with their value type
   * ($RDFVTYP), literal type, language and term.
   */
  private String tripleSQL(Node tp) throws RDFException {
    RdfDdlParser map = ctx.rdfViewMap;
    if (map == null)
      throw new RDFException("The RDF view model has no mapping");
    if (!(tp.jjtGetChild(1) instanceof ASTTripleAtom))
      throw new RDFException("Property paths are not supported over an RDF view model");
    ASTTripleAtom pred = (ASTTripleAtom) tp.jjtGetChild(1);
    String p = pred.type == 1 ? pred.name : null;
    List<String> rows = new ArrayList<String>();
    for (RMAP rm : map.rmaps) {
      Term subject = iri(rm.iri, rm.keys, rm.keys);
      if (rm.className != null && (p == null || p.equals(RDFConstants.RDF_TYPE)))
        rows.add(rowSQL(rm.table, subject, constIri(RDFConstants.RDF_TYPE),
                        constIri(expand(rm.className)), rm.keys));
      for (Property prop : rm.properties) {
        String predIri = expand(prop.predIri);
        if (p == null || p.equals(predIri))
          rows.add(rowSQL(rm.table, subject, constIri(predIri), object(prop),
                          Collections.singletonList(new QuotedString(prop.value))));
      }
    }
    for (TMAP tm : map.tmaps) {
      String predIri = expand(tm.predicate);
      if (p != null && !p.equals(predIri))
        continue;
      RMAP source = rmap(tm.sourceRmap), target = rmap(tm.targetRmap);
      List<QuotedString> keys = new ArrayList<QuotedString>(tm.sourceKeys);
      keys.addAll(tm.targetKeys);
      rows.add(rowSQL(tm.table,
                      iri(source.iri, map.getReferencedRmapKey(tm.sourceRmapKeys, source.name), tm.sourceKeys),
                      constIri(predIri),
                      iri(target.iri, map.getReferencedRmapKey(tm.targetRmapKeys, target.name), tm.targetKeys),
                      keys));
    }
    if (rows.isEmpty())
      rows.add(rowSQL(null, constIri(""), constIri(""), constIri(""), null));
    return String.join("\nUNION ALL\n", rows);
  }

  private RMAP rmap(String name) throws RDFException {
    for (RMAP rm : ctx.rdfViewMap.rmaps)
      if (rm.name.equals(name))
        return rm;
    throw new RDFException("Unknown RMAP " + name);
  }

  /** One map's rows: the table's rows whose columns of the terms are not null. */
  private String rowSQL(String table, Term s, Term p, Term o, List<QuotedString> notNull) {
    StringBuilder sb = new StringBuilder("SELECT ");
    Term[] terms = {s, p, o};
    for (int i = 0; i < 3; i++) {
      String c = POS[i];
      Term term = terms[i];
      sb.append(i > 0 ? ", " : "").append(term.value).append(" AS ").append(c)
        .append(", ").append(term.vtype).append(" AS ").append(c).append(RDFConstants.valTypeSuffix)
        .append(", ").append(term.litType).append(" AS ").append(c).append(RDFConstants.litTypeSuffix)
        .append(", ").append(term.lang).append(" AS ").append(c).append(RDFConstants.litLangSuffix)
        .append(", ").append(term.term).append(" AS ").append(c).append(RDFConstants.termSuffix);
    }
    if (table == null)
      return sb.append(" FROM DUAL WHERE 1=0").toString();
    sb.append(" FROM ").append(table).append(" A");
    List<String> conds = new ArrayList<String>();
    for (QuotedString col : notNull)
      conds.add("A." + col + " IS NOT NULL");
    return sb.append(conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds)).toString();
  }

  /**
   * The IRI of a template, "http://example.com/emp/{EMPNO}", its {column}s those of keys in
   * place of the map's own keys.
   */
  private Term iri(String template, List<QuotedString> mapKeys, List<QuotedString> keys)
    throws RDFException {
    String t = template.replaceAll("^\"|\"$", "").replaceAll("[<>]", "");
    for (int i = 0; i < mapKeys.size() && i < keys.size(); i++)
      t = t.replace("{" + mapKeys.get(i).getUnquoted() + "}", "{" + keys.get(i).getUnquoted() + "}");
    List<String> parts = new ArrayList<String>();
    int at = 0;
    while (at < t.length()) {
      int open = t.indexOf('{', at);
      if (open < 0) {
        parts.add(quote(t.substring(at)));
        break;
      }
      if (open > at)
        parts.add(quote(t.substring(at, open)));
      int close = t.indexOf('}', open);
      parts.add("TO_CHAR(A.\"" + t.substring(open + 1, close) + "\")");
      at = close + 1;
    }
    return new Term("(" + String.join(" || ", parts) + ")", "'URI'", "NULL", "NULL");
  }

  private Term constIri(String iri) throws RDFException {
    return new Term(quote(iri), "'URI'", "NULL", "NULL");
  }

  /** The object of an RMAP's property: its column's value as a literal, or an IRI. */
  private Term object(Property prop) throws RDFException {
    String value = "TO_CHAR(A." + prop.value + ")";
    if (prop.termType.equals("iri"))
      return new Term(value, "'URI'", "NULL", "NULL");
    if (prop.termType.equals("language"))
      return new Term(value, "'LIT'", "NULL", quote(prop.datatype));
    if (prop.datatype != null && !prop.datatype.isEmpty())
      return new Term(value, "'LIT'", quote(canonicalType(expand(prop.datatype))), "NULL");
    return new Term(value, "'LIT'", "NULL", "NULL");
  }

  /** A name as the mapping writes it (prefixed, in angle brackets or quotes) as an IRI. */
  private String expand(String name) {
    String n = name.replaceAll("^\"|\"$", "");
    if (n.startsWith("<") && n.endsWith(">"))
      return n.substring(1, n.length() - 1);
    for (Prefix prefix : ctx.rdfViewMap.prefixes)
      if (n.startsWith(prefix.prefix))
        return prefix.uri + n.substring(prefix.prefix.length());
    return n;
  }

  private static String canonicalType(String type) {
    return SQLGenContext.DECIMAL_TYPES.contains(type) ? RDFConstants.xsdDecimal : type;
  }

  /** A constant of the query as the term the mapping would build for it. */
  private static String term(ASTTripleAtom atom) {
    switch (atom.type) {
    case 1:
      return "<" + atom.name + ">";
    case 4:
      return "\"" + atom.name + "\"@" + atom.litLang;
    case 2:
    case 5:
      if (!RDFConstants.xsdString.equals(atom.litType))
        return "\"" + atom.name + "\"^^<" + canonicalType(atom.litType) + ">";
      // fall through
    default:
      return "\"" + atom.name + "\"";
    }
  }

  private static String quote(String s) throws RDFException {
    try {
      return QueryUtils.enquoteLiteral(s);
    }
    catch (SQLException e) {
      throw new RDFException(e.getMessage(), e);
    }
  }

  public String toString(String indent) {
    return indent + "RelationalBGP " + id + ": " + getBGPVars() + " " + getNumTriples() + " triples\n";
  }
}
