/*
 * A tuning policy map for oBIX that accepts only oBIX tuning policies as children and starts with
 * a default one. Any other child type is refused by isChildLegal.
 */
package com.tridium.obix.driver.util;

import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixTuningPolicyMap is a holder of obix tuning policies.
 *
 */
public class BObixTuningPolicyMap
  extends BTuningPolicyMap
{

  /**
   * Rejects every child that is not a BObixTuningPolicy, including the base tuning policy type.
   */
  @Override
  public boolean isChildLegal(BComponent kid)
  {
    return kid instanceof BObixTuningPolicy;
  }

   /**
    * Each new map gets its own default policy with normal poll frequency.
    */
   public static final Property defaultPolicy = newProperty(0,new BObixTuningPolicy(), null);


   // Java
   public Type getType() { return TYPE; }
   public static final Type TYPE;

static Class loadClass(String s, boolean primitive)
{
  try
  {
    Class c = Class.forName(s);
    if (primitive) return c;
    return c.getComponentType();
  }
  catch (ClassNotFoundException e)
  {
    String err = e.getMessage();
    throw new NoClassDefFoundError(err);
  }
}
static Class typeClass;

static
{
  Class c = typeClass;
  if (c == null)
  {
    c = loadClass("[Lcom.tridium.obix.driver.util.BObixTuningPolicyMap;", false);
    typeClass = c;
  }
  TYPE = Sys.loadType(c);
}

}
