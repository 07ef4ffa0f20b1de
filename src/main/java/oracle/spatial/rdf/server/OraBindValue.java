/*
 * Holds one RDF term used as a bound VALUES value, in the column form VALUE_$ rows use: a
 * value-type code, a name prefix and suffix, a literal type and language, and long literal text.
 * Static factories build it from a URI, a Java number or a literal string. The value id starts
 * null and can be filled in later with setValueId. toTripleAtom rebuilds a parse-tree constant
 * from the stored fields.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * Represents RDF terms that are included in a VALUE clause as bound values
 */
public class OraBindValue {

  /**
   * The four numeric kinds keep the Java value in its own field as well as its decimal text in
   * vnamePrefix.
   */
  public enum BvType {URI, INTEGER, LONG, FLOAT, DOUBLE, PLAIN_LIT, LANG_LIT, TYPED_LIT};
  
  /**
   * Selects which of the fields below are filled and how toTripleAtom reads them.
   */
  private BvType type;
  private Long valueId;
  /**
   * Type code such as UR, TL, PL or PL@, or CPLL, CPLL@ or CTLL when a literal is too long for
   * vnamePrefix.
   */
  private String valueType;
  private String vnamePrefix;
  private String vnameSuffix;
  private String litType;
  private String litLang;
  /**
   * Set only for over-long literals; vnamePrefix is then null, so exactly one of the two holds the
   * literal text.
   */
  private String litLong;
  private Integer intVal;
  private Long longVal;
  private Float floatVal;
  private Double doubleVal;

  /**
   * All instances come from the static factories; each argument maps one-to-one onto the field of
   * the same name.
   */
  private OraBindValue(BvType type, Long valueId, String valueType, String vnamePrefix, String vnameSuffix, 
      String litType, String litLang, String litLong, Integer intVal, Long longVal, Float floatVal, Double doubleVal) {
    this.type = type;
    this.valueId = valueId;
    this.valueType = valueType;
    this.vnamePrefix = vnamePrefix;
    this.vnameSuffix = vnameSuffix;
    this.litType = litType;
    this.litLang = litLang;
    this.litLong = litLong;
    this.intVal = intVal;
    this.longVal = longVal;
    this.floatVal = floatVal;
    this.doubleVal = doubleVal;
  }
  
  /**
   * Takes a primitive, so this setter can fill the id but never clear it back to null.
   */
  public void setValueId(long valueId) {
    this.valueId = valueId;
  }

  public BvType getType() {
    return this.type;
  }

  public Long getValueId() {
    return this.valueId;
  }

  public String getValueType() {
    return this.valueType;
  }

  /**
   * A null prefix or suffix is reported as an empty string, while the other getters pass null
   * through unchanged.
   */
  public String getVnamePrefix() {
    return this.vnamePrefix == null ? "" : this.vnamePrefix;
  }

  public String getVnameSuffix() {
    return this.vnameSuffix == null ? "" : this.vnameSuffix;
  }

  public String getLitType() {
    return this.litType;
  }

  public String getLitLang() {
    return this.litLang;
  }

  public String getLitLong() {
    return this.litLong;
  }

  public Integer getIntVal() {
    return this.intVal;
  }

  public Long getLongVal() {
    return this.longVal;
  }
  
  public Float getFloatVal() {
    return this.floatVal;
  }
  
  public Double getDoubleVal() {
    return this.doubleVal;
  }

