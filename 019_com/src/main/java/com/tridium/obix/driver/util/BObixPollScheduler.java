/*
 * Schedules polling for oBIX points: each item the scheduler polls is cast to BIObixPollable and
 * its poll() run, so only objects of that interface can be registered here without a
 * ClassCastException.
 */
package com.tridium.obix.driver.util;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixPollScheduler
  extends BPollScheduler
{

   /**
    * Calls BIObixPollable.poll()
    */
   public void doPoll(BIPollable p)
   {
      ((BIObixPollable)p).poll();
   }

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

/**
 * Resolves the class once, caching it in typeClass, then builds TYPE from it.
 */
static
{
  Class c = typeClass;
  if (c == null)
  {
    c = loadClass("[Lcom.tridium.obix.driver.util.BObixPollScheduler;", false);
    typeClass = c;
  }
  TYPE = Sys.loadType(c);
}

}
