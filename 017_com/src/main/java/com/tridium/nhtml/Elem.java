package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.OrdTarget;

/**
 * Base of every parsed nhtml element, text or macro.
 */
public abstract class Elem
{
  /**
   * Write the element and return the possibly refreshed
   * OrdTarget.  The context is the "target."
   */
  public abstract OrdTarget write(Object base, OrdTarget target, PrintWriter out)
    throws Exception;
}
