package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The hints read from a user's hint text: SQL hints for the BGP's query, join hints for joining
 * two BGPs, anti-join hints for MINUS, and query options. Built by HintProvider.HintBuilder.
 */
public final class Hint
{
  private final Set<SQLHint> sqlHints;
  private final Set<JoinHint> joinHints;
  private final Set<AntiJoinHint> antiJoinHints;
  private final Map<QueryOption, String> queryOptions;

  Hint(Set<SQLHint> sqlHints, Set<JoinHint> joinHints,
       Set<AntiJoinHint> antiJoinHints, Map<QueryOption, String> queryOptions) {
    this.sqlHints = Collections.unmodifiableSet(sqlHints);
    this.joinHints = Collections.unmodifiableSet(joinHints);
    this.antiJoinHints = Collections.unmodifiableSet(antiJoinHints);
    this.queryOptions = Collections.unmodifiableMap(queryOptions);
  }

  /** The SQL hints in the order of the text. */
  public Set<SQLHint> getSQLHints() {
    return sqlHints;
  }

  public Set<JoinHint> getBGPJoinHints() {
    return joinHints;
  }

  public Set<AntiJoinHint> getAntiJoinHints() {
    return antiJoinHints;
  }

  public Set<QueryOption> getQueryOptions() {
    return queryOptions.keySet();
  }

  /** Each option to its value: the text in its parentheses, "" when it has none. */
  public Map<QueryOption, String> getQueryOptionsMap() {
    return queryOptions;
  }

  /**
   * Options that change how the SQL is built rather than being passed to the optimizer.
   * MAX_PP_DEPTH carries a number, MAX_PP_DEPTH(10); the others are named alone.
   */
  public static enum QueryOption {
    BGP_PUSH_DOWN, DEF_NON_NULL, NO_OPT_TRANS_FOR_LEADING, USE_WITH,
    DISABLE_PP_SJ, DISABLE_PP_SJ_DIST, RW_PP_DISTINCT,
    USE_PP_BFS, USE_PP_DFS, USE_PP_HASH, USE_PP_NL, USE_PP_RW, MAX_PP_DEPTH,
    ALL_NONLOCAL_VALUE_NL, ALL_NONLOCAL_VALUE_HASH, ALL_NONLOCAL_VALUE_NO_MERGE,
    NO_NL_VALUE_INDEX;
  }

  /** How two BGP results are joined, written as BGP_JOIN(USE_HASH) in the hint text. */
  public static enum JoinHint {
    USE_NL, USE_HASH, NO_MERGE;

    public String getName() {
      return name();
    }

    /** The hint for joining lhs to rhs; NO_MERGE keeps each side a view of its own. */
    public String toSQLString(String lhs, String rhs) {
      if (this == NO_MERGE)
        return name() + "(" + lhs + ") " + name() + "(" + rhs + ")";
      return name() + "(" + lhs + " " + rhs + ")";
    }
  }

  /** How a MINUS subquery is anti-joined, written as ANTI_JOIN(HASH_AJ) in the hint text. */
  public static enum AntiJoinHint {
    HASH_AJ, MERGE_AJ, NL_AJ;

    public String toSQLString() {
      return name();
    }
  }

  /** An optimizer hint by name with its arguments, such as LEADING(t0 t1) or USE_NL(?x). */
  public static final class SQLHint
  {
    private final String name;
    private final List<Arg> args;
    private final boolean queryBlock;

    private SQLHint(String name, List<Arg> args, boolean queryBlock) {
      this.name = name;
      this.args = Collections.unmodifiableList(new ArrayList<Arg>(args));
      this.queryBlock = queryBlock;
    }

    /** A hint on one argument; with queryBlock the argument names a query block (NAME(@arg)). */
    public static SQLHint createSingleArgHint(String name, Arg arg, boolean queryBlock) {
      return new SQLHint(name, Collections.singletonList(arg), queryBlock);
    }

    public static SQLHint createMultiArgHint(String name, List<Arg> args) {
      return new SQLHint(name, args, false);
    }

    public String getName() {
      return name;
    }

    public List<Arg> getArguments() {
      return args;
    }

    /**
     * The hint with its arguments as written, followed by a space so that hints can be appended
     * one after another.
     */
    public String toSQLString() {
      return toSQLString(Collections.<Arg, String>emptyMap()) + " ";
    }

    /** The hint with each variable argument replaced by its SQL name in mappings, if any. */
    public String toSQLString(Map<Arg, String> mappings) {
      if (args.isEmpty())
        return name;
      StringBuilder buf = new StringBuilder(name).append('(');
      for (Arg arg : args) {
        if (buf.charAt(buf.length() - 1) != '(')
          buf.append(' ');
        if (queryBlock)
          buf.append('@');
        String sql = arg.isVariable() ? mappings.get(arg) : null;
        buf.append(sql != null ? sql : arg.getValue());
      }
      return buf.append(')').toString();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof SQLHint))
        return false;
      SQLHint h = (SQLHint) o;
      return name.equalsIgnoreCase(h.name) && args.equals(h.args) && queryBlock == h.queryBlock;
    }

    @Override
    public int hashCode() {
      return Objects.hash(name.toUpperCase(), args, queryBlock);
    }

    /**
     * An argument of a hint: a static one (a table alias such as t0, taken as written) or a
     * variable (?x), which stands for the SQL name given to it by HintGenerator.addVarAlias.
     * Variables are named without their ? or $ and compare without case.
     */
    public static final class Arg
    {
      private final String value;
      private final boolean variable;

      private Arg(String value, boolean variable) {
        this.value = value;
        this.variable = variable;
      }

      public static Arg createStaticArgument(String value) {
        return new Arg(value, false);
      }

      public static Arg createVariableArgument(String name) {
        if (name.startsWith("?") || name.startsWith("$"))
          name = name.substring(1);
        return new Arg(name.toUpperCase(), true);
      }

      public String getValue() {
        return value;
      }

      public boolean isStatic() {
        return !variable;
      }

      public boolean isVariable() {
        return variable;
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof Arg && ((Arg) o).variable == variable && ((Arg) o).value.equals(value);
      }

      @Override
      public int hashCode() {
        return value.hashCode() * 2 + (variable ? 1 : 0);
      }
    }
  }
}
