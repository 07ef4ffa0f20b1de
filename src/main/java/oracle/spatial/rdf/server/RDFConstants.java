/*
 * Holds the string and int constants shared by the RDF server's SQL generation. These are
 * namespace IRIs, value-type codes with their SQL IN lists, name suffixes, database function
 * names, format masks, length limits and table prefixes. Rdf4jFilterHandler, for one, builds its
 * function IRI from rdf4jshaclnsp and wraps xsdString in angle brackets. Every field is implicitly
 * public static final, and each is a compile-time constant, so javac inlines its value into using
 * classes; changing one means recompiling them too.
 */
package oracle.spatial.rdf.server;

public interface RDFConstants
{
  public static final String rdfnsp = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  public static final String rdfsnsp = "http://www.w3.org/2000/01/rdf-schema#";
  public static final String rdf4jshaclnsp = "http://rdf4j.org/shacl-extensions#";
  public static final String xsdnsp = "http://www.w3.org/2001/XMLSchema#";
  public static final String owlnsp = "http://www.w3.org/2002/07/owl#";
  public static final String dcnsp = "http://purl.org/dc/elements/1.1/";
  public static final String dctermsnsp = "http://purl.org/dc/terms/";

  /**
   * These namespaces are written out in full. oraextf, oraexta and orageonsp begin with
   * orardfnsp's text, and the five pg vertex, edge, label and property namespaces begin with
   * orapgnsp's, but none is built from them, so an edit to a base must be repeated in each.
   */
  public static final String orardfnsp = "http://xmlns.oracle.com/rdf/";
  public static final String oraextf = "http://xmlns.oracle.com/rdf/extensions/";
  public static final String oraexta = "http://xmlns.oracle.com/rdf/aggExtensions/";
  public static final String oramnsp = "http://xmlns.oracle.com/models/";
  public static final String oravmnsp = "http://xmlns.oracle.com/virtual_models/";
  public static final String orardbmnsp = "http://xmlns.oracle.com/rdb_models/";
  public static final String orapgnsp = "http://xmlns.oracle.com/pg/";
  public static final String pgndnsp = "http://xmlns.oracle.com/pg/vertex/";
  public static final String pgednsp = "http://xmlns.oracle.com/pg/edge/";
  public static final String pglbnsp = "http://xmlns.oracle.com/pg/label/";
  /**
   * This is the blank node label prefix from N-Triples and Turtle syntax, not an IRI like its
   * neighbours.
   */
  public static final String orabnnsp = "_:";
  public static final String pgndknsp = "http://xmlns.oracle.com/pg/property/vertex/";
  public static final String pgedknsp = "http://xmlns.oracle.com/pg/property/edge/";
  public static final String orageonsp = "http://xmlns.oracle.com/rdf/geo/";

  public static final String ORA_JENA_NS = "http://oracle.com/semtech#";

  /**
   * Its value is its own name rather than a namespace IRI.
   */
  public static final String ORACLE_SEM_OPT_NS =  "ORACLE_SEM_OPT_NS" ;

  /**
   * This holds the same text as rdf_type below, so either one can be used.
   */
  public static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type" ;

  public static final String OGC_SF_NS =  "http://www.opengis.net/ont/sf#" ;
  public static final String OGC_GML_NS =  "http://www.opengis.net/ont/gml#" ;
  public static final String OGC_GEOSPARQL_NS =  "http://www.opengis.net/ont/geosparql#" ;
  /**
   * Each OGC literal type equals OGC_GEOSPARQL_NS plus a local name, but it is spelled out and
   * will not follow a change to that namespace.
   */
  public static final String OGC_GML_31_TYPE      = "http://www.opengis.net/ont/geosparql#gmlLiteral";
  public static final String OGC_WKT_TYPE         = "http://www.opengis.net/ont/geosparql#wktLiteral";
  public static final String OGC_GEOJSON_TYPE     = "http://www.opengis.net/ont/geosparql#geoJSONLiteral";
  public static final String OGC_KML_TYPE         = "http://www.opengis.net/ont/geosparql#kmlLiteral";
  /**
   * Both values begin with orageonsp's text, as do ORA_UOM_NSP and ORAGEO_SRID_NS, yet none of
   * them is derived from it.
   */
  public static final String ORA_GML_31_TYPE     = "http://xmlns.oracle.com/rdf/geo/GML31Literal";
  public static final String ORA_WKT_TYPE        = "http://xmlns.oracle.com/rdf/geo/WKTLiteral";
     // uom namespace
  public static final String ORA_UOM_NSP         = "http://xmlns.oracle.com/rdf/geo/uom/" ;
  public static final String QUDT_UNIT_NS          = "http://qudt.org/vocab/unit/";
    // srid namespace
  public static final String ORAGEO_SRID_NS       = "http://xmlns.oracle.com/rdf/geo/srid/" ;
  public static final String EPSG_SRID_NS         = "http://www.opengis.net/def/crs/EPSG/0/" ;
  /**
   * This CRS84 IRI sits under the OGC path and does not begin with EPSG_SRID_NS.
   */
  public static final String EPSG_DEFAULT_SRID_URI = "http://www.opengis.net/def/crs/OGC/1.3/CRS84";

