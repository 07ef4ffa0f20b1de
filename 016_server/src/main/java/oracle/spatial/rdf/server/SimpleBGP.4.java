package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.Map;
import java.util.SortedSet;

/**
 * Builds the lateral property-path SQL fragments and provides helpers that
 * test whether a table alias is optional.
 */
public class SimpleBGP implements SPARQLBGP{
    private BasicGraphPattern bgp;

    private SQLGenContext ctx = null;

    private Map<Hint.QueryOption, String> queryOptions;
    /**
     * These are the column names of the sdo_rdf_pp result. Reverse paths swap the first two in the
     * select list.
     */
    private String subjectCol = "START_NODE_ID";
    private String canonObjCol = "CANON_END_NODE_ID";
    private String gidCol = "G_ID";
    
    /**
     * This method generates the lateral property path code
     * @param sb - The buffer to store the LATERAL PP code
     * @param latPPPreds - The set of lateral PPs to process
     * @throws SQLException 
     */
    private void addLateralPropertyPaths(StringBuffer sb, SortedSet<LateralPPDesc> latPPPreds) throws SQLException
    {        
        // Process all the property paths in the order provided
        for(LateralPPDesc ppDesc : latPPPreds)
        {
            // What is the gid expression
            String gExpr = "null";
            String isFixedGraph = "0";
            
            if(isGraphQuery()){
                // In a graph query the path is tied to the graph of the dependent alias, and the
                // fixed-graph flag is set.
                gExpr = getLinkAliasPfx() + ppDesc.depAlias + "." + gidCol + "";
                isFixedGraph = "1";
            }
            
            //////////////// Same for each sdo_rdf_pp call //////////////////
            StringBuffer context = new StringBuffer("");

            // The context arguments are identical for every path. Null strings are sent as empty
            // quoted literals.
            context.append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.queryOptions))).append("\n");
            context.append(",").append(ctx.optionsFlag).append("\n");
            context.append(",").append(QueryUtils.buildSQLCollectionStr("MDSYS.RDF_MODELS", ctx.models));
            context.append(",").append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.precompIdxName))).append("\n");
            context.append(",").append(ctx.precompIdxID).append("\n");
            context.append(",").append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.idxStatus))).append("\n");
            context.append(",").append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.vmViewName))).append("\n");
            
            // Default graph ids, named graph ids and default model ids
            context.append(",").append(QueryUtils.buildSQLCollectionStr("SYS.ODCINumberList", ctx.defaultGIDs, ctx));
            context.append(",").append(QueryUtils.buildSQLCollectionStr("SYS.ODCINumberList", ctx.namedGIDs, ctx));
            context.append(",").append(QueryUtils.buildSQLCollectionStr("SYS.ODCINumberList", ctx.defaultMIDs, ctx));

            context.append(",").append(QueryUtils.buildSQLCollectionStr("MDSYS.RDF_MODELS", ctx.defaultModels));

            context.append(",").append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.clnNetworkOwner))).append("\n");
            context.append(",").append(QueryUtils.enquoteLiteral(nullToEmptyString(ctx.clnNetworkName))).append("\n");

            // compute maximal property path expansion
            int ppMaxDepth = QueryUtils.getMaxPPDepth(queryOptions);
            
            // Non-range paths over a schema property are not expanded unless
            // that optimization is disabled
            if(ppDesc.ppType != LateralPPDesc.PPTypes.RANGE_FORWARD &&
               ppDesc.ppType != LateralPPDesc.PPTypes.RANGE_REVERSE &&
                    QueryUtils.isSchemaProperty(ppDesc.ppPred) && !ctx.disableSPPOpt)
                ppMaxDepth = 0;
            //////////////// end of same stuff //////////////////
            
            // Compute value for join columns
            String panchor = "null";
            // The predicate id is always the frontier. Only the anchor and backward columns depend
            // on the path type and join position.
            String pfrontier = ppDesc.ppPredId;
            String sbackward = "null";
            // These defaults are SQL literals passed as they are when a path type does not
            // override them.
            String isStar = "0";
            String min = "null";
            String max = "null";
            String exact = "0";
            
            if (ppDesc.ppType == LateralPPDesc.PPTypes.PLUS_FORWARD)
            {
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    panchor = ppDesc.ppJoinCol;
                else
                    sbackward = ppDesc.ppJoinCol;
            }
            else if (ppDesc.ppType == LateralPPDesc.PPTypes.PLUS_REVERSE)
            {
                // Reverse types swap the forward mapping. For example, PLUS_REVERSE joined at SUBJ
                // binds the join column as backward and leaves the anchor null.
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    sbackward = ppDesc.ppJoinCol;
                else
                    panchor = ppDesc.ppJoinCol;
            }
            else if (ppDesc.ppType == LateralPPDesc.PPTypes.STAR_FORWARD)
            {
                // A star path differs from a plus path only by this flag.
                isStar = "1";
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    panchor = ppDesc.ppJoinCol;
                else
                    sbackward = ppDesc.ppJoinCol;
            }
            else if (ppDesc.ppType == LateralPPDesc.PPTypes.STAR_REVERSE)
            {
                // Set the star flag and invert the anchor/backward columns
                // to simulate the reverse property path.
                isStar = "1";
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    sbackward = ppDesc.ppJoinCol;
                else
                    panchor = ppDesc.ppJoinCol;
            }
            else if (ppDesc.ppType == LateralPPDesc.PPTypes.RANGE_FORWARD)
            {
                // The occurrence bounds are passed as decimal text, and exact is passed as 1 or 0.
                min = String.valueOf(ppDesc.minOcc);
                max = String.valueOf(ppDesc.maxOcc);
                exact = (ppDesc.exact ? "1" : "0");
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    panchor = ppDesc.ppJoinCol;
                else
                    sbackward = ppDesc.ppJoinCol;
            }
            else if (ppDesc.ppType == LateralPPDesc.PPTypes.RANGE_REVERSE)
            {
                min = String.valueOf(ppDesc.minOcc);
                max = String.valueOf(ppDesc.maxOcc);
                exact = (ppDesc.exact ? "1" : "0");
                if (ppDesc.ppJoinPos == LateralPPDesc.PPJoinPositions.SUBJ)
                    sbackward = ppDesc.ppJoinCol;
                else
                    panchor = ppDesc.ppJoinCol;
            }
            
            // Generate all the column used in join...
            panchor = getSPMOptimizedCol(panchor);
            // The join columns are rewritten through getSPMOptimizedCol before being embedded in
            // the call.
            sbackward = getSPMOptimizedCol(sbackward);
            gExpr = getSPMOptimizedCol(gExpr);
            
            // Build the table variable
            String drawTabExpr = 
                "mdsys.sdo_rdf.sdo_rdf_pp(" + 
                panchor + "," +
                pfrontier + "," +
                sbackward + "," +
                gExpr + "," +
                isFixedGraph + "," +
                isStar + "," +
                ppMaxDepth + "," +
                context.toString();
            
            // The sdo_rdf_pp arguments are positional. Min, max and exact are added only when
            // range support is on, and the SPM table can only follow that triple.
            if (this.lateralPPRangeEnabled())
            {
                drawTabExpr += "," + min + "," + max + "," + exact;
                if (this.lateralPPSpmEnabled())
                {
                    // Do we have an enabled SPM (for the PP) in the list of SPM?
                    if (ctx.spmPPEnabled)
                    {
                        String spmTabForPP = QueryUtils.getSPMTabForPP(ctx, ppDesc.ppPredId);
                        // With no SPM table for this predicate, the optional argument is left out
                        // instead of passing null.
                        if (spmTabForPP != null)
                            drawTabExpr += "," + QueryUtils.enquoteLiteral(spmTabForPP);
                    }
                    
                }
            }
                
            // This closes the sdo_rdf_pp call, so every optional argument must be appended before
            // this line.
            drawTabExpr += ")";
            
            // Do we allow the duplicate or do we filter them out ?
            String sqlQualifier = "DISTINCT";
            // When duplicates are allowed, DISTINCT is dropped and repeated path rows reach the
            // outer query.
            if (ctx.allowPPDup)
                sqlQualifier = "";
            
            // Does this PP is using the reverse orientation
            if (ppDesc.ppType == LateralPPDesc.PPTypes.PLUS_REVERSE ||
                ppDesc.ppType == LateralPPDesc.PPTypes.STAR_REVERSE ||
                ppDesc.ppType == LateralPPDesc.PPTypes.RANGE_REVERSE)
            {
                // Swap the subject and end columns in the select list
                QueryUtils.appendToList(sb,
                                        "\nLATERAL (/*PP[*/SELECT " + sqlQualifier + " " + subjectCol + " AS " + canonObjCol + 
                                        ", " + canonObjCol + " AS " + subjectCol + "" +
                                        ", " + gidCol + 
                                        " FROM TABLE(" +
                                        drawTabExpr +
                                        ")/*]PP*/) " +
                                        getLinkAliasPfx() + ppDesc.alias, 
                                        ", ", "");                
            }
            else
            {
                // Forward orientation: keep the columns as they are
                QueryUtils.appendToList(sb,
                                        "\nLATERAL (/*PP[*/SELECT " + sqlQualifier + " " + subjectCol + 
                                        ", " + canonObjCol + 
                                        ", " + gidCol + 
                                        " FROM TABLE(" +
                                        drawTabExpr +
                                        ")/*]PP*/) " +
                                        getLinkAliasPfx() + ppDesc.alias, 
                                        ", ", "");
            }
        }
    }
    
    /**
     * Tells whether the table index belongs to an optional table.
     */
    private boolean isOptionalTidx(int tidx){
        // Tables at or after optionalTbStartIdx are optional. With a start of 3, indexes 3 and 5
        // are optional and 2 is not.
        return tidx >= bgp.optionalTbStartIdx;
    }
    
    private boolean isOptionalLinkAlias(String linkAlias){
        if(linkAlias.startsWith("T")){
            // Only aliases starting with "T" are tested. The text after getLinkAliasPfx() must be
            // a decimal table index, or parseInt throws NumberFormatException.
            return isOptionalTidx(Integer.parseInt(linkAlias.substring(getLinkAliasPfx().length())));        
        }
        return false;
    }

    private boolean isOptionalLinkRef(String linkRef){
        // Only the alias before the first dot is checked, so "T4.G_ID" is judged by "T4".
        return isOptionalLinkAlias(linkRef.split("\\.")[0]);
    }

    private boolean isFullOuterJoin(String t1Att, String t2Att){ 
        // Both sides of the join must be optional aliases for it to count as a full outer join.
        return isOptionalLinkAlias(t1Att) && isOptionalLinkAlias(t2Att);
    }
    
}
