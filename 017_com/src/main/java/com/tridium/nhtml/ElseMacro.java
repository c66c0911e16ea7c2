package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.OrdTarget;

/**
 * ElseMacro is a macro representing the <code>#else</code> tag.
 */
public class ElseMacro
  extends MacroElem
{
  /**
   * Writes nothing; IfMacro treats it as the start of the unconditional last block.
   */
  public ElseMacro(String param)
  {
    this.param = param;
  }

  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
    throws Exception
  {
    return target;
  }

  private String param;

}
