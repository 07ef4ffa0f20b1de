package oracle.spatial.rdf.server;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

public class SimpleBGP implements SPARQLBGP {

	private BasicGraphPattern bgp;
	private Map<String, String> varset;
	private Set<String> variablesToBeJoined;
	private SQLGenContext ctx = null;
	private Map<String, String> varAliases;
	private String subjectCol="START_NODE_ID";
	private String predicateCol="P_VALUE_ID";
	private String canonObjCol="CANON_END_NODE_ID";
	private String exactObjCol="END_NODE_ID";
	private String gidCol="G_ID";
	private String vid_col="VALUE_ID";
	private String vid_alias="$RDFVID";
	private String term_alias="$RDFTERM";
	private SPARQLBGP pushedBGP=null;
	private boolean hasPushedBGP=false;
	private boolean graphQuery=false;
	private ASTTripleAtom activeGraph=null;
	private String graphVar=null;
	private List<String> optLinkAliasList;
	private Set<String> excludedValueTabs = null;

	private String buildWhere() throws RDFException {
		StringBuffer resBuf = new StringBuffer("");
		
		Set<String> mandatoryBGPVars=getTriplePatternVars(true);
		Set<String> optionalBGPVars=getOptionalBGPVars();
		Set<String> pushedVarSet=new HashSet<String>();
		if (hasPushedBGP) {
			pushedVarSet.addAll(pushedBGP.getDefiniteBoundAndPushedVars());
		}

		// With no graph variable the name stays "##", so the skip below and the BGPelements
		// lookups in the graph block use that name rather than null.
		String graphVarName="##";
        if (graphVar!=null) {
        	graphVarName=graphVar;
        }
        
        String ngIDExpr=buildGidExpr(true);
        String objColToUse=canonObjCol;
        // All object-side comparisons below use objColToUse, so switching to the exact column here
        // keeps every object join on the same column.
        if (ctx.useExactValue) {
        	objColToUse=exactObjCol;
        }
		
	    Set<String> lexvars=getAllLexVars();
	    if (hasPushedBGP) {
		     // Variables shared with the pushed BGP are joined to PBGP. Lexical variables are
		     // compared by RDF term, the rest by value id. The graph variable is skipped because
		     // the graph block joins it.
		     Set<String> commonVars=QueryUtils.getCommonVars(getMandatoryTriplePatternVars(false), pushedVarSet);
		     for (String var:commonVars) {
		    	 if (var.equals(graphVarName)) {
		    		 continue;
		    	 }
		    	 if ((lexvars.contains(var))) {
		    		 String rhs=buildRDFTermForVar(var);
		    		 QueryUtils.appendToList(resBuf,"PBGP."+var+term_alias+" = "+rhs," AND\n","");
		    	 } else {
		    		 QueryUtils.appendToList(resBuf,"PBGP."+var+vid_alias+" = "+
		    				 getSPMOptimizedCol(getLocalVIDCol(var,pushedVarSet))," AND\n",""); 
		    	 }
		     }
	    }
	    
	    boolean graphVarIsOptional=false;
	    for (String s :this.variablesToBeJoined) {
	    	if (isBindVar(s)) {
	    		continue;
	    	}
	    	if (!mandatoryBGPVars.contains(s)) {
	    		continue;
	    	}
	    	String valAlias=varAliases.get(s);
	    	// An excluded value table gets a condition that is always true instead of a join, so
	    	// the variable is not tied to its value table.
	    	if (excludedValueTabs.contains(valAlias)) {
	    		QueryUtils.appendToList(resBuf,"1=1"," AND\n","");
	    		continue;
	    	}
	    	String v=varset.get(s);
	    	boolean isOptional=optionalBGPVars.contains(s);
	    	String otherTA=null;
	    	String otherCol=null;
	    	
	    	if(v.equalsIgnoreCase("Subject")) {
	    		otherTA=extractFirstOutgoingEdge(s);
	    	    otherCol=subjectCol;
	    	} 
	    	if (v.equalsIgnoreCase("Object")) {
	    		otherTA=extractFirstIncomingEdge(s);
	    		otherCol=objColToUse;
	    	} 
	    	if (v.equalsIgnoreCase("Predicate")) {
	    		otherTA=extractFirstTableAlias(s);
	    		otherCol=predicateCol;
	    	}
	    	// A graph variable whose first link is optional is not joined here; the flag defers
	    	// its value-table join to the VG condition near the end.
	    	if (this.graphVar!=null && this.graphVar.equals(s)) {
	    		if (isOptionalLinkAlias(otherTA)) {
	    			graphVarIsOptional=true;
	    		   continue;	
	    		}	    		
	    	}
	    	
	    	// "(+)" marks the value table as the outer side when the variable is optional, so a
	    	// missing value does not drop the row.
	    	QueryUtils.appendToList(resBuf,valAlias+"."+vid_col + (isOptional ? "(+)" : "") + " = "+
	    			getSPMOptimizedCol(otherTA+"."+otherCol),
	    			" AND\n",""); 
	    }
	    
		
		// tCounter is the alias suffix of the current triple. It must advance once per
		// TriplesBlock, in TBList order, to match the link aliases.
		int tCounter=0;
		for (TriplesBlock tb:bgp.TBList) {	
			
			TriplesBlock.Element e=tb.getSubject();
			TriplesBlock.Element p=tb.getPredicate();
			TriplesBlock.Element o=tb.getObject();		     
		    
			Long id;
			String edgeSideIDstr;
			Long predID;
			String predIDstr;
			Long oID;
			String oIDstr;
			
			// A constant subject compares the canonical id. A bind variable replaces it with its
			// id column and an Ora bind variable with its VALUE_ID column. With dmpSQL the value
			// name is appended as an SQL comment.
			if (!e.isVariable()) {
				id = e.getCanonicalID();
				edgeSideIDstr="";
				if (id!=null) {
					edgeSideIDstr=id.toString();	
					if (ctx.dmpSQL) {
						edgeSideIDstr+=QueryUtils.wrapWithSQLComment(e.getValueName());	
					}
				}				
				
				
				if (e.isBindVariable()) {
		    		 ASTTripleAtom.BindVar bv=new ASTTripleAtom.BindVar(e.getName());
		    		 ASTTripleAtom.BindVar bvObj=getBindVar(bv.bvName);
		    		 edgeSideIDstr=bvObj.getIdCol();
		    	}									
		 
				if (e.isOraBindVariable()) {
		    		 edgeSideIDstr=e.getName()+"."+vid_col;
		    	}
				
				// A term that does not exist gets the non-existing-term condition, or its
				// outer-join form for an optional triple, so that triple matches nothing.
				if  (e.exists()){ 
					QueryUtils.appendToList(resBuf, getSPMOptimizedCol(getLinkAliasPfx()+tCounter+"."+subjectCol)+(isOptionalTidx(tCounter) ? "(+)" : "")+" = " + edgeSideIDstr, " AND\n", "");				
					
				} 
				
				else {
					if (!isOptionalTidx(tCounter)) {
					  QueryUtils.appendToList(resBuf, getSPMOptimizedCol(getLinkAliasPfx()+tCounter+"."+subjectCol)+ getNonExistingTermCondition(ctx.clnPfxForRdfObjName), " AND\n", "");	
					} else {
					  QueryUtils.appendToList(resBuf, buildOptNonExistingTermJoin(getLinkAliasPfx()+tCounter+"."+subjectCol,ctx.clnPfxForRdfObjName), " AND\n", "");
					}
				}		   
			} 
         
			if (!p.isVariable() && p.getType()!=8) {
				
				predID=null;
				predIDstr="";
				predID = p.getCanonicalID();
				if (predID!=null) { predIDstr =predID.toString(); 
				  if (ctx.dmpSQL) {
					  predIDstr+=QueryUtils.wrapWithSQLComment(p.getValueName());
				  } 
				}
						
				if (p.isBindVariable()){
					 ASTTripleAtom.BindVar bv=new ASTTripleAtom.BindVar(p.getName());
        		     ASTTripleAtom.BindVar bvObj=getBindVar(bv.bvName);
        		     predIDstr=bvObj.getIdCol();
				}
			
				if (p.isOraBindVariable()){
					predIDstr=p.getName()+"."+vid_col;
				}
			
				String predColName=getLinkAliasPfx()+tCounter+"."+predicateCol;
				if (p.exists()) {
					String optimizedPredColName=getSPMOptimizedCol(predColName);
					// When the predicate column is replaced by an optimized one, no id equality is
					// added. Only a mandatory triple whose replacement starts with "SVP" gets an
					// IS NOT NULL check.
					if (!optimizedPredColName.equals(predColName)) {
						if (!isOptionalTidx(tCounter) && optimizedPredColName.startsWith("SVP")) {
							QueryUtils.appendToList(resBuf,optimizedPredColName+" IS NOT NULL"," AND\n","");
						} 
					} else {
						QueryUtils.appendToList(resBuf, predColName+(isOptionalTidx(tCounter) ? "(+)" : "")+" = " + predIDstr, " AND\n", "");
					}
				} else {
					if (!isOptionalTidx(tCounter)) {
					  QueryUtils.appendToList(resBuf, getLinkAliasPfx()+tCounter +"."+predicateCol+getNonExistingTermCondition(ctx.clnPfxForRdfObjName), " AND\n", "");
					} else {
					  QueryUtils.appendToList(resBuf, buildOptNonExistingTermJoin(getLinkAliasPfx()+tCounter +"."+predicateCol,ctx.clnPfxForRdfObjName), " AND\n", "");
				    }
				}
				
			} 
			
			if (!o.isVariable()) {
				oID=null;
				oIDstr="";
				oID = o.getCanonicalID();
				if (oID!=null) { 
					oIDstr=oID.toString();
					if  (ctx.dmpSQL) {
						oIDstr+=QueryUtils.wrapWithSQLComment(o.getValueName()); 
					}	
				}
				
	    	
				// A system context function is placed by name, in place of an id.
				if  (o.isSysCtxFunction()) {
					oIDstr=o.getName();
				}
	    	
				if (o.isBindVariable()){
					ASTTripleAtom.BindVar bv=new ASTTripleAtom.BindVar(o.getName());
        		     ASTTripleAtom.BindVar bvObj=getBindVar(bv.bvName);
        		     oIDstr=bvObj.getIdCol();					
				}
		    	
				if (o.isOraBindVariable()) {
					oIDstr=o.getName()+"."+vid_col;
				}
				
				if  (o.exists()) {					
					QueryUtils.appendToList(resBuf, getSPMOptimizedCol(getLinkAliasPfx()+tCounter+"."+objColToUse) + (isOptionalTidx(tCounter) ? "(+)" : "")+" = " + oIDstr, " AND\n", "");
				} else {					
					if (!isOptionalTidx(tCounter)) {
					   QueryUtils.appendToList(resBuf, getSPMOptimizedCol(getLinkAliasPfx()+tCounter+"."+objColToUse)+ getNonExistingTermCondition(ctx.clnPfxForRdfObjName), " AND\n", "");
					} else {
						QueryUtils.appendToList(resBuf, buildOptNonExistingTermJoin(getLinkAliasPfx()+tCounter+"."+objColToUse,ctx.clnPfxForRdfObjName), " AND\n", "");
					}
				}

			}    	
    	
		   tCounter++;
		   
		   
		}
		
		
		// BGPelements keys are "var,0", "var,1" and "var,2" for the subject, predicate and object
		// positions. Each repeated occurrence is joined to the first one.
		for (String s:mandatoryBGPVars) {
			boolean isOptional=false;
			if (isBindVar(s)) {
				continue;
			}
			
			// For an object variable reached by several links, every link's object column is
			// equated to the first link's. A pair that forms a graph-id full outer join is
			// skipped, and isOptional is set.
			if  (bgp.BGPelements.containsKey(s+",2") &&
					(bgp.BGPelements.get(s+",2")).position.equalsIgnoreCase("Object") &&
				    bgp.BGPelements.get(s+",2").in_degree>1) {
				
				List<String> inCols=extractIncomingEdges(s);
				String firstInCol=extractFirstIncomingEdge(s);
				for (String inCol:inCols) {
					if (!inCol.equals(firstInCol)) {
						boolean IsNgIDBasedFullJoin=isFullOuterJoin(firstInCol,inCol);	
						if (IsNgIDBasedFullJoin) {
							isOptional=true;
							continue;
						}					
						QueryUtils.appendToList(resBuf,buildOptimizedTpJoin(firstInCol+"."+objColToUse ,inCol+"."+objColToUse)," AND\n","");
					}
				}								
			}   	
		
			
			if  (bgp.BGPelements.containsKey(s+",0") &&
					(bgp.BGPelements.get(s+",0")).position.equalsIgnoreCase("Subject") &&
				    bgp.BGPelements.get(s+",0").out_degree>1) {					
					
				List<String> outCols=extractOutgoingEdges(s);
				String firstOutCol=extractFirstOutgoingEdge(s);
				for (String outCol:outCols) {
					if (!outCol.equals(firstOutCol)) {
						boolean IsNgIDBasedFullJoin=isFullOuterJoin(firstOutCol,outCol);	
						if (IsNgIDBasedFullJoin) {
							isOptional=true;
							continue;
						}
						QueryUtils.appendToList(resBuf,buildOptimizedTpJoin(firstOutCol+"."+subjectCol ,outCol+"."+subjectCol) ," AND\n","");
					}
				}								
			}
      	
			// For a variable that is both object and subject, the first incoming link joins the
			// first outgoing one. If any full outer join was seen, the incoming link joins each
			// outgoing link on its own instead.
			if (bgp.BGPelements.containsKey(s+",2") && 
			    bgp.BGPelements.containsKey(s+",0")) {
				
				if (bgp.BGPelements.get(s+",2").in_degree>0 &&
				    bgp.BGPelements.get(s+",0").out_degree>0)  {		
					
					
					String inCol=extractFirstIncomingEdge(s);
				
					if (!isOptional) {
					   String outCol=extractFirstOutgoingEdge(s);	
					   boolean IsNgIDBasedFullJoin=isFullOuterJoin(outCol,inCol);	
					   if (!IsNgIDBasedFullJoin) {
					       QueryUtils.appendToList(resBuf,buildOptimizedTpJoin(inCol+"."+objColToUse,outCol+"."+subjectCol)," AND\n","");
					   } else {
						   isOptional=true;
					   }
					}
					
					// a full outer join was seen: join the incoming edge with every outgoing edge instead
					if (isOptional) {
						List<String> outcols=
								extractOutgoingEdges(s);
						
						for (String outCol:outcols) {
							boolean IsNgIDBasedFullJoin=isFullOuterJoin(inCol,outCol);	
							if (!IsNgIDBasedFullJoin) {
							    QueryUtils.appendToList(resBuf,buildOptimizedTpJoin(inCol+"."+objColToUse,outCol+"."+subjectCol)," AND\n","");
						    }   
						}
					}
				}
			}
		}
		
		// For predicate variables, a "(+)" goes on every side whose link alias is optional.
		// isOptional restarts for each variable and carries across the three blocks.
		for (String s:mandatoryBGPVars) {
			boolean isOptional=false;
			if (isBindVar(s)) {
				continue;
			}
			
			if (bgp.BGPelements.containsKey(s+",1") &&
			    (bgp.BGPelements.get(s+",1")).position.equalsIgnoreCase("Predicate") &&
			    bgp.BGPelements.get(s+",1").occurences>1) {
				List<String> predCols=extractAllTableAliases(s);
				String firstPredCol=extractFirstTableAlias(s);				
				for (String predCol:predCols) {
					if (!predCol.equalsIgnoreCase(firstPredCol)) {	
						
						boolean IsNgIDBasedFullJoin=isFullOuterJoin(firstPredCol,predCol);	
						if (IsNgIDBasedFullJoin) {
							isOptional=true;
							continue;
						}						
						QueryUtils.appendToList(resBuf,firstPredCol+"."+predicateCol+ (isOptionalLinkAlias(firstPredCol) ? "(+)" : "")+" = "+predCol+"."+predicateCol+ (isOptionalLinkAlias(predCol) ? "(+)" : "")," AND\n","");
					}
				}												
			}   				 					
			
			if (bgp.BGPelements.containsKey(s+",1") && 
				bgp.BGPelements.containsKey(s+",0")
					) {
				String subjCol=extractFirstOutgoingEdge(s);
				if (!isOptional) {
				   String firstPredCol=extractFirstTableAlias(s);
				   boolean IsNgIDBasedFullJoin=isFullOuterJoin(firstPredCol,subjCol);	
				   if (!IsNgIDBasedFullJoin) {
				       QueryUtils.appendToList(resBuf,firstPredCol+"."+predicateCol+(isOptionalLinkAlias(firstPredCol) 
				       ? "(+)" : "")+" = "+
				       getSPMOptimizedCol(subjCol+"."+subjectCol)+(isOptionalLinkAlias(subjCol) ? "(+)" : "")," AND\n","");
				   } else {
					  isOptional=true; 
				   }
				}
				
				if (isOptional) {
					
					List<String> predCols=extractAllTableAliases(s);
					for (String predCol:predCols) {						
						boolean IsNgIDBasedFullJoin=isFullOuterJoin(subjCol,predCol);	
						if (!IsNgIDBasedFullJoin) {
					      QueryUtils.appendToList(resBuf,predCol+"."+predicateCol+ (isOptionalLinkAlias(predCol) ? "(+)" : "")+" = "+
					    		  getSPMOptimizedCol(subjCol+"."+subjectCol)+(isOptionalLinkAlias(subjCol) ? "(+)" : "")," AND\n","");   
						}
					}
				}
			} 
			
			if (bgp.BGPelements.containsKey(s+",1") && 
				bgp.BGPelements.containsKey(s+",2")
					) {
				String objCol=extractFirstIncomingEdge(s);	
				if (!isOptional) {
				  String firstPredCol=extractFirstTableAlias(s);				
				
				  boolean IsNgIDBasedFullJoin=isFullOuterJoin(firstPredCol,objCol);	
				  if (!IsNgIDBasedFullJoin) {
				     QueryUtils.appendToList(resBuf,firstPredCol+"."+predicateCol+(isOptionalLinkAlias(firstPredCol) ? "(+)" : "")+" = "+getSPMOptimizedCol(objCol+"."+objColToUse)+(isOptionalLinkAlias(objCol) ? "(+)" : "")," AND\n","");
				  } else {
					 isOptional=true;  
				  }
				}
				   if (isOptional) {					   
					   List<String> predCols=extractAllTableAliases(s);
					   for (String predCol:predCols) {
						   boolean IsNgIDBasedFullJoin=isFullOuterJoin(objCol,predCol);	
						   if (!IsNgIDBasedFullJoin) {
						      QueryUtils.appendToList(resBuf,predCol+"."+predicateCol+ (isOptionalLinkAlias(predCol) ? "(+)" : "")+" = "+getSPMOptimizedCol(objCol+"."+objColToUse)+(isOptionalLinkAlias(objCol) ? "(+)" : "")," AND\n","");							   
						   }
					   }
				   }
			} 
		}
		
		// Each link alias must join the graph-id expression. optLinkAliasList is read by triple
		// index, so it needs at least one entry per triple.
		if (graphQuery) {
		
		 // the first triple is skipped unless graph ids are indexed or coalesced
		 for (int t=(((ctx.contextFlags & 4)>0 || wantGIDCoalesce()) ? 0 : 1) 
				  ; t<bgp.TBList.size(); t++) {
			String linkAlias=optLinkAliasList.get(t);
			QueryUtils.appendToList(resBuf,buildOptimizedNgJoin(ngIDExpr,linkAlias+"."+ this.gidCol,isOptionalLinkAlias(linkAlias))," AND\n","");
		}
		 
		// For a graph variable, the pushed-BGP value is matched first. Then one non-optional
		// column ties the graph id to the variable's value, tried in object, subject, predicate
		// order.
		if (activeGraph.type==0) {
			
			if (pushedVarSet.contains(graphVarName)) {
				if (lexvars.contains(graphVarName)) {
				   String lhs=buildRDFTermForVar(graphVarName);
				   String rhs="PBGP."+graphVarName+term_alias;															   
				   QueryUtils.appendToList(resBuf,lhs+" = "+rhs," AND\n","");
				}
				else {
				  QueryUtils.appendToList(resBuf,buildGidNVL("PBGP."+graphVarName+vid_alias,ngIDExpr)+" = "+ngIDExpr," AND\n","");
				}
				
			}
			
			String valCol=null;
		    if (bgp.BGPelements.containsKey(graphVarName+",2") &&
		    	    !isOptionalLinkAlias(extractFirstIncomingEdge(graphVarName))	) {
				valCol=extractFirstIncomingEdge(graphVarName)+"."+objColToUse;
			} 
			else if (bgp.BGPelements.containsKey(graphVarName+",0") &&
					 !isOptionalLinkAlias(extractFirstOutgoingEdge(graphVarName))) {				 
				valCol=extractFirstOutgoingEdge(graphVarName)+"."+subjectCol;
			} else 
			if (bgp.BGPelements.containsKey(graphVarName+",1") &&
					!isOptionalLinkAlias(extractFirstTableAlias(graphVarName))) {				 
					valCol=extractFirstTableAlias(graphVarName)+"."+predicateCol;
			} 
			
			if (valCol!=null) {				    			
				QueryUtils.appendToList(resBuf,buildOptimizedNgJoin(ngIDExpr,valCol,false),
					    " AND\n","");
			} 
			
			
	
		    // Optional occurrences of the graph variable get their own outer graph join, since
		    // binding them through the mandatory column would drop unmatched rows.
		    if (bgp.BGPelements.containsKey(graphVarName+",2")) {
				List<String> inCols=extractIncomingEdges(graphVarName);
				for (String inCol:inCols) {
					if (isOptionalLinkAlias(inCol)) {
						QueryUtils.appendToList(resBuf,buildOptimizedNgJoin(ngIDExpr,inCol+"."+objColToUse,true),
								    " AND\n","");
					}
				}
	    	}
		    
		    if (bgp.BGPelements.containsKey(graphVarName+",0")) {
				List<String> outCols=extractOutgoingEdges(graphVarName);
				for (String outCol:outCols) {
					if (isOptionalLinkAlias(outCol)) {
						QueryUtils.appendToList(resBuf,buildOptimizedNgJoin(ngIDExpr,outCol+"."+subjectCol,true),
								    " AND\n","");
					}
				}
		    }
		    
		    if (bgp.BGPelements.containsKey(graphVarName+",1")) {
				List<String> predCols=extractAllTableAliases(graphVarName);
				for (String predCol:predCols) {
					if (isOptionalLinkAlias(predCol)) {
						QueryUtils.appendToList(resBuf,buildOptimizedNgJoin(ngIDExpr,predCol+"."+predicateCol,true),
							    " AND\n","");
					}
			    }
			}
		   
		   // The VG value table is joined here only when the graph variable must be joined but no
		   // mandatory link binds it. Flag 4 makes this an outer join.
		   if (variablesToBeJoined.contains(graphVarName) &&
			   (!mandatoryBGPVars.contains(graphVarName) || graphVarIsOptional)) {
			   if ((ctx.contextFlags & 4)>0) {			     			
				  QueryUtils.appendToList(resBuf,"VG."+vid_col+"(+) = "+ngIDExpr," AND\n",""); 				  
			   } else {
				  QueryUtils.appendToList(resBuf,"VG."+vid_col+" = "+ngIDExpr," AND\n","");
			   }			
           }
	     }   
		
		// For a constant graph name, the id comes from URImap. A bind variable gives its id column
		// and an Ora bind variable gives its VALUE_ID column. With no id, the first triple's graph
		// column gets the non-existing-term condition.
		if (activeGraph.type==1 ||
			activeGraph.type==9 ||
			activeGraph.type==10) {
			
			String ngAlias=null;
			if (activeGraph.type==1) {
			  ngAlias = this.ctx.URImap.get(activeGraph.name);				
			  if (ctx.dmpSQL) {
				  ngAlias+=QueryUtils.wrapWithSQLComment(activeGraph.name); 
			  }							
			}
			else if (activeGraph.type==9) {
				ngAlias=getBindVar(graphVarName).getIdCol();
			} else if (activeGraph.type==10) {
				ngAlias=activeGraph.name+"."+vid_col;
			}
			
            if (ngAlias!=null) {    	  
        	 QueryUtils.appendToList(resBuf, buildGidNVL(ngAlias,ngIDExpr) +" = " +ngIDExpr, " AND\n", "");
       	  } else {
       		 String ngColForQuery= getSPMOptimizedCol(getLinkAliasPfx()+"0."+gidCol);		
       		 QueryUtils.appendToList(resBuf,ngColForQuery+ getNonExistingTermCondition(ctx.clnPfxForRdfObjName), " AND\n", "");
       	  } 			
		}		
	 }
		
		 // Flag 1 forces every triple's CTXT2 to equal triple 0's, and it wins over flag 2. With
		 // flag 2 and three triples the left side is
		 // COALESCE(<pfx>0.CTXT2,<pfx>1.CTXT2,<pfx>2.CTXT2,'RDFCTX$NULLCTX'), compared to
		 // NVL(<pfx>1.CTXT2, that) and NVL(<pfx>2.CTXT2, that). So each context is either null or
		 // equal to the first non-null one.
		 if ((ctx.contextFlags & 1)>0 && bgp.TBList.size()>1) {	        	
	      	 for (int c=1; c<bgp.TBList.size(); c++) { 	        			
	      		QueryUtils.appendToList(resBuf,getLinkAliasPfx()+"0.CTXT2 = "+getLinkAliasPfx()+c+".CTXT2 ", " AND\n", "");      			
	      	 }     		
	     } else if ((ctx.contextFlags & 2)>0 && bgp.TBList.size()>1) {
	    	 StringBuffer coalescedTerm=new StringBuffer(" COALESCE(");
	    	 for (int c=0; c<bgp.TBList.size(); c++) {
	    		 coalescedTerm.append(getLinkAliasPfx()+c+".CTXT2,");
	    	 }
	    	 coalescedTerm.append("'RDFCTX$NULLCTX')");
	    	 for (int c=1; c<bgp.TBList.size(); c++) {	    		 
	    		 QueryUtils.appendToList(resBuf,coalescedTerm.toString()+" = NVL("+getLinkAliasPfx()+c+".CTXT2, "+coalescedTerm.toString()+") ", " AND\n", "");      	
	    	 }
	     }    
		
		// add dataset constraints for every existing constant predicate
			for (int i=0; i<bgp.TBList.size(); i++) {
				  TriplesBlock tElement=bgp.TBList.get(i);
				  TriplesBlock.Element pred=tElement.getPredicate();
				  
				  if (!pred.isVariable() && pred.getType()!=8 &&
					  !pred.isBindVariable() && !pred.isOraBindVariable()						  
						  ) {					
				 
					     if (pred.exists()) {
							// The dataset constraint uses index i, which matches the triple's link
							// alias suffix.
							addSPMDatasetConstraints(resBuf,pred,i) ;		    		
				     }			       
				}		
      	
			}
		
		// An empty condition list becomes "(1=1)", so the result is never "WHERE " with nothing
		// after it.
		if (resBuf.length()==0) {
			resBuf.append("(1=1)");
		}
		
										
		return "WHERE "+resBuf.toString();
	}

	
}
