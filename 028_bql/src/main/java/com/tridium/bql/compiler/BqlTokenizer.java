package com.tridium.bql.compiler;

import javax.baja.naming.SyntaxException;

/**
 * BqlTokenizer splits a BQL query body into tokens: names (keywords
 * select, as, from, where, and, or, not, like are told apart, in any
 * case), 'quoted strings' (a doubled quote inside stands for one),
 * numbers, the comparison operators, and the punctuation , . : * ( ).
 * After the last token next() answers EOF tokens.
 */
public class BqlTokenizer
  implements Constants
{
  public BqlTokenizer(String body)
  {
    // A null body tokenizes like an empty one, so the first token is EOF.
    this.s = body == null ? "" : body;
  }

  public Token next()
  {
    while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) ++pos;
    if (pos >= s.length()) return new Token(EOF, "");
    char c = s.charAt(pos);
    int start = pos;
    if (Character.isJavaIdentifierStart(c))
    {
      while (pos < s.length() && Character.isJavaIdentifierPart(s.charAt(pos))) ++pos;
      String word = s.substring(start, pos);
      // Keywords match in any case, and the token keeps the original spelling.
      return new Token(keyword(word.toLowerCase()), word);
    }
    // A sign directly before a digit belongs to the number, so "-5" is one token. After the first
    // character, digits, dots, e and E are taken.
    if (Character.isDigit(c) || ((c == '-' || c == '+') && pos+1 < s.length() && Character.isDigit(s.charAt(pos+1))))
    {
      ++pos;
      while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.' || s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) ++pos;
      return new Token(NUMBER, s.substring(start, pos));
    }
    if (c == '\'')
    {
      StringBuffer v = new StringBuffer();
      ++pos;
      while (true)
      {
        if (pos >= s.length()) throw new SyntaxException("Unterminated string at " + start + ": " + s);
        char x = s.charAt(pos++);
        if (x == '\'')
        {
          // A doubled quote adds one quote and the string continues, e.g. 'it''s' gives it's.
          if (pos < s.length() && s.charAt(pos) == '\'') { v.append('\''); ++pos; continue; }
          break;
        }
        v.append(x);
      }
      return new Token(STRING, v.toString());
    }
    // Two-character operators are tried before single ones, so "<=" is not split into "<" and "=".
    if (s.startsWith("==", pos) || s.startsWith("!=", pos) || s.startsWith("<>", pos) ||
        s.startsWith("<=", pos) || s.startsWith(">=", pos))
    {
      pos += 2;
      return new Token(OPERATOR, s.substring(start, pos));
    }
    ++pos;
    switch (c)
    {
      case '=': case '<': case '>': return new Token(OPERATOR, String.valueOf(c));
      case ',': return new Token(COMMA, ",");
      case '.': return new Token(DOT, ".");
      case ':': return new Token(COLON, ":");
      case '*': return new Token(STAR, "*");
      case '(': return new Token(LPAREN, "(");
      case ')': return new Token(RPAREN, ")");
    }
    // Any other character, such as a lone "!", throws SyntaxException with its position.
    throw new SyntaxException("Unexpected \"" + c + "\" at " + start + ": " + s);
  }

  static int keyword(String w)
  {
    if (w.equals("select")) return SELECT;
    if (w.equals("as"))     return AS;
    if (w.equals("from"))   return FROM;
    if (w.equals("where"))  return WHERE;
    if (w.equals("and"))    return AND;
    if (w.equals("or"))     return OR;
    if (w.equals("not"))    return NOT;
    if (w.equals("like"))   return LIKE;
    return NAME;
  }

  private final String s;
  private int pos;
}