  /**
   * These full XSD literals are not built from xsdnsp; xsdDecimal holds the same text as
   * xsd_decimal, which is.
   */
  public static final String xsdDecimal = "http://www.w3.org/2001/XMLSchema#decimal";
  public static final String xsdDouble = "http://www.w3.org/2001/XMLSchema#double";
  public static final String xsdInteger = "http://www.w3.org/2001/XMLSchema#integer";
  public static final String xsdFloat =  "http://www.w3.org/2001/XMLSchema#float";
  public static final String xsdInt = "http://www.w3.org/2001/XMLSchema#int";
  public static final String xsdNonPositiveInteger = "http://www.w3.org/2001/XMLSchema#nonPositiveInteger";
  public static final String xsdNegativeInteger = "http://www.w3.org/2001/XMLSchema#negativeInteger";
  public static final String xsdLong = "http://www.w3.org/2001/XMLSchema#long";
  public static final String xsdShort = "http://www.w3.org/2001/XMLSchema#short";
  public static final String xsdByte = "http://www.w3.org/2001/XMLSchema#byte";
  public static final String xsdNonNegativeInteger = "http://www.w3.org/2001/XMLSchema#nonNegativeInteger";
  public static final String xsdUnsignedLong =  "http://www.w3.org/2001/XMLSchema#unsignedLong";
  public static final String xsdUnsignedInt = "http://www.w3.org/2001/XMLSchema#unsignedInt";
  public static final String xsdUnsignedShort = "http://www.w3.org/2001/XMLSchema#unsignedShort";
  public static final String xsdUnsignedByte = "http://www.w3.org/2001/XMLSchema#unsignedByte";
  public static final String xsdPositiveInteger  = "http://www.w3.org/2001/XMLSchema#positiveInteger";
  public static final String xsdBoolean = "http://www.w3.org/2001/XMLSchema#boolean";
  public static final String xsdString = "http://www.w3.org/2001/XMLSchema#string";
  public static final String xsdDate = "http://www.w3.org/2001/XMLSchema#date";
  public static final String xsdTime = "http://www.w3.org/2001/XMLSchema#time";
  public static final String xsdDateTime = "http://www.w3.org/2001/XMLSchema#dateTime";

  /**
   * Concatenating constants still yields compile-time constants, so these stay usable as switch
   * labels and annotation values.
   */
  public static final String rdf_Statement =  rdfnsp+"Statement" ;
  public static final String rdf_subject = rdfnsp+"subject" ;
  public static final String rdf_predicate  = rdfnsp+"predicate" ;
  public static final String rdf_object  = rdfnsp+"object" ;
  public static final String rdf_Property = rdfnsp+"Property" ;
  public static final String rdf_type = rdfnsp+"type";
  /**
   * This is a regular expression, not an IRI. For example, rdfnsp followed by "_12" matches it,
   * and because of the star the bare rdfnsp followed by "_" matches too.
   */
  public static final String rdf_liN_regexp = rdfnsp+"_[0-9]*";

  public static final String rdfs_CMP =  rdfsnsp+"ContainerMembershipProperty";
  public static final String rdfs_domain = rdfsnsp+"domain";
  public static final String rdfs_range = rdfsnsp+"range";
  public static final String rdfs_Resource =  rdfsnsp + "Resource";

