package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * Adapts a HintEngine instance to the HintGenerator interface
 *
 */
public class HintEngineAdapter implements HintGenerator
{

  // SQL hint specific constants
  private static final String HINT_FORMAT = "/*+ %s */ ";
  private static final String LEADING_HINT  = "LEADING";
  private static final String NO_INDEX_HINT = "NO_INDEX";
  private static final String EMPTY_HINT    = "";
  
  // used to weed out bad table arguments
  private static final Pattern TABLE_ALIAS_PATTERN =
      Pattern.compile("t(-?[0-9]+)", Pattern.CASE_INSENSITIVE);

  // engine to parse only query option hint information
  private static final HintEngine QUERY_OPTION_ENGINE =
      new HintEngine(QueryOptionHintProvider.getInstance(),
          BGPJoinHintProvider.getInstance(),
          AntiJoinHintProvider.getInstance());

  // hint engine currently being used
  private final HintEngine engine;
  /**
   * Maps hint variable arguments to SQL names. It is read each time a hint string is built, so
   * aliases added after generation still take effect.
   */
  private final Map<Hint.SQLHint.Arg, String> mappings;

  // the current state
  private static enum State { RESET, PENDING, READY, GENERATED; }
  /**
   * Moves to PENDING once a user hint, alias or BGP is supplied, and to READY once both user hint
   * and BGP are set. checkAccess moves it to GENERATED. A new hint or BGP drops it back to READY,
   * and reset() returns it to RESET.
   */
  private State state;
  private String userHint;
  private SPARQLBGP bgp;
  private SQLGenContext ctx;
  private BGPAliasManager aliasManager;

  // cached query options
  private Map<Hint.QueryOption, String> queryOptions;

  // cached hint object
  Hint hint;

  /**
   * Constructs a new HintEngineAdapter
   *
   * @param      engine - engine used by the adapter
   * @param      ctx - SQL generation context
   * @throws     IllegalArgumentException if ctx is null
   */
  public HintEngineAdapter (HintEngine engine, SQLGenContext ctx) {
    this(engine, ctx, null);
  }
  
  /**
   * A null aliasManager leaves link aliases in generateHint and getTransOrderMap unchanged.
   */
  public HintEngineAdapter (HintEngine engine, SQLGenContext ctx, BGPAliasManager aliasManager) {
    this.engine = engine;
    this.aliasManager = aliasManager;
    this.userHint = null;
    this.mappings = new HashMap<Hint.SQLHint.Arg, String>();
    this.bgp = null;
    this.hint = null;
    this.ctx = ctx;
    if (ctx == null)
      throw new IllegalArgumentException ("SQL Generation Context may not be null");
    this.state = State.RESET;
    // invalidate query option cache
    this.queryOptions = null;
    assert checkRep() : "CheckRep failed (you should never see this)";
  }

  /**
   * Checks internal consistency in the rep.
   * @return true; inconsistencies are reported through assertions
   */
  private boolean checkRep() {
    assert engine != null : "HintEngineAdapter has a null engine";
    assert mappings != null : "HintEngineAdapter has null mappings";
    assert ctx != null : "HintEngineAdapter has null SQLGenContext";
    switch (state) {
      case RESET:
        assert userHint == null : "HintEngineAdapter has non-null hint in the RESET state: " + userHint;
        assert mappings.isEmpty() : "HintEngineAdapter has non-empty mappings: " + mappings;
        assert bgp == null : "HintEngineAdapter has non-null BGP in the RESET state: " + bgp;
        assert hint == null : "HintEngineAdapter has non-null hint in the RESET state: " + hint;
        assert queryOptions == null : "HintEngineAdapter has non-null query options in RESET state.";
        break;
      case PENDING:
        assert (userHint != null || mappings.size() > 0 || bgp != null) : "HintEngineAdapter appears to be in RESET state but is currently in PENDING state";
        assert hint == null : "HintEngineAdapter has non-null hint in the PENDING state: " + hint;
        break;
      case READY:
        assert userHint != null : "HintEngineAdapater has null hint in READY state.";
        assert bgp != null : "HintEngineAdapter has null BGP in READY state.";
        assert hint == null : "HintEngineAdapter has non-null hint in the READY state: " + hint;
        break;
      case GENERATED:
        assert hint != null : "HintEngineAdapter has null hint in the GENERATED state.";
        assert queryOptions != null : "HintEngineAdapter has null query options in RESET state." ;
        break;
      default:
        assert false : "HintEngineAdapter has unknown state, " + state;
        break;
    }
    return true;
  }

