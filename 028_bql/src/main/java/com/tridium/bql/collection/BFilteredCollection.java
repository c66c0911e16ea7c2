package com.tridium.bql.collection;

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
 * BFilteredCollection is the part of a collection whose objects a filter accepts.
 */
public class BFilteredCollection
  extends BObject
  implements BICollection
{
  public BFilteredCollection(BICollection base, IFilter filter)
  {
    this.base = base;
    this.filter = filter;
  }

  public Cursor cursor()
  {
    // Each call opens a new cursor on base, so the filter runs again on every pass.
    final Cursor c = base.cursor();
    return new Cursor()
    {
      public Context getContext() { return c.getContext(); }
      public boolean next()
      {
        while (c.next())
          if (filter.accept(c.get())) return true;
        return false;
      }
      public boolean nextComponent() { return next(javax.baja.sys.BComponent.class); }
      // The filter is applied first; accepted objects that are not of type are then skipped.
      public boolean next(Class type)
      {
        while (next())
          if (type.isInstance(c.get())) return true;
        return false;
      }
      public BObject get() { return c.get(); }
    };
  }

  public BIList toList() { return new BObjectList(cursor()); }

  public BITable toTable() { return new BObjectTable(this); }

  /**
   * Filtering again wraps this collection, so an object must be accepted by both filters.
   */
  public BICollection filter(IFilter f) { return new BFilteredCollection(this, f); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilteredCollection.class);

  private final BICollection base;
  private final IFilter filter;
}
