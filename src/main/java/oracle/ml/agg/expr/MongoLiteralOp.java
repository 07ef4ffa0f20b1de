package oracle.ml.agg.expr;

import org.bson.BsonBoolean;
import org.bson.BsonValue;

/**
 * A constant: any value that is no field path, operator, array or object, or the argument of
 * $literal, which is taken as it stands.
 */
public class MongoLiteralOp extends MongoExpression {

  /** The inclusion and exclusion flags of a projection. */
  public static final MongoLiteralOp TRUE = new MongoLiteralOp(BsonBoolean.TRUE, false);
  public static final MongoLiteralOp FALSE = new MongoLiteralOp(BsonBoolean.FALSE, false);

  private final BsonValue value;
  private final boolean dollarLiteral;

  MongoLiteralOp(BsonValue value, boolean dollarLiteral) {
    super(ExpressionType.LITERAL, dollarLiteral ? ExpressionType.LITERAL.operator : null);
    this.value = value;
    this.dollarLiteral = dollarLiteral;
  }

  public BsonValue getValue() {
    return value;
  }

  /**
   * Whether the value was written as {$literal: value}.
   */
  public boolean isDollarLiteral() {
    return dollarLiteral;
  }

  /**
   * Exactly one value, whose item type is the value's own BSON type.
   */
  @Override
  public ExpressionStaticType returnType() {
    ItemType item;
    switch (value.getBsonType()) {
      case NULL:       item = ItemType.NULL; break;
      case BOOLEAN:    item = ItemType.BOOLEAN; break;
      case INT32:      item = ItemType.INT32; break;
      case INT64:      item = ItemType.INT64; break;
      case DOUBLE:     item = ItemType.DOUBLE; break;
      case DECIMAL128: item = ItemType.DECIMAL128; break;
      case STRING:     item = ItemType.STRING; break;
      case ARRAY:      item = ItemType.ARRAY; break;
      case DOCUMENT:   item = ItemType.OBJECT; break;
      default:         item = ItemType.ANY; break;
    }
    return new ExpressionStaticType(item, Quantifier.ONE);
  }
}
