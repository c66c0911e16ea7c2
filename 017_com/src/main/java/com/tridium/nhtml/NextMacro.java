package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.OrdTarget;

/**
 * NextMacro advances a #foreach iteration to the next item.
 */
public class NextMacro
  extends MacroElem
{
  /**
   * Writes nothing; ForEachMacro checks for instances of it to advance its iteration.
   */
  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
  {
    return target;
  }
}
