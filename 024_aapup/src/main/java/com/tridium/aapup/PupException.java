package com.tridium.aapup;

import javax.baja.sys.BajaException;
import javax.baja.util.Lexicon;

/**
 * The PupException indicates that an error occurred communicating with a
 * pup device.
 */
public class PupException 
  extends BajaException
{
  /**
   * Lexicon for this module's localized strings; it is static, so it is shared by every instance
   * and subclass.
   */
  protected static Lexicon lex = Lexicon.make("aapup");

  /**
   * Wraps a lower-level failure and keeps its cause for the stack trace.
   */
  public PupException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
  
  public PupException(Throwable cause)
  {
    super(cause);
  }
  
  public PupException(String msg)
  {
    super(msg);
  }
  
  public PupException()
  {
    super();
  }

}
