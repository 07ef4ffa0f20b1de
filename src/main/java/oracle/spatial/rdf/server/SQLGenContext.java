package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.rdfddl.RdfDdlParser;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * The settings and the dataset of one translation, read by every part of the translator. The
 * switches default to off, the network to the default one (tables MDSYS.RDF_VALUE$,
 * MDSYS.RDF_MODEL$ and MDSYS.RDF_LINK$). setDataset looks the models and graphs up over conn;
 * the value IDs of the query's terms are looked up there as well (see TriplesBlock.Element).
 */
public class SQLGenContext {

  // ---- the database and the RDF network ----
  public Connection conn = null;
  public String clnNetworkOwner = "MDSYS";
  public String clnNetworkName = null;
  /** Prefix of the network's table names: VALUE$, MODEL$ and LINK$ follow it. */
  public String clnPfxForRdfObjName = "MDSYS.RDF_";
  /** How the network stores values: RDFConstants.NETWORK_STORAGE_FORM_ESC or _UNESC. */
  public String networkStorageForm = RDFConstants.NETWORK_STORAGE_FORM_ESC;
  public int networkMaxStringSize = RDFConstants.DB_STANDARD_VC_LEN;
  /** A values table to use in place of the network's. */
  public String localValues = null;

  // ---- the dataset (setDataset) ----
  public String[] models = new String[0];
  public String[] defaultModels = new String[0];
  public long[] defaultMIDs = new long[0];
  public List<String> defaultGraphList = new ArrayList<String>();
  public List<String> namedGraphsList = new ArrayList<String>();
  public long[] defaultGIDs = null;
  public long[] namedGIDs = null;
  /** The link rows of the default graph and of the named graphs, as SQL queries. */
  public String defaultGraph = null;
  public String namedGraphs = null;
  /** IRIs to their value IDs, for the IRIs looked up so far. */
  public Map<String, String> URImap = new HashMap<String, String>();
  public boolean allGraphsDefault = false;
  public boolean nonEmptyNamed = false;
  public String optDistinctGQuery = null;
  public String vmViewName = null;
  public String vmDefault = null;
  public String vmNamed = null;
  public boolean isRdfVWModel = false;
  /** The mapping of the RDF view model (isRdfVWModel): its RMAPs and TMAPs, as parsed. */
  public RdfDdlParser rdfViewMap = null;
  public boolean isPGQuery = false;
  public String asOfClause = null;
  public String minLabel = "";
  public int srid = 0;

  // ---- bit sets: contextFlags 1 and 2 (how the triples' CTXT2 labels must agree), 4 (default
  // graph in graph queries), 8 (in-memory virtual model) ----
  public int contextFlags = 0;
  public int finalValJoinFlag = 0;
  public int ngJoinFlags = 0;
  public int lexJoinFlags = 0;
  public int optJoinFlags = 0;

  // ---- projection ----
  /** Flat indexes (variable * components + component) of the top-level columns wanted. */
  public int[] pIDs = new int[0];
  public boolean rdfTermsOnly = false;
  public boolean plusRDFTerms = false;
  public boolean vcTerms = false;
  public boolean projectOrderCols = false;
  public boolean unescapeResults = false;
  public boolean hashVids = false;

  // ---- filters and expressions ----
  /** Filter functions by name or IRI: their SQL builders, and their result types. */
  public Map<String, FilterFuncHandler> funcHandMap = new HashMap<String, FilterFuncHandler>();
  public Map<String, Integer> funcTypeMap = new HashMap<String, Integer>();
  public boolean useExactForExpr = false;
  public boolean useExactValue = false;
  public boolean clobAggSupport = false;
  public boolean clobExpSupport = false;
  public boolean noTC = false;
  public boolean rdftStrExp = false;
  public boolean noRdftStrExp = false;
  public boolean unescapeStrFunc = false;
  public boolean unescapeOraStrFunc = false;
  public boolean allowUnDefVarsInExpr = false;
  public boolean strictAggCard = false;
  public boolean aggValPushDown = false;
  public boolean allRejectFilter = false;
  public boolean useBindValues = false;

  // ---- hints and query options ----
  public boolean useOldHintGenerator = false;
  public boolean useAutoHints = false;
  public boolean useAutoLinkHints = false;
  public boolean useAutoValueHints = false;
  public String optParamHint = null;
  public String jenaFSHint = null;
  public String queryOptions = "";
  public int optionsFlag = 0;
  public boolean useBloomFilter = false;
  public boolean dmpSQL = false;

  // ---- switches of single rewrites ----
  public boolean disableClobRDFTOpt = false;
  public boolean disableGMVOpt = false;
  public boolean disableInLineRDFT = false;
  public boolean disableLatPPOpt = false;
  public boolean disableLocalLexFilterOpt = false;
  public boolean disableNoMerge = false;
  public boolean disableNoSwap = false;
  public boolean disableNotExists = false;
  public boolean disableNullExprJoin = false;
  public boolean disableNullJoin = false;
  public boolean disableRowNumOpt = false;
  public boolean disableSPPOpt = false;
  public boolean disableSelExprNoMerge = false;
  public boolean disableValueNoSwap = false;
  public boolean disableVidLexOpt = false;
  public boolean enableNoMerge = false;
  public boolean enableSubNoMerge = false;
  public boolean enableSubNoSwap = false;
  public boolean distinctPdwn = false;
  public boolean inlineClobSubQ = false;
  public boolean jenaOrderByWorkaround = false;
  public boolean serviceJoinPushDown = false;
  public boolean topDownOpt = false;

