/*
 * Prints "UNKNOWN: " followed by the macro's stored text in place of any expansion, and returns
 * the base target unchanged.
 */
package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.OrdTarget;

/**
  * UnknownMacro prints a reference to the undefined macro.
  */
public class UnknownMacro 
  extends MacroElem
{

  public OrdTarget write(Object root, OrdTarget base, PrintWriter out)
  {
    out.print("UNKNOWN: ");
    out.print(text);
    return base;
  }
 
  public UnknownMacro(String text)
  {
    this.text = text;
  }
  
  private String text;
  
}
