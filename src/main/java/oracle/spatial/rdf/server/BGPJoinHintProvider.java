package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Reads the join hints between BGPs, written BGP_JOIN(USE_NL) with one or more Hint.JoinHint
 * names.
 */
public class BGPJoinHintProvider implements HintProvider
{
  private static final BGPJoinHintProvider INSTANCE = new BGPJoinHintProvider();

  private BGPJoinHintProvider() {
  }

  public static BGPJoinHintProvider getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean addHint(HintToken token, HintBuilder builder) {
    List<Hint.JoinHint> hints = token.argumentsOf("BGP_JOIN", Hint.JoinHint.class);
    if (hints == null)
      return false;
    for (Hint.JoinHint hint : hints)
      builder.addBGPJoinHint(hint);
    return true;
  }
}
