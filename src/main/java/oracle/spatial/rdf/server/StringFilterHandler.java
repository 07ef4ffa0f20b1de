/*
 * Translates the SPARQL string built-ins and the orardf string functions into Oracle SQL
 * expression text. genSQL gets one String[] per argument, holding pieces of an RDF term: the value
 * in element 0, the term type in 1, what the code labels lang and datatype in 4 and 5, a part
 * passed in MDSYS.RDF_CLOBS in 6, and the canonical form in 10. For each SPARQL function, flags on
 * the shared SQLGenContext pick one of three strategies: sem_apis list functions, inline CASE
 * expressions, or mdsys.sdo_rdf functions over the canonical form. The inline paths use
 * unEscValue, wrapEsc and argCompatible to build escape-aware, type-checked SQL.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.List;

/**
 * The FilterFunction handler for the SPARQL String filter expression.
 */
public class StringFilterHandler implements FilterFuncHandler{
  /**
   * genSQL matches funcName against these with String.equals, so a name must match exactly,
   * including case.
   */
  public static final String CONTAINS_FUNC       = "CONTAINS";
  public static final String STRLEN_FUNC         = "STRLEN";
  public static final String UCASE_FUNC          = "UCASE";
  public static final String LCASE_FUNC          = "LCASE";
  public static final String STRSTARTS_FUNC      = "STRSTARTS";
  public static final String STRENDS_FUNC        = "STRENDS";
  public static final String SUBSTR_FUNC         = "SUBSTR";
  public static final String CONCAT_FUNC         = "CONCAT";
  public static final String ENCODE_FOR_URI_FUNC = "ENCODE_FOR_URI";
  public static final String STRBEFORE_FUNC      = "STRBEFORE";
  public static final String STRAFTER_FUNC       = "STRAFTER";

  // Oracle string functions
  public static final String ORASTR_STRLEN       = "http://xmlns.oracle.com/rdf/strlen";
  /**
   * These are the orardf function URIs. Each of their genSQL branches works on one chosen element
   * of each argument, and every branch except concat throws RDFException when given too many
   * arguments.
   */
  public static final String ORASTR_SUBSTR       = "http://xmlns.oracle.com/rdf/substr";
  public static final String ORASTR_UCASE        = "http://xmlns.oracle.com/rdf/ucase";
  public static final String ORASTR_LCASE        = "http://xmlns.oracle.com/rdf/lcase";
  public static final String ORASTR_STRSTARTS    = "http://xmlns.oracle.com/rdf/strstarts";
  public static final String ORASTR_STRENDS      = "http://xmlns.oracle.com/rdf/strends";
  public static final String ORASTR_CONTAINS     = "http://xmlns.oracle.com/rdf/contains";
  public static final String ORASTR_INSTR        = "http://xmlns.oracle.com/rdf/instr";
  public static final String ORASTR_STRBEFORE    = "http://xmlns.oracle.com/rdf/strbefore";
  public static final String ORASTR_STRAFTER     = "http://xmlns.oracle.com/rdf/strafter";
  public static final String ORASTR_CONCAT       = "http://xmlns.oracle.com/rdf/concat";
  public static final String ORASTR_LTRIM        = "http://xmlns.oracle.com/rdf/ltrim";
  public static final String ORASTR_RTRIM        = "http://xmlns.oracle.com/rdf/rtrim";

  // use functions on varchar2 list
  public static final String CONTAINS_OP         = "sem_apis.sparql_contains"; // varchar2 list
  /**
   * These functions are used when ctx.clobExpSupport is set. The one-argument ones take elements 1
   * to 6 as separate parameters. The two-argument ones and CONCAT_OP take parallel collections
   * built from those elements of every argument.
   */
  public static final String STRLEN_OP           = "sem_apis.sparql_strlen";   // varchar2 list
  public static final String UCASE_OP            = "sem_apis.sparql_ucase";    // varchar2 list
  public static final String LCASE_OP            = "sem_apis.sparql_lcase";    // varchar2 list
  public static final String SUBSTR_OP           = "sem_apis.sparql_substr";   // varchar2 list
  public static final String STRBEFORE_OP        = "sem_apis.sparql_strbefore"; // varchar2 list
  public static final String STRAFTER_OP         = "sem_apis.sparql_strafter";  // varchar2 list
  public static final String CONCAT_OP           = "sem_apis.sparql_concat";   // varchar2 list
  public static final String STRSTARTS_OP        = "sem_apis.sparql_strstarts";
  public static final String STRENDS_OP          = "sem_apis.sparql_strends";
  /**
   * Re-escapes a result computed from unescape_rdf_value output. It is used in the first branch of
   * most wrapEsc calls, so that the escaped and unescaped paths return values of the same form.
   */
  public static final String ESC_FUNC            = "sem_apis.escape_rdf_value";

  // use native Oracle function for SPARQL
  public static final String ENCODE_FOR_URI_OP   = "mdsys.sdo_rdf.sparql_encode_for_uri";

  // use functions that has varchar2 list, clob list
  public static final String SUBSTR_VC_RDFT_OP   = "mdsys.sdo_rdf.sparql_substr";
  /**
   * These are used on the third path of each SPARQL function, called with element 10 of each
   * argument plus the shared flag arguments.
   */
  public static final String UCASE_VC_RDFT_OP    = "mdsys.sdo_rdf.sparql_ucase";
  public static final String LCASE_VC_RDFT_OP    = "mdsys.sdo_rdf.sparql_lcase";
  public static final String STRBEFORE_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_strbefore";
  public static final String STRAFTER_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_strafter";
  public static final String REPLACE_VC_RDFT_OP  = "mdsys.sdo_rdf.sparql_replace";
  public static final String CONCAT_VC_RDFT_OP   = "mdsys.sdo_rdf.sparql_concat";
  public static final String CONTAINS_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_contains";
  public static final String STRLEN_VC_RDFT_OP   = "mdsys.sdo_rdf.sparql_strlen";
  public static final String STRSTARTS_VC_RDFT_OP= "mdsys.sdo_rdf.sparql_strstarts";
  public static final String STRENDS_VC_RDFT_OP  = "mdsys.sdo_rdf.sparql_strends";

  /**
   * This is a SQL literal holding one backslash. wrapEsc tests each operand for it to decide
   * whether the unescaping path is needed.
   */
  public static final String ESC_CHAR = "'\\'";

  /**
   * INSTRB counts in bytes, so the inline CONTAINS, STRBEFORE and STRAFTER paths compare byte
   * positions, while STRSTARTS and STRENDS use INSTRC, which counts characters.
   */
  public static final String INSTR_FUNC = "INSTRB";

  /**
   * This is the only state the handler keeps. genSQL reads its flags on each call, so changes made
   * to the context after construction affect later calls.
   */
  private SQLGenContext ctx;

  /**
   * Takes the context whose flags drive every later genSQL call.
   */
  public StringFilterHandler(SQLGenContext context) {
    ctx = context;
  }

  /**
   * Builds the SQL for funcName. Each if-block compares against a different constant, so at most
   * one block sets op, and an unmatched name returns the empty string. args.get(i) must have as
   * many elements as the chosen path indexes, up to element 10. const_params is only searched for
   * NESTED_INPUT=TRUE. The RDFException comes from the argument-count checks and from a wrapped
   * SQLException on the version check.
   */
  @Override
  public String genSQL(List<String[]> args, String funcName, String const_params) 
    throws RDFException {
    // This stays empty when no branch below matches, and genSQL returns it unchanged.
    String op = "";
    // The flag becomes "0" when string-function unescaping is off or the network stores values
    // unescaped. It is appended as a plain SQL argument to most generated calls.
    String useVarchar = "1"; // consider only varchar by default
    if(!ctx.unescapeStrFunc || ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC)) {
      useVarchar = "0";
    }
    // compose_rdf_term with flag 0 is used for exact expressions. Without useExactForExpr, the
    // code switches to compose_canon_term and sets compose_canon_flag to "1". The second flag
    // simply mirrors useVarchar.
    String compose = "sem_apis.compose_rdf_term";
    String compose_canon_flag = "0";
    String compose_canon_flag2 = useVarchar;
    if(!ctx.useExactForExpr) {
      compose = "sem_apis.compose_canon_term";
      compose_canon_flag = "1";
    }
    // This is appended after the max-length argument on the mdsys.sdo_rdf calls and the encode
    // call, as the named option NO_TC=T.
    String no_tc = "";
    if (ctx.noTC) {
      no_tc = ", options=>'NO_TC=T'";
    }