  /**
   * Produces a String begining with the correct escape characters.
   * @return a String beginning with the correct escape characters
   */
  private static String escapeHintString(String str) {
    return String.format(HINT_FORMAT, str);
  }

  /**
   * Prompt the user hint string to parse a hint if necessary.
   */
  private void checkAccess() {
    // A GENERATED adapter returns at once. Before both hint and BGP are bound, parsing still
    // happens with an empty hint, and bgp may be null.
    String u = userHint;
    boolean allowFallback = true;
    switch (state) {
      case RESET:
      case PENDING:
        System.err.printf("[%5s] %7s: %s\n", "hint", "warning",
            "attempting to access hint information before user hint string has been set.  Returning empty values. You may see this image if the SPARQL query contains a UNION.");
        u = EMPTY_HINT;
        // fall through
      case READY:
        try {
          // do a best effort hint parse
          hint = engine.generateHint(bgp, ctx, u, allowFallback);
        } catch (ParseException pe) {
          System.err.printf("[%5s] %7s: %s\n", "hint", "error",
              String.format("problem occured while generating hint for user hint '%s':\n\t%s", 
                  userHint, pe.getMessage()));
          pe.printStackTrace();

          // return an empty hint
          hint = (new HintProvider.HintBuilder()).toHint();
        }
        // cache query options
        queryOptions = hint.getQueryOptionsMap();
        // The state becomes GENERATED even after a parse error, so the hint is not parsed again
        // until the hint or BGP changes.
        state = State.GENERATED;
        break;
      case GENERATED:
      default:
    }
    assert checkRep() : "failed";
  }

  /**
   * Bind the next query hint. 
   *
   * @param      hint - A string representing the query hint.
   */
  @Override
  public void setUserHint(String hint) {
    // check if the hint has changed
    if (hint != null && hint.equals(userHint))
      return;
    else if (hint == null && userHint == EMPTY_HINT)
      return;

    // update the hint
    if (hint == null)
      userHint = EMPTY_HINT;
    else
      userHint = hint;

    // update state
    switch (state) {
      // A null hint is stored as the empty string, which keeps userHint non-null so READY stays
      // reachable. Setting the same text again returned above and kept the generated hint.
      case RESET:
        state = State.PENDING;
        break;
      case PENDING:
        if (bgp != null)
          state = State.READY;
        break;
      case READY:
      case GENERATED:
        // must reparse, must clear out current hint & recompute the hint
        this.hint = null;
        state = State.READY;
        break;
      default:
    }
    // invalidates query options
    queryOptions = null;

    assert checkRep() : "failed";
  }

  /**
   * Add a named mapping from variable names to SQL variables (e.g. Value0).
   *
   * @param      varName - The name of the variable, i.e. x
   * @param      SQLVar  - The name of the internal SQL variable
   */
  @Override
  public void addVarAlias(String varName, String SQLVar) {
    // add SQL var name knowledge
    Hint.SQLHint.Arg arg = Hint.SQLHint.Arg.createVariableArgument(varName);
    // An equal argument overwrites its earlier SQL name. A generated hint is kept; only RESET
    // moves to PENDING.
    mappings.put(arg, SQLVar);

    // update state
    switch (state) {
      case RESET:
      case PENDING:
        state = State.PENDING;
        break;
      case READY:
        state = State.READY;
        break;
      case GENERATED:
        state = State.GENERATED;
        break;
      default:
    }

    assert checkRep() : "failed";
  }

  /**
   * Bind a SPARQL BGP to this generator.
   *
   * @param      bgp A SPARQLBGP
   */
  @Override
  public void setSPARQLBGP(SPARQLBGP bgp) {
    // return early cases
    if (bgp == null)
      return;
    // nothing to do if the bgp is unchanged
    if (bgp.equals(this.bgp))
      return;
    // A null or equal BGP returned above, so binding the same BGP again keeps the generated hint.
    this.bgp = bgp;
    // update state
    switch (state) {
      case RESET:
        state = State.PENDING;
        break;
      case PENDING:
        if (this.userHint != null) {
          state = State.READY;
        }
        break;
      case READY:
      case GENERATED:
        // must reparse, must clear out current hint & recompute the hint
        this.hint = null;
        state = (this.userHint != null) ? State.READY : State.PENDING;
        break;
      default:
    }

    assert checkRep() : "failed";
  }

  /**
   * Binds in Store Pattern Metadata so that a hint generator can produce
   * hints on predicate variables if needed.
   */
  @Override
  public void setSPMInfo(Set<String> nonGraphColumns,
      Set<String> graphColumns, Set<String> nonPredColumns, 
      Set<String> responseVars, Set<String> insertVars) {
    // TODO: implement me
  }

