/*
 * Splits a character stream into tokens for the DDL parser, giving each a kind number, its text
 * and its line and column span. getNextToken skips blanks and then runs a keyword matcher, the
 * jjMoveStringLiteralDfa*_0 chain with one method per character position, which narrows a bit set
 * of candidate keyword kinds as each letter arrives. When that set empties, a keyword completes,
 * or input ends, scanning passes to the state-set automaton in jjMoveNfa_0, which matches
 * identifiers, numbers, quoted strings, angle-bracketed text and other patterns, and which can
 * extend a finished keyword into a longer token. Both stages record the best match so far in
 * jjmatchedKind and jjmatchedPos, and getNextToken backs the stream up to just after that match
 * before building the token. The stream, curChar, and the automaton's state arrays and round
 * counters are instance fields shared by all these methods, so an instance scans one stream at a
 * time and ReInit switches it to another.
 */
package oracle.spatial.rdf.server.parser.rdfddl;

import java.io.PrintStream;

/** Token Manager. */
public class RdfDdlParserTokenManager implements RdfDdlParserConstants
{
  /** Debug output. */
  public PrintStream debugStream = System.out;

  /** Set debug output. */
  public void setDebugStream(PrintStream debugStream)
  {
    this.debugStream = debugStream;
  }

  /**
   * Called when the keyword matcher stops after reading _pos+1 characters while _active0 still
   * holds candidates (bit k set means keyword kind k is still possible). It returns the automaton
   * state to continue from, or -1 for none. Where the characters read so far also form a kind-33
   * token, it records kind 33 ending at _pos as a provisional match. Example: for "TABZ", the set
   * is only bit 11 after "TAB", so 'Z' leads to case 2, which records kind 33 at position 2 and
   * returns 112; the automaton then extends this to kind 33 at position 3.
   */
  private final int jjStopStringLiteralDfa_0(int _pos, long _active0)
  {
    switch (_pos)
    {
    case 0:
      // Only one character has been read here. The CLASS candidate (kind 15) continues from state
      // 32, and the 0x80c40 group from state 10. Besides identifier characters, those two states
      // also follow fixed letter chains that end in kind 26; the larger group goes straight to
      // plain identifier state 112.
      if ((_active0 & 32768L) != 0L) {
        jjmatchedKind = 33;
        return 32;
      }
      if ((_active0 & 0xf773a0L) != 0L) {
        jjmatchedKind = 33;
        return 112;
      }
      if ((_active0 & 0x80c40L) != 0L) {
        jjmatchedKind = 33; 
        return 10;
      }
      // The ':' (kind 31) and quote (kind 32) candidates pick their continuation states without
      // recording any kind here.
      if ((_active0 & 2147483648L) != 0L) {
        return 112;
      }
      if ((_active0 & 4294967296L) != 0L) {
        return 113;
      }
      return -1;
    case 1:
      // From position 1 on, any surviving candidate means the letters read so far can still
      // continue as kind 33. That kind is recorded as ending at _pos, and the scan continues in
      // identifier state 112.
      if ((_active0 & 0xffffe0L) != 0L) {
        jjmatchedKind = 33; 
        jjmatchedPos = 1;
        return 112;
      }
      return -1;
    case 2:
      if ((_active0 & 0xffcfe0L) != 0L) {
        jjmatchedKind = 33; 
        jjmatchedPos = 2; 
        return 112;
      }
      // This second group in each case returns 112 without writing jjmatchedKind, so whatever
      // match was recorded earlier stays in place.
      if ((_active0 & 12288L) != 0L) {
        return 112;
      }
      return -1;
    case 3:
      if ((_active0 & 0xefc9e0L) != 0L) {
        jjmatchedKind = 33; 
        jjmatchedPos = 3; 
        return 112;
      }
      if ((_active0 & 0x100600L) != 0L) {
        return 112;
      }
      return -1;
    case 4:
      if ((_active0 & 34816L) != 0L) {
        return 112;
      }
      if ((_active0 & 0xef41e0L) != 0L) {
        jjmatchedKind = 33; 
        jjmatchedPos = 4;
        return 112;
      }
      return -1;
    case 5:
      if ((_active0 & 0xe34060L) != 0L) {
        // The guard keeps a keyword that was already recorded as ending at position 5. This is
        // kind 8, set in jjMoveStringLiteralDfa5_0's 'X' case before the matcher went on to look
        // for kind 7. Without it, kind 8 would be overwritten by kind 33 of the same length.
        if (jjmatchedPos != 5)
        {
          jjmatchedKind = 33; 
          jjmatchedPos = 5;
        }
        return 112;
      }
      if ((_active0 & 0xc0180L) != 0L) {
        return 112;
      }
      return -1;
    case 6:
      if ((_active0 & 0xa340a0L) != 0L) {
        jjmatchedKind = 33; 
        jjmatchedPos = 6;
        return 112;
      }
      if ((_active0 & 0x400040L) != 0L) {
        return 112;
      }
      return -1;
    case 7:
      if ((_active0 & 0x214020L) != 0L) {
        jjmatchedKind = 33; 
        jjmatchedPos = 7;
        return 112;
      }
      if ((_active0 & 0x820080L) != 0L) {
        return 112;
      }
      return -1;
    case 8:
      if ((_active0 & 2162688L) != 0L) {
        jjmatchedKind = 33; 
        jjmatchedPos = 8;
        return 112;
      }
      if ((_active0 & 0x4020L) != 0L) {
        return 112;
      }
      return -1;
    default :
      return -1;
    }
  }

  /**
   * Hands the scan from the keyword matcher to the automaton. The automaton starts in the state
   * chosen for the characters already read and counts from _pos+1, while curChar still holds the
   * character the keyword matcher rejected. For example, jjMoveStringLiteralDfa3_0 failing on its
   * character calls this with _pos 2, so the automaton resumes at position 3 with that same
   * character.
   */
  private final int jjStartNfa_0(int _pos, long _active0)
  {
    return jjMoveNfa_0(jjStopStringLiteralDfa_0(_pos, _active0), _pos + 1);
  }
  
  /**
   * Ends a token of kind _kind at _pos without reading ahead, so nothing after the character
   * becomes part of the token. It is used for kinds 28 to 30, whose images are "(", ")" and ",".
   * The return value is the number of characters consumed.
   */
  private int jjStopAtPos(int _pos, int _kind)
  {
    jjmatchedKind = _kind;
    jjmatchedPos = _pos;
    return _pos + 1;
  }
  
