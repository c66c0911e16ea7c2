package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;

/**
  * Target ord to resolve against base (or the local host if no base)
  */
public class TargetMacro 
  extends MacroElem
{

  /**
   * Resolves the ord and returns the result, so it becomes the base for every element written
   * after this one.
   */
  public OrdTarget write(Object root, OrdTarget base, PrintWriter out)
  {
    // With no base, the ord is resolved against the local host instead of the current target.
    Object base2 = (base != null) ? base.get() : BLocalHost.INSTANCE;
    return ord.resolve((BObject)base2, base);
  }
 
  public TargetMacro(String ordStr)
  {
    this.ord = BOrd.make(ordStr);
  }
  
  private BOrd ord;
  
}
