package com.tridium.obix.driver.history;

import java.util.Vector;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A component to hold the results of an oBIX discovery.
 */
public class BObixHistoryDiscoveryResult
  extends BComponent
{

////////////////////////////////////////////////////////////////
//  Result properties
////////////////////////////////////////////////////////////////
  /**
   * obixName property.
   * The name of the object in the oBIX server
   */
  public static final Property obixName = newProperty(0, "", null);

  /**
   * Returns obixName property.
   * The name of the object in the oBIX server
   */
  public String getObixName() { return getString(obixName); }
  /**
   * Sets obixName property.
   * The name of the object in the oBIX server
   */
  public void setObixName(String v) { setString(obixName, v, null); }

  /**
   * href property.
   * The href for the object
   */
  public static final Property href = newProperty(0, "", null);

  /**
   * Returns href property.
   * The href for the object
   */
  public String getHref() { return getString(href); }
  /**
   * Sets href property.
   * The href for the object
   */
  public void setHref(String v) { setString(href, v, null); }

  /**
   * query property.
   * The query string if this object is a history
   */
  public static final Property query = newProperty(0, "", null);

  /**
   * Returns query property.
   * The query string if this object is a history
   */
  public String getQuery() { return getString(query); }
  /**
   * Sets query property.
   * The query string if this object is a history
   */
  public void setQuery(String v) { setString(query, v, null); }

  /**
   * start property.
   * Timestamp when the oldest record occurred
   */
  public static final Property start = newProperty(0, "", null);

  /**
   * Returns start property.
   * Timestamp when the oldest record occurred
   */
  public String getStart() { return getString(start); }
  /**
   * Sets start property.
   * Timestamp when the oldest record occurred
   */
  public void setStart(String v) { setString(start, v, null); }

  /**
   * end property.
   * Timestamp when the newest record occurred
   */
  public static final Property end = newProperty(0, "", null);

  /**
   * Returns end property.
   * Timestamp when the newest record occurred
   */
  public String getEnd() { return getString(end); }
  /**
   * Sets end property.
   * Timestamp when the newest record occurred
   */
  public void setEnd(String v) { setString(end, v, null); }

  /**
   * count property.
   * The number of records in the history
   */
  public static final Property count = newProperty(0, "", null);

  /**
   * Returns count property.
   * The number of records in the history
   */
  public String getCount() { return getString(count); }
  /**
   * Sets count property.
   * The number of records in the history
   */
  public void setCount(String v) { setString(count, v, null); }

  /**
   * kids property.
   * The child results
   */
  public static final Property kids = newProperty(0, new BComponent(), null);

  /**
   * Returns kids property.
   * The child results
   */
  public BComponent getKids() { return (BComponent)get(kids); }
  /**
   * Sets kids property.
   * The child results
   */
  public void setKids(BComponent v) { set(kids, v, null); }

////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryDiscoveryResult.class);


////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

  /** Array of sub-results */
  private BObixHistoryDiscoveryResult[] children;

////////////////////////////////////////////////////////////////
//  Initialization
////////////////////////////////////////////////////////////////

  public BObixHistoryDiscoveryResult()
  {
    initFields();
  }

  private void initFields()
  {

    children = null;
  }

////////////////////////////////////////////////////////////////
//  Getters and setters
////////////////////////////////////////////////////////////////

  public BObixHistoryDiscoveryResult[] getChildren(BObixHistoryDiscoveryJob job)
  {
    // The array is built once and cached, so later calls return the same children even if the kids
    // component changes or a different job is passed.
    if (children != null)
    {
      return children;
    }

    // Each kids entry is either an embedded result or a BString that the job must fetch; a fetch
    // that returns null is dropped, so the array can be shorter than the slot count.
    BComponent kids = getKids();
    int count = kids.getSlotCount();
    Vector tmpChildren = new Vector(count);
    SlotCursor cursor = kids.getProperties();
    // The loop runs to the total slot count but advances only a property cursor; it assumes every
    // slot of kids is a property.
    for (int i = 0; i < count; i++)
    {
      cursor.next();
      BObixHistoryDiscoveryResult result = null;
      if (cursor.get() instanceof BString)
      {
        result = job.fetch((BString) cursor.get());
      }
      else
      {
        // Any non-BString property value is cast directly, so a value of another type throws
        // ClassCastException here.
        result = (BObixHistoryDiscoveryResult) cursor.get();
      }
      if (result != null)
      {
        tmpChildren.addElement(result);
        // A child with no oBIX name takes its slot name, so an empty name is filled in on the
        // fetched or embedded result itself.
        if (result.getObixName().equals(""))
        {
          result.setObixName(cursor.slot().getName());
        }
      }
    }
    children = new BObixHistoryDiscoveryResult[tmpChildren.size()];
    tmpChildren.copyInto(children);
    return children;
  }

  /**
   * A result counts as a history only when a query string is set; an empty query means a plain
   * object.
   */
  public boolean isHistory()
  {
    return !getQuery().equals("");
  }

////////////////////////////////////////////////////////////////
//  Object
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("ObixHDiscRes").append(':');
    sb.append(getObixName()).append(' ');
    String h = getHref();
    sb.append('[').append(h).append("] ");
    sb.append(getQuery());
    return sb.toString();
  }
}