    // Nested input forces the mdsys.sdo_rdf path unless ctx.noRdftStrExp overrides it. This is why
    // every middle branch tests (!nested_input || noRdftStrExp).
    boolean nested_input = const_params.contains("NESTED_INPUT=TRUE");
    // This is the collection type that wraps element 2 in the clob path and element 10 in the
    // mdsys.sdo_rdf path.
    String maxVCListType = QueryUtils.getMaxVCArrayType(ctx);

    // For CONTAINS, the three paths are tried in order: clobExpSupport, then inline SQL unless
    // rdftStrExp or nested input applies, then the canonical-form function. The first path whose
    // condition holds wins.
    if (funcName.equals(CONTAINS_FUNC)) {
      if(ctx.clobExpSupport) {
        // Each collection holds the same element of both operands. For example, the first list is
        // (arg0[1], arg1[1]) and the CLOB list is (arg0[6], arg1[6]). The call's result is
        // compared with 0 to yield a condition.
        op = CONTAINS_OP +
          "( SYS.ODCIVarchar2List(" + args.get(0)[ 1] + "," + args.get(1)[ 1] + "),\n "
                                    + maxVCListType + "(" + args.get(0)[ 2] + "," + args.get(1)[ 2] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 3] + "," + args.get(1)[ 3] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 4] + "," + args.get(1)[ 4] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 5] + "," + args.get(1)[ 5] + "),\n "
                                   + "MDSYS.RDF_CLOBS     (" + args.get(0)[ 6] + "," + args.get(1)[ 6] + "),\n "
                                   + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + ") > 0";
      }
      else if(!ctx.rdftStrExp && (!nested_input || ctx.noRdftStrExp) ) {
        // to escape special chars
        String arg0 = args.get(0)[ 0];
        String arg1 = args.get(1)[ 0];

        // Unescaping applies only when string-function unescaping is on and the network does not
        // already store unescaped values. The same test guards every escape-aware branch below.
        if(ctx.unescapeStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
          // Each operand becomes a CASE: its unescaped value when it contains a backslash,
          // otherwise its raw value. This way INSTRB compares real characters rather than escape
          // sequences.
          arg0 = wrapEsc(args.get(0)[ 0], unEscValue(args.get(0)[ 0], ctx.noTC), args.get(0)[ 0]);
          arg1 = wrapEsc(args.get(1)[ 0], unEscValue(args.get(1)[ 0], ctx.noTC), args.get(1)[ 0]);
        }

        // The outer CASE gives NULL unless both operands pass argCompatible. The inner CASE gives
        // NULL when either term type is NULL. Otherwise the byte position of arg1 in arg0 is
        // tested. For example, 'abc' and 'bc' give 2, which is greater than 0, so the condition is
        // true.
        op = "(CASE WHEN NOT "+ argCompatible(args.get(0)[ 1], args.get(1)[ 1], args.get(0)[ 4], args.get(1)[ 4], args.get(0)[ 5], args.get(1)[ 5])
          + " THEN NULL\n"
          + "ELSE (CASE WHEN " + args.get(0)[ 1] + " IS NULL OR " + args.get(1)[ 1] + " IS NULL THEN NULL\n"
          + "ELSE "+ INSTR_FUNC + "(" + arg0 + "," + arg1 + ") END)"
          + "END) > 0";
      }
      else {
        // The canonical forms are passed as a two-element collection, and a result greater than 0
        // means contained.
        String arg0 = args.get(0)[10]; // canonical form
        String arg1 = args.get(1)[10];

        op = CONTAINS_VC_RDFT_OP
          + "(" + maxVCListType + "(" + arg0 + ",\n" + arg1 + "),\n"
          + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + no_tc +") > 0";
      }
    }

    // STRLEN returns a number rather than a composed term. None of its three paths wraps the
    // result in compose.
    if (funcName.equals(STRLEN_FUNC)) {
      if(ctx.clobExpSupport) {
        // Elements 1 to 6 of the single argument are passed positionally, followed by useVarchar
        // and the max-length argument.
        op = STRLEN_OP
          + "(" + args.get(0)[ 1] + "," + args.get(0)[ 2] + "," + args.get(0)[ 3] + "," + args.get(0)[ 4] + ","
        + args.get(0)[5] + "," + args.get(0)[6]  + "," + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else if(!ctx.rdftStrExp && (!nested_input || ctx.noRdftStrExp) ) {
        String arg0 = "";
        if(ctx.unescapeStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
          // The length is measured on the unescaped value, so an escape sequence counts as the one
          // character it stands for. The value is not re-escaped because the result is numeric.
          arg0 = "LENGTHC(" + unEscValue(args.get(0)[ 0], ctx.noTC) + ")";
          // When the value has no backslash, the plain LENGTHC of element 0 is used instead.
          arg0 = wrapEsc(args.get(0)[ 0], arg0, "LENGTHC(" + args.get(0)[ 0] + ")");
        }else {
          arg0 = "LENGTHC(" + args.get(0)[ 0] + ")";
        }
        // The WHENs are checked in order: a NULL term type, a non-literal type, and a
        // non-xsd:string element 4 each give NULL. A value that is NULL or equal to chr(0) gives
        // 0. Oracle treats '' as NULL, so an empty literal lands here as 0. Only after these
        // checks is the character length computed.
        op = "\n(CASE WHEN " + args.get(0)[ 1] + " IS NULL THEN NULL \n"                          // not compatible (undef)
          + "WHEN " + args.get(0)[ 1] + " NOT IN " + "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')" + " THEN NULL\n"   // not compatible (BN, UR)
          + "WHEN NVL(" + args.get(0)[ 4] + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') <> '" + "http://www.w3.org/2001/XMLSchema#string" + "' THEN NULL\n"   // not compatible (language lit)
          + "WHEN NULLIF(" + args.get(0)[0] +",to_char(chr(0))||''"+ ")IS NULL THEN 0\n"               // when the value of the datatype literal is NULL
          + "ELSE " + arg0 // langstring, xsdstring : LENGTHC is used
          + " END)";
       }
    else {
      // On the canonical path only element 10 is sent, followed by useVarchar, the max-length
      // argument and the NO_TC option.
      String arg0 = args.get(0)[10];
      String arg2 = useVarchar + QueryUtils.getMaxVcLenArg(ctx) + no_tc;
      op = STRLEN_VC_RDFT_OP + "(" + arg0 + ",\n" + arg2 + ")";
     }
    }

    // SUBSTR takes two or three arguments. Argument 1 is the start and the optional argument 2 is
    // the length. The value -1 stands for the missing length on every path.
    if (funcName.equals(SUBSTR_FUNC)) {
      if(ctx.clobExpSupport) {
        String arg2 = SUBSTR_OP + "(" + args.get(0)[ 1] + "," + args.get(0)[ 2] + "," + args.get(0)[ 3] + "," + args.get(0)[ 4] + "," + args.get(0)[ 5] + "," + args.get(0)[ 6] + "," 
          + "sem_apis.getV$NumericVal" + "(" + args.get(1)[ 1] + "," + args.get(1)[ 2] + "," + args.get(1)[ 3] + "," + args.get(1)[ 4] + "," + args.get(1)[ 5] + "),";
          // When there are two arguments, "-1" is appended in place of the length so that the
          // parameter count stays fixed.
          if(args.size() == 3)
            arg2 += "sem_apis.getV$NumericVal" + "(" + args.get(2)[ 1] + "," + args.get(2)[ 2] + "," + args.get(2)[ 3] + "," + args.get(2)[ 4] + "," + args.get(2)[ 5] + ")"; // optional param given
          else
            arg2+= "-1"; // default with optional param
          // arg2 already opens SUBSTR_OP and ends with the length, so this closes the call after
          // useVarchar and the max-length argument.
          op = arg2 + "," + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else if(!ctx.rdftStrExp && (!nested_input || ctx.noRdftStrExp) ) {      
        // getV$NumericVal receives elements 1 to 5 of the start argument, turning that RDF term
        // into a number for SUBSTRC and SUBSTR.
        String arg2 = "sem_apis.getV$NumericVal" + "(" + args.get(1)[ 1] + "," + args.get(1)[ 2] + "," + args.get(1)[ 3] + "," + args.get(1)[ 4] + ","
          + args.get(1)[ 5] + ")";
        // The generated SQL tests arg3 > -1 to decide whether to pass a length. Any length the
        // query gives as -1 or less is therefore treated as absent.
        String arg3 = "-1"; // default with optional param
        if(args.size() == 3)
          arg3 = "sem_apis.getV$NumericVal" + "(" + args.get(2)[ 1] + "," + args.get(2)[ 2] + "," + args.get(2)[ 3] + "," + args.get(2)[ 4] + ","
            + args.get(2)[ 5] + ")"; // optional param given

        String rep = ""; // escaped value
        if(ctx.unescapeStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
          String arg00 = unEscValue(args.get(0)[ 0], ctx.noTC);
          // This substring is taken on the unescaped value with SUBSTRC, so positions count real
          // characters. For example, the value 'a\tb' unescapes to three characters, and SUBSTR(?,
          // 2, 1) yields the tab.
          String rep00 = "(CASE WHEN " + arg3 + "> -1 THEN\n"
            + "(SUBSTRC (" + arg00 + ","+ arg2 + "," + arg3 +"" + "))\n"
            + "ELSE (SUBSTRC (" + arg00 + ","+ arg2 +"))"
            + " END)";

          // The unescaped substring is escaped again with allow_long=>1. shortenVNforTerm then
          // gets the datatype (element 5) and lang (element 4) in that order, to fit the result to
          // the term.
          rep00 = QueryUtils.shortenVNforTerm(!ctx.noTC
                                              ? ESC_FUNC + "(" + rep00 + ",allow_long=>1" + QueryUtils.getMaxVcLenArg(ctx) + ")"
                                              : ESC_FUNC + "(" + rep00 + ",allow_long=>1, options=>'NO_TC=T'" + QueryUtils.getMaxVcLenArg(ctx) + ")",
                                            args.get(0)[5],
                                            args.get(0)[4],
                                            ctx);
          // The escape-aware expression applies only when the source value contains a backslash.
          // Otherwise the plain SUBSTR CASE is used unchanged.
          rep = wrapEsc(args.get(0)[0], rep00,
             "(CASE WHEN " + arg3 + " > -1\n" // the length of substring is given
                       + "THEN SUBSTR(" + args.get(0)[ 0] + "," + arg2 + "," + arg3 + ")\n"     // substr(arg0, arg2, arg3)
                       + "ELSE SUBSTR(" + args.get(0)[ 0] + "," + arg2 + ") END)" // substr(arg0, arg2))
          );
        }
        else {
          rep = "(CASE WHEN " + arg3 + " > -1\n" // the length of substring is given
            + "THEN SUBSTR(" + args.get(0)[ 0] + "," + arg2 + "," + arg3 + ")\n"     // substr(arg0, arg2, arg3)
            + "ELSE SUBSTR(" + args.get(0)[ 0] + "," + arg2 + ") END)"; // substr(arg0, arg2))
        }

        // The result is composed back into an RDF term that keeps the source's type, lang and
        // datatype elements. Non-literals and non-xsd:string element-4 values yield NULL.
        op = "\n(CASE WHEN " + args.get(0)[ 1] + " NOT IN " + "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')" + " THEN NULL\n" //not RDF literals
          + "WHEN NVL(" + args.get(0)[ 4] + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" + "'\n" // xsd:string
          + "THEN " + compose
          + "(" + rep + "," + args.get(0)[ 1] + "," // rdf term type
          + args.get(0)[ 4] + "," +                 // lang
          args.get(0)[ 5] + ")\n"                   // datatype
          + "ELSE NULL "
          + "END)";
      }
      else {
        // buildOptNumber turns each numeric argument into a SQL number expression. The argument
        // order is value, start, length or -1, the two compose flags, the max length and NO_TC.
        String arg0 = args.get(0)[10]; // canonical form
        String arg1 = QueryUtils.buildOptNumber(args.get(1));
        String sqlViewArgs = arg0 + ",\n" + arg1;
        if(args.size() == 3) // optional arguments with a given value
        {
          String arg2 = QueryUtils.buildOptNumber(args.get(2));
          sqlViewArgs += ",\n" + arg2;
        }
        else
          sqlViewArgs += ",\n-1"; // default with optional param

        // add other common args
        sqlViewArgs += ",\n" + compose_canon_flag;
        sqlViewArgs += ",\n" + compose_canon_flag2;
        sqlViewArgs += QueryUtils.getMaxVcLenArg(ctx);
        sqlViewArgs += no_tc;
        op = SUBSTR_VC_RDFT_OP + "(" + sqlViewArgs + ")";
      }
    }

    // UCASE uses the same three-path choice as SUBSTR. The inline path uppercases either the
    // unescaped value, which is then re-escaped, or the raw value, depending on whether the value
    // contains a backslash.
    if (funcName.equals(UCASE_FUNC)) {
      if(ctx.clobExpSupport) {
        op = UCASE_OP
          + "(" + args.get(0)[ 1] + "," + args.get(0)[ 2] + "," + args.get(0)[ 3] + "," + args.get(0)[ 4] + ","
          + args.get(0)[5] + "," + args.get(0)[6] + "," + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else if(!ctx.rdftStrExp && (!nested_input || ctx.noRdftStrExp) ) {  
        String arg0 = args.get(0)[0];
        String ucs = "";
        if(ctx.unescapeStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
          if(!ctx.noTC)
          {
            // The NO_TC option is passed both to unescape_rdf_value (inside unEscValue) and to the
            // re-escaping call, so both steps use the same setting.
            ucs = ESC_FUNC + "(UPPER(" + unEscValue(arg0, ctx.noTC) + ")" + QueryUtils.getMaxVcLenArg(ctx) + ")";
          }
          else {
            ucs = ESC_FUNC + "(UPPER(" + unEscValue(arg0, ctx.noTC) + "), options=>'NO_TC=T'" + QueryUtils.getMaxVcLenArg(ctx) + ")";
          }
          // Values without a backslash skip both the unescape and escape calls and just use UPPER
          // on element 0.
          ucs = wrapEsc(args.get(0)[ 0], ucs, "UPPER(" + args.get(0)[ 0] + ")");
        }
        else {
          ucs = "UPPER(" + args.get(0)[ 0] + ")";
        }

        // As in SUBSTR, the result keeps the source's term type, element 4 and element 5, and only
        // literals whose element 4 is NULL or xsd:string produce a value.
        op = "\n(CASE WHEN " + args.get(0)[1] + " NOT IN " + "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')" + " THEN NULL\n"
          + "WHEN NVL(" + args.get(0)[4] + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" + "'\nTHEN " + compose + "("
          + ucs + ","
          + args.get(0)[1] + ","
          + args.get(0)[4] + ","
          + args.get(0)[5] + ")\nELSE NULL END)";
      }
      else {
        // The canonical form is followed by compose_canon_flag, compose_canon_flag2, the max
        // length and NO_TC. The order must match the parameters of UCASE_VC_RDFT_OP.
        String arg0 = args.get(0)[10]; // canonical form
        // add other common args
        arg0 += ",\n" + compose_canon_flag;
        arg0 += ",\n" + compose_canon_flag2;
        arg0 += QueryUtils.getMaxVcLenArg(ctx);
        arg0 += no_tc;

        op = UCASE_VC_RDFT_OP + "(" + arg0 + ")";
      }
    }

    // LCASE mirrors UCASE step for step, with LOWER in place of UPPER and LCASE_OP and
    // LCASE_VC_RDFT_OP in place of the uppercase functions.
    if (funcName.equals(LCASE_FUNC)) {
      if(ctx.clobExpSupport) {
        op = LCASE_OP
          + "(" + args.get(0)[ 1] + "," + args.get(0)[ 2] + "," + args.get(0)[ 3] + "," + args.get(0)[ 4] + "," + args.get(0)[5] + "," + args.get(0)[6] + ","
          + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else if(!ctx.rdftStrExp && (!nested_input || ctx.noRdftStrExp) ) {    
        String arg0 = args.get(0)[0];
        String ucs = "";
        if(ctx.unescapeStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
          if(!ctx.noTC) {
            ucs = ESC_FUNC + "(LOWER(" + unEscValue(arg0, ctx.noTC) + ")" + QueryUtils.getMaxVcLenArg(ctx) + ")";
          }
          else {
            ucs = ESC_FUNC + "(LOWER(" + unEscValue(arg0, ctx.noTC) + "), options=>'NO_TC=T'" + QueryUtils.getMaxVcLenArg(ctx) + ")";
          }
          ucs = wrapEsc(args.get(0)[ 0], ucs, "LOWER(" + args.get(0)[ 0] + ")");
        }
        else {
          ucs = "LOWER(" + args.get(0)[ 0] + ")";
        }
        op = "\n(CASE WHEN " + args.get(0)[1] + " NOT IN " + "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')" + " THEN NULL\n"
          + "WHEN NVL(" + args.get(0)[4] + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" +  "'\nTHEN " + compose + "("
          + ucs + ","
          + args.get(0)[1] + ","
          + args.get(0)[4] + ","
          + args.get(0)[5] + ")\nELSE NULL END)";
      }
      else {
        String arg0 = args.get(0)[10]; // canonical form
        // add other common args
        arg0 += ",\n" + compose_canon_flag;
        arg0 += ",\n" + compose_canon_flag2;
        arg0 += QueryUtils.getMaxVcLenArg(ctx);
        arg0 += no_tc;

        op = LCASE_VC_RDFT_OP + "(" + arg0 + ")";
      }
    }

    // STRSTARTS reuses the CONTAINS structure. Its clob and canonical calls are compared with 1
    // instead of greater than 0.
    if (funcName.equals(STRSTARTS_FUNC)) {
      if(ctx.clobExpSupport) {
        op = STRSTARTS_OP + "( SYS.ODCIVarchar2List(" + args.get(0)[ 1] + "," + args.get(1)[ 1] + "),\n "
                                   + maxVCListType + "(" + args.get(0)[ 2] + "," + args.get(1)[ 2] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 3] + "," + args.get(1)[ 3] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 4] + "," + args.get(1)[ 4] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 5] + "," + args.get(1)[ 5] + "),\n "
                                   + "MDSYS.RDF_CLOBS     (" + args.get(0)[ 6] + "," + args.get(1)[ 6] + "),\n "
                                   + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + ") = 1";
      }
      else if(!ctx.rdftStrExp && (!nested_input || ctx.noRdftStrExp) ) {   
        // to escape special chars
        String arg0 = args.get(0)[ 0];
        String arg1 = args.get(1)[ 0];

        if(ctx.unescapeStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
          arg0 = wrapEsc(args.get(0)[ 0], unEscValue(args.get(0)[ 0], ctx.noTC), args.get(0)[ 0]);
          arg1 = wrapEsc(args.get(1)[ 0], unEscValue(args.get(1)[ 0], ctx.noTC), args.get(1)[ 0]);
        }

        // A match at character position 1 means arg0 starts with arg1. For example, 'abc' and 'ab'
        // give INSTRC 1, which is true, while 'abc' and 'bc' give 2, which is false.
        op = "(CASE WHEN NOT "+ argCompatible(args.get(0)[ 1], args.get(1)[ 1], args.get(0)[ 4], args.get(1)[ 4], args.get(0)[ 5], args.get(1)[ 5])
          + " THEN NULL\n"
          + "ELSE (CASE WHEN " + args.get(0)[ 1] + " IS NULL OR " + args.get(1)[ 1] + " IS NULL THEN NULL\n"
          + "ELSE INSTRC(" + arg0 + "," + arg1 + ") END)"
          + "END) = 1";
      }
      else {
        String arg0 = args.get(0)[10]; // canonical form
        String arg1 = args.get(1)[10];

        op = STRSTARTS_VC_RDFT_OP
          + "(" + maxVCListType + "(" + arg0 + ",\n" + arg1 + "),\n"
          + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + no_tc+ ") = 1";
      }
    }

    // For STRENDS, the clob and canonical paths match STRSTARTS. The inline path compares the
    // position of the last occurrence with the length difference.
    if (funcName.equals(STRENDS_FUNC)) {
      if(ctx.clobExpSupport) {
        op = STRENDS_OP + "( SYS.ODCIVarchar2List(" + args.get(0)[ 1] + "," + args.get(1)[ 1] + "),\n "
            + maxVCListType + "(" + args.get(0)[ 2] + "," + args.get(1)[ 2] + "),\n "
            + "SYS.ODCIVarchar2List(" + args.get(0)[ 3] + "," + args.get(1)[ 3] + "),\n "
            + "SYS.ODCIVarchar2List(" + args.get(0)[ 4] + "," + args.get(1)[ 4] + "),\n "
            + "SYS.ODCIVarchar2List(" + args.get(0)[ 5] + "," + args.get(1)[ 5] + "),\n "
            + "MDSYS.RDF_CLOBS     (" + args.get(0)[ 6] + "," + args.get(1)[ 6] + "),\n "
            + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + ") = 1";
      }
      else if(!ctx.rdftStrExp && (!nested_input || ctx.noRdftStrExp) ) {

        String arg0 = args.get(0)[ 0];
        String arg1 = args.get(1)[ 0];

        if(ctx.unescapeStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
          arg0 = wrapEsc(args.get(0)[ 0], unEscValue(args.get(0)[ 0], ctx.noTC), args.get(0)[ 0]);
          arg1 = wrapEsc(args.get(1)[ 0], unEscValue(args.get(1)[ 0], ctx.noTC), args.get(1)[ 0]);
        }

        // INSTRC with position -1 searches backwards for the last occurrence. Subtracting 1 turns
        // the position into the count of characters before it.
        String rep = "INSTRC("+ arg0 + "," + arg1 + ",-1,1) - 1";

        // For example, 'abcde' and 'de' give a last occurrence at 4, so 4-1=3, which equals
        // ABS(5-2)=3 and makes the condition true. The lengths are taken from the possibly
        // unescaped operands.
        op = "(CASE WHEN NOT "+ argCompatible(args.get(0)[ 1], args.get(1)[ 1], args.get(0)[ 4], args.get(1)[ 4], args.get(0)[ 5], args.get(1)[ 5])
           + " THEN NULL\n"
           + "ELSE (CASE WHEN " + args.get(0)[ 1] + " IS NULL OR " + args.get(1)[ 1] + " IS NULL THEN NULL\n"
           + "ELSE " + rep + " END)END) =\n"
           + "ABS(LENGTHC(" + arg0 + ") - LENGTHC(" + arg1 + "))";
      }
      else {
        String arg0 = args.get(0)[10]; // canonical form
        String arg1 = args.get(1)[10];

        op = STRENDS_VC_RDFT_OP
          + "(" + maxVCListType + "(" + arg0 + ",\n" + arg1 + "),\n"
          + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + no_tc+ ") = 1";
      }
    }

    // CONCAT accepts any number of arguments. Every path loops over args, so no argument count is
    // checked.
    if (funcName.equals(CONCAT_FUNC)) {
      if(ctx.clobExpSupport) {
        op = "";
        // i runs over elements 1 to 6. Element 2 goes into maxVCListType, elements 1, 3, 4 and 5
        // into ODCIVarchar2List, and element 6 into RDF_CLOBS.
        for(int i=1; i<7; i++) {
          if(i == 2)
            op += maxVCListType + "(" ;
          else if(i < 6)
            op += "SYS.ODCIVarchar2List(" ;
          else
            op += "MDSYS.RDF_CLOBS (" ;

          // Each collection lists element i of every argument in order. With two arguments a and
          // b, the first one is SYS.ODCIVarchar2List(a[1], b[1]).
          for(int j=0; j<args.size(); j++)
          {
            if(j > 0) op += ", ";
            op += args.get(j)[i];
          }
          // Only the last collection is written without a trailing comma, so the six collections
          // form one comma-separated argument list.
          if(i == 6)
            op += ")";
          else
            op += "),";
        }

         // Unlike the other clob calls, no useVarchar argument follows the collections, only the
         // max-length argument.
         op = CONCAT_OP + "(" + op + QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else if(!ctx.rdftStrExp && (!nested_input || ctx.noRdftStrExp) ) {
        // The concatenated value joins element 0 of each argument with ||. No unescaping is
        // applied on this path.
        String rep = args.get(0)[ 0];
        String type = "'LIT'";
        // lang and dt are built as NVL2(NULLIF('1', COALESCE(...)), NULL, first), where COALESCE
        // lists NULLIF over each adjacent pair of arguments and ends with '1'.
        String lang = "NVL2(NULLIF('1',COALESCE(" ;
        String dt   = "NVL2(NULLIF('1',COALESCE(";
        for(int i=1; i<args.size(); i++) {
          rep += "||" + args.get(i)[ 0];
          if(i > 1){
            lang += ",";
            dt += ",";
          }
          // NULLIF(previous, current) is non-NULL when a non-NULL previous value differs from the
          // current one, so COALESCE picks up the first such pair.
          lang += "NULLIF(" + args.get(i-1)[ 4] + "," + args.get(i)[ 4] + ")";
          dt += "NULLIF(" + args.get(i-1)[ 5] + "," + args.get(i)[ 5] + ")";
        }
        // When COALESCE falls through to '1', NULLIF('1','1') is NULL and NVL2 returns the first
        // argument's value. For example, langs en and en keep en, while en and fr give NULL. A
        // single argument gets COALESCE(NULL,'1') and keeps its own value.
        lang = lang + (args.size() > 1 ? "," : "NULL,") + "'1')),NULL," + args.get(0)[ 4] + ")";
        dt = dt + (args.size() > 1 ? "," : "NULL,") + "'1')),NULL," + args.get(0)[ 5] + ")";
        // The datatype and lang expressions are passed to shortenVNforTerm in that order, matching
        // the call in SUBSTR.
        rep = QueryUtils.shortenVNforTerm(rep, dt, lang, ctx);

        // The result is NULL when any argument is not a literal term type. This OR chain is
        // checked before the xsd:string test.
        String validation = "(CASE WHEN (";
        for(int i=0; i<args.size(); i++) {
          if(i > 0) validation += "\nOR ";
          validation += args.get(i)[ 1] + " NOT IN " + "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')";
        }
        validation += ") THEN NULL";

        validation = validation
                   + "\nWHEN (";

        // All arguments must have element 4 NULL or xsd:string for the concatenation to be
        // composed. Otherwise the ELSE NULL added below applies.
        for(int i=0; i<args.size(); i++) {
          if(i > 0) validation += "\nAND ";
          validation += "NVL(" + args.get(i)[ 4] + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" + "'";
        }

        // The composed term always has term type 'LIT', with the agreed lang and datatype
        // expressions from above.
        rep = validation
          + ")\nTHEN " + compose
          + "(" + rep + ",\n"
          + type + ",\n"
          + lang + ",\n"
          + dt + ")";

        op = rep + "\n ELSE NULL END)";
      }
      else {
        // Every argument's canonical form goes into one collection. Only compose_canon_flag
        // follows it, not compose_canon_flag2.
        StringBuffer arg0 = new StringBuffer(maxVCListType + "(");
        for(int i=0; i<args.size(); i++)
        {
          if(i > 0) arg0.append(",\n");
          arg0.append(args.get(i)[10]);
        }
        arg0.append(")"); // canonical form
        // add other common args
        arg0.append("," + "\n" + compose_canon_flag);
        arg0.append(QueryUtils.getMaxVcLenArg(ctx));
        arg0.append(no_tc);
        op = CONCAT_VC_RDFT_OP + "(" + arg0.toString() + ")";
      }
    }

    if (funcName.equals(ENCODE_FOR_URI_FUNC)) {
        // The version lookup uses ctx.conn, and a SQLException from it is rethrown as RDFException
        // with the same message and cause.
        try {
          // SPARQL native function on vc2 for 19c
          if(QueryUtils.getDatabaseVersion(ctx.conn).isCompatible(OracleDatabaseVersion.V_19c)) {
            op = ENCODE_FOR_URI_OP
                + "(" + args.get(0)[10] + ","
                      + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + no_tc + ")";
          }
          else {
            // On databases not compatible with the checked version, the string value is derived
            // from elements 1 to 5 through getV$StringAndLangVal. No max-length or NO_TC argument
            // is passed in this case.
            op = ENCODE_FOR_URI_OP
                + "(" + "sem_apis.getV$StringAndLangVal" + "(" + args.get(0)[ 1] +  "," + args.get(0)[ 2]
                                            + "," + args.get(0)[ 3] +  "," + args.get(0)[ 4]
                                            + "," + args.get(0)[ 5] + "),"
                      + useVarchar + ")";
          }
         } catch (SQLException e) {
           throw new RDFException(e.getMessage(), e);
        }
    }

    // For STRBEFORE, the inline path returns a composed term, never a bare string. Its WHEN
    // branches separate found, empty-needle and not-found cases.
    if (funcName.equals(STRBEFORE_FUNC)) {
      if(ctx.clobExpSupport) {
        op = STRBEFORE_OP
          + "(" + " SYS.ODCIVarchar2List(" + args.get(0)[ 1] + "," + args.get(1)[ 1] + "),\n "
                                    + maxVCListType + "(" + args.get(0)[ 2] + "," + args.get(1)[ 2] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 3] + "," + args.get(1)[ 3] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 4] + "," + args.get(1)[ 4] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 5] + "," + args.get(1)[ 5] + "),\n "
                                   + "MDSYS.RDF_CLOBS     (" + args.get(0)[ 6] + "," + args.get(1)[ 6] + "),\n "
                                   + useVarchar + QueryUtils.getMaxVcLenArg(ctx) + ")";
      }
      else if(!ctx.rdftStrExp && (!nested_input || ctx.noRdftStrExp) ) {
        String arg0 = args.get(0)[ 0];
        String arg1 = args.get(1)[ 0];
        // The byte-based plain form is used when no backslash is present. For example, 'abc' and
        // 'b' give INSTRB 2, and SUBSTRB('abc',1,1) is 'a'.
        String rep = "SUBSTRB(" + arg0 + ",1," + INSTR_FUNC + "(" + arg0 + "," + arg1 + ") - 1 )";
        // rep and escRep must be built from the raw arg0 and arg1 before those variables are
        // replaced below. Otherwise the CASE produced by wrapEsc would be nested inside these
        // expressions.
        if(ctx.unescapeStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
          String arg00 = unEscValue(arg0, ctx.noTC);
          String arg01 = unEscValue(arg1, ctx.noTC);
          String escRep;

          if(!ctx.noTC) {
            escRep = ESC_FUNC + "(SUBSTRC(" + arg00 + ",1,INSTRC(" + arg00 + "," + arg01 + ") - 1 )" + QueryUtils.getMaxVcLenArg(ctx) + ")";
          }
          else {
            escRep = ESC_FUNC + "(SUBSTRC(" + arg00 + ",1,INSTRC(" + arg00 + "," + arg01 + ") - 1 ), options=>'NO_TC=T'" + QueryUtils.getMaxVcLenArg(ctx) + ")";
          }
          // The backslash test for choosing the unescaped result looks only at the first
          // argument's raw value.
          rep = wrapEsc(arg0, escRep, rep);
          // From here on, arg0 and arg1 hold CASE expressions for the INSTRB test in the outer
          // CASE, not the raw element 0 values.
          arg0 = wrapEsc(args.get(0)[ 0], arg00, args.get(0)[ 0]);
          arg1 = wrapEsc(args.get(1)[ 0], arg01, args.get(1)[ 0]);
        }

        String type = "'LIT'";
        String lang = args.get(0)[ 4];
        String dt = args.get(0)[ 5];
        // The order of WHENs matters. Incompatible operands give NULL. A match composes the prefix
        // with the first argument's lang and datatype. A needle that is NULL or chr(0) gives an
        // empty literal that keeps those tags, because '' is NULL in Oracle and INSTRB then
        // returns NULL. Not found gives an untagged empty literal.
        op = "(CASE WHEN NOT "+ argCompatible(args.get(0)[ 1], args.get(1)[ 1], args.get(0)[ 4], args.get(1)[ 4], args.get(0)[ 5], args.get(1)[ 5])
          + " THEN NULL\n"
          + "WHEN " + INSTR_FUNC + "(" + arg0 + "," + arg1 + ") > 0 THEN "+ compose
          + "(" + rep + ",\n"
          + type + ",\n"
          + lang + ",\n"
          + dt + ")"
          + "\nWHEN NULLIF(" + args.get(1)[0] + ",to_char(chr(0)))IS NULL THEN " + compose
          + "('','LIT'," + lang + "," + dt + ")\n"
          + "ELSE "+ compose + "('','LIT','','') END)";
      }
      else {
        String arg0 = args.get(0)[10]; // canonical form
        String arg1 = args.get(1)[10];

        // add other common args
        String sqlViewArgs = arg0 + ",\n" + arg1;
        sqlViewArgs += ",\n" + compose_canon_flag;
        sqlViewArgs += ",\n" + compose_canon_flag2;
        sqlViewArgs += QueryUtils.getMaxVcLenArg(ctx);
        sqlViewArgs += no_tc;

        op = STRBEFORE_VC_RDFT_OP + "(" + sqlViewArgs + ")";
      }
    }

    // STRAFTER follows the STRBEFORE structure. The inline path takes the text after the first
    // match instead of the text before it.
    if (funcName.equals(STRAFTER_FUNC)) {
      if(ctx.clobExpSupport) {
        op = STRAFTER_OP
          + "( SYS.ODCIVarchar2List(" + args.get(0)[ 1] + "," + args.get(1)[ 1] + "),\n "
                                    + maxVCListType + "(" + args.get(0)[ 2] + "," + args.get(1)[ 2] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 3] + "," + args.get(1)[ 3] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 4] + "," + args.get(1)[ 4] + "),\n "
                                   + "SYS.ODCIVarchar2List(" + args.get(0)[ 5] + "," + args.get(1)[ 5] + "),\n "
                                   + "MDSYS.RDF_CLOBS     (" + args.get(0)[ 6] + "," + args.get(1)[ 6] + "),\n "
                                   + useVarchar + QueryUtils.getMaxVcLenArg(ctx) +")";
      }
      else if(!ctx.rdftStrExp && (!nested_input || ctx.noRdftStrExp) ) {
        String arg0 = args.get(0)[ 0];
        String arg1 = args.get(1)[ 0];
        // The start position is the match position plus the needle's byte length. For example,
        // 'abc' and 'b' give 2+1=3, so SUBSTRB yields 'c'.
        String rep = "SUBSTRB(" + arg0 + "," + INSTR_FUNC + "(" + arg0 + "," + arg1 + ") + LENGTH" + "B(" + arg1 + ")" + ")";

        if(ctx.unescapeStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
          String arg00 = unEscValue(arg0, ctx.noTC);
          String arg01 = unEscValue(arg1, ctx.noTC);
          String escRep;

          if(!ctx.noTC) {
            escRep = ESC_FUNC + "(SUBSTRC(" + arg00 + ",INSTRC(" + arg00 + "," + arg01 + ") + LENGTHC(" + arg01 + "))" + QueryUtils.getMaxVcLenArg(ctx) + ")";
          }
          else {
            escRep = ESC_FUNC + "(SUBSTRC(" + arg00 + ",INSTRC(" + arg00 + "," + arg01 + ") + LENGTHC(" + arg01 + ")), options=>'NO_TC=T'" + QueryUtils.getMaxVcLenArg(ctx) + ")";
          }

          // As in STRBEFORE, the wrapped result is built from the raw operands before arg0 and
          // arg1 are replaced by their CASE forms.
          rep = wrapEsc(arg0, escRep, rep);
          arg0 = wrapEsc(args.get(0)[ 0], arg00, args.get(0)[ 0]);
          arg1 = wrapEsc(args.get(1)[ 0], arg01, args.get(1)[ 0]);
        }

        String type = "'LIT'";
        String lang = args.get(0)[ 4];
        String dt = args.get(0)[ 5];
        // Compared with STRBEFORE, the empty-needle branch returns the whole first value with its
        // lang and datatype, rather than an empty string.
        op = "(CASE WHEN NOT "+ argCompatible(args.get(0)[ 1], args.get(1)[ 1], args.get(0)[ 4], args.get(1)[ 4], args.get(0)[ 5], args.get(1)[ 5])
          + " THEN NULL\n"
          + "WHEN " + INSTR_FUNC + "(" + arg0 + "," + arg1 + ") > 0 THEN "+ compose
          + "(" + rep + ",\n"
          + type + ",\n"
          + lang + ",\n"
          + dt + ")"
          + "\nWHEN NULLIF(" + args.get(1)[0] + ",to_char(chr(0)))IS NULL THEN " + compose
          + "(" + args.get(0)[0] + ",'LIT'," + lang + "," + dt + ")\n"
          + "ELSE "+ compose + "('','LIT','','') END)";
      }
      else {
        String arg0 = args.get(0)[10]; // canonical form
        String arg1 = args.get(1)[10];

        // add other common args
        String sqlViewArgs = arg0 + ",\n" + arg1;
        sqlViewArgs += ",\n" + compose_canon_flag;
        sqlViewArgs += ",\n" + compose_canon_flag2;
        sqlViewArgs += QueryUtils.getMaxVcLenArg(ctx);
        sqlViewArgs += no_tc;

        op = STRAFTER_VC_RDFT_OP + "(" + sqlViewArgs + ")";
      }
    }

    //
    // Oracle Functions
    //
    if (funcName.equals(ORASTR_STRLEN)) {
      // Each orardf branch checks only the maximum argument count. Fewer arguments than the code
      // indexes make args.get throw IndexOutOfBoundsException.
      String arg0;
      if(args.size() > 1)
        throw new RDFException("Too many arguments for function: orardf:strlen.");

      // Element 9 is used when element 7 parses to 8, and element 0 otherwise. A non-numeric
      // element 7 makes Integer.valueOf throw NumberFormatException.
      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0; 
      arg0 = args.get(0)[pos0];
      op = "LENGTHC(" + arg0 + ")"; 

      // This flag is separate from the SPARQL one (unescapeOraStrFunc). The length is taken on the
      // unescaped value without wrapEsc, because a number needs no re-escaping.
      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
        arg0 = unEscValue(arg0, ctx.noTC);
        op = "LENGTHC(" + arg0 + ")";
      }
    }

    // The start and optional length become SQL number expressions through buildOptNumber. When the
    // length is missing, SUBSTRC is called with two arguments.
    if (funcName.equals(ORASTR_SUBSTR)) {
      String arg0, arg1, arg2 = null;
      if(args.size() > 3)
        throw new RDFException("Too many arguments for function: orardf:substr.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0; 
      arg0 = args.get(0)[pos0];
      arg1 = QueryUtils.buildOptNumber(args.get(1));
      if(args.size() == 3) // optional argument with a given value
      {
        arg2 = QueryUtils.buildOptNumber(args.get(2));
      }

      // SUBSTRC counts characters. For example, orardf:substr('abcdef', 2, 3) yields 'bcd'.
      op = "SUBSTRC(" + arg0 + ", " + arg1 + (arg2 == null ? "" : ", " + arg2) + ")"; 

      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
        String unescArg0 = unEscValue(arg0, ctx.noTC);
        // The escape-aware version is chosen only when the source value contains a backslash. Here
        // ESC_FUNC gets no max-length or NO_TC argument.
        op = wrapEsc(arg0, ESC_FUNC + "(SUBSTRC(" + unescArg0 + ", " + arg1 + (arg2 == null ? "" : ", " + arg2) + "))", op);
      }
    }

    // The result is the uppercased element, re-escaped after unescaping only when that element
    // contains a backslash.
    if (funcName.equals(ORASTR_UCASE)) {
      String arg0;

      if(args.size() > 1)
        throw new RDFException("Too many arguments for function: orardf:ucase.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0;
      arg0 = args.get(0)[pos0];
      op = "UPPER(" + arg0 + ")";

      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
        op = wrapEsc(arg0, ESC_FUNC + "(UPPER(" + unEscValue(arg0, ctx.noTC) + "))", op);
      }
    }

    // LCASE matches UCASE, with LOWER in place of UPPER.
    if (funcName.equals(ORASTR_LCASE)) {
      String arg0;
      if(args.size() > 1)
        throw new RDFException("Too many arguments for function: orardf:lcase.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0;
      arg0 = args.get(0)[pos0];
      op = "LOWER(" + arg0 + ")";

      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
        op = wrapEsc(arg0, ESC_FUNC + "(LOWER(" + unEscValue(arg0, ctx.noTC) + "))", op);
      }
    }

    // Each operand's position is chosen from its own element 7, so the two arguments can read
    // different elements.
    if (funcName.equals(ORASTR_CONTAINS)) {
      String arg0, arg1;
      if(args.size() > 2)
        throw new RDFException("Too many arguments for function: orardf:contains.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0;
      int pos1 = Integer.valueOf(args.get(1)[7]).intValue() == 8 ? 9 : 0;

      arg0 = args.get(0)[pos0];
      arg1 = args.get(1)[pos1];
      op = "INSTRC(" + arg0 + ", " + arg1 + ") > 0";

      // The result is a condition, so both operands are unescaped without wrapEsc or re-escaping.
      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
        arg0 = unEscValue(arg0, ctx.noTC);
        arg1 = unEscValue(arg1, ctx.noTC);
        op = "INSTRC(" + arg0 + ", " + arg1 + ") > 0";
      }
    }

    // The third and fourth arguments are the start position and occurrence. When absent they
    // default to 1, for example INSTRC(x, y, 1, 1).
    if (funcName.equals(ORASTR_INSTR)) {
      String arg0, arg1, arg2 = null, arg3 = null;
      if(args.size() > 4)
        throw new RDFException("Too many arguments for function: orardf:instr.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0;
      int pos1 = Integer.valueOf(args.get(1)[7]).intValue() == 8 ? 9 : 0;
      arg0 = args.get(0)[pos0];
      arg1 = args.get(1)[pos1];
      if(args.size() >= 3)
        arg2 = QueryUtils.buildOptNumber(args.get(2));

      if(args.size() >= 4)
        arg3 = QueryUtils.buildOptNumber(args.get(3));

      // INSTRC returns a character position, or 0 when not found, and the orardf:instr result is
      // that number.
      op = "INSTRC(" + arg0 + ", " + arg1 + ", " + (arg2 == null ? "1" : arg2) + ", " + (arg3 == null ? "1" : arg3) + ")"; 

      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
        arg0 = unEscValue(arg0, ctx.noTC);
        arg1 = unEscValue(arg1, ctx.noTC);
        op = "INSTRC(" + arg0 + ", " + arg1 + ", " + (arg2 == null ? "1" : arg2) + ", " + (arg3 == null ? "1" : arg3) + ")"; 
      }
    }

    // The result is true only when the first occurrence is at character 1, both with and without
    // unescaping.
    if (funcName.equals(ORASTR_STRSTARTS)) {
      String arg0, arg1;
      if(args.size() > 2)
        throw new RDFException("Too many arguments for function: orardf:strstarts.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0;
      int pos1 = Integer.valueOf(args.get(1)[7]).intValue() == 8 ? 9 : 0;
      arg0 = args.get(0)[pos0];
      arg1 = args.get(1)[pos1];
      op = "INSTRC(" + arg0 + ", " + arg1 + ") = 1"; 

      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
        arg0 = unEscValue(arg0, ctx.noTC);
        arg1 = unEscValue(arg1, ctx.noTC);
        op = "INSTRC(" + arg0 + ", " + arg1 + ") = 1"; 
      }
    }

    // For STRENDS, the last occurrence must start exactly where a suffix of the needle's length
    // would begin.
    if (funcName.equals(ORASTR_STRENDS)) {
      String arg0, arg1;
      if(args.size() > 2)
        throw new RDFException("Too many arguments for function: orardf:strends.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0;
      int pos1 = Integer.valueOf(args.get(1)[7]).intValue() == 8 ? 9 : 0;
      arg0 = args.get(0)[pos0];
      arg1 = args.get(1)[pos1];
      // For example, 'abcde' and 'de' give INSTRC from the end as 4, which equals 5-2+1, so the
      // condition is true. When the needle is longer than the value, the position 0 cannot match a
      // negative right side.
      op = "INSTRC(" + arg0 + ", " + arg1 + ", -1) = LENGTHC(" + arg0 + ") - LENGTHC(" + arg1 + ") + 1"; 

      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
        arg0 = unEscValue(arg0, ctx.noTC);
        arg1 = unEscValue(arg1, ctx.noTC);
        op = "INSTRC(" + arg0 + ", " + arg1 + ", -1) = LENGTHC(" + arg0 + ") - LENGTHC(" + arg1 + ") + 1"; 
      }
    }

    // When the needle is found, the text before it is returned. Otherwise the length becomes
    // 0-1=-1, and SUBSTRC with a length below 1 returns NULL.
    if (funcName.equals(ORASTR_STRBEFORE)) {
      String arg0, arg1;
      if(args.size() > 2)
        throw new RDFException("Too many arguments for function: orardf:strbefore.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0;
      int pos1 = Integer.valueOf(args.get(1)[7]).intValue() == 8 ? 9 : 0;
      arg0 = args.get(0)[pos0];
      arg1 = args.get(1)[pos1];
      // For example, 'abc' and 'b' give INSTRC 2, so SUBSTRC('abc', 1, 1) yields 'a'.
      op = "SUBSTRC(" + arg0 + ", 1, INSTRC(" + arg0 + ", " + arg1 + ", 1, 1) - 1)"; 

      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
        String unescArg0 = unEscValue(arg0, ctx.noTC);
        String unescArg1 = unEscValue(arg1, ctx.noTC);
        op = wrapEsc(arg0,
                     ESC_FUNC + "(SUBSTRC(" + unescArg0 + ", 1, INSTRC(" + unescArg0 + ", " + unescArg1 + ", 1, 1) - 1))",
                     op);
      }
    }

    // When the needle is found, the text after its first occurrence is returned. Otherwise the
    // result is '', which Oracle treats as NULL.
    if (funcName.equals(ORASTR_STRAFTER)) {
      String arg0, arg1;
      if(args.size() > 2)
        throw new RDFException("Too many arguments for function: orardf:strafter.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0;
      int pos1 = Integer.valueOf(args.get(1)[7]).intValue() == 8 ? 9 : 0;
      arg0 = args.get(0)[pos0];
      arg1 = args.get(1)[pos1];
      op = "INSTRC(" + arg0 + ", " + arg1 + ", 1, 1)"; 
      // The position expression appears twice, once for DECODE's test and once inside SUBSTRC. For
      // example, 'abc' and 'b' give position 2, and SUBSTRC('abc', 2+1) yields 'c'.
      op = "DECODE(" + op + ", 0, '', SUBSTRC(" + arg0 + ", " + op + " + LENGTHC(" + arg1 +")))";

      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) ) {
        String unescArg0 = unEscValue(arg0, ctx.noTC);
        String unescArg1 = unEscValue(arg1, ctx.noTC);
        String pos = "INSTRC(" + unescArg0 + ", " + unescArg1 + ", 1, 1)"; 
        op = wrapEsc(arg0,
                     ESC_FUNC + "(DECODE(" + pos + ", 0, '', SUBSTRC(" + unescArg0 + ", " + pos + " + LENGTHC(" + unescArg1 + "))))",
                     op);
      }
    }

    // Concatenates the chosen element of every argument with || inside parentheses. This branch
    // does no unescaping and no argument-count check.
    if (funcName.equals(ORASTR_CONCAT)) {
      String args_str = "";
      for(int i=0; i<args.size(); i++)
      {
        if(i > 0) args_str += " || ";

        int pos = Integer.valueOf(args.get(i)[7]).intValue() == 8 ? 9 : 0;
        args_str += args.get(i)[pos];
      }

      op = "(" + args_str + ")";
    }

    // The optional second argument is the set of characters to trim. When it is absent, LTRIM uses
    // its default and pos1 stays -1.
    if (funcName.equals(ORASTR_LTRIM)) {
      if(args.size() > 2)
        throw new RDFException("Too many arguments for function: orardf:ltrim.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0;
      // -1 marks the missing trim set, so that arg1 becomes "" and is left out of the call.
      int pos1 = args.size() == 2 ? (Integer.valueOf(args.get(1)[7]).intValue() == 8 ? 9 : 0) : -1;
      String arg0 = args.get(0)[pos0];
      String arg1 = (pos1 != -1) ? args.get(1)[pos1] : "";
      op = "LTRIM(" + arg0 + ((pos1 != -1) ? ", " + arg1 : "") + ")";

      // The unescaping form is built only for two arguments. Its backslash test looks at the trim
      // set alone.
      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) && args.size() == 2) {
        String unescArg0 = unEscValue(arg0, ctx.noTC);
        String unescArg1 = unEscValue(arg1, ctx.noTC);
        op = wrapEsc(arg1, ESC_FUNC + "(LTRIM(" + unescArg0 + ((pos1 != -1) ? ", " + unescArg1 : "") + "))", op);
      }
    }

    // RTRIM has the same argument rules as LTRIM.
    if (funcName.equals(ORASTR_RTRIM)) {
      if(args.size() > 2)
        throw new RDFException("Too many arguments for function: orardf:rtrim.");

      int pos0 = Integer.valueOf(args.get(0)[7]).intValue() == 8 ? 9 : 0;
      int pos1 = args.size() == 2 ? (Integer.valueOf(args.get(1)[7]).intValue() == 8 ? 9 : 0) : -1;
      String arg0 = args.get(0)[pos0];
      String arg1 = (pos1 != -1) ? args.get(1)[pos1] : "";
      op = "RTRIM(" + arg0 + ((pos1 != -1) ? ", " + arg1 : "") + ")";

      if(ctx.unescapeOraStrFunc && !ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_UNESC) && args.size() == 2) {
        String unescArg0 = unEscValue(arg0, ctx.noTC);
        String unescArg1 = unEscValue(arg1, ctx.noTC);
        // Here the backslash test is applied to the value and the trim set joined with ||, so a
        // backslash in either selects the unescaped form.
        op = wrapEsc(arg0 + " || " + arg1, ESC_FUNC + "(RTRIM(" + unescArg0 + ((pos1 != -1) ? ", " + unescArg1 : "") + "))", op);
      }
    }

    // op is a SQL expression or condition fragment, or empty when funcName matched no branch.
    return op;
  }

  /**
   * Wraps the expression in SEM_APIS.unescape_rdf_value. It adds NO_TC=T when no_tc is true and
   * always appends the context's max-length argument.
   */
  private String unEscValue (String arg0, boolean no_tc) {
    return "SEM_APIS.unescape_rdf_value(" + ((no_tc == false) ? arg0 : arg0+",options=>'NO_TC=T'") + QueryUtils.getMaxVcLenArg(ctx) + ")" ;
  }

  /**
   * Produces a searched CASE expression that uses normal_rep when esc_rep contains a backslash
   * (INSTRB greater than 0) and unesc_rep otherwise. Callers pass the raw value, or values joined
   * with ||, as esc_rep.
   */
  protected static String wrapEsc(String esc_rep, String normal_rep, String unesc_rep) {
    return "CASE WHEN ("+ INSTR_FUNC + "(" + esc_rep + ","+ ESC_CHAR+") > 0)\n"
                             // the following should be returned as unnormalized
                             + "THEN ("+normal_rep+")\n"
                             + "ELSE ("+unesc_rep+")\n"
                             + "END";
  }

  /* return argument compatibility condition with lang and datatype of operands. */
  protected static String argCompatible(String op0_rdfterm_type, String op1_rdfterm_type,
                                      String op0_lang,         String op1_lang,
                                      String op0_datatype,     String op1_datatype) {
    // Both term types must be literal kinds, and both element-4 values must be NULL or xsd:string.
    // For datatypes, a NULL op1 datatype compares op0's value with itself, which is always true.
    // Otherwise NVL(op0 datatype, 1) must equal op1's datatype. For example, an xsd:string paired
    // with a NULL datatype passes.
    return "(" + op0_rdfterm_type + " IN " + "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')" + "\nAND "
               + op1_rdfterm_type + " IN " + "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')" + "\n"
               + "AND NVL(" + op0_lang     + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" + "'\n"
               + "AND NVL(" + op1_lang     + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '" + "http://www.w3.org/2001/XMLSchema#string" + "'\n"
               + "AND NVL(" + op0_datatype + ",1) = "
               +   "NVL(NVL(" + op1_datatype + "," + op0_datatype + "),1))";
  }
}