  // ---- property paths ----
  public boolean allowPPDup = false;
  public boolean strictPPNodeSet = false;
  public boolean startPPOpt = false;
  public boolean forceLatPPOpt = false;
  public boolean lateralPPOptEnabled = false;
  public boolean lateralPPRangeOptEnabled = false;
  public boolean lateralPPSpmEnabled = false;
  public String precompIdxName = null;
  public int precompIdxID = 0;
  public String idxStatus = null;

  // ---- subject-property matrix (SPM) tables: none unless given ----
  public boolean spmUsedInQuery = false;
  public boolean spmPPEnabled = false;
  public boolean spmAllowText = false;
  public boolean spmValueProjEnabled = false;
  public boolean spmValuesEnabled = false;
  public boolean preferPcn = false;
  public int minSvpClusterSize = 1;
  public Map<String, Set<String>> spmTabColMap = new HashMap<String, Set<String>>();
  public Map<String, Set<String>> svpPropSetMap = new HashMap<String, Set<String>>();
  public Map<String, Set<String>> svpValuePropSetMap = new HashMap<String, Set<String>>();
  public Set<String> svpSubjValTabs = new HashSet<String>();
  public Map<String, Set<String>> mvpPropSetMap = new HashMap<String, Set<String>>();
  public Set<String> mvpSubjValTabs = new HashSet<String>();
  public Set<String> mvpObjValTabs = new HashSet<String>();
  public Map<String, Set<String>> pcnValuePropSetMap = new HashMap<String, Set<String>>();
  public Set<String> pcnSubjValTabs = new HashSet<String>();
  public List<Map.Entry<String, List<String>>> sortedPcnPropList =
    new ArrayList<Map.Entry<String, List<String>>>();

  /** Numeric types whose canonical form is xsd:decimal. */
  static final Set<String> DECIMAL_TYPES = new HashSet<String>(Arrays.asList(
    RDFConstants.xsdDecimal, RDFConstants.xsdInteger, RDFConstants.xsdInt, RDFConstants.xsdLong,
    RDFConstants.xsdShort, RDFConstants.xsdByte, RDFConstants.xsdNonPositiveInteger,
    RDFConstants.xsdNegativeInteger, RDFConstants.xsdNonNegativeInteger,
    RDFConstants.xsdPositiveInteger, RDFConstants.xsdUnsignedLong, RDFConstants.xsdUnsignedInt,
    RDFConstants.xsdUnsignedShort, RDFConstants.xsdUnsignedByte));

  /**
   * The functions that Filter leaves to a handler, by name (built-ins) or IRI, with the kind of
   * their result (see Filter).
   */
  {
    register(new Rdf4jFilterHandler(this), 11, Rdf4jFilterHandler.RDF4J_DATATYPE);
    FilterFuncHandler strings = new StringFilterHandler(this);
    register(strings, 11, StringFilterHandler.CONTAINS_FUNC, StringFilterHandler.STRSTARTS_FUNC,
             StringFilterHandler.STRENDS_FUNC, StringFilterHandler.ORASTR_CONTAINS,
             StringFilterHandler.ORASTR_STRSTARTS, StringFilterHandler.ORASTR_STRENDS);
    register(strings, 10, StringFilterHandler.STRLEN_FUNC, StringFilterHandler.ORASTR_STRLEN,
             StringFilterHandler.ORASTR_INSTR);
    register(strings, 21, StringFilterHandler.SUBSTR_FUNC, StringFilterHandler.UCASE_FUNC,
             StringFilterHandler.LCASE_FUNC, StringFilterHandler.CONCAT_FUNC,
             StringFilterHandler.ENCODE_FOR_URI_FUNC, StringFilterHandler.STRBEFORE_FUNC,
             StringFilterHandler.STRAFTER_FUNC);
    register(strings, 8, StringFilterHandler.ORASTR_SUBSTR, StringFilterHandler.ORASTR_UCASE,
             StringFilterHandler.ORASTR_LCASE, StringFilterHandler.ORASTR_STRBEFORE,
             StringFilterHandler.ORASTR_STRAFTER, StringFilterHandler.ORASTR_CONCAT,
             StringFilterHandler.ORASTR_LTRIM, StringFilterHandler.ORASTR_RTRIM);
    FilterFuncHandler text = new TextFilterHandler(this);
    register(text, 11, TextFilterHandler.ORATXT_CONTAINS, TextFilterHandler.ORATXT_LIKE);
    register(text, 10, TextFilterHandler.ORATXT_SCORE);
    register(text, 8, TextFilterHandler.ORATXT_TEXTSNIP);
  }

