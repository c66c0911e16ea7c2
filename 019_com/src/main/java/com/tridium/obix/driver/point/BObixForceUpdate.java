/*
 * Action that looks up its parent control point's proxy extension when invoked. It calls
 * forceUpdate only if that extension is an oBIX proxy extension, and does nothing otherwise.
 */
package com.tridium.obix.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  This action forces the oBIX proxy extension of the parent
 *  control point to update.
 */
public class BObixForceUpdate
  extends BAction
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixForceUpdate.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////  
  
  public BObixForceUpdate()                                         { super(); }
  
  /**
   * The null parameter and return types make this an action that takes no argument and returns no
   * value.
   */
  public BValue getParameterDefault()                   { return null; }
  public Type getParameterType()                        { return null; }
  public Type getReturnType()                           { return null; }
  public BValue invoke(BComponent component, BValue params) throws Exception
  {
    // The component and params arguments are not used; the target is found from this action's
    // parent.
    BObixProxyExt ext = ext();
    if(ext != null)
      ext.forceUpdate();
    
    return null;
  }

////////////////////////////////////////////////////////////////
// Private Utils
////////////////////////////////////////////////////////////////

  private final BObixProxyExt ext()
  {    
    BObixProxyExt pe = null;
    // The parent must be a BControlPoint whose proxy extension is a BObixProxyExt; any other
    // parent or extension yields null.
    BComplex ctrlPt = getParent();
    if (ctrlPt instanceof BControlPoint)
    {
      BAbstractProxyExt abstractProx = ((BControlPoint)ctrlPt).getProxyExt();
      if (abstractProx instanceof BObixProxyExt)
        pe = (BObixProxyExt)abstractProx;
    }
    return pe;
  }
}