  /**
   * Returns a SQL query hint based upon what has been passed in.  In the case
   * the user passed in multiple hints, the concatation of all of the hints
   * is returned.
   *
   * @return     A SQL query hint, or an empty string if there is none.
   */
  @Override
  public String generateHint() {
    StringBuilder buf = new StringBuilder();

    // check to see if we need to parse the hint
    checkAccess();

    if (state != State.GENERATED)
      return buf.toString();

    // Arguments that cannot be resolved are dropped, and a hint left with none is skipped. Without
    // a BGP nothing is filtered.
    for (Hint.SQLHint sqlHint : hint.getSQLHints()) {
      if (bgp != null) {
        sqlHint = removeBadArguments(sqlHint, this.mappings, bgp);
        if (sqlHint == null)
          continue;
      }

      if (buf.length() > 0)
        buf.append(" ");
      buf.append(sqlHint.toSQLString(this.mappings));
    }

    // No hints gives "" rather than an empty hint comment.
    if (buf.length() == 0)
      return buf.toString();

    String ret = buf.toString();
    ret = HintEngineAdapter.escapeHintString(ret);
    
    // Only this method rewrites link aliases. Join, anti-join and value join hints are returned as
    // built.
    if (aliasManager != null)
      ret = aliasManager.updateSqlHintForBgpIdLinkAlias(ret);
    return ret;
  }

  /**
   * Provides an oracle SQL hint for a BGP join in order to provide
   * ordering/plan hints for structures such as left, right, or
   * view joins.
   *
   * If the method does not generate a hint, then it returns the empty String.
   *
   * @param 		lhs The left part of the join.
   * @param 		rhs The right part of the join.
   *
   * @return 		A SQL query hint if lhs and rhs can be joined.
   */
  @Override
  public String generateJoinHint(String lhs, String rhs) {
    StringBuilder buf = new StringBuilder();

    // check to see if we need to parse the hint
    checkAccess();

    if (state != State.GENERATED)
      return buf.toString();

    for (Hint.JoinHint joinHint : hint.getBGPJoinHints()) {
      if (buf.length() > 0)
        buf.append(" ");
      buf.append(joinHint.toSQLString(lhs, rhs));
    }

    if (buf.length() == 0)
      return buf.toString();

    return HintEngineAdapter.escapeHintString(buf.toString());
  }

  /**
   * Generates a list of sql hints for each antijoin option.
   *
   * @return     A list of hints for the anti join.
   */
  @Override
  public String generateAntiJoinHint() {
    StringBuilder buf = new StringBuilder();

    // check to see if we need to parse the hint
    checkAccess();

    if (state != State.GENERATED)
      return buf.toString();

    for (Hint.AntiJoinHint antiJoinHint : hint.getAntiJoinHints()) {
      if (buf.length() > 0)
        buf.append(" ");
      buf.append(antiJoinHint.toSQLString());
    }

    if (buf.length() == 0)
      return buf.toString();

    return HintEngineAdapter.escapeHintString(buf.toString());
  }

  /**
   * Generates a list of query hints designed to optimize k=v pairs that
   * are in the left block.
   *
   * @param      lhsList The left aliases.
   * @param      rhs The right alias.
   *
   * @return     A list of SQL hints that hint the join.
   */
  @Override
  public String generateValueJoinHint(Collection<String> lhsList, String rhs) {
    StringBuilder buf = new StringBuilder();

    // check to see if we need to parse the hint
    checkAccess();

    if (state != State.GENERATED)
      return buf.toString();

    Set<Hint.QueryOption> options = hint.getQueryOptions();

    List<Hint.SQLHint.Arg> lhs = new LinkedList<Hint.SQLHint.Arg> ();
    for (String s : lhsList)
      lhs.add (Hint.SQLHint.Arg.createStaticArgument (s));
    Hint.SQLHint.Arg rhsArg =
        Hint.SQLHint.Arg.createStaticArgument (rhs);

    // USE_NL and USE_HASH are emitted only when there are left aliases. The NO_MERGE option always
    // emits LEADING and NO_MERGE on the right alias.
    for (Hint.QueryOption qo : options)
    {
      Hint.SQLHint sqlHint = null;
      switch (qo) {
        case ALL_NONLOCAL_VALUE_NL:
          sqlHint = Hint.SQLHint.createMultiArgHint(Hint.JoinHint.USE_NL.getName(), lhs);
          if (!lhs.isEmpty())
            buf.append(sqlHint.toSQLString());
          break;
        case ALL_NONLOCAL_VALUE_HASH:
          sqlHint = Hint.SQLHint.createMultiArgHint(Hint.JoinHint.USE_HASH.getName(), lhs);
          if (!lhs.isEmpty())
            buf.append(sqlHint.toSQLString());
          break;
        case ALL_NONLOCAL_VALUE_NO_MERGE:
          buf.append(Hint.SQLHint.createSingleArgHint(LEADING_HINT, rhsArg, false).toSQLString());
          buf.append(Hint.SQLHint.createSingleArgHint(Hint.JoinHint.NO_MERGE.getName(), rhsArg, false).toSQLString());
          break;
        // One NO_INDEX hint per left alias.
        case NO_NL_VALUE_INDEX:
          for (Hint.SQLHint.Arg arg : lhs)
            buf.append(Hint.SQLHint.createSingleArgHint(NO_INDEX_HINT, arg, false).toSQLString());
          break;
        default:
          break;
      }
    }

    if (buf.length() == 0)
      return buf.toString();

    return HintEngineAdapter.escapeHintString(buf.toString());


  }