  /**
   * Records a complete match of _kind ending at _pos, then reads one more character and lets the
   * automaton continue from _state. A longer match found there replaces this one, because the
   * automaton overwrites jjmatchedKind and jjmatchedPos. Example: "TABLE(" completes kind 11 at
   * position 4, '(' does not extend it from state 112, the automaton returns 6, and getNextToken
   * backs up 6-4-1 = 1 character. With "TABLES", the 'S' keeps state 112 going and the token
   * becomes kind 33 instead.
   */
  private int jjStartNfaWithStates_0(int _pos, int _kind, int _state)
  {
    jjmatchedKind = _kind; 
    jjmatchedPos = _pos;
    try {
      curChar = input_stream.readChar();
    } catch(java.io.IOException e) { 
      // When input ends right after the match, the recorded match stands and _pos+1 characters
      // have been consumed.
      return _pos + 1;
    }
    
    return jjMoveNfa_0(_state, _pos + 1);
  }

  /**
   * Dispatches on the first character. Each letter case passes the set of keyword kinds that begin
   * with that letter. For example, 'T' (84) passes 527424, which has bits 6, 10, 11 and 19:
   * TRIPLES, TMAP, TABLE and TARGET in jjstrLiteralImages. A character that starts no keyword or
   * punctuation literal goes to automaton state 0 at position 0.
   */
  private int jjMoveStringLiteralDfa0_0()
  {
    switch(curChar)
    {
    // The quote (kind 32) and ':' (kind 31) are recorded as complete but can still be extended.
    // From state 113, a closed quoted string becomes kind 34. From state 112, identifier
    // characters after ':' turn the token into kind 33.
    case 34:
      return jjStartNfaWithStates_0(0, 32, 113);
    case 40:
      return jjStopAtPos(0, 28);
    case 41:
      return jjStopAtPos(0, 29);
    case 44:
      return jjStopAtPos(0, 30);
    case 58:
      return jjStartNfaWithStates_0(0, 31, 112);
    case 67:
      return jjMoveStringLiteralDfa1_0(32768L);
    case 73:
      return jjMoveStringLiteralDfa1_0(8192L);
    case 75:
      return jjMoveStringLiteralDfa1_0(4096L);
    case 76:
      return jjMoveStringLiteralDfa1_0(12582912L);
    case 78:
      return jjMoveStringLiteralDfa1_0(1048576L);
    case 80:
      return jjMoveStringLiteralDfa1_0(213376L);
    case 82:
      return jjMoveStringLiteralDfa1_0(2097696L);
    case 83:
      return jjMoveStringLiteralDfa1_0(262144L);
    case 84:
      return jjMoveStringLiteralDfa1_0(527424L);
    default :
      return jjMoveNfa_0(0, 0);
    }
  }

  /**
   * Reads the second character and passes the mask of kinds whose keyword has that letter in
   * second place; the next method intersects it with _active0. If input ends after one letter,
   * only the provisional match set by jjStopStringLiteralDfa_0 remains, and 1 character counts as
   * consumed.
   */
  private int jjMoveStringLiteralDfa1_0(long _active0)
  {
    try { curChar = input_stream.readChar(); }
    catch(java.io.IOException e) {
      // The return value is discarded here; the call is made only for its effect on jjmatchedKind
      // and jjmatchedPos.
      jjStopStringLiteralDfa_0(0, _active0);
      return 1;
    }
    switch(curChar)
    {
    case 65:
      return jjMoveStringLiteralDfa2_0(_active0, 8914944L);
    case 69:
      return jjMoveStringLiteralDfa2_0(_active0, 2101280L);
    case 73:
      return jjMoveStringLiteralDfa2_0(_active0, 4194304L);
    case 76:
      return jjMoveStringLiteralDfa2_0(_active0, 32768L);
    case 77:
      return jjMoveStringLiteralDfa2_0(_active0, 1536L);
    case 79:
      return jjMoveStringLiteralDfa2_0(_active0, 1310720L);
    case 82:
      return jjMoveStringLiteralDfa2_0(_active0, 221632L);
    default :
      return jjStartNfa_0(0, _active0);
    }
  }

  /**
   * _old0 is the candidate set that survived the previous characters, and _active0 is the set
   * expecting the new character in its place. The intersection keeps only keywords that match
   * every character so far. If it is empty, the scan falls back to the automaton as of the
   * previous position, using the old set. Each later jjMoveStringLiteralDfaN_0 follows the same
   * pattern, one position further along.
   */
  private int jjMoveStringLiteralDfa2_0(long _old0, long _active0)
  {
    if ((_active0 &= _old0) == 0L) return jjStartNfa_0(0, _old0); 
    try { curChar = input_stream.readChar(); }
    catch(java.io.IOException e) {
      jjStopStringLiteralDfa_0(1, _active0);
      return 2;
    }
    switch(curChar)
    {
    case 65:
      return jjMoveStringLiteralDfa3_0(_active0, 34304L);
    case 66:
      return jjMoveStringLiteralDfa3_0(_active0, 2048L);
    case 69:
      return jjMoveStringLiteralDfa3_0(_active0, 16768L);
    case 70:
      return jjMoveStringLiteralDfa3_0(_active0, 2097152L);
    case 73:
      // 'I' completes IRI (kind 13) only if that candidate survived. "IRI" keeps bit 13 through
      // 'R' because the 'R' mask 221632 includes 8192. Otherwise 'I' continues the candidates in
      // the 64 mask.
      if ((_active0 & 8192L) != 0L)
        return jjStartNfaWithStates_0(2, 13, 112);
      return jjMoveStringLiteralDfa3_0(_active0, 64L);
    case 78:
      return jjMoveStringLiteralDfa3_0(_active0, 9437184L);
    case 79:
      return jjMoveStringLiteralDfa3_0(_active0, 196608L);
    case 82:
      return jjMoveStringLiteralDfa3_0(_active0, 524288L);
    case 83:
      return jjMoveStringLiteralDfa3_0(_active0, 32L);
    case 84:
      return jjMoveStringLiteralDfa3_0(_active0, 4194304L);
    case 85:
      return jjMoveStringLiteralDfa3_0(_active0, 262144L);
    case 89:
      if ((_active0 & 4096L) != 0L)
        return jjStartNfaWithStates_0(2, 12, 112);
      break;
    default :
      break;
    }
    // A third character that continues no candidate, including 'Y' when KEY (kind 12) is no longer
    // possible, hands the scan to the automaton as of position 1.
    return jjStartNfa_0(1, _active0);
  }

