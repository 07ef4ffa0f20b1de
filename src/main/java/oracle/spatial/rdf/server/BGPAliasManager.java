/*
 * Builds SQL alias prefixes (link "T", value "V", "SVP", "MVP", "PCN") that carry the BGP id when
 * insideExists is set, and rewrites T-numbered link aliases in hint text to and from that form.
 * When insideExists is false, every prefix is the bare letters, so the rewrites leave the text
 * unchanged.
 */
package oracle.spatial.rdf.server;

import java.util.regex.Pattern;

public class BGPAliasManager
{
  private int bgpId;
  private boolean insideExists;
  
  public BGPAliasManager(int bgpId, boolean insideExists) {
    this.bgpId = bgpId;
    this.insideExists = insideExists;
  }
  
  public String getLinkAliasPfx() {
    return buildAliasPfx("T");
  }
  
  public String getValueAliasPfx() {
    return buildAliasPfx("V");
  }
  
  public String getOuterValueAliasPfx() {
    return buildOuterBlockAliasPfx("V");
  }
  
  public String getSVPAliasPfx() {
    return buildAliasPfx("SVP");
  }
  
  public String getMVPAliasPfx() {
    return buildAliasPfx("MVP");
  }
  
  public String getPCNAliasPfx() {
    return buildAliasPfx("PCN");
  }
  
  /**
   * A T counts only after an opening parenthesis or whitespace, so with bgpId 3, "LEADING(T0 T1)"
   * becomes "LEADING(T3_0 T3_1)".
   */
  private static Pattern LINK_ALIAS_HINT_PATTERN =
    Pattern.compile("(\\(|\\s)T(\\d+)", Pattern.CASE_INSENSITIVE);
  public String updateSqlHintForBgpIdLinkAlias(String inputSqlHint) {
    String result =
      (LINK_ALIAS_HINT_PATTERN.matcher(inputSqlHint).replaceAll("$1" + getLinkAliasPfx() + "$2"));
    // A result differing only in letter case, such as "t0" rewritten to "T0", returns the original
    // spelling.
    if (result.equalsIgnoreCase(inputSqlHint))
      result = inputSqlHint;
    return result;
  }
  
  private static Pattern LINK_ALIAS_PATTERN =
    Pattern.compile("T(\\d+)", Pattern.CASE_INSENSITIVE);
  public String updateLinkAliasforBgpId(String linkAlias) {
    String result =
      (LINK_ALIAS_PATTERN.matcher(linkAlias).replaceAll(getLinkAliasPfx() + "$1"));
    if (result.equalsIgnoreCase(linkAlias))
      result = linkAlias;
    return result;
  }
  
  /**
   * This is a plain, case-sensitive replacement, e.g. "T3_5" back to "T5".
   */
  public String removeBgpIdFromLinkAlias(String linkAlias) {
    String result = linkAlias.replace(getLinkAliasPfx(), "T");
    if (result.equalsIgnoreCase(linkAlias))
      result = linkAlias;
    return result;
  }
  
  private String buildAliasPfx(String toBuild) {
    return insideExists ? toBuild + bgpId + "_" : toBuild;
  }
  
  private String buildOuterBlockAliasPfx(String toBuild) {
    // The double underscore, e.g. "V3__", keeps outer-block prefixes distinct from inner ones like
    // "V3_".
    return insideExists ? toBuild + bgpId + "__" : toBuild;
  }
}