  /**
   * Checks to see if a pushdown will occur.  This is primarily used for UNIONs,
   * which need to know this information in advance.
   *
   * @return     true if a pushdown will occur.  false if not.
   */
  @Override
  public boolean specifiesBGPPushDown() {
    // Works before a BGP is bound, since query options are parsed by a separate engine.
    return getQueryOptions().containsKey(Hint.QueryOption.BGP_PUSH_DOWN);
  }

  /**
   * Returns the variables present in the last hint supplied.
   *
   * @return     the variables present in the last hint supplied.
   */
  @Override
  public Set<String> getHintVars() {
    Set<String> vars = new HashSet<String>();

    // check for presence of a hint
    if (userHint == null)
      return vars;

    // escape errors -- just leave vars empty
    List<HintProvider.HintToken> tokens;
    // Reads the raw user hint whatever the state. Any parse failure gives an empty set.
    try {
      tokens = HintEngine.parseText(userHint);
    } catch (Exception e) {
      return vars;
    }
    Queue<HintProvider.HintToken> queue = new LinkedList<HintProvider.HintToken>(tokens);
    // Breadth-first over the token tree; only leaf tokens are tested as variables.
    while (!queue.isEmpty()) {
      HintProvider.HintToken val = queue.remove();
      if (!val.getChildren().isEmpty())
        queue.addAll(val.getChildren());
      // collect the variable names
      else if (GeneralSQLHintProvider.VARIABLE_PATTERN.matcher(val.getValue()).matches())
        vars.add(val.getValue());
    }

    return vars;
  }

  /**
   * Returns a map containing all of the query options
   * that have been enabled.
   *
   * @return     a map from all of the query options enabled to their values.
   */
  @Override
  public Map<Hint.QueryOption, String> getQueryOptions() {
    // This cache is shared with checkAccess, which overwrites it with the full parse. setUserHint
    // and reset clear it.
    if (queryOptions != null)
      return queryOptions;

    // Not cached, so a hint set later is still seen.
    if (userHint == null)
      return new HashMap<Hint.QueryOption, String>();

    Hint hint = null;
    boolean allowFallback = true;
    try {
      // Only the query option, BGP join and anti-join providers take part, and bgp may still be
      // null.
      hint = QUERY_OPTION_ENGINE.generateHint(bgp, ctx, userHint, allowFallback);
    } catch (ParseException pe) {
      System.err.printf("[%5s] %7s: %s\n", "hint", "error",
          String.format("problem occured while generating query option hint for user hint '%s':\n\t%s", userHint, pe.getMessage()));
      pe.printStackTrace();
      
      // return an empty hint
      hint = (new HintProvider.HintBuilder()).toHint();
    }
    queryOptions = hint.getQueryOptionsMap();

    return queryOptions;
  }

