/*
 * Rewrites disjunctions of simple equality filters into IN-list relational expressions, in place
 * in the parse tree. optimizeQuery walks the tree depth-first with two parallel stacks. One holds
 * nodes and the other holds each node's child index in its parent, which the transform needs to
 * put a single IN list into the disjunction's slot. A matched disjunction is rewritten without its
 * children being visited, and the same root node is returned.
 */
package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTRelationalExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

public class SimpleDisjunctionRewriteOptimizer implements SparqlQueryOptimizer {

    public SimpleDisjunctionRewriteOptimizer() {
    }

    // This rewrites multiple simple equality filters to an IN list with the same variable
    // (FILTER (?r=<x> || ?r=<y>) would convert to FILTER (?r IN (<x>, <y>))
    @Override
    public Node optimizeQuery(Node parsedTree) throws RDFException, ParseException {
        Stack<Node> nodesToCheck = new Stack<>();
        nodesToCheck.push(parsedTree);
        // Kept in step with nodesToCheck: every push to one is matched by a push to the other, and
        // the root gets index 0.
        Stack<Integer> parentIndex = new Stack<>();
        parentIndex.push(0);
        while (!nodesToCheck.isEmpty()) {
            Node aNode = nodesToCheck.pop();
            int index = parentIndex.pop();
            if (OptimizerUtils.isSimpleEqualityDisjunction(aNode)) {
                transformDisjunctionToInList(aNode, index);
            } else {
                for (int iC = 0; iC < aNode.jjtGetNumChildren(); iC++) {
                    nodesToCheck.push(aNode.jjtGetChild(iC));
                    parentIndex.push(iC);
                }
            }
        }
        return parsedTree;
    }

    private void transformDisjunctionToInList(Node disjunction, int disjunctionIndex) throws RDFException {
        // Groups the compared values under their variable atom. If any operand is not a simple
        // equality, the whole rewrite aborts with an exception.
        Map<ASTTripleAtom,Set<ASTTripleAtom>> varToValueToInList= new HashMap<>();
        ASTTripleAtom var;
        ASTTripleAtom val ;
        for (int iC = 0; iC < disjunction.jjtGetNumChildren(); iC++) {
            ASTTripleAtom[] components = OptimizerUtils.extractComponentsFromSimpleEqualityFilter(disjunction.jjtGetChild(iC));
            if (components == null) {
                throw new RDFException("Unable to extract components from simple equality filter");
            }
            var = components[0];
            val = components[1];
            varToValueToInList.putIfAbsent(var, new HashSet<>());
            varToValueToInList.get(var).add(val);
        }
        Node relExpression = disjunction;
        int iC = 0;
        // Example: ?a = 1 || ?b = 2 || ?a = 3 forms two groups, so the disjunction node stays and
        // its children are overwritten from slot 0 by ?a IN (1, 3) and ?b IN (2), in map iteration
        // order. With one group, the IN list goes into the parent's slot that held the
        // disjunction.
        if (varToValueToInList.size() == 1) {
            //no &&s needed so just attach the properly formed inList in place of the disjunction
            relExpression = disjunction.jjtGetParent();
            iC = disjunctionIndex;
        } else {
            relExpression.jjtSetInitCapacity(varToValueToInList.size());
        }
        for (Map.Entry<ASTTripleAtom, Set<ASTTripleAtom>> varVal : varToValueToInList.entrySet()) {
            Node inList = buildInList(varVal);
            relExpression.jjtAddChild(inList, iC);
            inList.jjtSetParent(relExpression);
            iC++;
        }

    }

    private Node buildInList(Map.Entry<ASTTripleAtom, Set<ASTTripleAtom>> varVal) {
        // The variable and value atoms are reused rather than copied and are re-parented to the
        // new node. Values follow the set's iteration order.
        ASTRelationalExpression relExp = new ASTRelationalExpression(sparqlParseTreeConstants.JJTRELATIONALEXPRESSION);
        //relExp is <var> in ( <const-val>, <const-val> ...)
        //so initial capacity is size(varVal)+2, one for the variable and one for the operator IN
        relExp.jjtSetInitCapacity(varVal.getValue().size() + 2);
        ASTTripleAtom var = varVal.getKey();
        relExp.jjtAddChild(var, 0);
        var.jjtSetParent(relExp);
        ASTComparisonOperator compOp = new ASTComparisonOperator(sparqlParseTreeConstants.JJTCOMPARISONOPERATOR);
        compOp.name = "IN";
        relExp.jjtAddChild(compOp, 1);
        compOp.jjtSetParent(relExp);
        int iC = 2;
        for (ASTTripleAtom aVal : varVal.getValue()) {
            relExp.jjtAddChild(aVal, iC);
            aVal.jjtSetParent(relExp);
            iC++;
        }
        return relExp;
    }

}
