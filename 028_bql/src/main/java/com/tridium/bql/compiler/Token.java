package com.tridium.bql.compiler;

/**
 * Token is one token of a BQL query: its type (see Constants) and its
 * text; a string literal's text is its value without the quotes.
 */
public class Token
{
  public Token(int type, String lex)
  {
    this.type = type;
    this.lex = lex;
  }

  /**
   * Prints the type, then the text: a NUMBER token "12" prints as 4:12.
   */
  public String toString() { return type + ":" + lex; }

  public final int type;
  public final String lex;
}
