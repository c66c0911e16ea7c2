/*
 * Splits XML text into segments, one per nextSegment call. Whitespace is handled first, then
 * comment markers, tag delimiters and quotes come back as short markers. Anything else becomes a
 * run of characters ending at whitespace, an isSymbol character or the end of input (-1). The
 * parser reads the inherited cursor fields current and next and keeps no state between calls.
 */
package javax.baja.ui.text.parsers;

import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextParser;

/**
 * XmlParser
 */
public class XmlParser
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
    int c2 = next;
    // Comment markers are checked before the plain '<' case so "<!--" is not split into a tag
    // opener and text; isCurrent must confirm the whole marker.
    if (c == '<' && c2 == '!' && isCurrent("<!--"))
    {
      return newSegment(11);
    }

    if (c == '-' && c2 == '-' && isCurrent("-->"))
    {
      return newSegment(12);
    }

    if (c == '<') // open tag
    {
      // An end-tag opener "</" is taken as one two-character segment.
      if (c2=='/') advance();
      advance();
      return newSegment(8);
    }

    if (c == '>') // close tag
    {
      advance();
      return newSegment(8);
    }

    if (c == '/' && c2 == '>') // compact close tag
    {
      advance();
      advance();
      return newSegment(8);
    }

    if (c == '"' || c == '\'')
    {
      advance();
      return newSegment(9);
    }

    // Example: in name="x" the run "name" stops at '='. The next call takes '=' alone, since the
    // following '"' is a symbol.
    advance();
    while (true)
    {
      c = current;
      if (Character.isWhitespace((char)c) || isSymbol((char)c) || c == -1)
        return newSegment(0, 8);
      advance();
    }
  }

  private final boolean isSymbol(char c)
  {
    switch(c)
    {
      case '-':     // 45
      case '<':     // 60
      case '>':     // 62
      case '/':     // 47
      case '=':     // 61
      case '"':     // 34
      case '\'':    // 39
      case '&':     // 38
      case ':':     // 58
      case ';':     // 59
      case '.':     // 46
      case '!':     // 33
      case '@':     // 64
      case ',':     // 44
      case '\\':    // 92
      case '(':     // 40
      case ')':     // 41
      case '[':     // 91
      case ']':     // 93
      case '*':     // 42
      case '+':     // 43
        return true;
    }
    return false;
  }

}
