package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * The hint generator of the older HINT0={...} form, whose contents (QueryUtils.extractHint0Contents)
 * are given to setUserHint: optimizer hints and query options only, with no BGP_JOIN or
 * ANTI_JOIN forms.
 */
public class HintZeroHintGenerator extends HintEngineAdapter
{
  /**
   * @param      allowFallback - true to skip a word that is neither a hint nor an option; false to
   *             drop the whole hint text for it
   */
  public HintZeroHintGenerator(SQLGenContext ctx, boolean allowFallback) {
    this(ctx, allowFallback, null);
  }

  public HintZeroHintGenerator(SQLGenContext ctx, boolean allowFallback,
                               BGPAliasManager aliasManager) {
    super(hint0Engine(allowFallback), ctx, aliasManager);
  }

  private static HintEngine hint0Engine(final boolean allowFallback) {
    return new HintEngine(QueryOptionHintProvider.getInstance(),
                          GeneralSQLHintProvider.getInstance()) {
      @Override
      public Hint generateHint(SPARQLBGP bgp, SQLGenContext ctx, String text, boolean fallback)
        throws ParseException {
        return super.generateHint(bgp, ctx, text, allowFallback);
      }
    };
  }
}
