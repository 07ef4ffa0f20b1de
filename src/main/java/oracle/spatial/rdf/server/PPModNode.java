package oracle.spatial.rdf.server;

/**
 * A repeated path: its one child, taken getMinOcc() to getMaxOcc() times (a negative maximum is
 * unbounded). Modifier 0 is ? (0 to 1), 1 is * (0 or more), 2 is + (1 or more); 3, a range, has no syntax.
 */
public class PPModNode extends PPNode {

  private final int modifier;
  private final int minOcc;
  private final int maxOcc;

  /**
   * @param modifier "?", "*" or "+"
   */
  public PPModNode(String modifier) {
    this.modifier = "?*+".indexOf(modifier);
    this.minOcc = this.modifier == 2 ? 1 : 0;
    this.maxOcc = this.modifier == 0 ? 1 : -1;
  }

  public int getModifier() {
    return modifier;
  }

  public int getMinOcc() {
    return minOcc;
  }

  public int getMaxOcc() {
    return maxOcc;
  }

  /** True for a range of one count ({n}); the syntax has no ranges, and ?, * and + are none. */
  public boolean isExactRange() {
    return false;
  }

  @Override
  String visit(PPSQLTransVisitor visitor, String[] subQueries) throws RDFException {
    return visitor.visit(this, subQueries);
  }
}
