/*
 * A fixed four-value enum for the attach lifecycle of an oBIX connection, with tests for each
 * value and two grouping tests. Instances are singletons, so all checks compare by identity, and
 * make() looks values up through the shared range by ordinal or tag.
 */
package com.tridium.obix.driver.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BObixState
  extends BFrozenEnum
{

   /**
    * Ordinals double as the enum's order; make(int) uses these numbers, so changing them changes
    * which constant is returned.
    */
   public static final int ATTACHING = 0;
   public static final int ATTACHED = 1;
   public static final int DETACHING = 2;
   public static final int DETACHED = 3;

   public static final BObixState attaching = new BObixState(ATTACHING);
   public static final BObixState attached = new BObixState(ATTACHED);
   public static final BObixState detaching = new BObixState(DETACHING);
   public static final BObixState detached = new BObixState(DETACHED);

   public final boolean isAttached()
   {
   return this == attached;
   } 

   public final boolean isAttaching()
   {
   return this == attaching;
   } 

   public final boolean isDetached()
   {
   return this == detached;
   } 

   public final boolean isDetaching()
   {
   return this == detaching;
   } 

  /**
   * True for detached or detaching, so isDisengaged and isEngaged together split all four states
   * into two halves.
   */
  public final boolean isDisengaged()
  {
  boolean result = false;
  if(isDetached()){result = true;}
  else if(isDetaching()){result = true;}
  else result = false;
  return result;
  }
  public final boolean isEngaged()
  {
  boolean result = false;
  if(isAttached()){result = true;}
  else if(isAttaching()){result = true;}
  else result = false;
  return result;
  }
   // Java 
   public final Type getType() { return TYPE; }
   public static final Type TYPE;
   public static final BObixState DEFAULT;

   public final static BObixState make(int ordinal)
   {
   // Any constant's range holds all four values, so attaching is just a handle for the lookup.
   return (BObixState)attaching.getRange().get(ordinal, false);
   }

   public final static BObixState make(String tag)
   {
   return (BObixState)attaching.getRange().get(tag);
   }

   private BObixState(int ordinal)
   {
   super(ordinal);
   }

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
    c = loadClass("[Lcom.tridium.obix.driver.util.BObixState;", false);
    typeClass = c;
  }
  TYPE = Sys.loadType(c);
  // Set after TYPE so a new state starts as attaching.
  DEFAULT = attaching;
  }

}
