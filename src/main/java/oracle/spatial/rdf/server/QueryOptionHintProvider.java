package oracle.spatial.rdf.server;

/**
 * Reads the query options of the hint text, such as BGP_PUSH_DOWN or MAX_PP_DEPTH(10); the words
 * in the parentheses become the option's value.
 */
public class QueryOptionHintProvider implements HintProvider
{
  private static final QueryOptionHintProvider INSTANCE = new QueryOptionHintProvider();

  private QueryOptionHintProvider() {
  }

  public static QueryOptionHintProvider getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean addHint(HintToken token, HintBuilder builder) {
    Hint.QueryOption option = token.constantOf(Hint.QueryOption.class);
    if (option == null)
      return false;
    StringBuilder value = new StringBuilder();
    for (HintToken child : token.getChildren()) {
      if (!child.getChildren().isEmpty())
        return false;
      if (value.length() > 0)
        value.append(' ');
      value.append(child.getValue());
    }
    builder.addQueryOption(option, value.toString());
    return true;
  }
}
