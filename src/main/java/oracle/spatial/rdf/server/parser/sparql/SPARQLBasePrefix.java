/*
 * Resolves URI references against a stored base URI, following the reference-resolution steps of
 * the generic URI syntax. A reference with a scheme or an authority keeps them. Otherwise the base
 * supplies authority and scheme, and an empty or relative path is filled or merged from the base
 * path. doMerge and doRemoveDotSegments do the path work, and doMerge reads the shared baseURI, so
 * setBaseURI changes every later result.
 */
package oracle.spatial.rdf.server.parser.sparql;

public class SPARQLBasePrefix {
  
  /**
   * Starts as the parse of an empty string, so until setBaseURI runs the base has no scheme and no
   * authority.
   */
  private ParsedURI baseURI = null;
  private boolean strictParse = false;
  
  public SPARQLBasePrefix() {
    baseURI = new ParsedURI("");
  }
  

  public void setBaseURI(String uri) {    
    baseURI.setURI(uri);
  }
  
  /** returns the URI resolved against the base URI
   * @throws RuntimeException
   */
  public String getExtendedURI(String oldURI) {

    // oldU is only read, while newU starts as the same parse and is modified, keeping the
    // reference's own query and fragment unless they are replaced below.
    ParsedURI oldU = new ParsedURI(oldURI);
    ParsedURI newU = new ParsedURI(oldURI);

    if(oldU.isDefined(ParsedURI.SCHEME)) {
      newU.setPath(doRemoveDotSegments(oldU.getPath()));
    } else {
      if(oldU.isDefined(ParsedURI.AUTHORITY)) {
        newU.setPath(doRemoveDotSegments(oldU.getPath()));
      } else {
        // An empty reference path takes the base path, and also the base query when the reference
        // has none.
        if(oldU.getPath().length() < 1) {
          newU.setPath(baseURI.getPath());
          if(!oldU.isDefined(ParsedURI.QUERY) && baseURI.isDefined(ParsedURI.QUERY)) {
            newU.setQuery(baseURI.getQuery());
          }
        } else if(oldU.getPath().startsWith("/")) {
            newU.setPath(doRemoveDotSegments(oldU.getPath()));
        } else {
          // Example: base path /b/c/d and reference ../g merge to /b/c/../g, which dot removal
          // reduces to /b/g.
          newU.setPath(doMerge(oldU.getPath()));
          newU.setPath(doRemoveDotSegments(newU.getPath()));
        }
        
        // setHost raises the host flag, so the base authority is printed even when its host text
        // is empty.
        if(baseURI.isDefined(ParsedURI.AUTHORITY)) {
          newU.setUser(baseURI.getUser());
          newU.setHost(baseURI.getHost());
          newU.setPort(baseURI.getPort());
        }
      }
      if(baseURI.isDefined(ParsedURI.SCHEME)) {
        newU.setScheme(baseURI.getScheme());
      }
    }
    
    if(oldU.isDefined(ParsedURI.SEGMENT)) {
      newU.setSegment(oldU.getSegment());
    }
      
    return newU.getFormedURI();
}

  /**
   * Walks the path from the front: a leading ./ or ../ is dropped, /./ keeps only its slash, /..
   * or /../ deletes the last output segment, and any other segment is copied with its leading
   * slash. Example: /a/b/.. builds /a, then /a/b, then the trailing /.. removes /b and appends /,
   * giving /a/.
   */
  String doRemoveDotSegments(String path) {
      
    
    int parse = 0;
    
    String output = "";
    String t;
    
    while(parse < path.length() ) {
      
      t = path.substring(parse);
      
      if(t.startsWith("./")) {
        parse += 2;
      } else if(t.startsWith("../")) {
        parse += 3;
      } else if(t.startsWith("/./")) {
        parse += 2;
      } else {
        
        if(t.equals("/.")) {
          t = "/"; 
          parse  += 2;
        } 
        if(t.startsWith("/../")) {
          parse += 3;
          output = removeLastSegment(output);
        } else {
          if(t.equals("/..")) {
            t = "/";
            parse += 3;
            output = removeLastSegment(output);
          }
          if (t.equals(".")) {
            parse += 1;
          } else if(t.equals("..")) {
            parse += 2;
          } else {
            int end = t.indexOf('/', 1);
            if(end == -1) end = t.length();
            parse += end;
            output += t.substring(0, end);
          }
        }
      }
    }
    
    return output;
  }
  
  /**
   * Drops everything from the last slash on; a path with no slash becomes empty.
   */
  String removeLastSegment(String path) {
    int rem = path.lastIndexOf('/');
    if(rem == -1) return "";
    else return path.substring(0, rem);
  }
  
  /**
   * With a base authority and an empty base path, the result is rooted at /. Otherwise the base
   * path up to and including its last slash is put in front, so /b/c/d and g give /b/c/g. A base
   * path with no slash leaves the path unchanged.
   */
  String doMerge(String path) {
    
    if(baseURI.isDefined(ParsedURI.AUTHORITY) &&
       baseURI.getPath().equals(""))
      return '/' + path;
    
    if(baseURI.getPath().lastIndexOf('/') == -1)
      return path;
    else
      return baseURI.getPath().substring(0, baseURI.getPath().lastIndexOf('/')) + '/' + path;
  }
  
  
  public String getBaseURI() {
    return baseURI.getFormedURI();
  }

}