  /**
   * The long literal is shown only by its length (0 when absent), so a 5000-character literal
   * prints as 5000 rather than its text.
   */
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("[");
    buf.append(this.type).append(" (").append(this.valueId).append("): ");
    buf.append(this.valueType).append(", ").append(this.vnamePrefix).append(", ").append(this.vnameSuffix).append(", ").append(this.litType).append(", ").append(this.litLang).append(", ");
    buf.append(this.litLong == null ? "0" : String.valueOf(this.litLong.length())).append(", ");
    buf.append(this.intVal).append(", ").append(this.longVal).append(", ").append(this.floatVal).append(", ").append(this.doubleVal);
    buf.append("]");
    return buf.toString();
  }
  
  /**
   * Converts this object to an ASTTripleAtom node.
   * 
   * @return the ASTTripleAtom constructed from this bind value
   */
  public ASTTripleAtom toTripleAtom() {
    // VALUES translation accepts a triple atom as a constant term. The type codes are 1 URI, 3
    // plain, 4 language-tagged and 5 typed.
    ASTTripleAtom node = new ASTTripleAtom(sparqlParseTreeConstants.JJTTRIPLEATOM);
    // Literal cases take vnamePrefix and fall back to litLong, matching createLiteral, which sets
    // exactly one of them.
    switch (type) {
      case URI:
        node.type = 1;
        // Joins prefix and suffix as split by createURI; a null suffix adds nothing.
        node.name = vnamePrefix + (vnameSuffix == null ? "" : vnameSuffix);
        break;
      case PLAIN_LIT:
        node.type = 3;
        node.name = (vnamePrefix != null) ? vnamePrefix : litLong;
        break;
      case LANG_LIT:
        node.type = 4;
        node.name = (vnamePrefix != null) ? vnamePrefix : litLong;
        node.litLang = litLang;
        break;
      case TYPED_LIT:
        node.type = 5;
        node.name = (vnamePrefix != null) ? vnamePrefix : litLong;
        node.litType = litType;
        break;
      // Numeric kinds become typed literals whose text comes from String.valueOf and whose
      // datatype is the XSD type of the Java value.
      case INTEGER:
        node.type = 5;
        node.name = String.valueOf(intVal);
        node.litType = "http://www.w3.org/2001/XMLSchema#int";
        break;
      case LONG:
        node.type = 5;
        node.name = String.valueOf(longVal);
        node.litType = "http://www.w3.org/2001/XMLSchema#long";
        break;
      // String.valueOf gives Java's float text, e.g. 1.5f becomes "1.5" and 1e10f becomes
      // "1.0E10".
      case FLOAT:
        node.type = 5;
        node.name = String.valueOf(floatVal);
        node.litType = "http://www.w3.org/2001/XMLSchema#float";
        break;
      case DOUBLE:
        node.type = 5;
        node.name = String.valueOf(doubleVal);
        node.litType = "http://www.w3.org/2001/XMLSchema#double";
        break;
      default:
        break;
    }
    return node;
  }

  /**
   * The suffix is the rest of the URI after the prefix chosen by valueNamePrefix; when that prefix
   * covers the whole URI, the suffix stays null.
   */
  public static OraBindValue createURI(String uri) {
    String vnamePrefix = QueryUtils.valueNamePrefix(uri, "UR");
    String vnameSuffix = null;
    if (vnamePrefix.length() < uri.length()) {
      vnameSuffix = uri.substring(vnamePrefix.length());
    }
    return new OraBindValue(OraBindValue.BvType.URI, null, "UR", vnamePrefix, vnameSuffix, null, null, null, null, null, null, null);
  }

  /**
   * For example, createInt(42) yields type code TL, prefix "42", litType xsd:int and intVal 42.
   */
  public static OraBindValue createInt(int intVal) {
    return new OraBindValue(OraBindValue.BvType.INTEGER, null, "TL", String.valueOf(intVal), null, 
        "http://www.w3.org/2001/XMLSchema#int", null, null, intVal, null, null, null);
  }

  public static OraBindValue createLong(long longVal) {
    return new OraBindValue(OraBindValue.BvType.LONG, null, "TL", String.valueOf(longVal), null,
        "http://www.w3.org/2001/XMLSchema#long", null, null, null, longVal, null, null);
  }

  public static OraBindValue createFloat(float floatVal) {
    return new OraBindValue(OraBindValue.BvType.FLOAT, null, "TL", String.valueOf(floatVal), null, 
        "http://www.w3.org/2001/XMLSchema#float", null, null, null, null, floatVal, null);
  }

  public static OraBindValue createDouble(double doubleVal) {
    return new OraBindValue(OraBindValue.BvType.DOUBLE, null, "TL", String.valueOf(doubleVal), null,
        "http://www.w3.org/2001/XMLSchema#double", null, null, null, null, null, doubleVal);
  }

  /**
   * A literal goes into litLong with a C-prefixed code only when termLen is strictly greater than
   * maxStrLen. With maxStrLen 4000, a plain literal of term length 4000 stays PL in vnamePrefix,
   * and one of 4001 becomes CPLL. For a kind other than the three literal kinds, valueType would
   * stay null, but the three public callers pass only literal kinds.
   */
  private static OraBindValue createLiteral(BvType litType, String literal, String lang, String type, int maxStrLen) {
    int termLen = QueryUtils.computeConstTermLen(literal, lang, type);
    String valueType = null;
    String vnamePrefix = null;
    String litLong = null;
    
    if (termLen > maxStrLen) {
      litLong = literal;
      switch (litType) {
        case PLAIN_LIT: valueType = "CPLL"; break;
        case LANG_LIT: valueType = "CPLL@"; break;
        case TYPED_LIT: valueType = "CTLL"; break;
        default: break;
      }
    } else {
      vnamePrefix = literal;
      switch (litType) {
        case PLAIN_LIT: valueType = "PL"; break;
        case LANG_LIT: valueType = "PL@"; break;
        case TYPED_LIT: valueType = "TL"; break;
        default: break;
      }
    }
    return new OraBindValue(litType, null, valueType, vnamePrefix, null, type, lang, litLong, null, null, null, null);
  }

  /**
   * The three public literal factories differ only in the kind and in whether a language or a
   * datatype is passed; the unused one is null.
   */
  public static OraBindValue createPlainLiteral(String literal, int maxStrLen) {
    return createLiteral(OraBindValue.BvType.PLAIN_LIT, literal, null, null, maxStrLen);
  }

  public static OraBindValue createLangLiteral(String literal, String lang, int maxStrLen) {
    return createLiteral(OraBindValue.BvType.LANG_LIT, literal, lang, null, maxStrLen);
  }

  public static OraBindValue createTypedLiteral(String literal, String type, int maxStrLen) {
    return createLiteral(OraBindValue.BvType.TYPED_LIT, literal, null, type, maxStrLen);
  }
}
