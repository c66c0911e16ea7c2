/*
 * Defines a parameterless action with no return value, allowed only under a BObixPointDeviceExt.
 * Invoking it calls that parent's doPrintSubs.
 */
package com.tridium.obix.driver.point;

import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixPrintSubs
        extends BAction
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixPrintSubs.class);

  public Type getParameterType() { return null;  }

  /**
   * Restricting parents here is what keeps the unchecked cast in invoke valid.
   */
  public boolean isParentLegal(BComponent c) { return c instanceof BObixPointDeviceExt; }

  public Type getReturnType() { return null; }

  public BValue getParameterDefault() { return null; }

  /**
   * Both the component and the argument are ignored; the target is always the parent slot's owner.
   */
  public BValue invoke(BComponent component, BValue bValue)
          throws Exception
  {
    ((BObixPointDeviceExt)getParent()).doPrintSubs();
    return null;
  }
}
