/*
 * Splits Sedona source into highlighted segments, one per nextSegment call. Each call skips
 * whitespace, then tries brackets, identifiers and keywords, comment markers, quotes, number
 * literals and finally a run of symbol characters, in that order. It reads the inherited cursor
 * fields current, next, last and lastLast and the buffer. Each helper advances the cursor past
 * what it accepts before newSegment closes the span. Comment openers, closers and quotes come back
 * as short markers, and nextSegment itself keeps no state about being inside a comment or string.
 */
package javax.baja.ui.text.parsers;

import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextParser;

/**
 * SedonaParser splits Sedona source text into segments.
 */
public class SedonaParser
  extends TextParser
{

////////////////////////////////////////////////////////////////
// Parse
////////////////////////////////////////////////////////////////

  protected Segment nextSegment()
  {
    Segment s = parseWhitespace();
    if (s != null) return s;

    int c = current;

    // brackets
    if (c == '{' || c == '}' || c == '(' || c == ')' || c == '[' || c == ']')
    {
      advance();
      return newSegment(8);
    }

    if (Character.isJavaIdentifierStart((char)c))
    {
      s = parseIdentifier();
      // An identifier found in the keyword table is returned as a new segment with a different
      // first type code but the same offset and length.
      if (isKeyword(s)) return new Segment(6, 8, s.offset, s.length);
      return s;
    }

    // line comment markers
    if (c == '/' && next == '/')
    {
      advance();
      advance();
      return newSegment(10);
    }
    if (c == '*' && next == '*')
    {
      advance();
      advance();
      return newSegment(10);
    }

    // look for start multi-line comment
    if (c == '/' && next == '*')
    {
      advance();
      advance();
      int type = 16;
      if (current == '*') { advance(); type = 0; }
      return newSegment(11, type);
    }

    // look for end multi-line comment
    if (c == '*' && next == '/')
    {
      advance();
      advance();
      return newSegment(12);
    }

    // unescaped single or double quote
    if ((c == '"' || c == '\'') && !(last == '\\' && lastLast != '\\'))
    {
      advance();
      return newSegment(9);
    }

    // parse number literal -- 2342, 234.23, -12 0xff -1.0e-5
    if ('0' <= c && c <= '9' || (c == '-' && '0' <= next && next <= '9'))
    {
      return parseNumberLiteral();
    }

    // Fallback: take one character whatever it is, then extend over consecutive isSymbol
    // characters, also stopping when advance returns false; "+=;" becomes one segment.
    advance();
    while (isSymbol(current) && advance()) {}
    return newSegment(0);
  }

  private final Segment parseIdentifier()
  {
    while (Character.isJavaIdentifierPart((char)current)) advance();
    return newSegment(5, 8);
  }

  private final boolean isKeyword(Segment s)
  {
    // Dispatches on the identifier's first character so each word is compared only with keywords
    // sharing that letter; the two-argument overload then skips index 0.
    switch(buffer[segmentStart])
    {
      case 'a':
        if (isKeyword(s, "abstract")) return true;
        if (isKeyword(s, "action")) return true;
        if (isKeyword(s, "assert")) return true;
        break;
      case 'b':
        if (isKeyword(s, "bool")) return true;
        if (isKeyword(s, "break")) return true;
        if (isKeyword(s, "byte")) return true;
        break;
      case 'c':
        if (isKeyword(s, "case")) return true;
        if (isKeyword(s, "class")) return true;
        if (isKeyword(s, "continue")) return true;
        if (isKeyword(s, "const")) return true;
        break;
      case 'd':
        if (isKeyword(s, "default")) return true;
        if (isKeyword(s, "define")) return true;
        if (isKeyword(s, "delete")) return true;
        if (isKeyword(s, "do")) return true;
        if (isKeyword(s, "double")) return true;
        break;
      case 'e':
        if (isKeyword(s, "else")) return true;
        if (isKeyword(s, "enum")) return true;
        if (isKeyword(s, "extends")) return true;
        break;
      case 'f':
        if (isKeyword(s, "false")) return true;
        if (isKeyword(s, "final")) return true;
        if (isKeyword(s, "float")) return true;
        if (isKeyword(s, "for")) return true;
        if (isKeyword(s, "foreach")) return true;
        break;
      case 'g':
        if (isKeyword(s, "goto")) return true;
        break;
      case 'i':
        if (isKeyword(s, "if")) return true;
        if (isKeyword(s, "inline")) return true;
        if (isKeyword(s, "int")) return true;
        if (isKeyword(s, "internal")) return true;
        break;
      case 'l':
        if (isKeyword(s, "long")) return true;
        break;
      case 'n':
        if (isKeyword(s, "native")) return true;
        if (isKeyword(s, "new")) return true;
        if (isKeyword(s, "null")) return true;
        break;
      case 'o':
        if (isKeyword(s, "override")) return true;
        break;
      case 'p':
        if (isKeyword(s, "private")) return true;
        if (isKeyword(s, "property")) return true;
        if (isKeyword(s, "protected")) return true;
        if (isKeyword(s, "public")) return true;
        break;
      case 'r':
        if (isKeyword(s, "return")) return true;
        break;
      case 's':
        if (isKeyword(s, "short")) return true;
        if (isKeyword(s, "static")) return true;
        if (isKeyword(s, "super")) return true;
        if (isKeyword(s, "switch")) return true;
        break;
      case 't':
        if (isKeyword(s, "testonly")) return true;
        if (isKeyword(s, "this")) return true;
        if (isKeyword(s, "true")) return true;
        break;
      case 'v':
        if (isKeyword(s, "void")) return true;
        if (isKeyword(s, "virtual")) return true;
        break;
      case 'w':
        if (isKeyword(s, "while")) return true;
        break;
    }
    return false;
  }

  // the first character has already been matched by the caller's switch
  private final boolean isKeyword(Segment s, String x)
  {
    // Lengths are compared first, so "do" never matches "double". Then characters from index 1 are
    // compared against the buffer at segmentStart; "bool" matches because 'b' is already known and
    // o, o, l agree.
    int rem = s.length;
    if (rem != x.length()) return false;
    char[] buf = buffer;
    int off = segmentStart;
    for (int i=1; i<rem; ++i)
      if (x.charAt(i) != buf[off+i])
        return false;
    return true;
  }

  private final Segment parseNumberLiteral()
  {
    // The first character (a digit or '-') is always consumed. If it was '0' and an x or X
    // follows, the prefix is taken too, so "0xff" continues with hex digits.
    advance();
    if (last == '0' && (current == 'x' || current == 'X')) advance();
    while (true)
    {
      int c = current;
      if ('0' <= c && c <= '9') { advance(); continue; }
      if ('a' <= c && c <= 'f') { advance(); continue; }
      if ('A' <= c && c <= 'F') { advance(); continue; }
      // Letters a-f serve both as hex digits and as the exponent marker, and '-' is accepted only
      // straight after 'e'. So "-1.0e-5" is read whole: '-', 1, '.', 0, 'e', then '-' because last
      // is 'e', then 5.
      if (c=='l' || c=='L' || c=='.' || c=='_') { advance(); continue; }
      if (c=='-' && last=='e') { advance(); continue; }
      break;
    }
    return newSegment(4, 8);
  }

  private final boolean isSymbol(int c)
  {
    // Lists the characters that extend a symbol run after its first character. '/', '*', '-',
    // quotes and brackets are absent, so any of them ends the run.
    switch(c)
    {
      case '@':
      case '\\':
      case '+':
      case ',':
      case '.':
      case '!':
      case '#':
      case '%':
      case '&':
      case '_':
      case '=':
      case ';':
      case ':':
      case '<':
      case '>':
      case '^':
      case '|':
      case '~':
      case '?':
        return true;
    }
    return false;
  }

}