  /**
   * Obtains an ordering map that indicates the positions of specified
   * transitive closure variables in the join order.
   *
   * @return     a map from each transitive closure variable, numeric order.
   */
  @Override
  public Map<String, Integer> getTransOrderMap() {
    // Keys compare without case. LEADING arguments x and t1, with x mapped to T0, give {T0=1,
    // T1=2}.
    Map<String, Integer> trans =
      new TreeMap<String, Integer>(CaseInsensitiveComparator.getInstance());

    // don't do anything if we don't have enough info
    checkAccess();
    if (state != State.GENERATED)
      return trans;

    Set<Hint.SQLHint> sqlHints = this.hint.getSQLHints();

    // exit if transitive ordering by the leading hint is turned off
    if (this.hint.getQueryOptions().contains(Hint.QueryOption.NO_OPT_TRANS_FOR_LEADING))
      return trans;

    Hint.SQLHint fromHint = null;
    // get the leading hint
    for (Hint.SQLHint sqlHint : sqlHints) {
      // Only the first LEADING hint met is used, and set iteration order decides which one that
      // is.
      if (sqlHint.getName().equalsIgnoreCase(LEADING_HINT)) {
        fromHint = sqlHint;
        break;
      }
    }

    if (fromHint == null)
      return trans;

    Integer i = 1;
    String s = null;
    for (Hint.SQLHint.Arg arg : fromHint.getArguments()) {
      // Unmapped variables fall back to their raw value.
      if (arg.isVariable() && this.mappings.containsKey(arg))
        s = this.mappings.get(arg);
      else
        s = arg.getValue();
      // Positions start at 1, and a repeated alias keeps its last position.
      trans.put(s.toUpperCase(), i);
      i++;
    }
    
    // rewrite link aliases for this bgp
    Map<String, Integer> retVal = trans;
    if (aliasManager != null) {
      // The rebuilt map is a plain HashMap. Keys stay upper case, since the prefix also uses "T":
      // T0 becomes T3_0.
      retVal = new HashMap<String, Integer>();
      for (Map.Entry<String, Integer> entry : trans.entrySet())
        retVal.put(aliasManager.updateLinkAliasforBgpId(entry.getKey()), entry.getValue());
    }

    return retVal;
  }

  /**
   * Resets errthing!
   */
  public void reset() {
    // reset errthing
    userHint = null;
    // Restores every RESET invariant that checkRep asserts.
    bgp = null;
    mappings.clear();
    hint = null;
    state = State.RESET;
    // invalidate query options
    queryOptions = null;
    assert checkRep() : "failed";
  }

  /**
   * Removes bad arguments from an sql hint
   */
  private static Hint.SQLHint removeBadArguments(Hint.SQLHint sqlHint,
      Map<Hint.SQLHint.Arg, String> mappings, SPARQLBGP bgp) {
    // With 3 triples, t0 to t2 stay and t3 or t-1 are dropped. The alias pattern accepts a minus
    // sign so that negative numbers can be rejected.
    int triples = bgp.getNumTriples();
    // Returns the same hint when nothing is dropped, null when everything is, and otherwise a new
    // hint with the remaining arguments.
    List<Hint.SQLHint.Arg> args = new LinkedList<Hint.SQLHint.Arg>();
    for (Hint.SQLHint.Arg arg : sqlHint.getArguments()) {
      boolean reject = false;
      String str = null;

      // extract table aliases
      Matcher m = TABLE_ALIAS_PATTERN.matcher(arg.getValue());
      if (mappings != null && mappings.containsKey(arg))
        str = mappings.get(arg);

      // Static arguments that are not table aliases are always kept. Variable arguments are
      // dropped when no SQL name is mapped.
      if (arg.isStatic() && m.matches()) {
        // verify number
        try {
          // A number too large for int throws here; the argument is then reported and kept.
          int num = Integer.parseInt(m.group(1));
          if (num >= triples || num < 0)
            reject = true;
        } catch (Exception e) {
          System.err.printf("[%5s] %7s: %s\n", "hint", "error",
              "unexpected table alias format " + arg.getValue());
        }
      }

      // check to see if the hint variables can eventually be resolved
      else if (arg.isVariable() && str == null)
        reject = true;

      // accept
      if (!reject)
        args.add(arg);
    }

    // no change
    if (args.size() == sqlHint.getArguments().size())
      return sqlHint;

    // no hint
    if (args.isEmpty())
      return null;

    // recreate the hint for the new set of arguments
    return Hint.SQLHint.createMultiArgHint(sqlHint.getName(), args);
  }

  /**
   * Simple comparator that compares strings in a case insensitive manner.
   */
  private static final class CaseInsensitiveComparator implements Comparator<String> {

    private static final CaseInsensitiveComparator INSTANCE =
      new CaseInsensitiveComparator();

    public static CaseInsensitiveComparator getInstance() {
      return INSTANCE;
    }

    /**
     * Compares o1 to o2 in a case insensitive manner.
     * @param o1 the first string to be compared
     * @param o2 the second string to be compared
     * @return a negative integer, zero, or a positive integer is o1 is less
     * than, equals, or is greater than o2
     */
    @Override
    public int compare(String o1, String o2) {
      // quick check for identity
      if (o1 == o2) return 0;

      // null cases
      if (o1 == null) return -1;
      // Null orders before any non-null string.
      if (o2 == null) return 1;

      // compare remaining cases
      return o1.toLowerCase().compareTo(o2.toLowerCase());
    }
  }

}
