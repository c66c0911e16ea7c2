/*
 * A tuning policy for oBIX points that adds one property, the poll frequency, which starts at
 * normal. The getter casts the stored slot value, and the setter writes it with no context.
 */
package com.tridium.obix.driver.util;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixTuningPolicy holds the poll frequency used for obix points.
 */
public class BObixTuningPolicy
  extends BTuningPolicy
{

  /**
   * The cast holds because the property is only set with BPollFrequency values here.
   */
  public BPollFrequency getPollFrequency()
  {
    return (BPollFrequency)get(pollFrequency);
  }

  public void setPollFrequency(BPollFrequency pollFrequency)
  {
    set(BObixTuningPolicy.pollFrequency, pollFrequency, null);
  }
   /**
    * Defaults to normal until a user or the setter changes it.
    */
   public static final Property pollFrequency = newProperty(0,BPollFrequency.normal, null);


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
    c = loadClass("[Lcom.tridium.obix.driver.util.BObixTuningPolicy;", false);
    typeClass = c;
  }
  TYPE = Sys.loadType(c);
}

}
