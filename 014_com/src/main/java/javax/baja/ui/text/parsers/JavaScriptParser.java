package javax.baja.ui.text.parsers;

import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextParser;

/**
 * JavaScriptParser splits JavaScript source into segments: keywords,
 * identifiers, numbers, string delimiters, comments and brackets.
 */
public class JavaScriptParser
  extends TextParser
{
  protected Segment nextSegment()
  {
    Segment s = parseWhitespace();
    if (s != null) return s;

    int c = current;

    if (c == '{' || c == '}' || c == '(' || c == ')' || c == '[' || c == ']')
    {
      advance();
      return newSegment(Segment.BRACKET);
    }

    if (Character.isJavaIdentifierStart((char)c))
    {
      while (Character.isJavaIdentifierPart((char)current)) if (!advance()) break;
      s = newSegment(Segment.IDENTIFIER, Segment.MOD_WORD);
      // A keyword keeps the same span and only changes type.
      if (isKeyword(s)) return new Segment(Segment.KEYWORD, Segment.MOD_WORD, s.offset, s.length);
      return s;
    }

    if (c == '/' && next == '/')
    {
      advance();
      advance();
      return newSegment(Segment.LINE_COMMENT);
    }

    if (c == '/' && next == '*')
    {
      advance();
      advance();
      int mods = Segment.MOD_NON_JAVADOC;
      if (current == '*') { advance(); mods = 0; }
      return newSegment(Segment.MULTI_LINE_COMMENT_START, mods);
    }

    if (c == '*' && next == '/')
    {
      advance();
      advance();
      return newSegment(Segment.MULTI_LINE_COMMENT_END);
    }

    // A quote after one backslash is escaped and stays text, but after two backslashes it is a
    // delimiter.
    if ((c == '"' || c == '\'' || c == '`') && !(last == '\\' && lastLast != '\\'))
    {
      advance();
      return newSegment(Segment.STRING_DELIMITER);
    }

    if ('0' <= c && c <= '9' || (c == '.' && '0' <= next && next <= '9'))
    {
      advance();
      // This consumes the "0x" prefix.
      if (last == '0' && (current == 'x' || current == 'X')) advance();
      while (true)
      {
        int d = current;
        // Hex letters, '.' and '_' are taken for every number, so decimal, hex and separated
        // digits scan the same way. 'e' is a hex letter, so exponents are included too.
        if (('0' <= d && d <= '9') || ('a' <= d && d <= 'f') || ('A' <= d && d <= 'F') || d == '.' || d == '_')
        { advance(); continue; }
        // A sign right after e or E continues the number, so "1e-5" is one segment.
        if ((d == '-' || d == '+') && (last == 'e' || last == 'E')) { advance(); continue; }
        break;
      }
      return newSegment(Segment.NUMBER_LITERAL, Segment.MOD_WORD);
    }

    advance();
    // The first character is always consumed, and any following run of symbols joins it, so "==="
    // is one segment.
    while (isSymbol(current) && advance()) {}
    return newSegment(Segment.TEXT);
  }

  private boolean isKeyword(Segment s)
  {
    // segmentStart is used because s.offset is a column in the line, not an index in buffer.
    String word = new String(buffer, segmentStart, s.length);
    for (int i=0; i<KEYWORDS.length; ++i)
      if (KEYWORDS[i].equals(word)) return true;
    return false;
  }

  private static boolean isSymbol(int c)
  {
    switch (c)
    {
      case '+': case '-': case '*': case '%': case '=': case '!': case '<': case '>':
      case '&': case '|': case '^': case '~': case '?': case ':': case ';': case ',':
      case '.': case '@': case '#': case '\\':
        return true;
    }
    return false;
  }

  private static final String[] KEYWORDS =
  {
    "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete",
    "do", "else", "export", "extends", "false", "finally", "for", "function", "if", "import",
    "in", "instanceof", "let", "new", "null", "return", "super", "switch", "this", "throw",
    "true", "try", "typeof", "undefined", "var", "void", "while", "with", "yield",
  };
}
