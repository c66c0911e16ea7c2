package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCompositeSchedule combines its child schedules: with union it is in
 * effect while any child is, else (intersection) while every child is.
 */
public class BCompositeSchedule
  extends BAbstractSchedule
{
  public static final Property union = newProperty(0, true, null);
  public boolean getUnion() { return getBoolean(union); }
  public void setUnion(boolean v) { setBoolean(union, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCompositeSchedule.class);

  public BCompositeSchedule() {}

  /**
   * The child schedules in slot order.
   */
  public BAbstractSchedule[] getSchedules()
  {
    return (BAbstractSchedule[])getChildren(BAbstractSchedule.class);
  }

  /**
   * Union: any child in effect.  Intersection: every child in effect (and
   * at least one child).
   */
  public boolean isEffective(BAbsTime time)
  {
    // alwaysEffective overrides the children, whichever way they combine.
    if (getAlwaysEffective()) return true;
    BAbstractSchedule[] s = getSchedules();
    if (getUnion())
    {
      for (int i = 0; i < s.length; ++i)
        if (s[i].isEffective(time)) return true;
      // A union with no children is never in effect.
      return false;
    }
    // Without this an intersection of no children would be vacuously always in effect.
    if (s.length == 0) return false;
    for (int i = 0; i < s.length; ++i)
      if (!s[i].isEffective(time)) return false;
    return true;
  }

  /**
   * The earliest next event of the children: the combination can only
   * change where a child does.
   */
  public BAbsTime nextEvent(BAbsTime time)
  {
    // An always effective combination never changes, whatever the children do.
    if (getAlwaysEffective()) return null;
    BAbsTime next = null;
    BAbstractSchedule[] s = getSchedules();
    for (int i = 0; i < s.length; ++i)
    {
      BAbsTime t = s[i].nextEvent(time);
      // Children that never change (null) are skipped; the result is null only when every child
      // returns null.
      if (t != null && (next == null || t.isBefore(next))) next = t;
    }
    return next;
  }

  /**
   * The first child in effect at the time, null if none.
   */
  public BAbstractSchedule getEffectiveSchedule(BAbsTime time)
  {
    // Goes by slot order only and ignores union and alwaysEffective, so it can return null while
    // the composite is in effect.
    BAbstractSchedule[] s = getSchedules();
    for (int i = 0; i < s.length; ++i)
      if (s[i].isEffective(time)) return s[i];
    return null;
  }

  public String toString(Context cx)
  {
    return getType().getTypeName() + " (" + getSchedules().length + ")";
  }
}
