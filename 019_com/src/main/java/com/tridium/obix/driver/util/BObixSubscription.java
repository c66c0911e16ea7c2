/*
 * A fixed three-value enum tracking whether an oBIX item is unsubscribed, pending or subscribed.
 * Constants are singletons compared by identity, and make() maps an ordinal or tag back to one of
 * them through the shared range.
 */
package com.tridium.obix.driver.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BObixSubscription
  extends BFrozenEnum
{

   /**
    * The ordinals 0 to 2 are what make(int) expects; other values are not among the defined
    * constants.
    */
   public static final int UNSUBSCRIBED = 0;
   public static final int PENDING = 1;
   public static final int SUBSCRIBED = 2;

   public static final BObixSubscription unsubscribed = new BObixSubscription(UNSUBSCRIBED);
   public static final BObixSubscription pending = new BObixSubscription(PENDING);
   public static final BObixSubscription subscribed = new BObixSubscription(SUBSCRIBED);

   public final boolean isPending()
   {
   return this == pending;
   } 

   public final boolean isSubscribed()
   {
   return this == subscribed;
   } 

   public final boolean isUnsubscribed()
   {
   return this == unsubscribed;
   } 

   // Java 
   public final Type getType() { return TYPE; }
   public static final Type TYPE;
   public static final BObixSubscription DEFAULT;

   public final static BObixSubscription make(int ordinal)
   {
   // Looks the value up in the range shared by all constants; unsubscribed only serves as an entry
   // point.
   return (BObixSubscription)unsubscribed.getRange().get(ordinal, false);
   }

   public final static BObixSubscription make(String tag)
   {
   return (BObixSubscription)unsubscribed.getRange().get(tag);
   }

   private BObixSubscription(int ordinal)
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
    c = loadClass("[Lcom.tridium.obix.driver.util.BObixSubscription;", false);
    typeClass = c;
  }
  TYPE = Sys.loadType(c);
  // New subscriptions default to unsubscribed.
  DEFAULT = unsubscribed;
  }

}
