package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup;

import org.bson.BsonValue;

/**
 * An accumulator used as an expression ($avg, $max, $min, $stdDevPop, $stdDevSamp, $sum). Its one
 * child is the array it accumulates: the single argument, whose array value is traversed, or
 * several arguments gathered into an array expression.
 */
public class MongoAccumulateOp extends MongoExpression {

  private final MongoStageGroup.MongoAccumulator accumulator;

  MongoAccumulateOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    accumulator = MongoStageGroup.MongoAccumulator.valueOf(type.operator);
    MongoExpression[] operands = parseOperands(arg, 0, ANY_COUNT);
    children = new MongoExpression[] {
      operands.length == 1 ? operands[0] : new MongoArrayExpr(operands)
    };
  }

  public MongoStageGroup.MongoAccumulator getAccumulator() {
    return accumulator;
  }

  public static boolean isAccumulatorOp(ExpressionType type) {
    return type.family == Family.ACCUMULATE;
  }
}
