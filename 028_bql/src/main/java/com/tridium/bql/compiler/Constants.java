package com.tridium.bql.compiler;

/**
 * Constants of the BQL tokenizer: the token types and the comparison
 * operators the query language knows.
 */
public interface Constants
{
  /**
   * Token types, kept in Token.type and compared by value, so each must stay distinct. No type
   * uses the value 10.
   */
  public static final int NAME     = 1;
  public static final int EOF      = 2;
  public static final int STRING   = 3;
  public static final int NUMBER   = 4;
  public static final int OPERATOR = 5;
  public static final int STAR     = 6;
  public static final int LPAREN   = 7;
  public static final int RPAREN   = 8;
  public static final int COLON    = 9;
  public static final int COMMA    = 11;
  public static final int DOT      = 12;
  /**
   * The keywords get types of their own from SELECT on. LIKE is both a token type and the last
   * comparison operator.
   */
  public static final int SELECT   = 13;
  public static final int AS       = 14;
  public static final int WHERE    = 15;
  public static final int FROM     = 16;
  public static final int AND      = 17;
  public static final int OR       = 18;
  public static final int NOT      = 19;
  public static final int LIKE     = 20;

  /**
   * The comparison operators, as written in a query.
   */
  public static final String[] OPTYPE_STRINGS = { "=", "!=", "<", "<=", ">", ">=", "like" };
}
