/*
 * Turns a parsed inline data block back into SPARQL text: variables inside parentheses first, then
 * the values inside braces, grouped into one parenthesised row per numVars values. Row breaks are
 * computed from the child index, so the layout depends on every variable child coming before any
 * value child.
 */
package oracle.spatial.rdf.server.parser.sparql;

/** AST node for the "DataBlock" SPARQL rule. */
public class ASTDataBlock extends SimpleNode {

  public ASTDataBlock(int id) {
    super(id);
  }

  public ASTDataBlock(sparqlParse p, int id) {
    super(p, id);
  }


  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer buf = new StringBuffer("");
    boolean values = false;
    int numVars = 0;
    
    int numChildren = this.jjtGetNumChildren();
    
    // A block with no children prints an empty variable list and a single empty row.
    if(numChildren == 0) {
      buf.append("() { () } ");
    } else {
      buf.append("( ");
      
      for(int i = 0; i < numChildren; i++) {
        SimpleNode child = (SimpleNode) this.jjtGetChild(i);
        
        // triple atom of type 0 is a variable
        if(child.id == JJTTRIPLEATOM && (((ASTTripleAtom) child).type == 0)) {
          // Only triple atoms of type 0 count as variables, and each one both widens a row and is
          // printed inside the leading parentheses.
          ++numVars;
          buf.append(child.printSPARQLText());
        } else {
          if(!values) {
            values = true;
            buf.append(") { ");
          }
          
          // The index i still counts the variable children, which works because they come first
          // and there are exactly numVars of them: with 2 variables, values at i=2 and i=3 form
          // one row, since 2%2==0 opens it and (3+1)%2==0 closes it. The numVars==0 test guards
          // the modulo and wraps each value in its own parentheses.
          if(numVars == 0 || (i % numVars == 0)) {
            buf.append("( ");
          }
          
          buf.append(child.printSPARQLText());
          
          if(numVars == 0 || ((i + 1) % numVars == 0)) {
            buf.append(") ");
          }
        }
      }
      
      // With variables but no values the braces are still opened here, so the body comes out
      // empty.
      if(!values) {
        buf.append(") { ");
      }
      
      buf.append("} ");
    }
    
    return buf.toString();
  }  
}
