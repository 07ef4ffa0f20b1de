/*
 * Holds the solution modifiers of one query level: ORDER BY conditions, GROUP BY expressions, one
 * HAVING condition, LIMIT and OFFSET. populateSolnMod fills them from the parse tree.
 * initExpressions then binds each condition to an SQLGenContext and builds the HAVING Filter from
 * the stored tree. After that, prepareExpressions, the variable-set setters and validateFilters
 * forward to each condition. HAVING is kept in two forms, the tree havingTree and the Filter
 * havingCond, and havingCond stays null until initExpressions runs.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import oracle.spatial.rdf.server.Filter;
import oracle.spatial.rdf.server.FilterFuncHandler;
import oracle.spatial.rdf.server.OptimizerUtils;
import oracle.spatial.rdf.server.OrderCond;
import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.SQLGenContext;
import oracle.spatial.rdf.server.SelectExpression;
import oracle.spatial.rdf.server.TypeException;

public class SparqlSolnModDesc {
  
  /**
   * Set to true by any clause matched in populateSolnMod, or copied in clone.
   */
  private boolean solnModExists = false;
  /**
   * -1 means no such clause; hasLimit and hasOffset treat 0 and above as present.
   */
  private int solnOffset = -1;
  private int solnLimit = -1;
  private SQLGenContext ctx;
  
  private List<OrderCond> orderCondList = new ArrayList<OrderCond>();
  private List<SelectExpression> groupByList = new ArrayList<SelectExpression>();

  /**
   * Built from havingTree by initExpressions; null before that.
   */
  private Filter havingCond = null;
  /**
   * Marks that a HAVING clause was seen; hasHaving and setLexVars read this flag rather than
   * testing havingCond.
   */
  private boolean havingModExist = false;
  private Node havingTree = null;

  public SparqlSolnModDesc() {
  }
  
  public void setSQLGenCtx(SQLGenContext ctx) {
    this.ctx = ctx;
  }
  
  /**
   * Order and group conditions get the full set. A HAVING condition without an aggregate gets
   * getGroupByVars instead, which excludes group keys that are expressions. The same set is passed
   * for both parameters.
   */
  public void setInScopeVars(Set<String> vars) {
    for(OrderCond o : orderCondList) {
      o.setInScopeVars(vars);
    }
    for(SelectExpression g : groupByList) {
      g.setInScopeVars(vars);
    }
    if(havingCond != null) {
      Set<String> inScope = vars;
      if(!OptimizerUtils.containsAggregate(havingCond.getFilterTree()))
        inScope = getGroupByVars();
      
      havingCond.setInScopeVars(inScope, inScope);
    }
  }
  
  public void setDefBoundVars(Set<String> vars) {
    for(OrderCond o : orderCondList) {
      o.setDefBoundVars(vars);
    }
    for(SelectExpression g : groupByList) {
      g.setDefBoundVars(vars);
    }
    if(havingCond != null) {
      havingCond.setDefBoundVars(vars);
    }
  }
  
  /**
   * Each call replaces havingCond with a new Filter over the current havingTree, so a rewritten
   * tree takes effect only through a later call here.
   */
  public void initExpressions(SQLGenContext sqlCtx) {
    setSQLGenCtx(sqlCtx);
    for(OrderCond o : orderCondList) {
      o.initExpression(sqlCtx);
    }
    for(SelectExpression g : groupByList) {
      g.initExpression(sqlCtx);
    }
    if(havingTree != null) {
      this.havingCond = new Filter((SimpleNode) havingTree, sqlCtx);
    }
  }
  
  /**
   * Must follow initExpressions, since havingCond only exists from then on.
   */
  public void prepareExpressions() throws RDFException {
    for(OrderCond o : orderCondList) {
      o.prepareExpression();
    }
    for(SelectExpression g : groupByList) {
      g.prepareExpression();
    }
    if(havingCond != null) {
      havingCond.init();
    }
  }
  
  /**
   * Order and group conditions are cloned one by one, while the HAVING Filter, its tree and the
   * context are shared with the copy. A condition whose clone fails is reported on standard output
   * and left out, so the copy can hold fewer conditions.
   */
  protected Object clone() throws CloneNotSupportedException {
    
    SparqlSolnModDesc clonedSolnMod = new SparqlSolnModDesc();
    
    clonedSolnMod.setSolnModExists(this.solnModExists);
    clonedSolnMod.setLimit(solnLimit);
    clonedSolnMod.setOffset(solnOffset);
    clonedSolnMod.setSQLGenCtx(this.ctx);
    
    
    clonedSolnMod.setHavingCond(this.havingCond, this.havingModExist);
    clonedSolnMod.setHavingTree(this.havingTree);
    
    for (OrderCond o: orderCondList){
      try {
        clonedSolnMod.addOrderCond((OrderCond)o.clone());
      }
      catch (CloneNotSupportedException e){
        System.out.println("Error cloning query tree [SparqlSolnModDesc]");
        e.printStackTrace();
      }
    }
    
    for (SelectExpression s: groupByList){
      try {
        clonedSolnMod.addGroupCond((SelectExpression)s.clone());
      }
      catch (CloneNotSupportedException e){
        System.out.println("Error cloning query tree [SparqlSolnModDesc]");
        e.printStackTrace();
      }
    }
    
    return clonedSolnMod;
  }
  
  /**
   * Breadth-first walk that fills the fields from the ORDER BY, LIMIT/OFFSET, GROUP BY and HAVING
   * clause nodes. A matched clause's children are not queued, and group graph pattern and select
   * clause subtrees are skipped. A second clause of the same kind appends to the lists or
   * overwrites limit, offset and the HAVING tree.
   */
  public void populateSolnMod(Node soln) {
    
    Queue<Node> queue = new LinkedList<Node>();
    // The walk starts at the given node itself, so passing a clause node handles just that clause.
    queue.offer(soln);
    
    Node current;
    
    while(!queue.isEmpty()) {
      
      current = queue.remove();
      
      switch (((SimpleNode) current).id) {
      case sparqlParseTreeConstants.JJTORDERCLAUSE:
        solnModExists = true;
        populateOrderConds(((ASTOrderClause) current));
        break;
      case sparqlParseTreeConstants.JJTLIMITOFFSETCLAUSES: 
        solnModExists = true;
        populateLimitOffset(((ASTLimitOffsetClauses) current));
        break;
      case sparqlParseTreeConstants.JJTGROUPCLAUSE:
        solnModExists = true;
        populateGroupByList(((ASTGroupClause) current));
        break;
      case sparqlParseTreeConstants.JJTHAVINGCLAUSE:
        solnModExists = true;
        populateHavingCond(((ASTHavingClause) current));
        break;
      case sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN:
      case sparqlParseTreeConstants.JJTSELECTCLAUSE:
        // these subtrees are not searched
        break;
      default:
      {
        int nChildren = current.jjtGetNumChildren();
        for(int i=0; i<nChildren; i++) {
          queue.offer(current.jjtGetChild(i));
        }
      }
    
      }
      
    }
  
  }
  
  public void cleanupOrderConds(Set<String> varsToRemove) throws RDFException {
    for(OrderCond o : this.orderCondList) {
      o.processUnDefVars(varsToRemove);
    }
  }
  
  /**
   * Only ORDER BY variables are collected; group and having variables are not included.
   */
  public Set<String> getVars() {
    Set<String> vars = new HashSet<String>();
    for(OrderCond o : this.orderCondList) {
      vars.addAll(o.getVars());
    }
    return vars;
  }
  
  /*
   * Get the variables in Group By that need to be projected. In the case of expressions
   * in the Group By Conditions, this method will not return the column as the corresponding
   * column has been aliased by an artificial var
   */
  public Set<String> getGroupByVars() {
    Set<String> vars = new HashSet<String>();
    for(SelectExpression g : this.groupByList) {
      if(g.getExpr() == null) { //filter out artificially aliased variables
        vars.addAll(g.getVars());
      }
    }
    return vars;
  }
  
  /**
   * Unlike getGroupByVars, this also includes the variables of group keys that are expressions.
   */
  public Set<String> getAllGroupByVars() {
    Set<String> vars = new HashSet<String>();
    for(SelectExpression g : this.groupByList) {
        vars.addAll(g.getVars());
    }
    return vars;
  }
  
  /**
   * Merges the join variables reported by each group expression, without duplicates.
   */
  public Set<String> getAllGroupByJoinVars() {
    Set<String> vars = new HashSet<String>();
    for(SelectExpression g : this.groupByList) {
        vars.addAll(g.getJoinVars());
    }
    return vars;
  }
  
  private void populateLimitOffset(ASTLimitOffsetClauses limitOffset) {
    
    for(int i=0; i<limitOffset.jjtGetNumChildren(); i++) {
      SimpleNode child = (SimpleNode)limitOffset.jjtGetChild(i);
      // A limit clause sets the limit and an offset clause the offset. A value that is not a
      // decimal int, such as one above 2147483647, throws NumberFormatException; an absent clause
      // leaves -1.
      if(child.id == sparqlParseTreeConstants.JJTLIMITCLAUSE)
        solnLimit = Integer.parseInt(((ASTTripleAtom)child.jjtGetChild(0)).name);
      else if(child.id == sparqlParseTreeConstants.JJTOFFSETCLAUSE)
        solnOffset = Integer.parseInt(((ASTTripleAtom)child.jjtGetChild(0)).name);
    }
    
  }
  
  /**
   * Each child is an order condition whose direction is copied and whose first child decides the
   * form. A triple atom of type 0 becomes the variable; any other atom or node becomes an
   * expression tree. Conditions are appended, so they keep their clause order.
   */
  private void populateOrderConds(ASTOrderClause orderBy) {
    
    OrderCond newOrder;
    SimpleNode treePtr;
    
    for(int i=0; i<orderBy.jjtGetNumChildren(); i++) {
      ASTOrderCondition foundOrder = (ASTOrderCondition)orderBy.jjtGetChild(i);
      newOrder = new OrderCond();
      newOrder.setDir(foundOrder.dir);      
      treePtr = (SimpleNode)foundOrder.jjtGetChild(0);
      
      if(treePtr.id == sparqlParseTreeConstants.JJTTRIPLEATOM) {
        //means it might be a variable or bracketted expression
        if(((ASTTripleAtom)treePtr).type == 0){
          newOrder.setVar((ASTTripleAtom)treePtr);
        } else {
          newOrder.setExprTree(treePtr);
        }
      } else {
        newOrder.setExprTree(treePtr);
      }
      
      this.orderCondList.add(newOrder);
      
    }
    
  }
  
  /**
   * A group condition with more than one child is an expression bound to a variable, child 0 being
   * the expression and child 1 the variable. Such entries have a non-null expression and are
   * therefore left out of getGroupByVars. A single child follows the same variable-or-expression
   * rule as ORDER BY.
   */
  private void populateGroupByList(ASTGroupClause groupBy) {
    
    SelectExpression newGroup;
    SimpleNode treePtr;
    
    for(int i=0; i<groupBy.jjtGetNumChildren(); i++) {
      ASTGroupCondition foundGroup = (ASTGroupCondition)groupBy.jjtGetChild(i);
      newGroup = new SelectExpression();
      
      if(foundGroup.jjtGetNumChildren() > 1) {
        treePtr = (SimpleNode)foundGroup.jjtGetChild(0);
        newGroup.setVar((ASTTripleAtom)foundGroup.jjtGetChild(1));
        newGroup.setExprTree(treePtr);
      } else {
        treePtr = (SimpleNode)foundGroup.jjtGetChild(0);
        if(treePtr.id == sparqlParseTreeConstants.JJTTRIPLEATOM) {
          //means it might be a variable or expression
          if(((ASTTripleAtom)treePtr).type == 0){
            newGroup.setVar((ASTTripleAtom)treePtr);
          } else {
            newGroup.setExprTree(treePtr);
          }
        } else {
          newGroup.setExprTree(treePtr);
        }
      }
      
      this.groupByList.add(newGroup);
    }
    
  }
  
  private void populateHavingCond(ASTHavingClause having) {
    
    int numChildren = having.jjtGetNumChildren();
    
    // With several conditions, each one's inner expression is moved under a new AND node inside a
    // new HAVING condition node. Its parent pointer is reset to the AND, so the parsed tree is
    // changed. A single condition is used as is.
    if(numChildren > 1) {
      //we have to manufacture a child since we wrap it in a AND
      this.havingTree = new ASTHavingCondition(sparqlParseTreeConstants.JJTHAVINGCONDITION);
      ASTConditionalAndExpression andExpr = 
              new ASTConditionalAndExpression(sparqlParseTreeConstants.JJTCONDITIONALANDEXPRESSION);
      
      havingTree.jjtAddChild(andExpr, 0);
      andExpr.jjtSetParent(havingTree);
      
      // Only child 0 of each condition is moved, and child i keeps position i under the AND, so
      // the conditions stay in clause order.
      for(int i=0; i<numChildren; i++) {
        SimpleNode child = (SimpleNode)having.jjtGetChild(i).jjtGetChild(0);
        andExpr.jjtAddChild(child, i);
        child.jjtSetParent(andExpr);
      }
      
    } else {
      // Here the stored tree is the clause's own child node, not a new one, so the parsed tree is
      // left as it was.
      this.havingTree = (SimpleNode)having.jjtGetChild(0);
    }
    
    havingModExist = true;
    
  }

  /**
   * Checks run in the order group, having, order. A TypeException is turned into an RDFException
   * with the same message. The having check reads funcTypeMap from ctx, so the context must
   * already be set.
   */
  public void validateFilters() throws RDFException {
    try {
      for(SelectExpression g : this.groupByList) {
        g.validateFilter();
      }
      if(havingCond != null)
        havingCond.validateFilter(this.ctx.funcTypeMap);
      for(OrderCond o : this.orderCondList) {
        o.validateFilter();
      }
    } catch(TypeException e) {
      throw new RDFException(e.getMessage());
    } catch(RDFException e) {
      throw e;
    }
  }
  
  /**
   * After the HAVING Filter is rewritten, havingTree is taken back from it, so printing, cloning
   * and a later initExpressions use the rewritten tree.
   */
  public void processUnDefVarsForGroupBy(Set<String> groupByVarsToRemove) throws RDFException {
    for(SelectExpression g : this.groupByList) {
      g.processUnDefVars(groupByVarsToRemove);
    }
    if(havingCond != null) {
      QueryUtils.processUnDefVars(havingCond, groupByVarsToRemove, ctx);
      this.havingTree = this.havingCond.getFilterTree();
    }
  }
  
  /**
   * Dumps every field; HAVING is printed in its tree form, not as the Filter.
   */
  public String toString() {
    
    String dump = "";
    
    dump += "=======================================\n";
    dump += "Solution Modifier\n";
    dump += "=======================================\n";
    
    dump += "solnModExists: "+this.solnModExists+"\n";
    
    dump += "Group By: \n";
    for(SelectExpression g : this.groupByList) {
      dump += g.toString("");
    }
    
    if(this.havingTree != null) {
      dump += "having: " +((SimpleNode)this.havingTree).dumpToStr("");
    }
    
    dump += "solnOffset: "+this.solnOffset+"\n";
    dump += "solnLimit: "+this.solnLimit+"\n";
    
    dump += "Order By: \n";
    for(OrderCond o : this.orderCondList) {
      dump += o.toString();
    }
    
    dump += "=======================================\n";
    
    return dump;
    
  }

  public String toString(String tabs) {
    String dump = "";
    
    dump += tabs + "=======================================\n";
    dump += tabs + "Solution Modifier\n";
    dump += tabs + "=======================================\n";
    
    dump += tabs + "solnModExists: "+this.solnModExists+"\n";
    
    dump += tabs + "Group By: \n";
    for(SelectExpression g : this.groupByList) {
      dump += g.toString(tabs);
    }
    
    if(this.havingTree != null) {
      dump += tabs + "Having:\n" +((SimpleNode)this.havingTree).dumpToStr(tabs);
    }
    
    dump += tabs + "solnOffset: "+this.solnOffset+"\n";
    dump += tabs + "solnLimit: "+this.solnLimit+"\n";
    
    dump += tabs + "Order By: \n";
    for(OrderCond o : this.orderCondList) {
      dump += o.toString(tabs);
    }

    dump += tabs + "=======================================\n";
    
    return dump;
    
  }

  /**
   * Unlike the other dumps, this one leaves out GROUP BY and HAVING, and passes the maps to each
   * order condition's own toString.
   */
  public String toString(Map<String, String> varToSchemaTableMap, 
                         Map<String,String> aliasBasedSchemaTableMap, 
                         Map<String,FilterFuncHandler> ffuncHandlers) {
    
    String dump = "";
    
    dump += "=======================================\n";
    dump += "Solution Modifier\n";
    dump += "=======================================\n";
    
    dump += "solnModExists: "+this.solnModExists+"\n";
    dump += "solnOffset: "+this.solnOffset+"\n";
    dump += "solnLimit: "+this.solnLimit+"\n";
    
    dump += "Order By: \n";
    for(OrderCond o : this.orderCondList) {
      dump += o.toString(varToSchemaTableMap, aliasBasedSchemaTableMap, ffuncHandlers);
    }
    
    dump += "=======================================\n";
    
    return dump;
    
  }
  
  /**
   * Returns the internal list itself, so changes made by the caller alter this descriptor; the
   * matching setters likewise keep the caller's list.
   */
  public List<OrderCond> getOrderConds() {
    return orderCondList;
  }

  public void setOrderConds(List<OrderCond> orderConds) {
    this.orderCondList = orderConds;
  }

  public List<SelectExpression> getGroupByConds() {
    return groupByList;
  }

  public void setGroupByConds(List<SelectExpression> groupByConds) {
    this.groupByList = groupByConds;
  }

  public Filter getHavingConds() {
    return havingCond;
  }

  public void setSolnModExists(boolean solnModExists) {
    this.solnModExists = solnModExists;
  }

  public boolean solnModExists() {
    return solnModExists;
  }
  
  /**
   * A LIMIT 0 counts as a limit; only negative values mean none.
   */
  public boolean hasLimit() {
    return this.solnLimit >= 0;
  }
  
  public boolean hasOffset() {
    return this.solnOffset >= 0;
  }
  
  public boolean hasGroupBy() {
    return this.groupByList.size() > 0;
  }
  
  /**
   * Reflects the flag, not whether havingCond has been built yet.
   */
  public boolean hasHaving() {
    return havingModExist;
  }

  public int getLimit() {
    return solnLimit;
  }

  public int getOffset() {
    return solnOffset;
  }

  public void setLimit(int solnLimit) {
    this.solnLimit = solnLimit;
  }

  public void setOffset(int solnOffset) {
    this.solnOffset = solnOffset;
  }

  public void addOrderCond(OrderCond ocond) {
    this.orderCondList.add(ocond);
  }

  public void addGroupCond(SelectExpression gcond) {
    this.groupByList.add(gcond);
  }

  /**
   * Sets the Filter and the flag together; clone uses this to carry both over.
   */
  public void setHavingCond(Filter havingCond, boolean havingModExist) {
    this.havingCond = havingCond;
    this.havingModExist = havingModExist;
  }
  
  public Node getHavingTree() {
    return this.havingTree;
  }
  
  public void setHavingTree(Node havingTree) {
    this.havingTree = havingTree;
  }
  
  /**
   * Passes the lexical variable set on to the order, group and having conditions.
   */
  public void setLexVars(Set<String> varSet) {
    for(OrderCond o : getOrderConds()) {
      o.setLexVars(varSet);
    }
    for(SelectExpression g : getGroupByConds()) {
      g.setLexVars(varSet);
    }
    
    // Guarded by the flag rather than a null check, so when a HAVING clause exists this call has
    // to come after initExpressions.
    if(havingModExist) {
      havingCond.setLexVars(varSet);
    }
  }
}
