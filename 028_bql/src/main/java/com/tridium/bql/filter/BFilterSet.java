package com.tridium.bql.filter;

import javax.baja.bql.BIBqlFilter;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilterSet is a set of filter entries, each named by the field it
 * filters.  Its predicate joins the predicates of the active entries
 * with and; a record passes when every active entry accepts the value
 * of its field.
 */
public class BFilterSet
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilterSet.class);

  public BFilterSet() {}

  public BFilterEntry[] getEntries()
  {
    return (BFilterEntry[])getChildren(BFilterEntry.class);
  }

  /**
   * The BQL predicate of the active entries over their fields, or null
   * when none constrains anything.
   */
  public String getPredicate()
  {
    StringBuffer s = new StringBuffer();
    for(SlotCursor c = getProperties(); c.next(BFilterEntry.class); )
    {
      BFilterEntry e = (BFilterEntry)c.get();
      if (!e.getActive()) continue;
      // The entry's property name is the field it filters, so an entry named "name" gives a
      // predicate over "name".
      String p = e.toFilter().getPredicate(c.property().getName());
      // An active entry that constrains nothing adds no term.
      if (p == null) continue;
      if (s.length() > 0) s.append(" and ");
      // Each term is parenthesized so an or inside it stays grouped under the joining and.
      s.append('(').append(p).append(')');
    }
    return s.length() == 0 ? null : s.toString();
  }

  /**
   * True when any entry is active.
   */
  public boolean anyActive()
  {
    // An active entry counts even when its filter constrains nothing.
    BFilterEntry[] e = getEntries();
    for (int i=0; i<e.length; ++i)
      if (e[i].getActive()) return true;
    return false;
  }

  /**
   * True when every active entry accepts the record's value of its
   * field (a missing field fails).
   */
  public boolean accept(BComplex record)
  {
    for(SlotCursor c = getProperties(); c.next(BFilterEntry.class); )
    {
      BFilterEntry e = (BFilterEntry)c.get();
      if (!e.getActive()) continue;
      BObject v = record.get(c.property().getName());
      BIBqlFilter f = e.toFilter();
      // A record without the field fails, even if the entry's filter would accept everything.
      if (v == null || !f.accept(v)) return false;
    }
    return true;
  }
}