  public static final String xsd_decimal = xsdnsp+"decimal";
//Property Graph specific constants.
  public static final String pgkey= orapgnsp + "property/";
  public static final String pgndlk =  orapgnsp+"property/vertex/label";
  public static final String pgndik = orapgnsp+"property/vertex/id";
  public static final String pgedlk =  orapgnsp+"property/edge/label";
  public static final String pgedik =  orapgnsp+"property/edge/id";

  /**
   * Each suffix from prefix_Suffix through termSuffix has a twin in the v_ group below with the
   * same stem, for example litLangSuffix "$RDFLANG" and v_litLangSuffix "LANGUAGE_TYPE".
   */
  public static final String prefix_Suffix = "$_PREFIX" ;
  public static final String suffix_Suffix = "$_SUFFIX" ;
  public static final String valTypeSuffix =  "$RDFVTYP" ;
  public static final String longLitSuffix =  "$RDFCLOB" ;
  public static final String litTypeSuffix = "$RDFLTYP" ;
  public static final String litLangSuffix =  "$RDFLANG" ;
  public static final String valueIdSuffix = "$RDFVID" ;
  public static final String ordNumSuffix = "$RDFONUM" ;
  public static final String ordDateSuffix = "$RDFODTE" ;
  public static final String ordTypeSuffix = "$RDFOTYP" ;
  public static final String termSuffix = "$RDFTERM" ;
  /**
   * srtSuffix and clTermSuffix have no v_ twin.
   */
  public static final String srtSuffix = "$SRT" ;
  public static final String clTermSuffix = "$RDFCLBT" ;
  public static final String pgValueSuffix = "" ;
  public static final String pgRowNum = "PG$ROWNUM" ;

  public static final String v_vname = "VALUE_NAME" ;
  public static final String v_prefix_Suffix = "VNAME_PREFIX" ;
  public static final String v_suffix_Suffix = "VNAME_SUFFIX" ;
  public static final String v_valTypeSuffix =  "VALUE_TYPE" ;
  public static final String v_longLitSuffix =  "LONG_VALUE" ;
  public static final String v_litTypeSuffix = "LITERAL_TYPE" ;
  public static final String v_litLangSuffix =  "LANGUAGE_TYPE" ;
  public static final String v_valueIdSuffix = "VALUE_ID" ;
  public static final String v_ordNumSuffix = "ORDER_NUM" ;
  public static final String v_ordDateSuffix = "ORDER_DATE" ;
  public static final String v_ordTypeSuffix = "ORDER_TYPE" ;
  public static final String v_termSuffix = "RDFTERM" ;

  /**
   * The three suffixes differ only in their last letter: S for subject, P for predicate, O for
   * object.
   */
  public static final String v_subjSuffix = "_S";
  public static final String v_predSuffix = "_P";
  public static final String v_objSuffix = "_O";
  public static final String v_rawNumber = "RAW_NUMBER";

  /**
   * Each code appears in the matching list below: "URI" in URI_TYPES, "LIT" in PLAIN_LIT_TYPES and
   * ALL_LIT_TYPES, and "BLN" in BLN_TYPES.
   */
  public static final String valTypeCodeURI  =  "URI";
  public static final String valTypeCodeLit = "LIT";
  public static final String valTypeCodeBlankNode = "BLN";

  /**
   * Each list is quoted and parenthesized so it can follow SQL IN directly. ALL_LIT_TYPES is the
   * union of PLAIN_LIT_TYPES and TYPED_LIT_TYPES plus the three '@' forms PL@, PLL@ and CPLL@.
   */
  public static final String PLAIN_LIT_TYPES = "('PL','PLL','LIT','CPLL')" ;
  public static final String TYPED_LIT_TYPES = "('TL','TLL','CTLL')" ;
  public static final String  ALL_LIT_TYPES = "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')";
  public static final String URI_TYPES =  "('UR','URI')" ;
  public static final String BLN_TYPES =  "('BL','BLN','BN')" ;

  public static final String VDOL_VID_IDX = "C_PK_VID";
  public static final String GID_COL = "G_ID";
  public static final String MID_COL = "MODEL_ID";
  public static final String SID_COL = "START_NODE_ID";
  public static final String PID_COL = "P_VALUE_ID";
  public static final String CID_COL = "CANON_END_NODE_ID";
  public static final String OID_COL = "END_NODE_ID";

