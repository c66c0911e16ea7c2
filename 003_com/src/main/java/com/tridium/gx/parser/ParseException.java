package com.tridium.gx.parser;

/**
 * Unchecked, so callers need not declare it.
 */
public class ParseException extends RuntimeException
{
  public ParseException(String msg)
  {
    super(msg);
  }
}