  private void register(FilterFuncHandler handler, int kind, String... names) {
    for (String name : names) {
      funcHandMap.put(name, handler);
      funcTypeMap.put(name, kind);
    }
  }

  /** Value IDs by term, null for a term the network does not hold. */
  private final Map<String, Long> valueIDs = new HashMap<String, Long>();

  /**
   * Sets the dataset: the models queried, the graphs of the default graph (FROM) and the named
   * graphs (FROM NAMED), with their IDs, and the link rows each covers. Without FROM the default
   * graph is the unnamed one (all graphs when allGraphsDefault is set); without FROM NAMED every
   * named graph of the models. A graph the network does not hold gets ID 0, which matches nothing.
   *
   * @throws RDFException for a model the network does not have, or a database error
   */
  public void setDataset(String[] models, List<String> defaultGraphs, List<String> namedGraphs)
    throws RDFException {
    try {
      this.models = models;
      defaultModels = models;
      defaultMIDs = new long[models.length];
      try (PreparedStatement ps = conn.prepareStatement(
             "SELECT MODEL_ID FROM " + clnPfxForRdfObjName + "MODEL$ WHERE MODEL_NAME = ?")) {
        for (int i = 0; i < models.length; i++) {
          ps.setString(1, models[i]);
          try (ResultSet rs = ps.executeQuery()) {
            if (!rs.next())
              throw new RDFException("Unknown RDF model " + models[i]);
            defaultMIDs[i] = rs.getLong(1);
          }
        }
      }
      defaultGraphList = defaultGraphs;
      namedGraphsList = namedGraphs;
      defaultGIDs = graphIDs(defaultGraphs);
      namedGIDs = graphIDs(namedGraphs);
    }
    catch (SQLException e) {
      throw new RDFException(e.getMessage(), e);
    }
    String links = "SELECT * FROM " + clnPfxForRdfObjName + "LINK$ WHERE MODEL_ID IN " +
      inList(defaultMIDs);
    defaultGraph = links + (defaultGIDs.length > 0 ? " AND G_ID IN " + inList(defaultGIDs) :
                            allGraphsDefault ? "" : " AND G_ID IS NULL");
    this.namedGraphs = links + (namedGIDs.length > 0 ? " AND G_ID IN " + inList(namedGIDs) :
                                " AND G_ID IS NOT NULL");
  }

  private long[] graphIDs(List<String> graphs) throws SQLException {
    long[] ids = new long[graphs.size()];
    for (int i = 0; i < ids.length; i++) {
      ASTTripleAtom iri = new ASTTripleAtom(sparqlParseTreeConstants.JJTTRIPLEATOM);
      iri.type = 1;
      iri.name = graphs.get(i);
      Long id = getValueID(iri);
      ids[i] = id == null ? 0 : id;
    }
    return ids;
  }

  private static String inList(long[] ids) {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < ids.length; i++)
      sb.append(i > 0 ? "," : "").append(ids[i]);
    return sb.append(")").toString();
  }

  /**
   * The canonical value ID of an IRI (atom type 1) or a literal (types 2 to 5) in the network's
   * values table: that of the term as written, else that of its canonical form (numbers but
   * xsd:double and xsd:float as xsd:decimal, xsd:string as a plain literal); null when the
   * network holds neither. An IRI found is entered in URImap.
   */
  Long getValueID(ASTTripleAtom term) throws SQLException {
    String key = term.type + "|" + term.name + "|" + term.litType + "|" + term.litLang;
    if (valueIDs.containsKey(key))
      return valueIDs.get(key);
    String litType = term.type == 3 || term.type == 4 ? null : term.litType;
    Long id = lookUp(term.type == 1, term.name, litType, term.litLang);
    if (id == null && litType != null) {
      String canonType = DECIMAL_TYPES.contains(litType) ? RDFConstants.xsdDecimal :
        RDFConstants.xsdString.equals(litType) ? null : litType;
      if (!litType.equals(canonType))
        id = lookUp(false, term.name, canonType, term.litLang);
    }
    valueIDs.put(key, id);
    if (id != null && term.type == 1)
      URImap.put(term.name, id.toString());
    return id;
  }

  private Long lookUp(boolean iri, String name, String litType, String lang) throws SQLException {
    String sql = "SELECT NVL(CANON_ID, VALUE_ID) FROM " + clnPfxForRdfObjName +
      "VALUE$ WHERE VALUE_NAME = ? AND VALUE_TYPE IN " +
      (iri ? RDFConstants.URI_TYPES : RDFConstants.ALL_LIT_TYPES + " AND LITERAL_TYPE " +
       (litType == null ? "IS NULL" : "= ?") + " AND LANGUAGE_TYPE " + (lang == null ? "IS NULL" : "= ?"));
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      int i = 1;
      ps.setString(i++, name);
      if (!iri && litType != null)
        ps.setString(i++, litType);
      if (!iri && lang != null)
        ps.setString(i, lang);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getLong(1) : null;
      }
    }
  }
}
