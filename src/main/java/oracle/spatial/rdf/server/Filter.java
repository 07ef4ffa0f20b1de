package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTConditionalAndExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * One SPARQL expression (a FILTER or HAVING condition, a SELECT, BIND, GROUP BY or ORDER BY
 * expression) and its SQL over the columns of the query block it is placed in.
 *
 * The block names its columns in maps keyed by upper-cased variable name: a value source and,
 * optionally, an ID column. A source without a dot is the alias of a values table
 * (alias.VALUE_NAME, alias.VALUE_TYPE, ...); one with a dot is the column prefix of a subquery
 * (R.X, R.X$RDFVTYP, R.X$RDFVID, ...). A variable in neither map is unbound: its columns are NULL.
 *
 * Every operand becomes an argument row, the form the FilterFuncHandlers of
 * SQLGenContext.funcHandMap read: [0] value, [1] value type, [2] name prefix, [3] name suffix,
 * [4] literal type, [5] language, [6] CLOB, [7] kind, [8] "LOCAL_VAR" for a column of a values
 * table, [9] constant text (the raw SQL of a computed operand), [10] RDF term, [11] value ID,
 * [12] number, [13] datetime, [14] order type. Kinds, which are also the result types of
 * getNodeRetType and of funcTypeMap: 4 RDF term of variables, 5 IRI constant, 6 literal with
 * language, 7 other typed literal, 8 computed plain string, 9 computed IRI, 10 computed number,
 * 11 boolean, 12 numeric constant, 20 plain literal, 21 computed RDF term.
 */
public class Filter implements Cloneable, sparqlParseTreeConstants {

  private static final List<String> ORATXT_FUNCS = Arrays.asList(TextFilterHandler.ORATXT_CONTAINS,
    TextFilterHandler.ORATXT_SCORE, TextFilterHandler.ORATXT_LIKE, TextFilterHandler.ORATXT_TEXTSNIP);
  private static final String OGC_FUNCTION_NS = "http://www.opengis.net/def/function/geosparql/";

  private SimpleNode filterTree;
  private SQLGenContext ctx;
  /** Variables outside EXISTS patterns, and those only inside them; upper-cased. */
  private Set<String> vars = new HashSet<String>();
  private Set<String> existsVars = new HashSet<String>();
  private Set<ASTTripleAtom.BindVar> bindVarObjs = new HashSet<ASTTripleAtom.BindVar>();
  private Set<String> bindVars = new HashSet<String>();
  private Set<String> lexVars = new HashSet<String>();
  private Set<String> inScopeVars = new HashSet<String>();
  private Set<String> bindScopeVars = new HashSet<String>();
  private Set<String> defBoundVars = new HashSet<String>();
  private Map<String, String> spmValueColMapping = Collections.emptyMap();
  /** The SQL of the block so far and its variable sets, as the block hands them over. */
  private String currSQL;
  private List<Set<String>> currVarSets = Collections.emptyList();
  /** The prefix of the table aliases of EXISTS patterns: E0_, E1_, ..., inside them E0_E0_, ... */
  private String existsPfx = "E";

  public Filter(SimpleNode filterTree, SQLGenContext ctx) {
    this.filterTree = filterTree;
    this.ctx = ctx;
    collectVars();
  }

  /** A filter of a single term, such as the bind variable of a BIND. */
  public Filter(ASTTripleAtom atom, SQLGenContext ctx) {
    this((SimpleNode) atom, ctx);
  }

  /**
   * Checks that the SQL can be built: every function is known and its arguments fit.
   */
  public void init() throws RDFException {
    probe();
  }

  public SimpleNode getFilterTree() {
    return filterTree;
  }

  /** Puts a rewrite of the expression in its place (see QueryUtils.processUnDefVars). */
  void setFilterTree(SimpleNode tree) {
    filterTree = tree;
    collectVars();
  }

  public void setSQLGenCtx(SQLGenContext ctx) {
    this.ctx = ctx;
  }

  // ---- variables ----

  private void collectVars() {
    vars = new HashSet<String>();
    existsVars = new HashSet<String>();
    bindVars = new HashSet<String>();
    bindVarObjs = new HashSet<ASTTripleAtom.BindVar>();
    collectVars(filterTree, false);
  }

  private void collectVars(Node node, boolean inExists) {
    SimpleNode n = (SimpleNode) node;
    if (n.id == JJTTRIPLEATOM) {
      ASTTripleAtom atom = (ASTTripleAtom) n;
      if (atom.type == 0) {
        (inExists ? existsVars : vars).add(atom.name.toUpperCase());
      } else if (atom.type == 9) {
        bindVars.add(atom.name.toUpperCase());
        bindVarObjs.add(atom.getBindVar());
      }
    }
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
      collectVars(n.jjtGetChild(i), inExists || n.id == JJTEXISTSFUNC || n.id == JJTNOTEXISTSFUNC);
  }

  /**
   * The variables the filter reads from its block: those outside EXISTS patterns, and those of
   * EXISTS patterns that are in scope around the filter.
   */
  public Set<String> getVars() {
    Set<String> all = new HashSet<String>(vars);
    for (String v : existsVars)
      if (inScopeVars.contains(v) || bindScopeVars.contains(v))
        all.add(v);
    return all;
  }

  public Set<String> getBindVars() {
    return bindVars;
  }

  public Set<ASTTripleAtom.BindVar> getBindVarObjs() {
    return bindVarObjs;
  }

  /** The variables whose value (not only their ID) the SQL reads. */
  public Set<String> getRequiredLexVars() {
    return valueVars();
  }

  /** The variables whose values must be joined to the block: the value variables but lexical ones. */
  public Set<String> getfJoinVars() {
    Set<String> join = valueVars();
    join.removeAll(lexVars);
    return join;
  }

  /** The variables the values table must be joined for when this is a secondary filter. */
  public Set<String> getSecondaryJoinVars() {
    return valueVars();
  }

  public void setLexVars(Set<String> lexVars) {
    this.lexVars = new HashSet<String>(lexVars);
  }

  public void clearLexVars() {
    lexVars = new HashSet<String>();
  }

  public void setInScopeVars(Set<String> inScopeVars, Set<String> bindScopeVars) {
    this.inScopeVars = new HashSet<String>(inScopeVars);
    this.bindScopeVars = new HashSet<String>(bindScopeVars);
  }

  /** A definitely bound variable makes BOUND true without reading it. */
  public void setDefBoundVars(Set<String> defBoundVars) {
    this.defBoundVars = new HashSet<String>(defBoundVars);
  }

  public void setCurrSQL(String currSQL, Set<String> s1, Set<String> s2, Set<String> s3,
                         Set<String> s4) {
    this.currSQL = currSQL;
    this.currVarSets = Arrays.asList(s1, s2, s3, s4);
  }

