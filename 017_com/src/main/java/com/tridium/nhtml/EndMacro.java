/*
 * Closes a block macro: the parser stops collecting children here, and it writes nothing.
 */
package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.OrdTarget;

/**
 * EndMacro terminates a block macro.
 */
public class EndMacro
  extends MacroElem
{
  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
  {
    return target;
  }
}
