package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;

/**
 * ScopeMacro finds an object according to an
 * ORD, then writes all of the children
 * elements within the context of the resolved object.
 */
public class ScopeMacro
  extends BlockMacro
{
  public ScopeMacro(String ordPath)
  {
    this.ord = BOrd.make(ordPath);
  }

  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
    throws Exception
  {
    // Children render against the resolved object, and the caller gets its original target back
    // unchanged.
    OrdTarget scope = ord.resolve(target.get(), target);
    writeChildren(base, scope, out);
    return target;
  }

  private final OrdTarget writeChildren(Object base, OrdTarget target, PrintWriter out)
    throws Exception
  {
    Elem[] children = getChildren();
    for (int i=0; i<children.length; ++i)
      target = children[i].write(base, target, out);
    return target;
  }

  private BOrd ord;
}
