package com.tridium.obix.server;

import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.Array;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BCodeAgent class filters a subset of sub-children,
 * hiding the classFile and source slots.
 */
public class BCodeAgent
  extends BObixAgent
{
  public static final Type TYPE = Sys.loadType(BCodeAgent.class);
  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BObixAgent
////////////////////////////////////////////////////////////////

  /**
   * Filter out targets that are not properties of their parent,
   * and also the classFile and source slots.
   */
  public OrdTarget[] getChildren(OrdTarget[] targets)
  {    
    // Sized to the input length because at most every target is kept; trim() shrinks it to the
    // kept count.
    Array acc = new Array(OrdTarget.class, targets.length);
    for(int i=0; i<targets.length; ++i)
    {                   
      Property p = targets[i].getPropertyInParent();
      // Targets that aren't properties of their parent, such as dynamic-less lookups, are skipped.
      if (p == null) continue;
      String name = p.getName();
      if (name.equals("classFile") ||
          name.equals("source")) continue;
      acc.add(targets[i]           );
    }
    return (OrdTarget[])acc.trim();
  }
}