  private int jjMoveStringLiteralDfa3_0(long _old0, long _active0)
  {
    if ((_active0 &= _old0) == 0L) return jjStartNfa_0(1, _old0); 
    try { curChar = input_stream.readChar(); }
    catch(java.io.IOException e) {
      jjStopStringLiteralDfa_0(2, _active0);
      return 3;
    }
    switch(curChar)
    {
    case 68:
      return jjMoveStringLiteralDfa4_0(_active0, 16384L);
    case 69:
      // 'E' as the fourth character completes kind 20 (NONE) if it is still possible; otherwise it
      // narrows the set to the kinds in 6291456.
      if ((_active0 & 1048576L) != 0L)
        return jjStartNfaWithStates_0(3, 20, 112);
      return jjMoveStringLiteralDfa4_0(_active0, 6291456L);
    case 70:
      return jjMoveStringLiteralDfa4_0(_active0, 384L);
    case 71:
      return jjMoveStringLiteralDfa4_0(_active0, 8912896L);
    case 76:
      return jjMoveStringLiteralDfa4_0(_active0, 2048L);
    case 79:
      return jjMoveStringLiteralDfa4_0(_active0, 32L);
    case 80:
      // At most one of kinds 9 and 10 can still be set here, because the first-letter masks for
      // 'R' and 'T' each include only one of them, so the order of the tests does not matter.
      if ((_active0 & 512L) != 0L)
        return jjStartNfaWithStates_0(3, 9, 112);
      else if ((_active0 & 1024L) != 0L)
        return jjStartNfaWithStates_0(3, 10, 112);
      return jjMoveStringLiteralDfa4_0(_active0, 196672L);
    case 82:
      return jjMoveStringLiteralDfa4_0(_active0, 262144L);
    case 83:
      return jjMoveStringLiteralDfa4_0(_active0, 32768L);
    default :
      break;
    }
    return jjStartNfa_0(2, _active0);
  }

  /**
   * The fifth character completes TABLE (kind 11) on 'E' or CLASS (kind 15) on 'S'; any other
   * letter narrows the set further or falls back to the automaton.
   */
  private int jjMoveStringLiteralDfa4_0(long _old0, long _active0)
  {
    if ((_active0 &= _old0) == 0L) return jjStartNfa_0(2, _old0); 
    try { curChar = input_stream.readChar(); }
    catch(java.io.IOException e) {
      jjStopStringLiteralDfa_0(3, _active0);
      return 4;
    }
    switch(curChar)
    {
    case 67:
      return jjMoveStringLiteralDfa5_0(_active0, 262144L);
    case 69:
      if ((_active0 & 2048L) != 0L)
        return jjStartNfaWithStates_0(4, 11, 112);
      return jjMoveStringLiteralDfa5_0(_active0, 720896L);
    case 73:
      return jjMoveStringLiteralDfa5_0(_active0, 16768L);
    case 76:
      return jjMoveStringLiteralDfa5_0(_active0, 64L);
    case 82:
      return jjMoveStringLiteralDfa5_0(_active0, 6291456L);
    case 83:
      if ((_active0 & 32768L) != 0L)
        return jjStartNfaWithStates_0(4, 15, 112);
      break;
    case 85:
      return jjMoveStringLiteralDfa5_0(_active0, 8388640L);
    default :
      break;
    }
    return jjStartNfa_0(3, _active0);
  }

  private int jjMoveStringLiteralDfa5_0(long _old0, long _active0)
  {
    if ((_active0 &= _old0) == 0L) return jjStartNfa_0(3, _old0); 
    try { curChar = input_stream.readChar(); }
    catch(java.io.IOException e) {
      jjStopStringLiteralDfa_0(4, _active0);
      return 5;
    }
    switch(curChar)
    {
    case 65:
      return jjMoveStringLiteralDfa6_0(_active0, 12582912L);
    case 67:
      return jjMoveStringLiteralDfa6_0(_active0, 16384L);
    case 69:
      // The sixth character completes SOURCE (kind 18) on 'E' or TARGET (kind 19) on 'T', each
      // checked against the surviving set first.
      if ((_active0 & 262144L) != 0L)
        return jjStartNfaWithStates_0(5, 18, 112);
      return jjMoveStringLiteralDfa6_0(_active0, 2097216L);
    case 82:
      return jjMoveStringLiteralDfa6_0(_active0, 196640L);
    case 84:
      if ((_active0 & 524288L) != 0L)
        return jjStartNfaWithStates_0(5, 19, 112);
      break;
    case 88:
      // After "PREFIX", kind 8 is recorded at position 5, but the keyword matcher keeps going
      // because PREFIXES (kind 7) shares those letters. If the next character is not 'E', the
      // position-5 stop keeps kind 8 and the automaton can still replace it. Example: "PREFIXA"
      // becomes kind 33 of length 7.
      if ((_active0 & 256L) != 0L)
      {
        jjmatchedKind = 8;
        jjmatchedPos = 5;
      }
      return jjMoveStringLiteralDfa6_0(_active0, 128L);
    default :
      break;
    }
    return jjStartNfa_0(4, _active0);
  }

  /**
   * The seventh character completes LITERAL (kind 22) on 'L' or TRIPLES (kind 6) on 'S'; 'E'
   * continues only PREFIXES.
   */
  private int jjMoveStringLiteralDfa6_0(long _old0, long _active0)
  {
    if ((_active0 &= _old0) == 0L) return jjStartNfa_0(4, _old0); 
    try { curChar = input_stream.readChar(); }
    catch(java.io.IOException e) {
      jjStopStringLiteralDfa_0(5, _active0);
      return 6;
    }
    switch(curChar)
    {
    case 65:
      return jjMoveStringLiteralDfa7_0(_active0, 16384L);
    case 67:
      return jjMoveStringLiteralDfa7_0(_active0, 32L);
    case 69:
      return jjMoveStringLiteralDfa7_0(_active0, 128L);
    case 71:
      return jjMoveStringLiteralDfa7_0(_active0, 8388608L);
    case 76:
      if ((_active0 & 4194304L) != 0L)
        return jjStartNfaWithStates_0(6, 22, 112);
      break;
    case 78:
      return jjMoveStringLiteralDfa7_0(_active0, 2097152L);
    case 83:
      if ((_active0 & 64L) != 0L)
        return jjStartNfaWithStates_0(6, 6, 112);
      break;
    case 84:
      return jjMoveStringLiteralDfa7_0(_active0, 196608L);
    default :
      break;
    }
    return jjStartNfa_0(5, _active0);
  }

