/*
 * Parses a small mapping language with three ordered blocks (PREFIXES, RESOURCES holding RMAP
 * entries, and TRIPLES holding TMAP entries) by recursive descent over tokens from
 * RdfDdlParserTokenManager, then writes the result as R2RML Turtle text. The grammar methods call
 * private setters that fill the public prefixes, rmaps and tmaps lists, and those setters always
 * write into the last RMAP or TMAP added, so each map must be added before its clauses are parsed.
 * parse(InputStream, String) resets the token stream, runs the grammar, then passes the lists to
 * generateR2RML or generateR2RML_extended, which share parsePrefixes and getReferencedRmapKey.
 * Lookahead is cached in jj_ntk, and jj_la1 records which optional choices were passed, so
 * generateParseException can list the expected tokens.
 */
package oracle.spatial.rdf.server.parser.rdfddl;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RdfDdlParser implements RdfDdlParserConstants {

    public List<Prefix> prefixes = new ArrayList<Prefix>();
    /**
     * RMAPs in source order; getCurrentRmap treats the last entry as the target of every rmap
     * clause, and TMAP output looks entries up here by name.
     */
    public List<RMAP> rmaps = new ArrayList<RMAP>();
    /**
     * TMAPs in source order; getCurrentTmap treats the last entry as the one being parsed.
     */
    public List<TMAP> tmaps = new ArrayList<TMAP>();

    public RdfDdlParserTokenManager token_source;
    SimpleCharStream jj_input_stream;
    /**
     * Last consumed token; its next chain holds any tokens already read ahead.
     */
    public Token token;
    public Token jj_nt;
    /**
     * Kind of the token after token, or -1 when not yet looked up; every consume resets it so the
     * next jj_ntk() call reads afresh.
     */
    private int jj_ntk;
    /**
     * Count of tokens consumed; jj_la1 entries are compared against it to tell which choice points
     * fell through at the current position.
     */
    private int jj_gen;

    /**
     * The cast selects the Reader constructor; the parser has no real input until
     * parse(InputStream, String) calls ReInit.
     */
    public static RdfDdlParser getParser() {
        return new RdfDdlParser((Reader) null);
    }
    
    /**
     * ReInit resets only the token state, so the prefixes, rmaps and tmaps lists keep what earlier
     * calls added and a reused instance emits those maps again. Only the exact string "R2RML"
     * selects generateR2RML; any other value, including other letter case, selects the extended
     * form.
     */
    public String parse(InputStream in, String outputFormat) throws ParseException {
        ReInit(in);
        parse();
        String r2rml;
        if (outputFormat.equals("R2RML"))
            r2rml = generateR2RML();
        else
            r2rml = generateR2RML_extended();
        return r2rml;
    }
    
    /**
     * Uses the platform line separator, so the output's line endings depend on the system it runs
     * on.
     */
    public void appendLine(StringBuilder sb, String line) {
        sb.append(line).append(System.lineSeparator());
    }
    
    public void parsePrefixes(StringBuilder sb) {
        appendLine(sb, "@base <http://xmlns.oracle.com/rdf/r2rml/map/> .");
        for (Prefix e : prefixes)
            appendLine(sb, "@prefix " + e.prefix + " <" + e.uri + "> .");
        appendLine(sb, "");
    }

    /**
     * Writes the extended form: each RMAP as an rr:ResourceMap and each TMAP as an rr:TriplesMap
     * whose source and target joins name parent maps directly. Key lists are printed with the
     * lists' own toString, and an empty source or target RMAP key list falls back to the
     * referenced RMAP's keys through getReferencedRmapKey.
     */
    public String generateR2RML_extended() {
        StringBuilder sb = new StringBuilder();
        parsePrefixes(sb);
        for (RMAP rm : rmaps) {
            appendLine(sb, rm.name + " a rr:ResourceMap;");
            appendLine(sb, "\trr:logicalTable [rr:tableName " + rm.table + "];");
            appendLine(sb, "\trr:subjectMap [");
            appendLine(sb, "\t\trr:template " + rm.iri);
            appendLine(sb, "\t\trr:class " + rm.className);
            appendLine(sb, "\t] .");
            // All properties share one predicateObjectMap block; entries end with a comma except
            // the last, which ends with a period, so three properties give ',', ',', '.'.
            if (rm.hasProperties) {
                appendLine(sb, "\trr:predicateObjectMap [");
                for (int j = 0; j < rm.properties.size(); j++) {
                    Property prop = rm.properties.get(j);
                    appendLine(sb, "\t\t[ rr:predicate " + prop.predIri + ";");
                    String postfix = ",";
                    if (j == rm.properties.size()-1)
                        postfix = ".";
                    // Properties parsed without term options carry empty termType and datatype
                    // strings, which appear here as blanks.
                    appendLine(sb, "\t\trr:objectMap [ rr:" + prop.formatType + " " + prop.value + " " + prop.termType + " " + prop.datatype + "]]" + postfix);
                }
                appendLine(sb, "\t] .");
            }
            appendLine(sb, "");
        }
        for (TMAP tm : tmaps) {
            appendLine(sb, tm.name + " a rr:TriplesMap;");
            // A TMAP's hasProperties is set only by addTmapKey, so this line appears only when the
            // TMAP had its own KEY ... REFERENCES clause.
            if (tm.hasProperties)
                appendLine(sb, "\trr:resourceMap [ rr:resource " + tm.keyRMAP + " ];");
            appendLine(sb, "\trr:logicalTable [ rr:tableName " + tm.table + " ];");
            appendLine(sb, "\trr:predicateObjectMap [");
            appendLine(sb, "\t\trr:predicate " + tm.predicate + ";");
            appendLine(sb, "\t\trr:source [ rr:parentTriplesMap rr:" + tm.sourceRmap + ";");
            List<QuotedString> sourceRmapKeys = getReferencedRmapKey(tm.sourceRmapKeys, tm.sourceRmap);
            appendLine(sb, "\t\t\trr:join [ rr:child " + tm.sourceKeys + "; rr:parent " + sourceRmapKeys + " ];");
            if (tm.sourceClass != null)
                appendLine(sb, "\t\t\trr:class " + tm.sourceClass);
            appendLine(sb, "\t\t];");
            appendLine(sb, "\t\trr:parentTriplesMap rr:" + tm.targetRmap + ";");
            List<QuotedString> targetRmapKeys = getReferencedRmapKey(tm.targetRmapKeys, tm.targetRmap);
            appendLine(sb, "\t\trr:join [ rr:child " + tm.targetKeys + "; rr:parent " + targetRmapKeys + " ];");
            if (tm.targetClass != null)
                appendLine(sb, "\t\trr:class " + tm.targetClass);
            appendLine(sb, "\t] .");
            appendLine(sb, "");
        }
        return sb.toString();
    }

    /**
     * Writes standard R2RML: one triples map per RMAP with a subject template and one
     * predicateObjectMap per property, then one triples map per TMAP whose subject template is
     * rebuilt from the source RMAP's IRI and whose object joins to the target RMAP. keyRMAP and
     * keys are reused across both loops as scratch values.
     */
    public String generateR2RML() {
        StringBuilder sb = new StringBuilder();
        String keyRMAP = "";
        List<QuotedString> keys = null;
        
        parsePrefixes(sb);
        for (int idx = 0; idx < rmaps.size(); idx++) {
            RMAP map = rmaps.get(idx);
            keyRMAP = map.name;
            // buildMapName keeps only the text after the first colon, so "ex:Dept" becomes
            // "<#Dept>".
            keyRMAP = buildMapName(keyRMAP, "RMAP");
            appendLine(sb, keyRMAP);
            appendLine(sb, "\trr:logicalTable [ rr:tableName " + map.table + " ];");
            appendLine(sb, "\trr:subjectMap [");
            // Angle brackets are stripped from the stored IRI text before it becomes the template.
            appendLine(sb, "\t\trr:template " + map.iri.replaceAll("[<>]", "") + ";");
            if (map.className != null) // CLASS is optional
                appendLine(sb, "\t\trr:class " + map.className);
            // Without properties the subject map ends the statement.
            appendLine(sb, map.hasProperties ? "\t];" : "\t] .");
            if (map.hasProperties) {
                // Each property gets its own predicateObjectMap block; every block ends with ';'
                // except the last, which ends with ' .' to close the statement.
                for (int propIdx = 0; propIdx < map.properties.size(); propIdx++) {
                    appendLine(sb, "\trr:predicateObjectMap [");
                    Property property = map.properties.get(propIdx);
                    // Strips one leading and one trailing double quote, where present, from the
                    // predicate.
                    appendLine(sb, "\t\trr:predicate " + property.predIri.replaceAll("^\"|\"$", "") + ";");
                    String postfix = ",";
                    if (propIdx == map.properties.size() - 1)
                        postfix = ".";
                    appendLine(sb, "\t\trr:objectMap [");
                    appendLine(sb, "\t\t\trr:" + property.formatType + " " + property.value + ";");
                    // termType arrives lowercased from propertyDefinition: a DATATYPE option comes
                    // as "literal" with a datatype, and a plain LITERAL as "literal" with a null
                    // datatype. A property without term options has termType "" and matches no
                    // branch, so no term line is written.
                    if (property.termType.equals("literal")) {
                        if (property.datatype != null)
                            appendLine(sb, "\t\t\trr:datatype " + property.datatype);
                        else
                            appendLine(sb, "\t\t\trr:termType rr:Literal");
                    } else if (property.termType.equals("language")) {
                        // For the language case the datatype field holds the language tag stored
                        // by termOptions.
                        appendLine(sb, "\t\t\trr:language \"" + property.datatype + "\"");
                    } else if (property.termType.equals("iri")) {
                        appendLine(sb, "\t\t\trr:termType rr:IRI");
                    }
                    appendLine(sb, "\t\t]");
                    String postfix2 = ";";
                    if (propIdx == map.properties.size() - 1)
                        postfix2 = " .";
                    appendLine(sb, "\t]" + postfix2);
                }
            } 
            appendLine(sb, "");
        }

        for (int idx = 0; idx < tmaps.size(); idx++) {
            TMAP map = tmaps.get(idx);
            String keyTMAP = map.name;
            keyTMAP = buildMapName(keyTMAP, "TMAP");
            appendLine(sb, keyTMAP);
            
            appendLine(sb, "\trr:logicalTable [ rr:tableName " + map.table + " ];");
            // keys and keyRMAP now describe the source side of this TMAP.
            keys = map.sourceKeys;
            keyRMAP = map.sourceRmap;
            List<QuotedString> rmapKeys = getReferencedRmapKey(map.sourceRmapKeys, map.sourceRmap);
            // Stays empty when no RMAP has the source name; the equal-count branch then leaves it
            // empty, and the other branch throws because "" does not start with a quote.
            String iri = "";
            for (RMAP r : rmaps) {
                if (r.name.equals(keyRMAP)) {
                    iri = r.iri;
                    break;
                }
            }
            // With matching counts each RMAP key placeholder is renamed to the TMAP's column by
            // unquoted name, so RMAP keys ["EMPNO"] with source keys ["MGR"] turn {EMPNO} into
            // {MGR}.
            if (keys.size() == rmapKeys.size()) {
                for (int i=0; i<keys.size(); i++)
                    iri = iri.replace("{" + rmapKeys.get(i).getUnquoted() + "}", "{" + keys.get(i).getUnquoted() + "}");
            } else {
                // With differing counts the quotes are removed, every '/name={col}' or
                // ';name={col}' segment is cut out, the formatted source keys are appended and the
                // quotes are restored; for example "emp;id={ID}" is reduced to "emp" before the
                // keys are appended.
                if (iri.startsWith("\"") && iri.endsWith("\"")) {
                    iri = iri.substring(1, iri.length() - 1).replaceAll("[/;][^/={}]+=\\{[^}]+\\}", "");
                    iri += QuotedStringUtils.getR2RMLFormattedKeys(keys);
                    iri = "\"" + iri + "\"";
                } else
                    throw new IllegalArgumentException("IRI is not properly quoted: " + iri);
            }
            appendLine(sb, "\trr:subjectMap [");
            appendLine(sb, "\t\trr:template " + iri.replaceAll("[<>]", "") + ";");
            // Unlike the RMAP block, the source class gets the text "class:" placed in front of
            // the value processIri produced.
            if (map.sourceClass != null)
                appendLine(sb, "\t\trr:class " + "class:" + map.sourceClass);
            appendLine(sb, "\t];");
            
            // keys and keyRMAP are switched to the target side before the object map is written.
            keys = map.targetKeys;
            keyRMAP = map.targetRmap;
            // Like the map headers, this name goes through buildMapName, so any text up to the
            // first colon is dropped.
            keyRMAP = buildMapName(keyRMAP, "RMAP");
            
            // Falls back to the target RMAP's keys when the TMAP gave no target RMAP key list.
            List<QuotedString> parents = getReferencedRmapKey(map.targetRmapKeys, map.targetRmap);
            appendLine(sb, "\trr:predicateObjectMap [");
            appendLine(sb, "\t\trr:predicate " + map.predicate.replaceAll("^\"|\"$", "") + ";");
            appendLine(sb, "\t\trr:objectMap [");
            appendLine(sb, "\t\t\trr:parentTriplesMap " + keyRMAP + ";");
            // Each target key is paired with the parent at the same index, so parents must have at
            // least as many entries as keys or get throws IndexOutOfBoundsException; only the last
            // joinCondition omits the trailing ';'.
            for (int i=0; i<keys.size(); i++) {
                appendLine(sb, "\t\t\trr:joinCondition [");
                appendLine(sb, "\t\t\t\trr:child " + keys.get(i) + ";");
                appendLine(sb, "\t\t\t\trr:parent " + parents.get(i));
                if (i == keys.size()-1)
                    appendLine(sb, "\t\t\t]");
                else
                    appendLine(sb, "\t\t\t];");
            }
            if (map.targetClass != null)
                appendLine(sb, "\t\trr:class " + map.targetClass);
            appendLine(sb, "\t\t]");
            appendLine(sb, "\t] .");
            appendLine(sb, "");
        }
        return sb.toString();
    }

    // Falls back to the keys of the named RMAP when no explicit keys are given
    public List<QuotedString> getReferencedRmapKey(List<QuotedString> list, String rmapName) {
        // Only an empty list triggers the lookup; the first RMAP with an equal name wins, and when
        // none matches the empty list itself is returned.
        if (list.size() == 0) {
            for (RMAP r : rmaps) {
                if (r.name.equals(rmapName)) {
                    return r.keys;
                }
            }
        }
        return list;
    }
    
    /**
     * Both accepted callers produce the same "<#local>" form. With no colon indexOf gives -1 and
     * substring(0) keeps the whole string, so "Dept" becomes "<#Dept>"; any other caller string
     * throws IllegalArgumentException.
     */
    public String buildMapName(String str, String caller) {
        int idx = str.indexOf(":");
        String localName = str.substring(idx+1);
        String name;
        if (caller.equals("RMAP")) {
            name = "<#" + localName + ">";
        } else if (caller.equals("TMAP")) {
            name = "<#" + localName + ">";
        } else {
            throw new IllegalArgumentException("Unexpected caller type: " + caller);
        }
        return name;
    }

    private void addPrefix(Prefix entry) {
        prefixes.add(entry);
    }

    private void addRMAP(RMAP entry) {
        rmaps.add(entry);
    }

    private void addTMAP(TMAP entry) {
        tmaps.add(entry);
    }

    /**
     * Returns the last RMAP added and throws IndexOutOfBoundsException when there is none, which
     * is why rmap() calls addRMAP before any clause setter runs.
     */
    private RMAP getCurrentRmap() {
        return rmaps.get(rmaps.size()-1);
    }

    private TMAP getCurrentTmap() {
        return tmaps.get(tmaps.size()-1);
    }

    /**
     * A value starting with any declared prefix is returned unchanged; every other value is
     * wrapped in angle brackets. With a declared prefix "ex:", "ex:Person" stays as is while
     * "Person" becomes "<Person>".
     */
    private String processIri(String value) {
        for (Prefix p : prefixes)
            if (value.startsWith(p.prefix))
                return value;
        return "<" + value + ">";
    }

    private void setRmapTable(String table) {
        getCurrentRmap().table = table;
    }

    private void setTmapTable(String table) {
        getCurrentTmap().table = table;
    }

    /**
     * Besides storing the keys, this is the only setter that marks a TMAP's hasProperties.
     */
    private void addTmapKey(List<QuotedString> keys) {
        getCurrentTmap().keys = keys;
        getCurrentTmap().hasProperties = true;
    }

    private void setTmapKeyRmap(String rmap) {
        getCurrentTmap().keyRMAP = rmap;
    }

    private void setRmapIri(String iri) {
        getCurrentRmap().iri = iri;
    }

    private void setTmapPredicate(String predicate) {
        getCurrentTmap().predicate = processIri(predicate);
    }

    private void setRmapClassname(String className) {
        getCurrentRmap().className = processIri(className);
    }

    private void setTmapSourceClassName(String className) {
        getCurrentTmap().sourceClass = processIri(className);
    }

    private void setTmapTargetClassName(String className) {
        getCurrentTmap().targetClass = processIri(className);
    }

    private void rmapHasProperties(boolean flag) {
        getCurrentRmap().hasProperties = flag;
    }

    private void addRmapProperty(Property property) {
        getCurrentRmap().properties.add(property);
    }

    private void addTmapSourceKey(List<QuotedString> keys) {
        getCurrentTmap().sourceKeys = keys;
    }

    private void setTmapSourceRmap(String rmap) {
        getCurrentTmap().sourceRmap = rmap;
    }

    private void addTmapTargetKey(List<QuotedString> keys) {
        getCurrentTmap().targetKeys = keys;
    }

    private void setTmapTargetRmap(String rmap) {
        getCurrentTmap().targetRmap = rmap;
    }

    private void addTmapSourceRmapKey(List<QuotedString> keys) {
        getCurrentTmap().sourceRmapKeys = keys;
    }

    private void addTmapTargetRmapKey(List<QuotedString> keys) {
        getCurrentTmap().targetRmapKeys = keys;
    }


  /**
   * The three blocks must appear in this order, each exactly once, and nothing may follow them.
   */
  final public void parse() throws ParseException {
    prefixesBlock();
    resourceMapsBlock();
    tripleMapsBlock();
    jj_consume_token(EOF);
  }

  /**
   * Each block is a keyword, '(', zero or more entries and ')'; the loop peeks at the next token
   * kind and stops on anything that does not start an entry, recording jj_la1 so an error at ')'
   * can list the entry keyword as expected.
   */
  final public void prefixesBlock() throws ParseException {
    jj_consume_token(PREFIXES);
    jj_consume_token(LPAREN);
    label_1:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case PREFIX:
        ;
        break;
      default:
        jj_la1[0] = jj_gen;
        break label_1;
      }
      prefix();
    }
    jj_consume_token(RPAREN);
  }

  final public void resourceMapsBlock() throws ParseException {
    jj_consume_token(RESOURCES);
    jj_consume_token(LPAREN);
    label_2:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case RMAP:
        ;
        break;
      default:
        jj_la1[1] = jj_gen;
        break label_2;
      }
      rmap();
    }
    jj_consume_token(RPAREN);
  }

  final public void tripleMapsBlock() throws ParseException {
    jj_consume_token(TRIPLES);
    jj_consume_token(LPAREN);
    label_3:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case TMAP:
        ;
        break;
      default:
        jj_la1[2] = jj_gen;
        break label_3;
      }
      tmap();
    }
    jj_consume_token(RPAREN);
  }

  final public void prefix() throws ParseException {
    Prefix p = new Prefix();
    Token p1, p2;
    jj_consume_token(PREFIX);
    p1 = jj_consume_token(NAME);
    p2 = jj_consume_token(IRI_REF);
    p.prefix = p1.image;
    // Drops the first and last character of the IRI_REF image; parsePrefixes puts the uri back
    // inside angle brackets.
    p.uri = p2.image.substring(1, p2.image.length()-1);
    addPrefix(p);
  }

  /**
   * The RMAP is added before its clauses because table, key, iri, className and properties all
   * write to the last added RMAP. TABLE, KEY and IRI are required in that order, while CLASS and
   * PROPERTIES are optional.
   */
  final public void rmap() throws ParseException {
    RMAP rmap = new RMAP();
    Token t1;
    jj_consume_token(RMAP);
    t1 = jj_consume_token(NAME);
    rmap.name = t1.image;
    addRMAP(rmap);
    table("rmap");
    key();
    iri();
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case CLASS:
      className("rmap");
      break;
    default:
      jj_la1[3] = jj_gen;
      ;
    }
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case PROPERTIES:
      properties();
      break;
    default:
      jj_la1[4] = jj_gen;
      ;
    }
  }

  /**
   * Added before its clauses for the same reason as in rmap(); TABLE is followed by an optional
   * KEY ... REFERENCES clause and then the required PREDICATE, SOURCE and TARGET clauses.
   */
  final public void tmap() throws ParseException {
    TMAP tmap = new TMAP();
    Token t1;
    jj_consume_token(TMAP);
    t1 = jj_consume_token(NAME);
    tmap.name = t1.image;
    addTMAP(tmap);
    table("tmap");
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case KEY:
      tmapKey();
      break;
    default:
      jj_la1[5] = jj_gen;
      ;
    }
    predicate();
    source();
    target();
  }

  /**
   * Any rtype other than "rmap" writes the table to the current TMAP.
   */
  final public void table(String rtype) throws ParseException {
    Token token;
    jj_consume_token(TABLE);
    token = jj_consume_token(QUOTED_STRING);
    if (rtype.equals("rmap"))
        setRmapTable(token.image);
    else
        setTmapTable(token.image);
  }

  final public void key() throws ParseException {
    List<QuotedString> list;
    jj_consume_token(KEY);
    jj_consume_token(LPAREN);
    list = ENQUOTED_STRING_LIST();
    jj_consume_token(RPAREN);
    getCurrentRmap().keys = list;
  }

  final public void tmapKey() throws ParseException {
    List<QuotedString> list;
    Token t1;
    jj_consume_token(KEY);
    jj_consume_token(LPAREN);
    list = ENQUOTED_STRING_LIST();
    jj_consume_token(RPAREN);
    jj_consume_token(REFERENCES);
    t1 = jj_consume_token(NAME);
    addTmapKey(list);
    setTmapKeyRmap(t1.image);
  }

  final public void iri() throws ParseException {
    Token token;
    jj_consume_token(IRI);
    token = jj_consume_token(QUOTED_STRING);
    setRmapIri(token.image);
  }

  final public void predicate() throws ParseException {
    Token token;
    jj_consume_token(PREDICATE);
    token = jj_consume_token(NAME);
    setTmapPredicate(token.image);
  }

  /**
   * Only "rmap" and "source" are matched exactly; every other value, including "target", sets the
   * TMAP target class.
   */
  final public void className(String rtype) throws ParseException {
    Token token;
    jj_consume_token(CLASS);
    token = jj_consume_token(NAME);
    if (rtype.equals("rmap"))
        setRmapClassname(token.image);
    else if (rtype.equals("source"))
        setTmapSourceClassName(token.image);
    else
        setTmapTargetClassName(token.image);
  }

  /**
   * Accepts either one or more PROPERTY definitions or the NONE keyword, which clears
   * hasProperties. Consuming kind -1 matches no token, so that call throws the detailed
   * ParseException listing what was expected.
   */
  final public void properties() throws ParseException {
    jj_consume_token(PROPERTIES);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case PROPERTY:
      label_4:
      while (true) {
        propertyDefinition();
        switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
        case PROPERTY:
          ;
          break;
        default:
          jj_la1[6] = jj_gen;
          break label_4;
        }
      }
      break;
    case NONE:
      jj_consume_token(NONE);
        rmapHasProperties(false);
      break;
    default:
      jj_la1[7] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  final public void propertyDefinition() throws ParseException {
    Token predIri, formatType, value;
    // Stays null when no term option follows the value, which leaves the Property with empty
    // termType and datatype strings.
    Map<String, String> map = null;
    jj_consume_token(PROPERTY);
    predIri = jj_consume_token(NAME);
    formatType = jj_consume_token(OBJECT_MAP);
    value = propertyValue();
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case IRI:
    case LITERAL:
    case LANGUAGE:
    case DATATYPE:
      map = termOptions();
      break;
    default:
      jj_la1[8] = jj_gen;
      ;
    }
    // The predicate goes through processIri and the OBJECT_MAP image is lowercased, so the
    // generators write it as rr: followed by that lowercased image.
    addRmapProperty(
    new Property(processIri(predIri.image), formatType.image.toLowerCase(), value.image,
    map != null ? map.get("termType").toLowerCase() : "", map != null ? map.get("dataType") : ""));
    rmapHasProperties(true);
  }

  final public Token propertyValue() throws ParseException {
    Token token;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case QUOTED_STRING:
      token = jj_consume_token(QUOTED_STRING);
      break;
    case INTEGER:
      token = jj_consume_token(INTEGER);
      break;
    case IRI_REF:
      token = jj_consume_token(IRI_REF);
      break;
    default:
      jj_la1[9] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
        {if (true) return token;}
    throw new Error("Missing return statement in function");
  }

  /**
   * termType holds the keyword's image and dataType holds the extra value: null for IRI and
   * LITERAL, the tag image minus its first character for LANGUAGE, and the DATATYPE image with
   * termType forced to "LITERAL" for DATATYPE.
   */
  final public Map<String, String> termOptions() throws ParseException {
    Map<String, String> map = new HashMap<String, String>();
    Token token1, token2;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case IRI:
      token1 = jj_consume_token(IRI);
      map.put("termType", token1.image);
      map.put("dataType", null);
        {if (true) return map;}
      break;
    case LITERAL:
      token1 = jj_consume_token(LITERAL);
      map.put("termType", token1.image);
      map.put("dataType", null);
        {if (true) return map;}
      break;
    case LANGUAGE:
      token1 = jj_consume_token(LANGUAGE);
      token2 = jj_consume_token(LANGUAGE_TAG);
      map.put("termType", token1.image);
      map.put("dataType", token2.image.substring(1));
        {if (true) return map;}
      break;
    case DATATYPE:
      token1 = jj_consume_token(DATATYPE);
      map.put("termType", "LITERAL");
      map.put("dataType", token1.image);
        {if (true) return map;}
      break;
    default:
      jj_la1[10] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    throw new Error("Missing return statement in function");
  }

  /**
   * Reads SOURCE KEY(cols) REFERENCES name, then an optional KEY list of the referenced RMAP's own
   * columns and an optional CLASS; the source keys and RMAP name are stored only after both
   * optional parts succeed.
   */
  final public void source() throws ParseException {
    List<QuotedString> list;
    Token token;
    jj_consume_token(SOURCE);
    jj_consume_token(KEY);
    jj_consume_token(LPAREN);
    list = ENQUOTED_STRING_LIST();
    jj_consume_token(RPAREN);
    jj_consume_token(REFERENCES);
    token = jj_consume_token(NAME);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case KEY:
      rmapKey("source");
      break;
    default:
      jj_la1[11] = jj_gen;
      ;
    }
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case CLASS:
      className("source");
      break;
    default:
      jj_la1[12] = jj_gen;
      ;
    }
    addTmapSourceKey(list);
    setTmapSourceRmap(token.image);
  }

  /**
   * Mirrors source() for the TARGET clause, storing the target keys and RMAP name last.
   */
  final public void target() throws ParseException {
    List<QuotedString> list;
    Token token;
    jj_consume_token(TARGET);
    jj_consume_token(KEY);
    jj_consume_token(LPAREN);
    list = ENQUOTED_STRING_LIST();
    jj_consume_token(RPAREN);
    jj_consume_token(REFERENCES);
    token = jj_consume_token(NAME);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case KEY:
      rmapKey("target");
      break;
    default:
      jj_la1[13] = jj_gen;
      ;
    }
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case CLASS:
      className("target");
      break;
    default:
      jj_la1[14] = jj_gen;
      ;
    }
    addTmapTargetKey(list);
    setTmapTargetRmap(token.image);
  }

  /**
   * "source" stores the list as the TMAP's source RMAP keys; any other value stores it as the
   * target RMAP keys.
   */
  final public void rmapKey(String rmap) throws ParseException {
    List<QuotedString> list;
    jj_consume_token(KEY);
    jj_consume_token(LPAREN);
    list = ENQUOTED_STRING_LIST();
    jj_consume_token(RPAREN);
    if (rmap.equals("source"))
        addTmapSourceRmapKey(list);
    else
        addTmapTargetRmapKey(list);
  }

  /**
   * Reads one or more QUOTED_STRING tokens separated by commas; an empty list is rejected, and a
   * trailing comma fails on the missing string.
   */
  final public List<QuotedString> ENQUOTED_STRING_LIST() throws ParseException {
    Token token;
    List<QuotedString> list = new ArrayList<QuotedString>();
    token = jj_consume_token(QUOTED_STRING);
    list.add(new QuotedString(token.image));
    label_5:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case COMMA:
        ;
        break;
      default:
        jj_la1[15] = jj_gen;
        break label_5;
      }
      jj_consume_token(COMMA);
      token = jj_consume_token(QUOTED_STRING);
      list.add(new QuotedString(token.image));
    }
      {if (true) return list;}
    throw new Error("Missing return statement in function");
  }

  /**
   * One slot per optional choice point; each records jj_gen when its default branch is taken, and
   * all start at -1.
   */
  private int jj_la1[] = new int[16];
  /**
   * Per choice point, a bit set of token kinds that could have started it; jj_la1_0 covers kinds 0
   * to 31 and jj_la1_1 covers the kinds from 32 up.
   */
  static private int[] jj_la1_0;
  static private int[] jj_la1_1;
  static {
	   jj_la1_init_0();
	   jj_la1_init_1();
	}
	private static void jj_la1_init_0() {
	   jj_la1_0 = new int[] {0x100,0x200,0x400,0x8000,0x10000,0x1000,0x20000,0x120000,0x2c02000,0x8000000,0x2c02000,0x1000,0x8000,0x1000,0x8000,0x40000000,};
	}
	private static void jj_la1_init_1() {
	   jj_la1_1 = new int[] {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0xc,0x0,0x0,0x0,0x0,0x0,0x0,};
	}

  public RdfDdlParser(InputStream stream) {
	  this(stream, null);
	}
  public RdfDdlParser(InputStream stream, String encoding) {
	  try { jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
	  token_source = new RdfDdlParserTokenManager(jj_input_stream);
	  token = new Token();
	  jj_ntk = -1;
	  jj_gen = 0;
	  for (int i = 0; i < 16; i++) jj_la1[i] = -1;
	}
  public void ReInit(InputStream stream) {
	  ReInit(stream, null);
	}
  /**
   * Resets the character stream, token manager, token chain, lookahead cache and choice-point
   * records, but not the parsed lists.
   */
  public void ReInit(InputStream stream, String encoding) {
	  try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
	  token_source.ReInit(jj_input_stream);
	  token = new Token();
	  jj_ntk = -1;
	  jj_gen = 0;
	  for (int i = 0; i < 16; i++) jj_la1[i] = -1;
	}
  public RdfDdlParser(Reader stream) {
	  jj_input_stream = new SimpleCharStream(stream, 1, 1);
	  token_source = new RdfDdlParserTokenManager(jj_input_stream);
	  token = new Token();
	  jj_ntk = -1;
	  jj_gen = 0;
	  for (int i = 0; i < 16; i++) jj_la1[i] = -1;
	}
  public void ReInit(Reader stream) {
	  jj_input_stream.ReInit(stream, 1, 1);
	  token_source.ReInit(jj_input_stream);
	  token = new Token();
	  jj_ntk = -1;
	  jj_gen = 0;
	  for (int i = 0; i < 16; i++) jj_la1[i] = -1;
	}
  public RdfDdlParser(RdfDdlParserTokenManager tm) {
	  token_source = tm;
	  token = new Token();
	  jj_ntk = -1;
	  jj_gen = 0;
	  for (int i = 0; i < 16; i++) jj_la1[i] = -1;
	}
  public void ReInit(RdfDdlParserTokenManager tm) {
	  token_source = tm;
	  token = new Token();
	  jj_ntk = -1;
	  jj_gen = 0;
	  for (int i = 0; i < 16; i++) jj_la1[i] = -1;
	}

  /**
   * Moves to the next token, reading from the token manager only when no lookahead token is
   * already linked. On a kind mismatch it restores the previous token and remembers the wanted
   * kind so generateParseException includes it; jj_gen rises only on success.
   */
  final private Token jj_consume_token(int kind) throws ParseException {
	 Token oldToken;
	 if ((oldToken = token).next != null) token = token.next;
	 else token = token.next = token_source.getNextToken();
	 jj_ntk = -1;
	 if (token.kind == kind) {
	   jj_gen++;
	   return token;
	 }
	 token = oldToken;
	 jj_kind = kind;
	 throw generateParseException();
  }

  /**
   * Advances unconditionally, with no kind check, and counts the step in jj_gen.
   */
  final public Token getNextToken() {
	 if (token.next != null) token = token.next;
	 else token = token.next = token_source.getNextToken();
	 jj_ntk = -1;
	 jj_gen++;
	 return token;
  }

  /**
   * Looks index tokens past the current one without consuming, fetching and linking any not yet
   * read; getToken(0) returns the current token.
   */
  final public Token getToken(int index) {
	 Token t = token;
	 for (int i = 0; i < index; i++) {
	   if (t.next != null) t = t.next;
	   else t = t.next = token_source.getNextToken();
	 }
	 return t;
  }

  /**
   * Peeks at the next token's kind, fetching and linking that token if needed, and caches the kind
   * in jj_ntk.
   */
  final private int jj_ntk() {
	 if ((jj_nt=token.next) == null)
	   return (jj_ntk = (token.next=token_source.getNextToken()).kind);
	 else
	   return (jj_ntk = jj_nt.kind);
  }

  private List jj_expentries = new ArrayList();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /**
   * Builds the expected set from the kind of a failed consume plus every choice point whose record
   * equals jj_gen, that is, one that fell through at the current position. Each of the 36 kinds
   * marked becomes its own single-token expected sequence.
   */
  public ParseException generateParseException() {
	 jj_expentries.clear();
	 boolean[] la1tokens = new boolean[36];
	 if (jj_kind >= 0) {
	   la1tokens[jj_kind] = true;
	   jj_kind = -1;
	 }
	 for (int i = 0; i < 16; i++) {
	   if (jj_la1[i] == jj_gen) {
		 // Bit j of the jj_la1_0 entry marks kind j, and bit j of the jj_la1_1 entry marks kind 32
		 // plus j.
		 for (int j = 0; j < 32; j++) {
		   if ((jj_la1_0[i] & (1<<j)) != 0) {
			 la1tokens[j] = true;
		   }
		   if ((jj_la1_1[i] & (1<<j)) != 0) {
			 la1tokens[32+j] = true;
		   }
		 }
	   }
	 }
	 for (int i = 0; i < 36; i++) {
	   if (la1tokens[i]) {
		 jj_expentry = new int[1];
		 jj_expentry[0] = i;
		 jj_expentries.add(jj_expentry);
	   }
	 }
	 int[][] exptokseq = new int[jj_expentries.size()][];
	 for (int i = 0; i < jj_expentries.size(); i++) {
	   exptokseq[i] = (int[])jj_expentries.get(i);
	 }
	 return new ParseException(token, exptokseq, tokenImage);
  }

  final public void enable_tracing() {
  }

  final public void disable_tracing() {
  }

}
