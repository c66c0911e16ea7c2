/*
 * Wraps another cursor so that next skips elements the filter rejects, while get and getContext
 * read straight from the inner cursor, so get returns the last accepted element.
 */
package com.tridium.alarm;

import javax.baja.nre.util.IFilter;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public class FilterCursor
  implements Cursor
{
  public Context getContext() {
    return inner.getContext();
  }
  public BObject get() {
    return inner.get();
  }
  public boolean next() {
    // A null filter accepts every element.
    if (filter == null) return inner.next();
    while(inner.next()) {
      if (filter.accept(inner.get())) return true;
    }
    return false;
  }

  /**
   * Typed and component stepping bypass the filter entirely.
   */
  public boolean next(Class type) { return inner.next(type); }
  public boolean nextComponent() { return inner.nextComponent(); }

  public FilterCursor(IFilter filter, Cursor inner)
  {
    this.filter = filter;
    this.inner = inner;
  }

    private IFilter filter;
  private Cursor inner;
}