  /**
   * The eighth character completes LANGUAGE (kind 23), PREFIXES (kind 7) or PROPERTY (kind 17);
   * 'I' keeps PROPERTIES alive and 'C' keeps REFERENCES alive.
   */
  private int jjMoveStringLiteralDfa7_0(long _old0, long _active0)
  {
    if ((_active0 &= _old0) == 0L) return jjStartNfa_0(5, _old0); 
    try { curChar = input_stream.readChar(); }
    catch(java.io.IOException e) {
      jjStopStringLiteralDfa_0(6, _active0);
      return 7;
    }
    switch(curChar)
    {
    case 67:
      return jjMoveStringLiteralDfa8_0(_active0, 2097152L);
    case 69:
      if ((_active0 & 8388608L) != 0L)
        return jjStartNfaWithStates_0(7, 23, 112);
      return jjMoveStringLiteralDfa8_0(_active0, 32L);
    case 73:
      return jjMoveStringLiteralDfa8_0(_active0, 65536L);
    case 83:
      if ((_active0 & 128L) != 0L)
        return jjStartNfaWithStates_0(7, 7, 112);
      break;
    case 84:
      return jjMoveStringLiteralDfa8_0(_active0, 16384L);
    case 89:
      if ((_active0 & 131072L) != 0L)
        return jjStartNfaWithStates_0(7, 17, 112);
      break;
    default :
      break;
    }
    return jjStartNfa_0(6, _active0);
  }

  /**
   * On 'E', the ninth character first tries PREDICATE (kind 14). Failing that, it leaves
   * PROPERTIES and REFERENCES (bits 16 and 21 of 2162688) for the last step. 'S' completes
   * RESOURCES (kind 5).
   */
  private int jjMoveStringLiteralDfa8_0(long _old0, long _active0)
  {
    if ((_active0 &= _old0) == 0L) return jjStartNfa_0(6, _old0); 
    try { curChar = input_stream.readChar(); }
    catch(java.io.IOException e) {
      jjStopStringLiteralDfa_0(7, _active0);
      return 8;
    }
    switch(curChar)
    {
    case 69:
      if ((_active0 & 16384L) != 0L)
        return jjStartNfaWithStates_0(8, 14, 112);
      return jjMoveStringLiteralDfa9_0(_active0, 2162688L);
    case 83:
      if ((_active0 & 32L) != 0L)
        return jjStartNfaWithStates_0(8, 5, 112);
      break;
    default :
      break;
    }
    return jjStartNfa_0(7, _active0);
  }

