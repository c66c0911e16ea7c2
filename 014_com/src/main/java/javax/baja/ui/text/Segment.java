/*
 * Describes one lexical run of a text buffer: a type code, an offset and length, and a set of
 * bit-flag modifiers. The type codes 0 to 12 are plain ints that also index typeStrings for
 * toString. The MOD_ constants are distinct bits that can be OR-ed together and are read back
 * through the is... accessors. Only modifiers is mutable, so flags can be added after a segment is
 * built while its type and range stay fixed.
 */
package javax.baja.ui.text;

public class Segment
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int TEXT   = 0;
  public static final int SPACES = 1;
  public static final int TAB    = 2;
  public static final int NEWLINE = 3;

  public static final int NUMBER_LITERAL  = 4;
  public static final int IDENTIFIER      = 5;
  public static final int KEYWORD         = 6;
  public static final int PREPROCESSOR    = 7;
  public static final int BRACKET         = 8;
  public static final int STRING_DELIMITER   = 9;
  public static final int LINE_COMMENT       = 10;
  public static final int MULTI_LINE_COMMENT_START  = 11;
  public static final int MULTI_LINE_COMMENT_END    = 12;

  /**
   * Entries are in the same order as the type constants, so typeStrings[KEYWORD] is "keyword"; a
   * new type needs a matching entry here.
   */
  private static final String[] typeStrings =
  {
    "text",
    "spaces",
    "tab",
    "newline",
    "numberLiteral",
    "identifier",
    "keyword",
    "preprocessor",
    "brackets",
    "stringDelimiter",
    "lineComment",
    "multiLineCommentStart",
    "multiLineCommentEnd",
  };

  /**
   * Each newline flag is its own bit, so \n, \r and \r\n endings can be told apart.
   */
  public static final int MOD_NEWLINE_N  = 1;
  public static final int MOD_NEWLINE_R  = 2;
  public static final int MOD_NEWLINE_RN = 4;
  public static final int MOD_WORD       = 8;

  public static final int MOD_NON_JAVADOC = 0x10;

  /**
   * The MOD_IN_ flags from 0x20 up mark a segment that lies inside a string literal or a comment,
   * apart from the segment's own type.
   */
  public static final int MOD_IN_STRING_LITERAL  = 0x20;
  public static final int MOD_IN_LINE_COMMENT    = 0x40;
  public static final int MOD_IN_MULTI_LINE_COMMENT = 0x80;
  public static final int MOD_IN_NON_JAVADOC     = 0x100;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public Segment(int type, int offset, int length)
  {
    // Segments built this way start with no modifiers.
    this.type = type;
    this.modifiers = 0;
    this.offset = offset;
    this.length = length;
  }

  public Segment(int type, int modifiers, int offset, int length)
  {
    this.type = type;
    this.modifiers = modifiers;
    this.offset = offset;
    this.length = length;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public boolean   isWhitespace()      { return type == NEWLINE || type == SPACES || type == TAB; }
  /**
   * Each accessor tests a single bit, so it is true whatever other flags are also set.
   */
  public final boolean isNewlineN()           { return (modifiers & MOD_NEWLINE_N)            != 0; }
  public final boolean isNewlineR()           { return (modifiers & MOD_NEWLINE_R)            != 0; }
  public final boolean isNewlineRN()          { return (modifiers & MOD_NEWLINE_RN)           != 0; }
  public final boolean isWord()               { return (modifiers & MOD_WORD)                 != 0; }
  public final boolean isNonJavadoc()         { return (modifiers & MOD_NON_JAVADOC)          != 0; }
  public final boolean isInStringLiteral()    { return (modifiers & MOD_IN_STRING_LITERAL)    != 0; }
  public final boolean isInLineComment()      { return (modifiers & MOD_IN_LINE_COMMENT)      != 0; }
  public final boolean isInMultiLineComment() { return (modifiers & MOD_IN_MULTI_LINE_COMMENT) != 0; }
  public final boolean isInNonJavadoc()       { return (modifiers & MOD_IN_NON_JAVADOC)       != 0; }

  public String toString()
  {
    // A type outside the table prints as its number, so unknown codes still show.
    String t = this.type >= 0 && this.type < typeStrings.length
               ? typeStrings[this.type]
               : String.valueOf(this.type);
    StringBuffer s = new StringBuffer();
    // The prefix marks line-comment or multi-line-comment membership, with three spaces otherwise
    // so the columns line up.
    if (isInLineComment()) s.append("// ");
    else if (isInMultiLineComment()) s.append("/*");
    else s.append("   ");
    s.append(" [").append(t);
    // Modifiers print in hex only when set; a KEYWORD at offset 10, length 5, with MOD_WORD and
    // MOD_IN_LINE_COMMENT (0x48) prints as "//  [keyword,0x48] 10,5".
    if (modifiers != 0)
      s.append(",0x").append(Integer.toHexString(modifiers));
    s.append("] ");
    s.append(offset).append(',').append(length);
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public final int type;
  /**
   * Left non-final so modifier bits can be set after construction.
   */
  public       int  modifiers;
  public final int offset;
  public final int length;

}
