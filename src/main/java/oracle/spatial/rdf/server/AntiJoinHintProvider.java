package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Reads the anti-join hints for MINUS, written ANTI_JOIN(HASH_AJ) with one or more
 * Hint.AntiJoinHint names.
 */
public class AntiJoinHintProvider implements HintProvider
{
  private static final AntiJoinHintProvider INSTANCE = new AntiJoinHintProvider();

  private AntiJoinHintProvider() {
  }

  public static AntiJoinHintProvider getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean addHint(HintToken token, HintBuilder builder) {
    List<Hint.AntiJoinHint> hints = token.argumentsOf("ANTI_JOIN", Hint.AntiJoinHint.class);
    if (hints == null)
      return false;
    for (Hint.AntiJoinHint hint : hints)
      builder.addAntiJoinHint(hint);
    return true;
  }
}
