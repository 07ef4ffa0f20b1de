package oracle.ml.agg.expr;

/**
 * An array of expressions, [e1, e2, ...]; its elements are the children.
 */
public class MongoArrayExpr extends MongoExpression {

  private static final ExpressionStaticType ARRAY_TYPE =
      new ExpressionStaticType(ItemType.ARRAY, Quantifier.ONE);

  MongoArrayExpr(MongoExpression[] elements) {
    super(ExpressionType.ARRAY_EXPR, null);
    children = elements;
  }

  @Override
  public ExpressionStaticType returnType() {
    return ARRAY_TYPE;
  }
}
