/*
 * Splits a URI reference into scheme, user info, host, port, path, query and fragment with the
 * generic-syntax regular expression, keeps each as a string, and rebuilds the text with
 * getFormedURI. setURI resets every field, matches the input, then copies each participating group
 * through the setters. The scheme, host, query and fragment setters also raise a flag, so a
 * component that was present but empty is told apart from an absent one: "http:?" keeps its "?".
 * isDefined answers from the last match, not from the fields, so later setter calls do not change
 * its result.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsedURI {


    private String scheme;
    private String user;
    private String host;
    private String port;
    private String path;
    private String query;
    private String segment; //fragment
 
    /**
     * Only these four components carry a flag; user and port are printed only when a host is set
     * and they are non-empty.
     */
    private boolean schemeSet = false;
    private boolean hostSet = false;
    private boolean querySet = false;
    private boolean segmentSet = false;


    static final Pattern patt = Pattern.compile(
    "(([^:/?#]*):)?(//((([^/?#@]*)@)?(\\[[^/?#]*\\]|([^/?#:]*))?(:([^/?#]*))?))?([^#?]*)?(\\?([^#]*))?(#(.*))?",
    Pattern.DOTALL);

  
  // groups used: 2 scheme, 4 authority, 6 user info, 7 host,
  // 10 port, 11 path, 13 query, 15 segment
  private Matcher match;
  
  static final int SCHEME = 2;
  static final int USER = 6;
  static final int HOST = 7;
  static final int PORT = 10;
  static final int PATH = 11;
  static final int QUERY = 13;
  static final int SEGMENT = 15;
  static final int AUTHORITY = 4;
  
  /**
   * AUTHORITY is left out because it has no field of its own; it is only queried through
   * isDefined.
   */
  static final int[] URIElements = {SCHEME, USER, HOST, PORT, PATH, QUERY, SEGMENT};

  ParsedURI(String uri) {
    setURI(uri);
  }
  
  /**
   * Leaves match null, so setURI has to run before isDefined or setSection is called.
   */
  ParsedURI() {}
  
  public void setURI(String uri) {
    
    scheme = "";
    user = "";
    host = "";
    port = "";
    path = "";
    query = "";
    segment = "";
    schemeSet = false;
    hostSet = false;
    querySet = false;
    segmentSet = false;
    
    String u = uri;
    
    // A null URI is parsed as the empty string instead.
    if (uri == null) {
        u = "";
    }

    match = patt.matcher(u);
    if(!match.matches()) {
      throw new RuntimeException("Not maches for "+ u + "!!!");
    }
    
    for(int i = 0; i < URIElements.length; i++) {
      setSection(URIElements[i]);
    }
  }
  
  public boolean isDefined(int section) {
    if(match.start(section) != -1) {
      return true;
    } else {
      return false;
    }
  }

  void setSection(int section) {
        if (match.start(section) != -1) { //if the group is contained in the string
          String target = match.group(section);
      switch (section) {
        case SCHEME:
          this.setScheme(target);
          break;
        case USER:
          this.setUser(target);
          break;
        case HOST:
          this.setHost(target);
          break;
        case PORT:
          this.setPort(target);
          break;
        case PATH:
          this.setPath(target);
          break;
        case QUERY:
          this.setQuery(target);
          break;
        case SEGMENT:
          this.setSegment(target);
          break;
        default:
          break;
      }
        }
  }
 
  /**
   * The path is always written, while user info and port appear only inside an authority and only
   * when non-empty, so "mailto:x" comes back unchanged.
   */
  public String getFormedURI() {
    String uri = "";
    if(schemeSet) uri += scheme + ":";
    if(hostSet) uri += "//" + (user.isEmpty() ? "" : user + "@") + host + (port.isEmpty() ? "" : ":" + port);
    uri += path;
    if(querySet) uri += "?" + query;
    if(segmentSet) uri += "#" + segment;
   
    return uri;
  }
  
  public String getScheme() {
    return this.scheme;
  }

  public void setScheme(String scheme) {
    this.schemeSet = true;
    this.scheme = scheme;
  }

  public String getUser() {
    return this.user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getHost() {
    return this.host;
  }

  public void setHost(String host) {
    this.hostSet = true;
    this.host = host;
  }

  public String getPort() {
    return this.port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getPath() {
    return this.path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getQuery() {
    return this.query;
  }

  public void setQuery(String query) {
    this.querySet = true;
    this.query = query;
  }

  public String getSegment() {
    return this.segment;
  }

  public void setSegment(String segment) {
    this.segmentSet = true;
    this.segment = segment;
  }


}
