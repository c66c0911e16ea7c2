/*
 * Models one node of an oBIX alarm discovery tree: a name, an href, a feed and a `kids` component
 * whose property slots are either nested result nodes or string hrefs. `getChildren` turns those
 * slots into result nodes, fetching each string href through the discovery job. It skips entries
 * that resolve to null and gives unnamed nodes the name of their slot. The array is built once and
 * then cached. `isAlarmFeed` reports whether the node carries a non-empty feed.
 */
package com.tridium.obix.driver.alarm;

import java.util.Vector;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixAlarmDiscoveryResult
  extends BComponent
{

  public String getObixName() { return getString(obixName); }
  public void setObixName(String v) { setString(obixName, v, null); }

  public String getHref() { return getString(href); }
  public void setHref(String v) { setString(href, v, null); }

  public String getFeed() { return getString(feed); }
  public void setFeed(String v) { setString(feed, v, null); }

  public BComponent getKids() { return (BComponent)get(kids); }
  public void setKids(BComponent v) { set(kids, v, null); }

  public Type getType() { return TYPE; }

  public BObixAlarmDiscoveryResult[] getChildren(BObixAlarmDiscoveryJob job)
  {
    // The array is built on the first call and reused afterwards, so slots added to or changed in
    // `kids` later are not seen by this instance.
    if (children != null) return children;

    BComponent tree = getKids();
    
    int s = tree.getSlotCount();
    Vector v = new Vector(s);
    SlotCursor c = tree.getProperties();
    BObixAlarmDiscoveryResult disc = null;
    for (int i = 0; i < s; i++)
    {
      c.next();
      disc = null;
      // string slots are hrefs that still have to be fetched
      if (c.get() instanceof BString)
      {
        // A fetch that yields null drops the entry, so the result can be shorter than the slot
        // count.
        disc = job.fetch((BString)c.get());
      }
      else
      {
        // Any slot value that is neither a BString nor a result node fails this cast with a
        // ClassCastException.
        disc = (BObixAlarmDiscoveryResult)c.get();
      }
      if (disc == null)
      {
        continue;
      }

      v.addElement(disc);

      // The child node is changed in place. A fetched node with an empty obixName that sits under
      // slot `zone1` becomes named `zone1`.
      if (disc.getObixName().equals("")) 
      {
        disc.setObixName(c.slot().getName());
      }
    }
    
    
    BObixAlarmDiscoveryResult[] obj = new BObixAlarmDiscoveryResult[v.size()];
    v.copyInto(obj);
    
    children = obj;
    return children;
  }
  
  public boolean isAlarmFeed()
  {
    return !getFeed().equals("");
  }

  static Class loadClass(String name, boolean keepArray)
  {
    try
    {
      Class cls = Class.forName(name);
      if (!keepArray)
      {
        // For an array descriptor such as `[Lpkg.X;`, `forName` yields the array class and
        // `getComponentType` yields `X` itself. A missing class is rethrown as
        // NoClassDefFoundError.
        cls = cls.getComponentType();
      }
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public static final Property obixName = newProperty(0, "", null);
  public static final Property href = newProperty(0, "", null);
  public static final Property feed = newProperty(0, "", null);
  public static final Property kids = newProperty(0, new BComponent(), null);
  /**
   * Holds the class loaded for TYPE, so the lookup in the next line runs only while this is null.
   */
  static Class typeClass;
  public static final Type TYPE = Sys.loadType((typeClass == null) ? (typeClass = loadClass("[Lcom.tridium.obix.driver.alarm.BObixAlarmDiscoveryResult;", false)) : typeClass);

  private BObixAlarmDiscoveryResult[] children;

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  private final void init()
  {
    children = null;
  }

  public BObixAlarmDiscoveryResult()
  {
    init();
  }
}
