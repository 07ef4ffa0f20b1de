package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Knows one kind of hint of the hint text. HintEngine offers each top-level token of the text to
 * its providers in turn; the first that knows the token adds its hint to the builder.
 */
public interface HintProvider
{
  /**
   * Adds the hint that token stands for to builder.
   * @return false if this provider does not know the token
   */
  public boolean addHint(HintToken token, HintBuilder builder);

  /** Collects the hints of one hint text into a Hint. */
  public static final class HintBuilder
  {
    private final Set<Hint.SQLHint> sqlHints = new LinkedHashSet<Hint.SQLHint>();
    private final Set<Hint.JoinHint> joinHints = EnumSet.noneOf(Hint.JoinHint.class);
    private final Set<Hint.AntiJoinHint> antiJoinHints = EnumSet.noneOf(Hint.AntiJoinHint.class);
    private final Map<Hint.QueryOption, String> queryOptions =
      new EnumMap<Hint.QueryOption, String>(Hint.QueryOption.class);

    public HintBuilder addSQLHint(Hint.SQLHint hint) {
      sqlHints.add(hint);
      return this;
    }

    public HintBuilder addBGPJoinHint(Hint.JoinHint hint) {
      joinHints.add(hint);
      return this;
    }

    public HintBuilder addAntiJoinHint(Hint.AntiJoinHint hint) {
      antiJoinHints.add(hint);
      return this;
    }

    public HintBuilder addQueryOption(Hint.QueryOption option, String value) {
      queryOptions.put(option, value);
      return this;
    }

    public Hint toHint() {
      return new Hint(new LinkedHashSet<Hint.SQLHint>(sqlHints), EnumSet.copyOf(joinHints),
                      EnumSet.copyOf(antiJoinHints),
                      new EnumMap<Hint.QueryOption, String>(queryOptions));
    }
  }

  /**
   * A word of the hint text with the words in the parentheses after it, if any: LEADING(t0 t1)
   * is the token LEADING with the children t0 and t1.
   */
  public static final class HintToken
  {
    private final String value;
    private final List<HintToken> children;

    public HintToken(String value, List<HintToken> children) {
      this.value = value;
      this.children = Collections.unmodifiableList(children);
    }

    public String getValue() {
      return value;
    }

    public List<HintToken> getChildren() {
      return children;
    }

    /** The constant of type that this word names, without case, or null. */
    <E extends Enum<E>> E constantOf(Class<E> type) {
      for (E e : type.getEnumConstants())
        if (e.name().equalsIgnoreCase(value))
          return e;
      return null;
    }

    /**
     * For the token name(A B ...), whose words each name a constant of type, those constants;
     * null for any other token.
     */
    <E extends Enum<E>> List<E> argumentsOf(String name, Class<E> type) {
      if (!value.equalsIgnoreCase(name) || children.isEmpty())
        return null;
      List<E> values = new ArrayList<E>();
      for (HintToken child : children) {
        E e = child.constantOf(type);
        if (e == null || !child.getChildren().isEmpty())
          return null;
        values.add(e);
      }
      return values;
    }
  }
}
