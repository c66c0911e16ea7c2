/*
 * Declares a Px widget type that adds no behaviour to its base class and registers its Type
 * through the shared loadClass pattern.
 */
package com.tridium.hx.px;

import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxPxGridPane
  extends BHxPxWidget
{
  public Type getType() { return TYPE; }

  static Class loadClass(String className, boolean hasDimensions)
  {
    try
    {
      // The "[L...;" descriptor names the array class, and with hasDimensions false the element
      // class is returned.
      Class clazz = Class.forName(className);
      if (!hasDimensions) return clazz.getComponentType();
      else return clazz;
    }
    catch(ClassNotFoundException err)
    {
      String errClassName = err.getMessage();
      throw new NoClassDefFoundError(errClassName);
    }
  }

  public static final BHxPxGridPane INSTANCE = new BHxPxGridPane();
  public static final Type TYPE = Sys.loadType(loadClass("[Lcom.tridium.hx.px.BHxPxGridPane;", false));

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BHxPxGridPane() { }
}