  /** Column names of subject-property matrix tables that stand for the values table's. */
  public void setSpmValueColMapping(Map<String, String> mapping) {
    spmValueColMapping = mapping == null ? Collections.<String, String>emptyMap() : mapping;
  }

  /**
   * The value variables, found by building the SQL with every variable as a values table of its
   * own (F$X) and an ID column (I$X): a variable is a value variable when the SQL reads a column
   * of its table. A lexical variable has no ID, so the SQL reads its value wherever it reads it.
   */
  private Set<String> valueVars() {
    Set<String> found = new HashSet<String>();
    String sql;
    try {
      sql = probe();
    } catch (RDFException e) {
      return getVars();
    }
    for (String v : getVars())
      if (sql.contains("F$" + v + "."))
        found.add(v);
    return found;
  }

  private String probe() throws RDFException {
    Map<String, String> vm = new HashMap<String, String>();
    Map<String, String> im = new HashMap<String, String>();
    for (String v : getVars()) {
      vm.put(v, "F$" + v);
      im.put(v, "I$" + v);
    }
    Gen g = new Gen(vm, im, ctx.funcTypeMap, ctx.funcHandMap, containsAggregate(expr()));
    if (getNodeRetType(filterTree, ctx.funcTypeMap, ctx) == 11)
      return g.cond(expr());
    return String.join(" ", nulls(g.value(expr())));
  }

  // ---- the shape of the tree ----

  /** The expression: the tree, or the child of a FILTER or HAVING condition node. */
  private SimpleNode expr() {
    if ((filterTree.id == JJTFILTER || filterTree.id == JJTHAVINGCONDITION) &&
        filterTree.jjtGetNumChildren() == 1)
      return (SimpleNode) filterTree.jjtGetChild(0);
    return filterTree;
  }

  private static SimpleNode child(Node n, int i) {
    return (SimpleNode) n.jjtGetChild(i);
  }

  private static boolean contains(Node node, int id, String name) {
    SimpleNode n = (SimpleNode) node;
    if (n.id == id && (name == null || name.equals(n.name)))
      return true;
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
      if (contains(n.jjtGetChild(i), id, name))
        return true;
    return false;
  }

  private static boolean containsAggregate(Node n) {
    return contains(n, JJTAGGREGATE, null);
  }

  public boolean containsExists() {
    return contains(filterTree, JJTEXISTSFUNC, null) || contains(filterTree, JJTNOTEXISTSFUNC, null);
  }

  public boolean hasSpatialFunction() {
    return hasFunction(filterTree, RDFConstants.orageonsp) || hasFunction(filterTree, OGC_FUNCTION_NS);
  }

  public boolean hasOracleTextFunction() {
    for (String f : ORATXT_FUNCS)
      if (contains(filterTree, JJTFUNCTIONCALL, f))
        return true;
    return false;
  }

  private static boolean hasFunction(Node node, String namespace) {
    SimpleNode n = (SimpleNode) node;
    if (n.id == JJTFUNCTIONCALL && n.name.startsWith(namespace))
      return true;
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
      if (hasFunction(n.jjtGetChild(i), namespace))
        return true;
    return false;
  }

  private ASTTripleAtom simpleVar() {
    SimpleNode n = expr();
    return n.id == JJTTRIPLEATOM && ((ASTTripleAtom) n).type == 0 ? (ASTTripleAtom) n : null;
  }

  public boolean isSimpleVarExprFromSet(Set<String> set) {
    ASTTripleAtom v = simpleVar();
    return v != null && set.contains(v.name.toUpperCase());
  }

  public boolean isSimpleVarExprNotFromSet(Set<String> set) {
    ASTTripleAtom v = simpleVar();
    return v != null && !set.contains(v.name.toUpperCase());
  }

  /** A single variable that is not lexical: its ID is its value. */
  public boolean isSimpleVarExprNonLexSpecialCase() {
    return isSimpleVarExprNotFromSet(lexVars);
  }

  public boolean isSimpleVarExprNonLexSpecialCase(Set<String> lexVars) {
    return isSimpleVarExprNotFromSet(lexVars);
  }

