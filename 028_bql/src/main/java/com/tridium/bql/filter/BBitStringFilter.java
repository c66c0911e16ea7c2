package com.tridium.bql.filter;

import javax.baja.bql.BIBqlFilter;
import javax.baja.sys.BBitString;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBitStringFilter keeps the bit strings that have every bit of its
 * include mask set and no bit of its exclude mask set.  Bits are named
 * by their tags in the predicate: "prop.tag = true".
 */
public class BBitStringFilter
  extends BComponent
  implements BIBqlFilter
{
  /**
   * Both masks hold BNullBitString.DEFAULT until init gives them the value's kind of bit string.
   */
  public static final Property include = newProperty(0, BNullBitString.DEFAULT, null);
  public static final Property exclude = newProperty(0, BNullBitString.DEFAULT, null);

  public BBitString getInclude() { return (BBitString)get(include); }
  public void setInclude(BBitString v) { set(include, v, null); }
  public BBitString getExclude() { return (BBitString)get(exclude); }
  public void setExclude(BBitString v) { set(exclude, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBitStringFilter.class);

  public BBitStringFilter() {}

  /**
   * Start with both masks empty over the value's bits.
   */
  public void init(BObject type)
  {
    if (type instanceof BBitString)
    {
      // No ordinals means no bit set, so a fresh filter constrains nothing. Both masks take the
      // same value.
      BBitString none = ((BBitString)type).getInstance(new int[0]);
      setInclude(none);
      setExclude(none);
    }
  }

  public String getPredicate(String prop)
  {
    StringBuffer s = new StringBuffer();
    append(s, prop, getInclude(), true);
    append(s, prop, getExclude(), false);
    // Null rather than an empty string when no bit is set in either mask, so callers can leave the
    // field out.
    return s.length() == 0 ? null : s.toString();
  }

  private static void append(StringBuffer s, String prop, BBitString mask, boolean set)
  {
    int[] ords = mask.getOrdinals();
    for(int i=0; i<ords.length; ++i)
    {
      // Only the set bits of a mask are named; clear ordinals are skipped.
      if (!mask.getBit(ords[i])) continue;
      if (s.length() > 0) s.append(" and ");
      // For prop "status" with the include bit tagged "alarm" set, this gives "status.alarm =
      // true". An exclude bit gives "= false".
      s.append(prop).append('.').append(mask.getTag(ords[i])).append(" = ").append(set);
    }
  }

  public boolean accept(BObject v)
  {
    // A value that is not a bit string never passes, even with both masks empty.
    if (!(v instanceof BBitString)) return false;
    BBitString b = (BBitString)v;
    BBitString inc = getInclude(), exc = getExclude();
    int[] ords = inc.getOrdinals();
    for(int i=0; i<ords.length; ++i)
      if (inc.getBit(ords[i]) && !b.getBit(ords[i])) return false;
    ords = exc.getOrdinals();
    for(int i=0; i<ords.length; ++i)
      if (exc.getBit(ords[i]) && b.getBit(ords[i])) return false;
    return true;
  }
}
