/*
 * Holds a token type code and its lexeme. End of input and the two comment delimiters are shared
 * instances. Text tokens are made per lexeme, and one can absorb a following text token.
 */
package com.tridium.nhtml;

/**
 * Token models a lexical token.
 */
public class Token
{

  public static final int EOF = 1;
  public static final int COMMENT_START = 3;
  public static final int COMMENT_END = 4;
  public static final int TEXT = 5;

  public static Token text(String lex) { return new Token(TEXT, lex); }
  /**
   * These shared instances are not TEXT, so mergeText throws on them and never changes their
   * lexemes.
   */
  public static final Token eof = new Token(EOF, "");
  public static final Token commentStart = new Token(COMMENT_START, "<!--");
  public static final Token commentEnd = new Token(COMMENT_END, "-->");

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public Token(int tokenType, String lex)
  {
    this.tokenType = tokenType;
    this.lex = lex;
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

/**
 * The tokenType will be one of EOF, COMMENT_START, COMMENT_END 
 * and TEXT constants defined by this class.  Use toString() method
 * for a debug like representation of the object. 
 */
  public int getTokenType() { return tokenType; }
  
/**
 * Get the lexical text encapsulated by this token
 */  
  public String getLex() { return lex; }
    
  /**
   * Appends t's lexeme to this token in place and returns this same object rather than a copy.
   * Both tokens must be TEXT: for example, "ab" merged with "c" leaves this token holding "abc".
   */
  public Token mergeText(Token t)
  { 
    if (this.tokenType != TEXT) 
      throw new IllegalStateException("Token isn't text.");
    if (t.tokenType != TEXT) 
      throw new IllegalArgumentException("Parameter token isn't text.");
    this.lex += t.lex;
    return this;
  }
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public boolean isEof() { return tokenType == EOF; }

  public boolean isText() { return tokenType == TEXT; }
  
  public boolean isCommentStart() { return tokenType == COMMENT_START; }
  
  public boolean isCommentEnd() { return tokenType == COMMENT_END; }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public String toString()
  {
    // EOF prints as a bare marker, with no type name or quoted lexeme.
    if (tokenType == EOF) return "<EOF>";
    
    String s = lex;
    // Lexemes longer than 32 characters are cut to their first 32 plus "...", so a 40-character
    // lexeme shows as 35 characters.
    if (s.length() > 32) s = s.substring(0, 32) + "...";
    StringBuffer buf = new StringBuffer(256);
    buf.append("<");
    buf.append(typeToString(tokenType));
    buf.append(": \"");
    // Newline, carriage return and tab are escaped, so each token prints on one line.
    for(int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      if (c == '\n') buf.append("\\n");
      else if (c == '\r') buf.append("\\r");
      else if (c == '\t') buf.append("\\t");
      else buf.append(c);
    }
    buf.append("\">");
    
    return buf.toString();
  }
  
  public static String typeToString(int type)
  {
    switch(type)
    {
      case EOF: return "EOF";
      case COMMENT_START: return "COMMENT_START";
      case COMMENT_END: return "COMMENT_END";
      case TEXT: return "TEXT";
    }
    // Codes outside the four constants print as their number; for example, 2 gives "2".
    return Integer.toString(type);
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int tokenType;
  private String lex;
  
}
