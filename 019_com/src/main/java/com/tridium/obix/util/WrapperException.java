/*
 * Carries any throwable under one unchecked type, handing message, string form and stack traces
 * straight to the wrapped throwable.
 */
package com.tridium.obix.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An exception to wrap an exception with a common type.
 */
public class WrapperException extends RuntimeException
{
  public String getLocalizedMessage() { return inner.getLocalizedMessage(); }
  public String getMessage() { return inner.getMessage(); }
  /**
   * Unwraps through nested WrapperExceptions, so two layers around an IOException still return
   * that IOException.
   */
  public Throwable getWrapped() { return inner instanceof WrapperException ? ((WrapperException) inner).getWrapped() : inner; }
  public void printStackTrace() { inner.printStackTrace(); }
  public void printStackTrace(PrintStream s) { inner.printStackTrace(s); }
  public void printStackTrace(PrintWriter w) { inner.printStackTrace(w); }
  public String toString() { return inner.toString(); }

  public WrapperException(Throwable inner)
  {
    this.inner = inner;
  }
  
  Throwable inner;
}
