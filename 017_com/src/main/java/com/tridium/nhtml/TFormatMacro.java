/*
 * Expands its format pattern against the root object and base target, prints the result, and
 * passes the base target on unchanged.
 */
package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.OrdTarget;
import javax.baja.util.BFormat;

/**
  * BFormatMacro pattern
  */
public class TFormatMacro 
  extends MacroElem
{

  public OrdTarget write(Object root, OrdTarget base, PrintWriter out)
  {
    String s = BFormat.make(pattern).format(root, base);
    out.print(s);
    return base;
  }
 
  public TFormatMacro(String p)
  {
    pattern = p;
  }
  
  private String pattern;
  
}
