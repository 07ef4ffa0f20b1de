/*
 * Generates SQL text for four function URIs used in SPARQL filters: text CONTAINS, text score,
 * LIKE matching and text snippets. genSQL checks each argument's type code and kind, then builds
 * the SQL from fixed entries of each argument's String array. It throws RDFException when the
 * arguments do not fit, and a function name that matches none of the URIs yields an empty string.
 * Literal search strings pass through replEscSpCharsForEscStorForm, whose effect depends on the
 * network storage form in the context.
 */
package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.List;

public class TextFilterHandler implements FilterFuncHandler {
    //Oracle SQL Filter Function URIs
    public static final String ORATXT_CONTAINS = "http://xmlns.oracle.com/rdf/textContains";
    public static final String ORATXT_SCORE = "http://xmlns.oracle.com/rdf/textScore";
    public static final String ORATXT_LIKE = "http://xmlns.oracle.com/rdf/like";
    public static final String ORATXT_TEXTSNIP = "http://xmlns.oracle.com/rdf/textSnippet";

    //Operators currently used by Filter
    public static final String CONTAINS_OP = "CONTAINS";
    public static final String SCORE_OP = "SCORE";
    public static final String LIKE_OP = "LIKE";

    public static final String CTX_DOC_SNIPPET_FUNC = "CTXSYS.CTX_DOC.SNIPPET";

    public static final String RDF_VDOLLAR_TEXT_IDX="RDF_V$TEXT_IDX";

    private SQLGenContext ctx;