  /** COALESCE of variables none of which is in lexVars: the COALESCE of their IDs is its value. */
  public boolean isCoalesceNonLexSpecialCase(Set<String> lexVars) {
    SimpleNode n = expr();
    if (n.id != JJTBUILTINCALL || !"COALESCE".equals(n.name) || n.jjtGetNumChildren() == 0)
      return false;
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      SimpleNode c = child(n, i);
      if (c.id != JJTTRIPLEATOM || ((ASTTripleAtom) c).type != 0 || lexVars.contains(c.name.toUpperCase()))
        return false;
    }
    return true;
  }

  public boolean isCoalesceNonLexSpecialCase() {
    return isCoalesceNonLexSpecialCase(lexVars);
  }

  public boolean isCoalesceNonLobSpecialCase(Set<String> lobVars) {
    return isCoalesceNonLexSpecialCase(lobVars);
  }

  /** The expression's conjuncts: the operands of a top-level &&, else the expression. */
  private static List<SimpleNode> conjuncts(SimpleNode n) {
    List<SimpleNode> list = new ArrayList<SimpleNode>();
    if (n.id == JJTCONDITIONALANDEXPRESSION) {
      for (int i = 0; i < n.jjtGetNumChildren(); i++)
        list.addAll(conjuncts(child(n, i)));
    } else {
      list.add(n);
    }
    return list;
  }

  /**
   * The constants a conjunct ?x = c, c = ?x, sameTerm(?x, c) or ?x IN (c, ...) allows a variable,
   * by variable.
   */
  private Map<String, Set<ASTTripleAtom>> allowedConstants() {
    Map<String, Set<ASTTripleAtom>> map = new HashMap<String, Set<ASTTripleAtom>>();
    for (SimpleNode c : conjuncts(expr())) {
      List<ASTTripleAtom> operands = new ArrayList<ASTTripleAtom>();
      boolean eq = c.id == JJTBUILTINCALL && "SAMETERM".equals(c.name);
      if (c.id == JJTRELATIONALEXPRESSION) {
        String op = child(c, 1).name;
        eq = op.equals("=") || op.equals("IN");
      }
      for (int i = 0; eq && i < c.jjtGetNumChildren(); i++) {
        SimpleNode o = child(c, i);
        if (o.id == JJTTRIPLEATOM)
          operands.add((ASTTripleAtom) o);
        else if (o.id != JJTCOMPARISONOPERATOR)
          eq = false;
      }
      if (!eq || operands.size() < 2)
        continue;
      ASTTripleAtom var = operands.get(0).type == 0 ? operands.get(0) :
        operands.size() == 2 && operands.get(1).type == 0 ? operands.get(1) : null;
      Set<ASTTripleAtom> consts = new HashSet<ASTTripleAtom>();
      for (ASTTripleAtom a : operands)
        if (a != var) {
          if (a.type < 1 || a.type > 5)
            var = null;
          consts.add(a);
        }
      if (var == null)
        continue;
      String v = var.name.toUpperCase();
      if (map.containsKey(v))
        map.get(v).retainAll(consts);
      else
        map.put(v, consts);
    }
    return map;
  }

  /**
   * Hands the constants the filter allows each variable of the block (in varAliases or varIDs)
   * to subMap, keyed as the BGP's elements name them; a variable already there keeps only the
   * constants both allow.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public void updateSubMap(Map subMap, Map<String, String> varAliases, Map<String, String> varIDs) {
    for (Map.Entry<String, Set<ASTTripleAtom>> e : allowedConstants().entrySet()) {
      String v = e.getKey();
      if (!varAliases.containsKey(v) && !varIDs.containsKey(v))
        continue;
      if (subMap.containsKey(v))
        ((Set) subMap.get(v)).retainAll(e.getValue());
      else
        subMap.put(v, new HashSet<ASTTripleAtom>(e.getValue()));
    }
  }

  /** True when the filter ties one of the variables to constants. */
  public boolean isSelective(Set<String> varNames) {
    for (String v : allowedConstants().keySet())
      if (varNames.contains(v))
        return true;
    return false;
  }

  // ---- text search: the score of textContains(?x, "text", n) is textScore(n) ----

  /**
   * The conjuncts that read a text score (R.ANC$n) cannot stand in the block that computes the
   * score: they leave this filter and are returned as a filter of their own, for the query around
   * the block. Null when there are none.
   */
  public Filter extractSecondaryFilter() throws RDFException {
    List<SimpleNode> primary = new ArrayList<SimpleNode>();
    List<SimpleNode> secondary = new ArrayList<SimpleNode>();
    for (SimpleNode c : conjuncts(expr()))
      (contains(c, JJTFUNCTIONCALL, TextFilterHandler.ORATXT_SCORE) ? secondary : primary).add(c);
    if (secondary.isEmpty())
      return null;
    Filter sec;
    try {
      sec = (Filter) clone();
    } catch (CloneNotSupportedException e) {
      throw new RDFException(e.getMessage(), e);
    }
    sec.filterTree = and(secondary);
    sec.collectVars();
    filterTree = and(primary);
    collectVars();
    return sec;
  }

  private static SimpleNode and(List<SimpleNode> operands) {
    if (operands.isEmpty()) {
      SimpleNode t = new SimpleNode(-1);
      t.name = "true";
      return t;
    }
    if (operands.size() == 1)
      return (SimpleNode) operands.get(0).cloneSubTree();
    SimpleNode and = new ASTConditionalAndExpression(JJTCONDITIONALANDEXPRESSION);
    for (int i = 0; i < operands.size(); i++) {
      Node c = operands.get(i).cloneSubTree();
      and.jjtAddChild(c, i);
      c.jjtSetParent(and);
    }
    return and;
  }

  /** The scores the block must compute: {"SCORE", n} for each textContains(?x, "text", n). */
  public List<String[]> extractAncInfoForPrim() {
    return ancInfo(filterTree, TextFilterHandler.ORATXT_CONTAINS, 2, new ArrayList<String[]>());
  }

  /** The scores this expression reads through textScore(n), which the layers below must project. */
  public List<String[]> extractAncInfoForAnc() {
    return ancInfo(filterTree, TextFilterHandler.ORATXT_SCORE, 0, new ArrayList<String[]>());
  }

  private static List<String[]> ancInfo(Node node, String func, int labelArg, List<String[]> list) {
    SimpleNode n = (SimpleNode) node;
    if (n.id == JJTFUNCTIONCALL && func.equals(n.name) && n.jjtGetNumChildren() > labelArg &&
        child(n, labelArg).id == JJTTRIPLEATOM && ((ASTTripleAtom) child(n, labelArg)).type == 2)
      list.add(new String[] {"SCORE", child(n, labelArg).name});
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
      ancInfo(n.jjtGetChild(i), func, labelArg, list);
    return list;
  }

  // ---- types ----

  private static int atomKind(ASTTripleAtom a) {
    switch (a.type) {
    case 1:
      return 5;
    case 2:
    case 5:
      return QueryUtils.isNumericType(a.litType) ? 12 : RDFConstants.xsdString.equals(a.litType) ? 20 : 7;
    case 3:
      return 20;
    case 4:
      return 6;
    default:
      return 4;
    }
  }

  /** The kind of an expression's result (see the class comment). */
  public static int getNodeRetType(Node tree, Map<String, Integer> funcTypeMap, SQLGenContext ctx) {
    SimpleNode n = (SimpleNode) tree;
    switch (n.id) {
    case JJTFILTER:
    case JJTHAVINGCONDITION:
      return getNodeRetType(n.jjtGetChild(0), funcTypeMap, ctx);
    case JJTTRIPLEATOM:
      return atomKind((ASTTripleAtom) n);
    case JJTUNDEF:
      return 4;
    case JJTADDITIVEEXPRESSION:
    case JJTMULTIPLICATIVEEXPRESSION:
      return 10;
    case JJTUNARYEXPRESSION:
      return "!".equals(n.name) ? 11 : 10;
    case JJTAGGREGATE:
      if (n.name.equals("GROUP_CONCAT"))
        return 8;
      if (n.name.equals("MIN") || n.name.equals("MAX"))
        return isNumber(getNodeRetType(n.jjtGetChild(0), funcTypeMap, ctx)) ? 10 : 21;
      return n.name.equals("SAMPLE") ? 21 : 10;
    case JJTBUILTINCALL:
      switch (n.name) {
      case "STR":
      case "LANG":
        return 8;
      case "DATATYPE":
        return 9;
      case "IF":
      case "COALESCE":
        for (int i = n.name.equals("IF") ? 1 : 0; i < n.jjtGetNumChildren(); i++)
          if (getNodeRetType(n.jjtGetChild(i), funcTypeMap, ctx) != 4)
            return 21;
        return 4;
      case "BOUND": case "ISIRI": case "ISURI": case "ISBLANK": case "ISLITERAL": case "ISNUMERIC":
      case "LANGMATCHES": case "REGEX": case "SAMETERM":
        return 11;
      }
      // fall through: a function of a handler
    case JJTFUNCTIONCALL:
      Integer t = funcTypeMap == null ? null : funcTypeMap.get(n.name);
      return t == null ? 21 : t;
    default:
      return 11;
    }
  }

  private static boolean isNumber(int kind) {
    return kind == 10 || kind == 12;
  }

  private static boolean isString(int kind) {
    return kind == 8 || kind == 20;
  }

  /**
   * Rejects what is a type error whatever the variables hold: arithmetic on a non-numeric
   * constant, string or boolean, an IRI ordered by < or >, an IRI as a truth value, and REGEX of
   * something other than a literal.
   */
  public void validateFilter(Map<String, Integer> funcTypeMap) throws TypeException {
    validate(expr(), funcTypeMap);
  }

  private void validate(SimpleNode n, Map<String, Integer> types) throws TypeException {
    List<Integer> bad = Collections.emptyList();
    switch (n.id) {
    case JJTADDITIVEEXPRESSION:
    case JJTMULTIPLICATIVEEXPRESSION:
      bad = Arrays.asList(5, 6, 7, 8, 9, 11, 20);
      break;
    case JJTUNARYEXPRESSION:
      bad = "!".equals(n.name) ? Arrays.asList(5, 9) : Arrays.asList(5, 6, 7, 8, 9, 11, 20);
      break;
    case JJTCONDITIONALANDEXPRESSION:
    case JJTCONDITIONALOREXPRESSION:
      bad = Arrays.asList(5, 9);
      break;
    case JJTRELATIONALEXPRESSION:
      if (!"=".equals(child(n, 1).name) && !"!=".equals(child(n, 1).name) && !child(n, 1).name.endsWith("IN"))
        bad = Arrays.asList(5, 9);
      break;
    case JJTBUILTINCALL:
      if ("REGEX".equals(n.name) && n.jjtGetNumChildren() > 0 &&
          Arrays.asList(5, 9, 10, 11, 12).contains(getNodeRetType(n.jjtGetChild(0), types, ctx)))
        throw new TypeException("Type error: REGEX of " + child(n, 0) + ", which is no literal");
      break;
    case JJTEXISTSFUNC:
    case JJTNOTEXISTSFUNC:
      return;
    }
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      SimpleNode c = child(n, i);
      if (bad.contains(getNodeRetType(c, types, ctx)))
        throw new TypeException("Type error: " + c + " cannot be an operand of " + n);
      validate(c, types);
    }
  }

  // ---- SQL ----

  /** The condition in a WHERE clause. */
  public String toSQL(Map<String, String> varMap, Map<String, Integer> funcTypeMap,
                      Map<String, FilterFuncHandler> funcHandMap) throws RDFException {
    return toSQL(varMap, null, funcTypeMap, funcHandMap);
  }

  public String toSQL(Map<String, String> varMap, Map<String, String> idMap,
                      Map<String, Integer> funcTypeMap, Map<String, FilterFuncHandler> funcHandMap)
    throws RDFException {
    return new Gen(varMap, idMap, funcTypeMap, funcHandMap, false).cond(expr());
  }

  /**
   * The HAVING clause of the condition, which follows the GROUP BY clause: aggregates over the
   * group, other variables per group.
   */
  public String getSQLForHavingCond(Map<String, String> varMap, Map<String, String> idMap,
                                    Map<String, Integer> funcTypeMap,
                                    Map<String, FilterFuncHandler> funcHandMap, Set<String> groupVars)
    throws RDFException {
    return "HAVING " + new Gen(varMap, idMap, funcTypeMap, funcHandMap, true).cond(expr());
  }

  /** The key a GROUP BY expression groups by: a variable's ID (or term), else its value. */
  public String toGroupBySQL(Map<String, String> varMap, Map<String, String> idMap,
                             Map<String, Integer> funcTypeMap,
                             Map<String, FilterFuncHandler> funcHandMap) throws RDFException {
    String[] r = new Gen(varMap, idMap, funcTypeMap, funcHandMap, false).value(expr());
    return sql(getNodeRetType(filterTree, funcTypeMap, ctx) == 4 ? key(r) : r[9]);
  }

  /**
   * The columns of a SELECT expression: 0 ID, 1 value type, 2 name prefix, 3 name suffix,
   * 4 literal type, 5 language, 6 CLOB, 7 unused, 8 RDF term, 9 the raw value, 10 srtCol,
   * 11 number, 12 datetime, 13 order type. The result of variables (kind 4) and a numeric constant
   * (12) is taken apart where it is computed; any other is computed once as the raw value into
   * srtCol, and the other columns read srtCol in the layer above.
   */
  public String[] toSelectExprSQL(String srtCol, Map<String, String> varMap,
                                  Map<String, String> idMap, Map<String, Integer> funcTypeMap,
                                  Map<String, FilterFuncHandler> funcHandMap, Set<String> groupVars)
    throws RDFException {
    boolean grouped = !groupVars.isEmpty() || containsAggregate(expr());
    String[] r = new Gen(varMap, idMap, funcTypeMap, funcHandMap, grouped).value(expr());
    int kind = getNodeRetType(filterTree, funcTypeMap, ctx);
    String raw = r[9];
    if (kind != 4 && kind != 12)
      r = rowOf(kind, srtCol);
    String[] c = {r[11], r[1], r[2], r[3], r[4], r[5], r[6], null, r[10], raw, srtCol, r[12],
                  r[13], r[14]};
    if (c[6] == null)
      c[6] = RDFConstants.NULL_CLOB;
    if (c[13] == null && c[8] != null)
      c[13] = QueryUtils.genOrderTypeExpr(c[8]);
    return nulls(c);
  }

  /** The ORDER BY keys of the expression, without direction. */
  List<String> orderKeys(Map<String, String> varMap, Map<String, String> idMap,
                         Map<String, Integer> funcTypeMap, Map<String, FilterFuncHandler> funcHandMap)
    throws RDFException {
    String[] r = new Gen(varMap, idMap, funcTypeMap, funcHandMap, false).value(expr());
    List<String> keys = new ArrayList<String>();
    if (getNodeRetType(filterTree, funcTypeMap, ctx) == 4) {
      for (int i : new int[] {14, 12, 13, 0})
        if (r[i] != null)
          keys.add(r[i]);
    } else if (r[9] != null) {
      keys.add(r[9]);
    }
    return keys;
  }

  private static String lit(String s) {
    return "'" + s.replace("'", "''") + "'";
  }

  private static String sql(String s) {
    return s == null ? "NULL" : s;
  }

  private static String[] nulls(String[] row) {
    String[] r = row.clone();
    for (int i = 0; i < r.length; i++)
      r[i] = sql(r[i]);
    return r;
  }

  private static String key(String[] r) {
    return r[11] != null ? r[11] : r[10];
  }

  private String compose(String value, String type, String litType, String lang) {
    return (ctx.useExactForExpr ? RDFConstants.RDFT_VC_FUNC : "sem_apis.compose_canon_term") + "(" +
      sql(value) + "," + sql(type) + "," + sql(litType) + "," + sql(lang) + ")";
  }

  private static String[] newRow(int kind) {
    String[] r = new String[15];
    r[7] = String.valueOf(kind);
    r[8] = "";
    return r;
  }

  /** A computed term, taken apart by the database's term functions. */
  private static String[] termRow(String t) {
    String[] r = newRow(21);
    r[0] = RDFConstants.VNAME_VC_FUNC + "(" + t + ")";
    r[1] = RDFConstants.VTYPE_VC_FUNC + "(" + t + ")";
    r[2] = RDFConstants.VNPFX_VC_FUNC + "(" + t + ")";
    r[3] = RDFConstants.VNSFX_VC_FUNC + "(" + t + ")";
    r[4] = RDFConstants.LTYPE_VC_FUNC + "(" + t + ")";
    r[5] = RDFConstants.LATAG_VC_FUNC + "(" + t + ")";
    r[9] = t;
    r[10] = t;
    r[12] = RDFConstants.ONUM_VC_FUNC + "(" + t + ")";
    r[13] = RDFConstants.ODATE_VC_FUNC + "(" + t + ")";
    r[14] = QueryUtils.genOrderTypeExpr(t);
    return r;
  }

  private static String[] numberRow(String e) {
    String[] r = newRow(10);
    r[0] = QueryUtils.buildSafeToChar(e);
    r[1] = "'TL'";
    r[2] = r[0];
    r[4] = lit(RDFConstants.xsdDecimal);
    r[9] = e;
    r[10] = "'\"' || " + r[0] + " || '\"^^<" + RDFConstants.xsdDecimal + ">'";
    r[12] = e;
    return r;
  }

  private String[] stringRow(String e) {
    String[] r = newRow(8);
    r[0] = e;
    r[1] = "'PL'";
    r[2] = e;
    r[9] = e;
    r[10] = compose(e, "'PL'", null, null);
    return r;
  }

  private static String[] iriRow(String e) {
    String[] r = newRow(9);
    r[0] = e;
    r[1] = "'UR'";
    r[2] = e;
    r[9] = e;
    r[10] = "'<' || " + e + " || '>'";
    return r;
  }

  /** A boolean value, e the SQL of 'true' or 'false'. */
  private static String[] boolRow(String e) {
    String[] r = newRow(11);
    r[0] = e;
    r[1] = "'TL'";
    r[2] = e;
    r[4] = lit(RDFConstants.xsdBoolean);
    r[9] = e;
    r[10] = "'\"' || " + e + " || '\"^^<" + RDFConstants.xsdBoolean + ">'";
    return r;
  }

  private String[] rowOf(int kind, String e) {
    switch (kind) {
    case 10:
      return numberRow(e);
    case 8:
    case 20:
      return stringRow(e);
    case 5:
    case 9:
      return iriRow(e);
    case 11:
      return boolRow(e);
    default:
      return termRow(e);
    }
  }

  /** Builds the SQL of the expression over the columns of one block. */
  private class Gen {
    private final Map<String, String> varMap;
    private final Map<String, String> idMap;
    private final Map<String, Integer> typeMap;
    private final Map<String, FilterFuncHandler> handMap;
    /** Variables outside aggregates are read once per group. */
    private final boolean grouped;
    private boolean inAggregate = false;
    private int existsCount = 0;

    Gen(Map<String, String> varMap, Map<String, String> idMap, Map<String, Integer> typeMap,
        Map<String, FilterFuncHandler> handMap, boolean grouped) {
      this.varMap = varMap == null ? Collections.<String, String>emptyMap() : varMap;
      this.idMap = idMap == null ? Collections.<String, String>emptyMap() : idMap;
      this.typeMap = typeMap;
      this.handMap = handMap;
      this.grouped = grouped;
    }

    private int kind(SimpleNode n) {
      return getNodeRetType(n, typeMap, ctx);
    }

    /** A truth value: the condition of a boolean expression, the effective boolean value of another. */
    String cond(SimpleNode n) throws RDFException {
      switch (n.id) {
      case -1:
        return "true".equals(n.name) ? "(1=1)" : "(1=0)";
      case JJTCONDITIONALOREXPRESSION:
      case JJTCONDITIONALANDEXPRESSION:
        List<String> ops = new ArrayList<String>();
        for (int i = 0; i < n.jjtGetNumChildren(); i++)
          ops.add(cond(child(n, i)));
        return "(" + String.join(n.id == JJTCONDITIONALANDEXPRESSION ? " AND " : " OR ", ops) + ")";
      case JJTUNARYEXPRESSION:
        if ("!".equals(n.name))
          return "(NOT " + cond(child(n, 0)) + ")";
        break;
      case JJTRELATIONALEXPRESSION:
        return compare(n);
      case JJTEXISTSFUNC:
      case JJTNOTEXISTSFUNC:
        return exists(child(n, 0), n.id == JJTNOTEXISTSFUNC);
      case JJTBUILTINCALL:
        String c = builtInCond(n);
        if (c != null)
          return c;
        break;
      }
      if (kind(n) == 11 && (n.id == JJTBUILTINCALL || n.id == JJTFUNCTIONCALL))
        return "(" + call(n) + ")";
      return ebv(value(n));
    }

    /** The argument row of an expression. */
    String[] value(SimpleNode n) throws RDFException {
      switch (n.id) {
      case JJTTRIPLEATOM:
        return atom((ASTTripleAtom) n);
      case JJTUNDEF:
        return newRow(4);
      case JJTADDITIVEEXPRESSION:
      case JJTMULTIPLICATIVEEXPRESSION:
        return numberRow("(" + num(child(n, 0)) + " " + n.name + " " + num(child(n, 1)) + ")");
      case JJTUNARYEXPRESSION:
        if (!"!".equals(n.name))
          return numberRow("(" + n.name + num(child(n, 0)) + ")");
        break;
      case JJTAGGREGATE:
        return aggregate((ASTAggregate) n);
      case JJTBUILTINCALL:
        String[] r = builtInValue(n);
        if (r != null)
          return r;
        // fall through
      case JJTFUNCTIONCALL:
        if (builtInCond(n) == null && kind(n) != 11)
          return rowOf(kind(n), call(n));
      }
      String c = cond(n);
      return boolRow("(CASE WHEN " + c + " THEN 'true' WHEN NOT " + c + " THEN 'false' END)");
    }

    private String num(SimpleNode n) throws RDFException {
      return sql(value(n)[12]);
    }

    private String[] atom(ASTTripleAtom a) throws RDFException {
      if (a.type == 0)
        return var(a.name.toUpperCase());
      if (a.type == 9 || a.type == 10) {
        ASTTripleAtom.BindVar bv = a.getBindVar();
        String[] r = termRow(bv.getTermCol());
        r[7] = "4";
        r[11] = bv.getIdCol();
        return r;
      }
      int kind = atomKind(a);
      String[] r = newRow(kind);
      String value = a.type == 2 && RDFConstants.xsdBoolean.equals(a.litType) ? a.name.toLowerCase() : a.name;
      r[0] = lit(value);
      r[2] = r[0];
      r[9] = r[0];
      r[10] = lit(a.type == 2 ? "\"" + a.name + "\"^^<" + a.litType + ">" : a.printSPARQLText().trim());
      switch (kind) {
      case 5:
        r[1] = "'UR'";
        break;
      case 20:
        r[1] = "'PL'";
        break;
      case 6:
        r[1] = "'PL@'";
        r[5] = lit(a.litLang);
        r[9] = r[10];
        break;
      default:
        r[1] = "'TL'";
        r[4] = lit(a.litType);
        if (kind == 12 && isNumeral(a.name)) {
          r[9] = a.name;
          r[12] = a.name;
        } else if (kind == 7) {
          r[9] = r[10];
          if (a.litType.equals(RDFConstants.xsdDateTime) || a.litType.equals(RDFConstants.xsdDate) ||
              a.litType.equals(RDFConstants.xsdTime))
            r[13] = RDFConstants.ODATE_VC_FUNC + "(" + r[10] + ")";
        }
      }
      if (ctx.conn != null) {
        TriplesBlock.Element e = TriplesBlock.getElementForNode(a, ctx);
        // ID 0 belongs to no value: a term the network lacks equals nothing there.
        r[11] = e.exists() ? e.getCanonicalID().toString() : "0";
      }
      return r;
    }

    private String[] var(String v) {
      String[] r = newRow(4);
      String src = varMap.get(v);
      String id = idMap.get(v);
      if (src != null) {
        boolean table = src.indexOf('.') < 0;
        String[] cols = table ?
          new String[] {RDFConstants.v_vname, RDFConstants.v_valTypeSuffix, RDFConstants.v_prefix_Suffix,
                        RDFConstants.v_suffix_Suffix, RDFConstants.v_litTypeSuffix,
                        RDFConstants.v_litLangSuffix, RDFConstants.v_longLitSuffix,
                        RDFConstants.v_ordNumSuffix, RDFConstants.v_ordDateSuffix, RDFConstants.v_ordTypeSuffix} :
          new String[] {"", RDFConstants.valTypeSuffix, RDFConstants.prefix_Suffix,
                        RDFConstants.suffix_Suffix, RDFConstants.litTypeSuffix,
                        RDFConstants.litLangSuffix, RDFConstants.longLitSuffix, RDFConstants.ordNumSuffix,
                        RDFConstants.ordDateSuffix, RDFConstants.ordTypeSuffix};
        int[] slots = {0, 1, 2, 3, 4, 5, 6, 12, 13, 14};
        for (int i = 0; i < slots.length; i++)
          r[slots[i]] = column(table ? src + "." + cols[i] : src + cols[i]);
        if (id == null)
          id = table ? src + "." + RDFConstants.v_valueIdSuffix : src + RDFConstants.valueIdSuffix;
        r[8] = table ? "LOCAL_VAR" : "";
        if (!table && lexVars.contains(v)) {
          // a lexical variable's rows carry its term, not its number, date and order type
          String t = src + RDFConstants.termSuffix;
          r[12] = column(RDFConstants.ONUM_VC_FUNC + "(" + t + ")");
          r[13] = column(RDFConstants.ODATE_VC_FUNC + "(" + t + ")");
          r[14] = column(QueryUtils.genOrderTypeExpr(t));
        }
      }
      r[11] = lexVars.contains(v) || id == null ? null : column(id);
      if (src != null) {
        r[9] = r[0];
        r[10] = compose(r[0], r[1], r[4], r[5]);
      }
      return r;
    }

    private String column(String c) {
      String mapped = spmValueColMapping.get(c);
      if (mapped != null)
        c = mapped;
      return grouped && !inAggregate ? "MIN(" + c + ")" : c;
    }

    // comparisons: a number, a datetime and a simple literal's string are compared by value;
    // where neither side has one, the comparison is unknown, as a type error is in SPARQL.

    private String compare(SimpleNode n) throws RDFException {
      String op = child(n, 1).name;
      String[] a = value(child(n, 0));
      if (op.endsWith("IN")) {
        List<String> eqs = new ArrayList<String>();
        for (int i = 2; i < n.jjtGetNumChildren(); i++)
          eqs.add(equal(a, value(child(n, i))));
        String in = eqs.isEmpty() ? "(1=0)" : "(" + String.join(" OR ", eqs) + ")";
        return op.equals("IN") ? in : "(NOT " + in + ")";
      }
      String[] b = value(child(n, 2));
      if (op.equals("="))
        return equal(a, b);
      if (op.equals("!="))
        return "(NOT " + equal(a, b) + ")";
      List<String> parts = new ArrayList<String>();
      part(parts, a[12], op, b[12]);
      part(parts, a[13], op, b[13]);
      part(parts, str(a), op, str(b));
      return or(parts);
    }

    private String equal(String[] a, String[] b) {
      List<String> parts = new ArrayList<String>();
      part(parts, a[12], "=", b[12]);
      part(parts, a[13], "=", b[13]);
      part(parts, str(a), "=", str(b));
      int ka = Integer.parseInt(a[7]), kb = Integer.parseInt(b[7]);
      if (!isNumber(ka) && !isNumber(kb) && !(isString(ka) && isString(kb)))
        parts.add(sameTerm(a, b));
      return or(parts);
    }

    private void part(List<String> parts, String x, String op, String y) {
      if (x != null && y != null)
        parts.add(x + " " + op + " " + y);
    }

    private String or(List<String> parts) {
      return parts.isEmpty() ? "(1=NULL)" : "(" + String.join(" OR ", parts) + ")";
    }

    /** The string of a simple literal (no language, no datatype but xsd:string), else null. */
    private String str(String[] r) {
      switch (Integer.parseInt(r[7])) {
      case 8:
      case 20:
        return r[0];
      case 4:
      case 21:
        if (r[0] == null)
          return null;
        return "(CASE WHEN " + r[1] + " IN " + RDFConstants.ALL_LIT_TYPES + " AND " + sql(r[5]) +
          " IS NULL AND NVL(" + sql(r[4]) + "," + lit(RDFConstants.xsdString) + ") = " +
          lit(RDFConstants.xsdString) + " THEN " + r[0] + " END)";
      default:
        return null;
      }
    }

    /** Term equality: by ID where both sides have one, else by value type, value, datatype, language. */
    private String sameTerm(String[] a, String[] b) {
      if (a[11] != null && b[11] != null)
        return a[11] + " = " + b[11];
      if (a[0] == null || b[0] == null)
        return "(1=NULL)";
      String ca = termClass(a[1]), cb = termClass(b[1]);
      String s = "(" + (ca.equals(cb) && ca.startsWith("'") ? "" : ca + " = " + cb + " AND ") + a[0] + " = " + b[0];
      // an IRI has neither datatype nor language
      for (int i = 4; i <= 5 && !ca.equals("'URI'") && !cb.equals("'URI'"); i++)
        if (a[i] != null || b[i] != null)
          s += " AND " + nvl(a[i]) + " = " + nvl(b[i]);
      return s + ")";
    }

    private String nvl(String s) {
      return s == null ? "' '" : "NVL(" + s + ",' ')";
    }

    private String termClass(String vtype) {
      switch (vtype) {
      case "'UR'":
        return "'URI'";
      case "'PL'": case "'PL@'": case "'TL'":
        return "'LIT'";
      default:
        return "DECODE(" + vtype + ",'UR','URI','URI','URI','BN','BLN','BL','BLN','BLN','BLN','LIT')";
      }
    }

    private String ebv(String[] r) {
      switch (Integer.parseInt(r[7])) {
      case 10:
      case 12:
        return "(" + r[12] + " <> 0)";
      case 8:
      case 20:
        return "(" + r[0] + " IS NOT NULL)";
      case 4:
      case 21:
        return "((CASE WHEN " + sql(r[4]) + " = " + lit(RDFConstants.xsdBoolean) + " THEN DECODE(" + sql(r[0]) +
          ",'true',1,'1',1,0) WHEN " + sql(r[12]) + " IS NOT NULL THEN SIGN(ABS(" + sql(r[12]) + ")) WHEN " +
          sql(str(r)) + " IS NOT NULL THEN 1 END) = 1)";
      case 11:
        return "(" + r[0] + " = 'true')";
      default:
        if (r[4] != null && r[4].equals(lit(RDFConstants.xsdBoolean)))
          return r[0].equals("'true'") || r[0].equals("'1'") ? "(1=1)" : "(1=0)";
        return "(1=NULL)";
      }
    }

    // functions

    private String builtInCond(SimpleNode n) throws RDFException {
      if (n.id != JJTBUILTINCALL)
        return null;
      switch (n.name) {
      case "BOUND":
        String v = child(n, 0).name;
        if (v != null && defBoundVars.contains(v.toUpperCase()))
          return "(1=1)";
        String[] r = value(child(n, 0));
        String col = r[11] != null ? r[11] : r[1];
        return col == null ? "(1=0)" : "(" + col + " IS NOT NULL)";
      case "ISIRI":
      case "ISURI":
        return "(" + sql(value(child(n, 0))[1]) + " IN " + RDFConstants.URI_TYPES + ")";
      case "ISBLANK":
        return "(" + sql(value(child(n, 0))[1]) + " IN " + RDFConstants.BLN_TYPES + ")";
      case "ISLITERAL":
        return "(" + sql(value(child(n, 0))[1]) + " IN " + RDFConstants.ALL_LIT_TYPES + ")";
      case "ISNUMERIC":
        return "(" + num(child(n, 0)) + " IS NOT NULL)";
      case "SAMETERM":
        return "(" + sameTerm(value(child(n, 0)), value(child(n, 1))) + ")";
      case "LANGMATCHES":
        String tag = sql(value(child(n, 0))[0]);
        String range = sql(value(child(n, 1))[0]);
        if (range.equals("'*'"))
          return "(" + tag + " IS NOT NULL)";
        return "(UPPER(" + tag + ") = UPPER(" + range + ") OR UPPER(" + tag + ") LIKE UPPER(" + range +
          ") || '-%')";
      case "REGEX":
        String[] text = value(child(n, 0));
        String re = "REGEXP_LIKE(" + sql(text[0]) + ", " + sql(value(child(n, 1))[0]);
        if (n.jjtGetNumChildren() > 2) {
          SimpleNode f = child(n, 2);
          if (f.id != JJTTRIPLEATOM || atomKind((ASTTripleAtom) f) != 20)
            throw new RDFException("The flags of REGEX must be a plain literal");
          // SPARQL's flag s (dot matches newline) is Oracle's n
          re += ", " + lit(f.name.replace('s', 'n'));
        }
        if (isString(Integer.parseInt(text[7])))
          return "(" + re + "))";
        return "(" + sql(text[1]) + " IN " + RDFConstants.ALL_LIT_TYPES + " AND " + re + "))";
      default:
        return null;
      }
    }

    private String[] builtInValue(SimpleNode n) throws RDFException {
      switch (n.name) {
      case "STR":
        return stringRow(sql(value(child(n, 0))[0]));
      case "LANG":
        return stringRow(sql(value(child(n, 0))[5]));
      case "DATATYPE":
        String[] r = value(child(n, 0));
        return iriRow("(CASE WHEN " + sql(r[1]) + " IN " + RDFConstants.ALL_LIT_TYPES + " THEN NVL(" + sql(r[4]) +
                      ", CASE WHEN " + sql(r[5]) + " IS NULL THEN " + lit(RDFConstants.xsdString) + " ELSE " +
                      lit(RDFConstants.rdfnsp + "langString") + " END) END)");
      case "IF":
        String c = cond(child(n, 0));
        return choose(Arrays.asList(c, "NOT " + c), Arrays.asList(value(child(n, 1)), value(child(n, 2))),
                      kind(n));
      case "COALESCE":
        List<String> tests = new ArrayList<String>();
        List<String[]> rows = new ArrayList<String[]>();
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
          String[] a = value(child(n, i));
          String test = a[11] != null ? a[11] : a[0];
          if (test != null) {
            tests.add(test + " IS NOT NULL");
            rows.add(a);
          }
        }
        return choose(tests, rows, kind(n));
      default:
        return null;
      }
    }

    /** Each column of the first row whose test holds. */
    private String[] choose(List<String> tests, List<String[]> rows, int kind) {
      String[] r = newRow(kind);
      for (int i = 0; i < 15; i++) {
        if (i == 7 || i == 8)
          continue;
        StringBuffer s = new StringBuffer();
        boolean any = false;
        for (int j = 0; j < rows.size(); j++) {
          any |= rows.get(j)[i] != null;
          s.append(" WHEN ").append(tests.get(j)).append(" THEN ").append(sql(rows.get(j)[i]));
        }
        r[i] = any ? "(CASE" + s + " END)" : null;
      }
      if (kind != 4)
        r[9] = r[10];
      return r;
    }

    private String[] aggregate(ASTAggregate a) throws RDFException {
      if (a.jjtGetNumChildren() == 0 && !a.distinct)
        return numberRow("COUNT(*)");
      String d = a.distinct ? "DISTINCT " : "";
      if (a.jjtGetNumChildren() == 0)
        return numberRow("COUNT(" + d + solutionKey() + ")");
      inAggregate = true;
      String[] r;
      try {
        r = value(child(a, 0));
      } finally {
        inAggregate = false;
      }
      switch (a.name) {
      case "COUNT":
        return numberRow("COUNT(" + d + sql(key(r)) + ")");
      case "SUM":
      case "AVG":
        return numberRow(a.name + "(" + d + sql(r[12]) + ")");
      case "MIN":
      case "MAX":
        if (isNumber(Integer.parseInt(r[7])))
          return numberRow(a.name + "(" + sql(r[12]) + ")");
        // numbers by value when the group has any, else terms by their text
        String m = a.name + "(" + sql(r[12]) + ")";
        return termRow("NVL2(" + m + ", '\"' || " + numberRow(m)[0] + " || '\"^^<" + RDFConstants.xsdDecimal +
                       ">', " + a.name + "(" + sql(r[10]) + "))");
      case "SAMPLE":
        return termRow("MIN(" + sql(r[10]) + ")");
      default: // GROUP_CONCAT
        return stringRow("LISTAGG(" + d + sql(r[0]) + ", " + lit(a.separator == null ? " " : a.separator) +
                         ") WITHIN GROUP (ORDER BY " + sql(r[0]) + ")");
      }
    }

    /** One key per solution of the block: the keys of all its variables, joined. */
    private String solutionKey() {
      Set<String> all = new HashSet<String>(varMap.keySet());
      all.addAll(idMap.keySet());
      List<String> keys = new ArrayList<String>();
      inAggregate = true;
      for (String v : all)
        keys.add("NVL(TO_CHAR(" + sql(key(var(v))) + "),' ')");
      inAggregate = false;
      return keys.isEmpty() ? "1" : String.join(" || '|' || ", keys);
    }

    /** A function of a handler of funcHandMap. */
    private String call(SimpleNode n) throws RDFException {
      FilterFuncHandler h = handMap == null ? null : handMap.get(n.name);
      List<String[]> rows = new ArrayList<String[]>();
      boolean nested = false;
      for (int i = 0; i < n.jjtGetNumChildren(); i++) {
        String[] r = value(child(n, i));
        nested |= !Arrays.asList(4, 5, 6, 7, 12, 20).contains(Integer.parseInt(r[7]));
        rows.add(nulls(r));
      }
      String flags = "NESTED_INPUT=" + (nested ? "TRUE" : "FALSE") +
        (ctx.networkMaxStringSize > RDFConstants.DB_STANDARD_VC_LEN ? " EXTENDED_VC=TRUE" : "") +
        (rows.isEmpty() ? "" : " VID=" + rows.get(0)[11] + " ");
      String sql = h == null ? "" : h.genSQL(rows, n.name, flags);
      if (sql.isEmpty())
        throw new RDFException("Unsupported function " + n.name);
      return sql;
    }

    // EXISTS { triple patterns and filters }: a correlated subquery over the link table

    private String exists(SimpleNode group, boolean not) throws RDFException {
      String p = existsPfx + (existsCount++) + "_";
      String links = ctx.defaultGraph != null ? "(" + ctx.defaultGraph + ")" :
        ctx.clnPfxForRdfObjName + "LINK$";
      String values = QueryUtils.getLocalValueDollarName(ctx.clnPfxForRdfObjName);
      String[] cols = {RDFConstants.SID_COL, RDFConstants.PID_COL, RDFConstants.CID_COL};
      List<String> from = new ArrayList<String>();
      List<String> where = new ArrayList<String>();
      Map<String, String> inner = new HashMap<String, String>();
      List<SimpleNode> filters = new ArrayList<SimpleNode>();
      for (int i = 0; i < group.jjtGetNumChildren(); i++) {
        SimpleNode c = child(group, i);
        if (c.id == JJTGRAPHPATTERNNOTTRIPLES && child(c, 0).id == JJTFILTER) {
          filters.add(child(c, 0));
          continue;
        }
        if (c.id != JJTTRIPLESBLOCK)
          throw new RDFException("Only triple patterns and filters are supported inside EXISTS");
        for (int t = 0; t < c.jjtGetNumChildren(); t++) {
          String alias = p + from.size();
          from.add(links + " " + alias);
          for (int pos = 0; pos < 3; pos++) {
            if (child(child(c, t), pos).id != JJTTRIPLEATOM)
              throw new RDFException("Property paths are not supported inside EXISTS");
            ASTTripleAtom a = (ASTTripleAtom) child(child(c, t), pos);
            String col = alias + "." + cols[pos];
            String v = a.name.toUpperCase();
            if (a.type != 0) {
              where.add(col + " = " + sql(atom(a)[11]));
            } else if (inner.containsKey(v)) {
              where.add(col + " = " + inner.get(v));
            } else if (varMap.containsKey(v) || idMap.containsKey(v)) {
              String[] r = var(v);
              if (r[11] == null) {
                String va = p + "V" + from.size();
                from.add(values + " " + va);
                where.add(va + ".VALUE_ID = " + col);
                r = new Gen(Collections.singletonMap(v, va), null, typeMap, handMap, false).var(v);
                where.add(sameTerm(r, var(v)));
              } else {
                where.add(col + " = " + r[11]);
              }
            } else {
              inner.put(v, col);
            }
          }
        }
      }
      for (SimpleNode f : filters) {
        Filter sub = new Filter(f, ctx);
        sub.lexVars = lexVars;
        sub.existsPfx = p + "E";
        Map<String, String> vm = new HashMap<String, String>(varMap);
        Map<String, String> im = new HashMap<String, String>(idMap);
        for (String v : sub.getVars()) {
          if (!inner.containsKey(v))
            continue;
          String va = p + "V" + from.size();
          from.add(values + " " + va);
          where.add(va + ".VALUE_ID = " + inner.get(v));
          vm.put(v, va);
          im.put(v, inner.get(v));
        }
        where.add(sub.toSQL(vm, im, typeMap, handMap));
      }
      return (not ? "(NOT " : "(") + "EXISTS (SELECT 1 FROM " + String.join(", ", from) + " WHERE " +
        (where.isEmpty() ? "1=1" : String.join(" AND ", where)) + "))";
    }
  }

  private static boolean isNumeral(String s) {
    try {
      new BigDecimal(s);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Filter f = (Filter) super.clone();
    f.filterTree = (SimpleNode) filterTree.cloneSubTree();
    f.vars = new HashSet<String>(vars);
    f.existsVars = new HashSet<String>(existsVars);
    f.bindVars = new HashSet<String>(bindVars);
    f.bindVarObjs = new HashSet<ASTTripleAtom.BindVar>(bindVarObjs);
    f.lexVars = new HashSet<String>(lexVars);
    f.inScopeVars = new HashSet<String>(inScopeVars);
    f.bindScopeVars = new HashSet<String>(bindScopeVars);
    f.defBoundVars = new HashSet<String>(defBoundVars);
    return f;
  }

  public String toString(String tabs) {
    return tabs + "Filter: vars " + getVars() + ", lex vars " + lexVars + "\n" + filterTree.dumpToStr(tabs + "\t");
  }

  @Override
  public String toString() {
    return toString("");
  }
}
