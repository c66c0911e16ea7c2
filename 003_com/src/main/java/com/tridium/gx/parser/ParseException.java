/*
 * Unchecked IllegalArgumentException subtype that only carries a message.
 */
package com.tridium.gx.parser;

public class ParseException extends IllegalArgumentException
{
  public ParseException(String msg)
  {
    super(msg);
  }
}