  /**
   * The tenth character is the last one any keyword needs. 'S' completes PROPERTIES (kind 16) or
   * REFERENCES (kind 21), and only one of them can survive because their first letters differ.
   */
  private int jjMoveStringLiteralDfa9_0(long _old0, long _active0)
  {
    if ((_active0 &= _old0) == 0L) return jjStartNfa_0(7, _old0); 
    try { curChar = input_stream.readChar(); }
    catch(java.io.IOException e) {
      jjStopStringLiteralDfa_0(8, _active0);
      return 9;
    }
    switch(curChar)
    {
    case 83:
      if ((_active0 & 65536L) != 0L)
        return jjStartNfaWithStates_0(9, 16, 112);
      else if ((_active0 & 2097152L) != 0L)
        return jjStartNfaWithStates_0(9, 21, 112);
      break;
    default :
      break;
    }
    return jjStartNfa_0(8, _active0);
  }
/**
 * Indexed by (curChar & 0xff) >> 6 and tested with bit curChar & 63, this table decides which
 * characters of 128 and above the string-body and angle-bracket states accept.
 */
static final long[] jjbitVec0 = {
   0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
/** Runs the NFA from the given state and returns the position after the longest match. */
private int jjMoveNfa_0(int startState, int curPos)
{
   // jjstateSet is split into two halves of 112 entries. States for the current character are read
   // from one half, between startsAt and i, and states for the next character are written into the
   // other half, counted by jjnewStateCnt. The halves swap after every character. The first round
   // reads the single start state at index 0 and writes from index 112 upward.
   int startsAt = 0;
   jjnewStateCnt = 112;
   int i = 1;
   jjstateSet[0] = startState;
   // The sentinel value means "no match on this character". When several states accept, the lowest
   // kind number wins, because every update is guarded by kind > n.
   int kind = 0x7fffffff;
   for (;;)
   {
      // Bumping the round invalidates every entry in jjrounds at once, so jjCheckNAdd's duplicate
      // check restarts for each character without clearing the array. Only when the counter would
      // reach the sentinel are the stamps reset.
      if (++jjround == 0x7fffffff)
         ReInitRounds();
      // Characters below 64 are tested against the low bit masks, characters 64 to 127 against
      // masks indexed by curChar & 63, and anything above that only in the string-body and
      // angle-bracket states in the final branch.
      if (curChar < 64)
      {
         long l = 1L << curChar;
         do
         {
            switch(jjstateSet[--i])
            {
               // State 0 is the start used when the first character begins no keyword. An
               // identifier-class character starts kind 33, and a digit starts kind 27 through
               // state 12. '<' opens the angle-bracket states, '"' opens the string body, and '%'
               // begins an escape of two hex digits.
               case 0:
                  if ((0x7ffe48a00000000L & l) != 0L)
                  {
                     if (kind > 33)
                        kind = 33;
                     jjCheckNAddTwoStates(13, 14);
                  }
                  else if (curChar == 60)
                     { jjCheckNAddTwoStates(23, 24); }
                  else if (curChar == 34)
                     { jjCheckNAddStates(0, 2); }
                  else if (curChar == 37)
                     jjstateSet[jjnewStateCnt++] = 15;
                  // This test is independent of the one above, so a character that both continues
                  // an identifier and is a digit starts both paths. The lower kind, 27, then wins
                  // for that position.
                  if ((0x3ff000000000000L & l) != 0L)
                  {
                     if (kind > 27)
                        kind = 27;
                     jjCheckNAdd(12);
                  }
                  break;
               // States 1, 2 and 3 match a run of letters and then any number of groups of '-'
               // followed by letters or digits. Each accepted letter or digit records kind 24, so
               // the token ends at the last such character, not at a dangling '-'.
               case 2:
                  if (curChar != 45)
                     break;
                  jjCheckNAdd(3);
                  break;
               case 3:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 24)
                     kind = 24;
                  jjCheckNAddTwoStates(2, 3);
                  break;
               case 10:
                  if ((0x7ffe48a00000000L & l) != 0L)
                  {
                     if (kind > 33)
                        kind = 33;
                     jjCheckNAddTwoStates(13, 14);
                  }
                  else if (curChar == 37)
                     jjstateSet[jjnewStateCnt++] = 15;
                  break;
               case 12:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 27)
                     kind = 27;
                  jjCheckNAdd(12);
                  break;
               case 13:
                  if ((0x7ffe48a00000000L & l) == 0L)
                     break;
                  if (kind > 33)
                     kind = 33;
                  jjCheckNAddTwoStates(13, 14);
                  break;
               // After '%', states 15 and 16 need exactly two hex digits. Only the second digit
               // records kind 33 and returns to the identifier states, so "%4" alone is not
               // accepted as part of the token.
               case 14:
                  if (curChar == 37)
                     jjstateSet[jjnewStateCnt++] = 15;
                  break;
               case 15:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 16;
                  break;
               case 16:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 33)
                     kind = 33;
                  jjCheckNAddTwoStates(13, 14);
                  break;
               // States 17 to 21 form the quoted-string body. jjnextStates 0 to 2 (states 18, 19,
               // 21) are re-added after each body character, so the string runs until a closing
               // '"' in state 21 records kind 34.
               case 17:
                  if (curChar == 34)
                     { jjCheckNAddStates(0, 2); }
                  break;
               case 18:
                  if ((~0x400000000L & l) != 0L)
                     { jjCheckNAddStates(0, 2); }
                  break;
               case 20:
                     { jjCheckNAddStates(0, 2); }
                  break;
               case 21:
                  if (curChar == 34 && kind > 34)
                     kind = 34;
                  break;
               case 22:
                  if (curChar == 60)
                     { jjCheckNAddTwoStates(23, 24); }
                  break;
               // Inside '<', state 23 accepts any character below 64 except '<' and '>', along
               // with the other accepted ranges; state 24 records kind 35 on '>'.
               case 23:
                  if ((0xafffffffffffffffL & l) != 0L)
                     { jjCheckNAddTwoStates(23, 24); }
                  break;
               case 24:
                  if (curChar == 62 && kind > 35)
                     kind = 35;
                  break;
               case 32:
                  if ((0x7ffe48a00000000L & l) != 0L)
                  {
                     if (kind > 33)
                        kind = 33;
                     jjCheckNAddTwoStates(13, 14);
                  }
                  else if (curChar == 37)
                     jjstateSet[jjnewStateCnt++] = 15;
                  break;
               // These ':' checks link the first half of each 'x'-started letter chain to its
               // second half. Every chain ends in a state that records kind 25.
               case 46:
                  if (curChar == 58)
                     jjstateSet[jjnewStateCnt++] = 45;
                  break;
               case 56:
                  if (curChar == 58)
                     jjstateSet[jjnewStateCnt++] = 55;
                  break;
               case 65:
                  if (curChar == 58)
                     jjstateSet[jjnewStateCnt++] = 64;
                  break;
               case 75:
                  if (curChar == 58)
                     jjstateSet[jjnewStateCnt++] = 74;
                  break;
               case 81:
                  if (curChar == 58)
                     jjstateSet[jjnewStateCnt++] = 80;
                  break;
               case 87:
                  if (curChar == 58)
                     jjstateSet[jjnewStateCnt++] = 86;
                  break;
               case 97:
                  if (curChar == 58)
                     jjstateSet[jjnewStateCnt++] = 96;
                  break;
               case 109:
                  if (curChar == 58)
                     jjstateSet[jjnewStateCnt++] = 108;
                  break;
               case 112:
                  if ((0x7ffe48a00000000L & l) != 0L)
                  {
                     if (kind > 33)
                        kind = 33;
                     jjCheckNAddTwoStates(13, 14);
                  }
                  else if (curChar == 37)
                     jjstateSet[jjnewStateCnt++] = 15;
                  break;
               // State 113 is the start after an opening quote. Any character below 64 except '"'
               // goes into the string body, and '"' right away gives kind 34 for an empty quoted
               // string.
               case 113:
                  if ((~0x400000000L & l) != 0L)
                     { jjCheckNAddStates(0, 2); }
                  else if (curChar == 34 && kind > 34)
                     kind = 34;
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      else if (curChar < 128)
      {
         // Here l has bit curChar & 63 set, so a mask bit n stands for character 64+n.
         long l = 1L << (curChar & 077);
         do
         {
            switch(jjstateSet[--i])
            {
               case 0:
                  if ((0x47fffffe87fffffeL & l) != 0L)
                  {
                     if (kind > 33)
                        kind = 33;
                     jjCheckNAddTwoStates(13, 14);
                  }
                  else if (curChar == 64)
                     jjCheckNAdd(1);
                  // These chains run alongside the identifier test, so a word can match both kind
                  // 33 and kind 25 or 26. The lower kind wins only when both end on the same
                  // character.
                  if (curChar == 120)
                     { jjAddStates(3, 10); }
                  else if (curChar == 67)
                     { jjAddStates(11, 12); }
                  else if (curChar == 84)
                     jjstateSet[jjnewStateCnt++] = 10;
                  break;
               // This is the first letter after '@'. Only letters are accepted here, while state 3
               // after a '-' also accepts digits through the first branch above.
               case 1:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 24)
                     kind = 24;
                  jjCheckNAddTwoStates(1, 2);
                  break;
               case 3:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 24)
                     kind = 24;
                  jjCheckNAddTwoStates(2, 3);
                  break;
               case 4:
                  if (curChar == 69 && kind > 26)
                     kind = 26;
                  break;
               case 5:
                  if (curChar == 84)
                     jjstateSet[jjnewStateCnt++] = 4;
                  break;
               case 6:
                  if (curChar == 65)
                     jjstateSet[jjnewStateCnt++] = 5;
                  break;
               case 7:
                  if (curChar == 76)
                     jjstateSet[jjnewStateCnt++] = 6;
                  break;
               case 8:
                  if (curChar == 80)
                     jjstateSet[jjnewStateCnt++] = 7;
                  break;
               case 9:
                  if (curChar == 77)
                     jjstateSet[jjnewStateCnt++] = 8;
                  break;
               case 10:
                  if ((0x47fffffe87fffffeL & l) != 0L)
                  {
                     if (kind > 33)
                        kind = 33;
                     jjCheckNAddTwoStates(13, 14);
                  }
                  if (curChar == 69)
                     jjstateSet[jjnewStateCnt++] = 9;
                  break;
               case 11:
                  if (curChar == 84)
                     jjstateSet[jjnewStateCnt++] = 10;
                  break;
               case 13:
               case 112:
                  if ((0x47fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 33)
                     kind = 33;
                  jjCheckNAddTwoStates(13, 14);
                  break;
               case 15:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 16;
                  break;
               case 16:
                  if ((0x7e0000007eL & l) == 0L)
                     break;
                  if (kind > 33)
                     kind = 33;
                  jjCheckNAddTwoStates(13, 14);
                  break;
               // In the string body, every character from 64 to 127 except the backslash continues
               // the string; state 19 sends a backslash to state 20.
               case 18:
                  if ((~0x10000000L & l) != 0L)
                     { jjCheckNAddStates(0, 2); }
                  break;
               case 19:
                  if (curChar == 92)
                     jjstateSet[jjnewStateCnt++] = 20;
                  break;
               // State 20 follows a backslash and accepts any one character, so an escaped '"'
               // does not close the string.
               case 20:
                     { jjCheckNAddStates(0, 2); }
                  break;
               case 23:
                     { jjAddStates(13, 14); }
                  break;
               case 25:
                  if (curChar == 67)
                     { jjAddStates(11, 12); }
                  break;
               case 26:
                  if (curChar == 84 && kind > 26)
                     kind = 26;
                  break;
               case 27:
                  if (curChar == 78)
                     jjstateSet[jjnewStateCnt++] = 26;
                  break;
               case 28:
                  if (curChar == 65)
                     jjstateSet[jjnewStateCnt++] = 27;
                  break;
               case 29:
                  if (curChar == 84)
                     jjstateSet[jjnewStateCnt++] = 28;
                  break;
               case 30:
                  if (curChar == 83)
                     jjstateSet[jjnewStateCnt++] = 29;
                  break;
               case 31:
                  if (curChar == 78)
                     jjstateSet[jjnewStateCnt++] = 30;
                  break;
               case 32:
                  if ((0x47fffffe87fffffeL & l) != 0L)
                  {
                     if (kind > 33)
                        kind = 33;
                     jjCheckNAddTwoStates(13, 14);
                  }
                  // 'O' after the first character starts two separate letter chains, through
                  // states 36 and 31. Both lead to kind 26, so either word is recognised.
                  if (curChar == 79)
                     jjstateSet[jjnewStateCnt++] = 36;
                  if (curChar == 79)
                     jjstateSet[jjnewStateCnt++] = 31;
                  break;
               case 33:
                  if (curChar == 78 && kind > 26)
                     kind = 26;
                  break;
               case 34:
                  if (curChar == 77)
                     jjstateSet[jjnewStateCnt++] = 33;
                  break;
               case 35:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 34;
                  break;
               case 36:
                  if (curChar == 76)
                     jjstateSet[jjnewStateCnt++] = 35;
                  break;
               case 37:
                  if (curChar == 79)
                     jjstateSet[jjnewStateCnt++] = 36;
                  break;
               case 38:
                  if (curChar == 120)
                     { jjAddStates(3, 10); }
                  break;
               case 39:
                  if (curChar == 108 && kind > 25)
                     kind = 25;
                  break;
               case 40:
                  if (curChar == 97)
                     jjstateSet[jjnewStateCnt++] = 39;
                  break;
               case 41:
                  if (curChar == 109)
                     jjstateSet[jjnewStateCnt++] = 40;
                  break;
               case 42:
                  if (curChar == 105)
                     jjstateSet[jjnewStateCnt++] = 41;
                  break;
               case 43:
                  if (curChar == 99)
                     jjstateSet[jjnewStateCnt++] = 42;
                  break;
               case 44:
                  if (curChar == 101)
                     jjstateSet[jjnewStateCnt++] = 43;
                  break;
               case 45:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 44;
                  break;
               case 47:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 46;
                  break;
               case 48:
                  if (curChar == 115)
                     jjstateSet[jjnewStateCnt++] = 47;
                  break;
               case 49:
                  if (curChar == 114 && kind > 25)
                     kind = 25;
                  break;
               case 50:
                  if (curChar == 101)
                     jjstateSet[jjnewStateCnt++] = 49;
                  break;
               case 51:
                  if (curChar == 103)
                     jjstateSet[jjnewStateCnt++] = 50;
                  break;
               case 52:
                  if (curChar == 101)
                     jjstateSet[jjnewStateCnt++] = 51;
                  break;
               case 53:
                  if (curChar == 116)
                     jjstateSet[jjnewStateCnt++] = 52;
                  break;
               case 54:
                  if (curChar == 110)
                     jjstateSet[jjnewStateCnt++] = 53;
                  break;
               case 55:
                  if (curChar == 105)
                     jjstateSet[jjnewStateCnt++] = 54;
                  break;
               case 57:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 56;
                  break;
               case 58:
                  if (curChar == 115)
                     jjstateSet[jjnewStateCnt++] = 57;
                  break;
               case 59:
                  if (curChar == 101 && kind > 25)
                     kind = 25;
                  break;
               case 60:
                  if (curChar == 108)
                     { jjCheckNAdd(59); }
                  break;
               case 61:
                  if (curChar == 98)
                     jjstateSet[jjnewStateCnt++] = 60;
                  break;
               case 62:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 61;
                  break;
               case 63:
                  if (curChar == 111)
                     jjstateSet[jjnewStateCnt++] = 62;
                  break;
               case 64:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 63;
                  break;
               case 66:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 65;
                  break;
               case 67:
                  if (curChar == 115)
                     jjstateSet[jjnewStateCnt++] = 66;
                  break;
               case 68:
                  if (curChar == 110 && kind > 25)
                     kind = 25;
                  break;
               case 69:
                  if (curChar == 97)
                     jjstateSet[jjnewStateCnt++] = 68;
                  break;
               case 70:
                  if (curChar == 101)
                     jjstateSet[jjnewStateCnt++] = 69;
                  break;
               case 71:
                  if (curChar == 108)
                     jjstateSet[jjnewStateCnt++] = 70;
                  break;
               case 72:
                  if (curChar == 111)
                     jjstateSet[jjnewStateCnt++] = 71;
                  break;
               case 73:
                  if (curChar == 111)
                     jjstateSet[jjnewStateCnt++] = 72;
                  break;
               case 74:
                  if (curChar == 98)
                     jjstateSet[jjnewStateCnt++] = 73;
                  break;
               case 76:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 75;
                  break;
               case 77:
                  if (curChar == 115)
                     jjstateSet[jjnewStateCnt++] = 76;
                  break;
               case 78:
                  if (curChar == 116)
                     { jjCheckNAdd(59); }
                  break;
               case 79:
                  if (curChar == 97)
                     jjstateSet[jjnewStateCnt++] = 78;
                  break;
               case 80:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 79;
                  break;
               case 82:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 81;
                  break;
               case 83:
                  if (curChar == 115)
                     jjstateSet[jjnewStateCnt++] = 82;
                  break;
               case 84:
               case 90:
                  if (curChar == 109)
                     { jjCheckNAdd(59); }
                  break;
               case 85:
                  if (curChar == 105)
                     jjstateSet[jjnewStateCnt++] = 84;
                  break;
               case 86:
                  if (curChar == 116)
                     jjstateSet[jjnewStateCnt++] = 85;
                  break;
               case 88:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 87;
                  break;
               case 89:
                  if (curChar == 115)
                     jjstateSet[jjnewStateCnt++] = 88;
                  break;
               case 91:
                  if (curChar == 105)
                     jjstateSet[jjnewStateCnt++] = 90;
                  break;
               case 92:
                  if (curChar == 84)
                     jjstateSet[jjnewStateCnt++] = 91;
                  break;
               case 93:
                  if (curChar == 101)
                     jjstateSet[jjnewStateCnt++] = 92;
                  break;
               case 94:
                  if (curChar == 116)
                     jjstateSet[jjnewStateCnt++] = 93;
                  break;
               case 95:
                  if (curChar == 97)
                     jjstateSet[jjnewStateCnt++] = 94;
                  break;
               case 96:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 95;
                  break;
               case 98:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 97;
                  break;
               case 99:
                  if (curChar == 115)
                     jjstateSet[jjnewStateCnt++] = 98;
                  break;
               case 100:
                  if (curChar == 121 && kind > 25)
                     kind = 25;
                  break;
               case 101:
                  if (curChar == 114)
                     jjstateSet[jjnewStateCnt++] = 100;
                  break;
               case 102:
                  if (curChar == 97)
                     jjstateSet[jjnewStateCnt++] = 101;
                  break;
               case 103:
                  if (curChar == 110)
                     jjstateSet[jjnewStateCnt++] = 102;
                  break;
               case 104:
                  if (curChar == 105)
                     jjstateSet[jjnewStateCnt++] = 103;
                  break;
               case 105:
                  if (curChar == 66)
                     jjstateSet[jjnewStateCnt++] = 104;
                  break;
               case 106:
                  if (curChar == 120)
                     jjstateSet[jjnewStateCnt++] = 105;
                  break;
               case 107:
                  if (curChar == 101)
                     jjstateSet[jjnewStateCnt++] = 106;
                  break;
               case 108:
                  if (curChar == 104)
                     jjstateSet[jjnewStateCnt++] = 107;
                  break;
               case 110:
                  if (curChar == 100)
                     jjstateSet[jjnewStateCnt++] = 109;
                  break;
               case 111:
                  if (curChar == 115)
                     jjstateSet[jjnewStateCnt++] = 110;
                  break;
               case 113:
                  if ((~0x10000000L & l) != 0L)
                     { jjCheckNAddStates(0, 2); }
                  else if (curChar == 92)
                     jjstateSet[jjnewStateCnt++] = 20;
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      else
      {
         // Only the low byte of curChar selects the word and bit in jjbitVec0, so two characters
         // with the same low byte are treated alike.
         int i2 = (curChar & 0xff) >> 6;
         long l2 = 1L << (curChar & 077);
         do
         {
            switch(jjstateSet[--i])
            {
               case 18:
               case 20:
               case 113:
                  if ((jjbitVec0[i2] & l2) != 0L)
                     jjCheckNAddStates(0, 2);
                  break;
               case 23:
                  if ((jjbitVec0[i2] & l2) != 0L)
                     jjAddStates(13, 14);
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      // The match for this character is stored at curPos only if some state accepted. Resetting
      // kind means the next character must earn its own match, which is how the longest accepted
      // prefix is kept.
      if (kind != 0x7fffffff)
      {
         jjmatchedKind = kind;
         jjmatchedPos = curPos;
         kind = 0x7fffffff;
      }
      ++curPos;
      // This assignment swaps the halves. i becomes the count of states just written,
      // jjnewStateCnt is set to the old startsAt, and startsAt becomes the other half's base, 112
      // - old startsAt. If no states were written, i equals that base and the scan returns.
      // Example: the first round writes states 112 and 113, so i is 114, startsAt is 112 and
      // writes restart at 0.
      if ((i = jjnewStateCnt) == (startsAt = 112 - (jjnewStateCnt = startsAt)))
         return curPos;
      // The scan stops on end of input as well, returning the position after the last character
      // read; the recorded match, if any, is kept.
      try { curChar = input_stream.readChar(); }
      catch(java.io.IOException e) { return curPos; }
   }
}
/**
 * Ranges of next states used by jjAddStates and jjCheckNAddStates: entries 0 to 2 are the string
 * body, 3 to 10 the heads of the 'x' chains, 11 and 12 the two 'C' chains, and 13 and 14 the
 * angle-bracket body.
 */
static final int[] jjnextStates = {
   18, 19, 21, 48, 58, 67, 77, 83, 89, 99, 111, 32, 37, 23, 24, 
};

/** Token literal values. */
public static final String[] jjstrLiteralImages = {
"", null, null, null, null, "RESOURCES", "TRIPLES", "PREFIXES", "PREFIX", "RMAP", 
"TMAP", "TABLE", "KEY", "IRI", "PREDICATE", "CLASS", "PROPERTIES", "PROPERTY", "SOURCE", 
"TARGET", "NONE", "REFERENCES", "LITERAL", "LANGUAGE", null, null, null, null, "(", 
")", ",", ":", "\"", null, null, null, };

/** Lexer state names. */
public static final String[] lexStateNames = {
   "DEFAULT", 
};
/**
 * One bit per kind, tested as word kind >> 6 and bit kind & 63. Kinds whose bit is set here become
 * tokens; kind 0 and kinds 5 to 35 are set, and kinds 1 to 4 are not.
 */
static final long[] jjtoToken = {
   0xfffffffe1L, 
};
/**
 * Kinds 1 to 4 are marked as skipped. getNextToken drops any match whose kind is not in jjtoToken
 * and starts a new token.
 */
static final long[] jjtoSkip = {
   0x1eL, 
};
protected SimpleCharStream input_stream;

/**
 * jjrounds holds one round stamp per automaton state, and jjstateSet holds the two 112-entry
 * halves of current and next states.
 */
private final int[] jjrounds = new int[112];
private final int[] jjstateSet = new int[224];

/**
 * curChar is the character under examination, shared by the keyword matcher and the automaton.
 * Whoever reads the next character overwrites it.
 */
protected char curChar;
/** Constructor. */
public RdfDdlParserTokenManager(SimpleCharStream stream){
  // Java starts jjrounds at all zeros and jjround at 0, so the first round number, 1, differs from
  // every stamp and no reset is needed here.
  input_stream = stream;
}

/** Constructor. */
public RdfDdlParserTokenManager(SimpleCharStream stream, int lexState){
  this(stream);
  // Only lexical state 0 exists, so any other value makes SwitchTo throw and the constructor
  // fails.
  SwitchTo(lexState);
}

/** Reinitialise token manager. */
public void ReInit(SimpleCharStream stream)
{
  // Resets the match position and state count for the new stream. The round stamps are also reset
  // so no state is wrongly treated as already added.
  jjmatchedPos = jjnewStateCnt = 0;
  curLexState = defaultLexState;
  input_stream = stream;
  ReInitRounds();
}
/**
 * Sets every stamp below the starting round, so the next increment produces a value that no stamp
 * holds.
 */
private void ReInitRounds()
{
  int i;
  jjround = 0x80000001;
  for (i = 112; i-- > 0;)
    jjrounds[i] = 0x80000000;
}

/** Reinitialise token manager. */
public void ReInit(SimpleCharStream stream, int lexState)
{
  ReInit(stream);
  SwitchTo(lexState);
}

/** Switch to specified lex state. */
public void SwitchTo(int lexState)
{
  // Only lexical state 0 exists, so every other value is rejected with error code 2 and the
  // current state is left as it was.
  if (lexState >= 1 || lexState < 0)
    throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
  else
    curLexState = lexState;
}

/**
 * Builds the token for jjmatchedKind. Kinds with a fixed image in jjstrLiteralImages use that
 * string, and the others take the text the stream has marked since BeginToken. The span comes from
 * the stream's begin and end positions, which are only right after getNextToken has backed up past
 * any characters read ahead.
 */
protected Token jjFillToken()
{
   String im = jjstrLiteralImages[jjmatchedKind];
   String curTokenImage = (im == null) ? input_stream.GetImage() : im;
   int beginLine = input_stream.getBeginLine();
   int beginColumn = input_stream.getBeginColumn();
   int endLine = input_stream.getEndLine();
   int endColumn = input_stream.getEndColumn();
   Token t = Token.newToken(jjmatchedKind, curTokenImage);

   t.beginLine = beginLine;
   t.endLine = endLine;
   t.beginColumn = beginColumn;
   t.endColumn = endColumn;

   return t;
}

/**
 * Scanner state shared by the matching methods. jjmatchedKind and jjmatchedPos hold the best match
 * so far, where the position is an offset from the token's first character.
 */
int curLexState = 0;
int defaultLexState = 0;
int jjnewStateCnt;
int jjround;
int jjmatchedPos;
int jjmatchedKind;

/** Get the next Token. */
public Token getNextToken()
{
  // Returns the next token, skipping blanks and any kind not marked in jjtoToken. At end of input
  // it returns kind 0 with an empty image. If nothing matches, it throws TokenMgrError with the
  // position and the text read.
  Token matchedToken;
  int curPos = 0;

  EOFLoop :
  for (;;)
  {   
   try   
   {     
      // BeginToken starts a new token at the next character. Failure here means no input is left,
      // so the kind-0 token is built at once.
      curChar = input_stream.BeginToken();
   }     
   catch(java.io.IOException e)
   {        
      jjmatchedKind = 0;
      matchedToken = jjFillToken();
      return matchedToken;
   }

   // skip space, tab, newline and carriage return
   try { input_stream.backup(0);
      // Each BeginToken restarts the token at the new character, so the token's start ends up
      // after the blanks. End of input during the skip restarts the outer loop, where BeginToken
      // is tried again.
      while (curChar <= 32 && (0x100002600L & (1L << curChar)) != 0L)
         curChar = input_stream.BeginToken();
   }
   catch (java.io.IOException e1) { continue EOFLoop; }
   // The sentinel kind marks "nothing matched yet", and the match methods overwrite it with the
   // best match they find.
   jjmatchedKind = 0x7fffffff;
   jjmatchedPos = 0;
   curPos = jjMoveStringLiteralDfa0_0();
   if (jjmatchedKind != 0x7fffffff)
   {
      // The scan may read past the match while looking for something longer, so the extra
      // characters are returned to the stream. Example: "TABLE(" ends with curPos 6 and
      // jjmatchedPos 4, and backs up 1 so '(' starts the next token.
      if (jjmatchedPos + 1 < curPos)
         input_stream.backup(curPos - jjmatchedPos - 1);
      if ((jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L)
      {
         matchedToken = jjFillToken();
         return matchedToken;
      }
      else
      {
         // A matched kind that is not a token is discarded, and scanning starts over at the next
         // character.
         continue EOFLoop;
      }
   }
   // Nothing matched. The code probes one character ahead to see whether the failure happened at
   // end of input, then backs the stream up so it is left where the scan stopped.
   int error_line = input_stream.getEndLine();
   int error_column = input_stream.getEndColumn();
   String error_after = null;
   boolean EOFSeen = false;
   try { input_stream.readChar(); input_stream.backup(1); }
   catch (java.io.IOException e1) {
      EOFSeen = true;
      // At end of input, the reported column moves past the last character, or to the start of the
      // next line if that character was a line break. The text read is reported unless at most one
      // character was consumed.
      error_after = curPos <= 1 ? "" : input_stream.GetImage();
      if (curChar == '\n' || curChar == '\r') {
         error_line++;
         error_column = 0;
      }
      else
         error_column++;
   }
   if (!EOFSeen) {
      input_stream.backup(1);
      error_after = curPos <= 1 ? "" : input_stream.GetImage();
   }
   // Error code 0 and EOFSeen go to TokenMgrError, which builds the message from the position, the
   // text read and curChar.
   throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, 0);
  }
}

/**
 * Adds a state to the next-state half unless it was already added in this round, which keeps
 * states from being repeated and the half from overflowing.
 */
private void jjCheckNAdd(int state)
{
   if (jjrounds[state] != jjround)
   {
      jjstateSet[jjnewStateCnt++] = state;
      jjrounds[state] = jjround;
   }
}
/**
 * Appends jjnextStates[start..end] inclusive without the duplicate check. It is used only where
 * those states cannot already be present in this round.
 */
private void jjAddStates(int start, int end)
{
   do {
      jjstateSet[jjnewStateCnt++] = jjnextStates[start];
   } while (start++ != end);
}
private void jjCheckNAddTwoStates(int state1, int state2)
{
   jjCheckNAdd(state1);
   jjCheckNAdd(state2);
}

/**
 * Like jjAddStates over the inclusive range, but each state passes through jjCheckNAdd, so states
 * already added this round are skipped.
 */
private void jjCheckNAddStates(int start, int end)
{
   do {
      jjCheckNAdd(jjnextStates[start]);
   } while (start++ != end);
}

}
