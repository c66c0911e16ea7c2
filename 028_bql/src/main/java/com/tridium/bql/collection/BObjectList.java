package com.tridium.bql.collection;

import java.util.ArrayList;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 * BObjectList is a list holding the objects that a cursor yields, in cursor order.
 */
public class BObjectList
  extends BObject
  implements BIList
{
  public BObjectList(Cursor c)
  {
    // Every object is read here, so the list does not follow later changes to the source. The
    // context is kept for cursors made later.
    this.cx = c.getContext();
    while (c.next()) list.add(c.get());
  }

  /**
   * A list made from an array has no context, and its cursors answer null from getContext.
   */
  public BObjectList(BObject[] objects)
  {
    for (int i = 0; i < objects.length; ++i) list.add(objects[i]);
  }

  public int size() { return list.size(); }

  public BObject get(int index) { return (BObject)list.get(index); }

  public BObject[] list() { return (BObject[])list.toArray(new BObject[list.size()]); }

  public BObject[] list(BObject[] a) { return (BObject[])list.toArray(a); }

  /**
   * Each cursor works on its own snapshot array of the list.
   */
  public Cursor cursor() { return new ListCursor(list.toArray(), cx); }

  public BIList toList() { return this; }

  public BITable toTable() { return new BObjectTable(this); }

  public BICollection filter(IFilter filter) { return new BFilteredCollection(this, filter); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObjectList.class);

  private final ArrayList list = new ArrayList();
  private Context cx;

  /**
   * Cursor over an array of objects.
   */
  static class ListCursor
    implements Cursor
  {
    ListCursor(Object[] items, Context cx) { this.items = items; this.cx = cx; }

    public Context getContext() { return cx; }

    /**
     * index starts at -1, so the first next() lands on element 0. Past the end it keeps growing,
     * and get throws.
     */
    public boolean next() { return ++index < items.length; }

    public boolean nextComponent() { return next(javax.baja.sys.BComponent.class); }

    public boolean next(Class type)
    {
      while (next())
        if (type.isInstance(items[index])) return true;
      return false;
    }

    public BObject get()
    {
      if (index < 0 || index >= items.length) throw new IllegalStateException("cursor not on a row");
      return (BObject)items[index];
    }

    private final Object[] items;
    private final Context cx;
    private int index = -1;
  }
}