    public TextFilterHandler(SQLGenContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String genSQL(List<String[]> filterArgs, String filterFuncName,
                         String basicGraphPatternFlags) throws RDFException {

        String retSql = "";
        // ------- Oracle Specific Functions --------------
        // argument type codes at index 7: 4 variable, 12 numeric constant, 20 plain literal constant
        if (filterFuncName.equals(ORATXT_CONTAINS)) {
            // Example: two arguments, where the first has entry 2 "c" and the second has entry 0
            // "'cat'", produce CONTAINS(c,'cat') > 0. A numeric third argument appends its entry 9
            // as an extra CONTAINS parameter.
            if ((filterArgs.size() == 2) &&
                    (Integer.valueOf(filterArgs.get(0)[7]) == 4) &&
                    (filterArgs.get(0)[8].equals("LOCAL_VAR"))) {
                String string = replEscSpCharsForEscStorForm(filterArgs.get(1)[0]);
                retSql = CONTAINS_OP + "("
                        + filterArgs.get(0)[2] + "," + string
                        + ")" + " > 0";
            } else if ((filterArgs.size() == 3) &&
                    (Integer.valueOf(filterArgs.get(0)[7]) == 4) &&
                    (filterArgs.get(0)[8].equals("LOCAL_VAR")) && (Integer.valueOf(filterArgs.get(2)[7]) == 12)) {
                String string = replEscSpCharsForEscStorForm(filterArgs.get(1)[0]);
                retSql = CONTAINS_OP + "("
                        + filterArgs.get(0)[2] + "," + string + "," + filterArgs.get(2)[9]
                        + ")" + " > 0";

            } else {
                throw new RDFException("Invalid invocation of " + filterFuncName + ": first argument must be a local variable,"
                        + " second argument must be a plain literal and an optional third argument must be a constant numeric value");
            }
        } else if (filterFuncName.equals(ORATXT_SCORE)) {
            if (filterArgs.size() == 1 && (Integer.valueOf(filterArgs.get(0)[7]) == 12)) {
                // Example: the numeric constant 1 gives R.ANC$1.
                retSql = "R.ANC$" + filterArgs.get(0)[9];
            } else {
                throw new RDFException("Invalid invocation of " + filterFuncName + ": first argument must be a constant numeric value");
            }
        } else if (filterFuncName.equals(ORATXT_LIKE)) {
            // Uses entry 3 of the first argument when its entry 1 is 'UR' or 'URI', otherwise
            // entry 2. At least two arguments are required, because entries of the first and
            // second are read before any count check.
            String filterSQL =
                    "(" + "DECODE" + "(" + filterArgs.get(0)[1] + ","
                    + "'UR'," + filterArgs.get(0)[3] + ","
                    + "'URI'," + filterArgs.get(0)[3] + ","
                    + filterArgs.get(0)[2] + ")" + ")";

            if (basicGraphPatternFlags.indexOf("EXTENDED_VC=TRUE") >= 0) {
                //need wrap to return substream
                filterSQL = QueryUtils.wrapFor4kVc(filterSQL);
            }

            filterSQL =
                    filterSQL + " " +
                            LIKE_OP +
                            " " +
                            filterArgs.get(1)[0];

            // The only accepted flag is the constant 'i', which appends the binary_ci collation
            // for a case-insensitive match.
            if (filterArgs.size() > 2 && (Integer.valueOf(filterArgs.get(2)[7]) == 20)) {
                if ((filterArgs.get(2)[9]).equals("'i'")) {
                    filterSQL += " collate binary_ci ";
                } else {
                    throw new RDFException("Invalid invocation of " + filterFuncName + ": allowed flags are \"i\"");
                }
            } else if (filterArgs.size() > 2) {
                throw new RDFException("Invalid invocation of " + filterFuncName + ": third argument must be a constant plain literal value");
            }

            retSql = filterSQL;
        } else if (filterFuncName.equals(ORATXT_TEXTSNIP)) {
            if (filterArgs.size() != 2 || (Integer.valueOf(filterArgs.get(0)[7]) != 4)) {
                throw new RDFException("Invalid invocation of " + filterFuncName +
                        ": two arguments are required, and the first argument must be a variable.");
            }
            int index = 0; //index points to string value.
            // A plain-literal second argument supplies entry 9 and gets escape handling; any other
            // kind supplies entry 0, wrapped as an Oracle Text search string.
            if (Integer.valueOf(filterArgs.get(1)[7]) == 20) {
                index = 9;
            }
            String s;
            if (index == 9) {
                s = replEscSpCharsForEscStorForm(filterArgs.get(1)[index]);
            } else {
                s = QueryUtils.wrapForOraTextSearchStr(filterArgs.get(1)[index]);
            }

            String vid = null;
            // Takes the text between " VID=" and the next space. Example: flags " VID=V1.ID X"
            // give vid "V1.ID".
            if (basicGraphPatternFlags.contains(" VID=")) {
                vid = basicGraphPatternFlags.substring(basicGraphPatternFlags.indexOf(" VID=") + 5,
                        basicGraphPatternFlags.indexOf(' ', basicGraphPatternFlags.indexOf("VID="))
                );
            }
            // A missing VID= or the literal text null both mean no value ID column was found, and
            // the snippet call needs one.
            if (!basicGraphPatternFlags.contains(" VID=") ||
                    vid == null ||
                    vid.equals("null")) {
                //Throw error if no value ID is found
                throw new RDFException("Invalid invocation of " + filterFuncName +
                        ": unable to find VALUE_ID column for first argument.");
            } else {
                try {
                    retSql = CTX_DOC_SNIPPET_FUNC +
                            "(" + QueryUtils.enquoteLiteral(this.ctx.clnPfxForRdfObjName + RDF_VDOLLAR_TEXT_IDX) +
                            ", " + vid + ", " + s +
                            ")";
                } catch (SQLException e) {
                    throw new RDFException(e.getMessage(), e);
                }
            }
        }
        return retSql;
    }

    private String replEscSpCharsForEscStorForm(String args0) {
        String string = args0;
        if (ctx.networkStorageForm.equals(RDFConstants.NETWORK_STORAGE_FORM_ESC)) {
            string = string.replace("\\\\", "\\");
            string = string.replace("\\u", "\\\\u");
        }
        return string;
    }
}