  /**
   * These are schema-qualified SQL function names, spliced into generated SQL as text.
   */
  public static final String VNAME_VC_FUNC = "MDSYS.SDO_RDF.VNAME";
  public static final String VTYPE_VC_FUNC = "MDSYS.SDO_RDF.VTYPE";
  public static final String VNPFX_VC_FUNC = "MDSYS.SDO_RDF.VNPFX";
  public static final String VNSFX_VC_FUNC = "MDSYS.SDO_RDF.VNSFX";
  public static final String LTYPE_VC_FUNC = "MDSYS.SDO_RDF.LTYPE";
  public static final String LATAG_VC_FUNC = "MDSYS.SDO_RDF.LATAG";
  public static final String ONUM_VC_FUNC = "MDSYS.SDO_RDF.GETV$NUMERICVAL";
  public static final String ODATE_VC_FUNC = "MDSYS.SDO_RDF.GETV$DATETIMETZVAL";

  /**
   * The doubled quotes survive string concatenation into SQL; once the database parses the
   * literal, the argument reads NLS_Numeric_Characters='.,', giving a period as decimal mark and a
   * comma as group separator.
   */
  public static final String NLS_NUM_CHAR_ARG = "'NLS_Numeric_Characters=''.,'''";
  /**
   * 'TM9' is the text-minimum number format, which prints only as many digits as the value needs.
   */
  public static final String DEFAULT_NUM_FMT = "'TM9'";
  /**
   * S allows a signed year, "T" is a quoted literal letter, FF9 gives nine fractional-second
   * digits, and TZH:TZM gives the zone offset.
   */
  public static final String DATETIME_FMT = "'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'";
  public static final String DATE_FMT = "'SYYYY-MM-DDTZH:TZM'";
  public static final String DEFAULT_TZ = "'Z'";
  /**
   * This is a NULL typed as CLOB, rather than an untyped NULL.
   */
  public static final String NULL_CLOB = "TO_CLOB(NULL)";


  /**
   * These names are lowercase, unlike the MDSYS ones above; unquoted SQL identifiers match
   * regardless of case.
   */
  public static final String RDFT_VC_FUNC = "sem_apis.compose_rdf_term" ;
  public static final String NUMBER_FUNC = "sem_apis.getV$NumericVal" ;

  public static final String NETWORK_STORAGE_FORM_ESC = "ESC" ;
  public static final String NETWORK_STORAGE_FORM_UNESC = "UNESC" ;
  public static final String NETWORK_OLS_POLICY_COLNAME_CTXT1 = "CTXT1" ;

  /**
   * These match the database's VARCHAR2 limits: 4000 bytes in standard mode and 32767 when
   * extended string sizes are on.
   */
  public static final int   DB_EXTENDED_VC_LEN     =  32767;
  public static final int   DB_STANDARD_VC_LEN     =  4000;
  public static final int   OJVM_MAX_VC_SIZE      =  16383; // constants for ojvm varchar lengths
  /**
   * The chunk size stays below OJVM_MAX_VC_SIZE, leaving 383 characters of headroom in each piece.
   */
  public static final int   OJVM_VC_CHUNK_SIZE     = 16000;


  /**
   * Each prefix ends in an underscore; SPM_SEPARATOR is a separate single character.
   */
  public final static String SVP_TABLE_PFX ="RDF_XT$SVP_" ;
  public final static String MVP_TABLE_PFX = "RDF_XT$MVP_" ;
  public final static String PCN_TABLE_PFX = "RDF_XT$PCN_" ;
  public final static String SPM_SEPARATOR = "+" ;

  /**
   * These model type codes are one-character Strings, not chars, so they compare with equals.
   */
  public final static String RDF_VIEW_MODEL_TYPE  = "D" ; // Model type code 'D'
  public final static String VIRTUAL_MODEL_TYPE  = "V" ;  // Model type code 'V'
  public final static String REGULAR_MODEL_TYPE  = "M" ;  // Model type code 'M'
  public final static String RDFCTX_MODEL_TYPE  = "X" ;  // Model type code 'X'

  /**
   * The two prefixes differ only in their first letter, so names generated from one cannot collide
   * with names from the other.
   */
  public final static String GEN_ORDER_BY_EXPR_VAR_PFX = "A$" ;
  public final static String GEN_AGG_EXPR_VAR_PFX = "E$" ;
}
