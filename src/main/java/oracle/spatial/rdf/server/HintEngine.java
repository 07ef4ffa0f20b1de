package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * Parses a user's hint text into a Hint. The text is a list of words, each optionally followed by
 * a parenthesised list of words, separated by blanks or commas:
 * <pre>LEADING(t0 t1) USE_NL(?x ?y) BGP_JOIN(USE_HASH) USE_PP_NL MAX_PP_DEPTH(10)</pre>
 * Each top-level word is offered to the providers in order; the first that knows it takes it.
 */
public class HintEngine
{
  private static final HintEngine DEFAULT_INSTANCE =
    new HintEngine(QueryOptionHintProvider.getInstance(),
                   BGPJoinHintProvider.getInstance(),
                   AntiJoinHintProvider.getInstance(),
                   GeneralSQLHintProvider.getInstance());

  private final List<HintProvider> providers;

  public HintEngine(HintProvider... providers) {
    this.providers = Arrays.asList(providers);
  }

  /** The engine for all hint kinds: query options, BGP joins, anti-joins and SQL hints. */
  public static HintEngine getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Builds the hint of text. The text alone decides the hint, so bgp and ctx may be null.
   *
   * @param allowFallback true to skip a word that no provider knows; false to reject it
   * @throws ParseException if the text is malformed, or has an unknown word and allowFallback is
   *         false
   */
  public Hint generateHint(SPARQLBGP bgp, SQLGenContext ctx, String text, boolean allowFallback)
    throws ParseException {
    HintProvider.HintBuilder builder = new HintProvider.HintBuilder();
    for (HintProvider.HintToken token : parseText(text)) {
      boolean known = false;
      for (int i = 0; i < providers.size() && !known; i++)
        known = providers.get(i).addHint(token, builder);
      if (!known && !allowFallback)
        throw new ParseException("Unknown hint \"" + token.getValue() + "\" in hint text.");
    }
    return builder.toHint();
  }

  /**
   * Splits the hint text into its top-level tokens, each with the tokens in its parentheses.
   *
   * @throws ParseException if a parenthesis is unbalanced or has no word before it
   */
  public static List<HintProvider.HintToken> parseText(String text) throws ParseException {
    int[] pos = { 0 };
    List<HintProvider.HintToken> tokens = parseList(text, pos);
    if (pos[0] < text.length())
      throw error("Encountered \")\"", pos[0]);
    return tokens;
  }

  private static List<HintProvider.HintToken> parseList(String text, int[] pos)
    throws ParseException {
    List<HintProvider.HintToken> tokens = new ArrayList<HintProvider.HintToken>();
    while (true) {
      skip(text, pos, ", \t\r\n");
      if (pos[0] == text.length() || text.charAt(pos[0]) == ')')
        return tokens;
      int start = pos[0];
      while (pos[0] < text.length() && " \t\r\n,()".indexOf(text.charAt(pos[0])) < 0)
        pos[0]++;
      if (pos[0] == start)
        throw error("Missing hint name before \"(\"", start);
      String word = text.substring(start, pos[0]);
      List<HintProvider.HintToken> children = Collections.emptyList();
      skip(text, pos, " \t\r\n");
      if (pos[0] < text.length() && text.charAt(pos[0]) == '(') {
        pos[0]++;
        children = parseList(text, pos);
        if (pos[0] == text.length())
          throw error("Missing \")\" after \"" + word + "(\"", pos[0]);
        pos[0]++;
      }
      tokens.add(new HintProvider.HintToken(word, children));
    }
  }

  private static void skip(String text, int[] pos, String chars) {
    while (pos[0] < text.length() && chars.indexOf(text.charAt(pos[0])) >= 0)
      pos[0]++;
  }

  private static ParseException error(String message, int pos) {
    return new ParseException(message + " at column " + (pos + 1) + " of the hint text.");
  }
}
