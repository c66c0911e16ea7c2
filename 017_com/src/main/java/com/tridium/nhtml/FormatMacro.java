/*
 * Writes the current target's object formatted by the pattern, with the target passed as context,
 * and returns the target unchanged.
 */
package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.OrdTarget;
import javax.baja.util.BFormat;

/**
 *  FormatMacro formats the target according to the specified
 * format pattern.
 */
public class FormatMacro
  extends MacroElem
{
  public FormatMacro(String pattern)
  {
    this.pattern = pattern;
  }

  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
  {
    // The format is rebuilt from the pattern on every write.
    BFormat f = BFormat.make(pattern);
    String str = f.format(target.get(), target);
    out.print(str);
    return target;
  }

  private String pattern;
}
