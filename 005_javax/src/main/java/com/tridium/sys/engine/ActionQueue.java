/*
 * Holds a queue of pending action calls that drops duplicates: a HashMap of entries detects a
 * component and action pair already queued, while each entry's next link keeps arrival order.
 * Callers enqueue, then reset to take the whole chain from its head and empty the queue.
 */
package com.tridium.sys.engine;

import com.tridium.sys.schema.NSlot;

import java.util.HashMap;
import java.util.Iterator;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

public final class ActionQueue
{

  public static final class Entry
  {
    public final void init(BComponent component, Action action, BValue arg)
    {
      this.component = component;
      this.action    = action;
      this.arg       = arg;
      // Combines the component's hash with the action's slot index, matching equals, which
      // compares component and action by reference.
      hashCode       = component.hashCode() ^ ((NSlot)action).index;
    }

    public final int hashCode()
    {
      return hashCode;
    }

    public final boolean equals(Object obj)
    {
      Entry entry = (Entry)obj;
      return this.component == entry.component && this.action == entry.action;
    }

    public BComponent component;
    public Action     action;
    public BValue     arg;
    public int        hashCode;

    public Entry next;
  }

  public final int size()
  {
    return map.size();
  }

  public final int peak()
  {
    return peak;
  }

  public final void enqueue(BComponent component, Action action, BValue arg)
  {
    temp.init(component, action, arg);
    // A pair already pending is ignored, so its first argument wins and temp stays free for the
    // next probe.
    if (map.get(temp) != null) return;

    Entry entry = temp;
    temp = new Entry();

    map.put(entry, this);
    if( tail == null )
    {
      tail = entry;
      head = entry;
    }
    else
    {
      tail.next = entry;
      tail = entry;
    }

    // Peak is never lowered, not even by reset.
    if (map.size() > peak) peak = map.size();
  }

  public final Entry reset()
  {
    // The caller walks the detached chain through next.
    Entry h = head;
  map.clear();
  tail = head = null;
    return h;
  }

  public final Iterator iterator()
  {
    return map.keySet().iterator();
  }

  private HashMap map;
  private Entry tail;
  private Entry head;
  private Entry temp;
  private int   peak;

  
  private final void initFields()
  {
    temp  = new Entry();

  map   = new HashMap();
  
  }

  public ActionQueue() { initFields(); }
}
