package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/**
 * BEnumSetSchedule is in effect on the ordinals in its set (months,
 * weekdays, days of the month, ...).  An empty set is in effect always when
 * effectiveWhenEmpty, never otherwise.
 */
public abstract class BEnumSetSchedule
  extends BAbstractSchedule
{
  public static final Property set = newProperty(0, BEnumSet.DEFAULT, null);
  public BEnumSet getSet() { return (BEnumSet)get(set); }
  public void setSet(BEnumSet v) { set(set, v, null); }

  public static final Property effectiveWhenEmpty = newProperty(0, true, null);
  public boolean getEffectiveWhenEmpty() { return getBoolean(effectiveWhenEmpty); }
  public void setEffectiveWhenEmpty(boolean v) { setBoolean(effectiveWhenEmpty, v, null); }

  public static final Property singleSelection = newProperty(0, false, null);
  public boolean getSingleSelection() { return getBoolean(singleSelection); }
  public void setSingleSelection(boolean v) { setBoolean(singleSelection, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumSetSchedule.class);

  /** The smallest ordinal of the set. */
  public abstract int getMin();

  /** The largest ordinal of the set. */
  public abstract int getMax();

  public boolean contains(int ordinal) { return getSet().contains(ordinal); }

  public boolean isEmpty() { return getSet().getOrdinals().length == 0; }

  /**
   * Add the ordinal to the set (replacing it when singleSelection).
   */
  public void add(int ordinal)
  {
    // Out-of-range ordinals throw rather than being stored.
    if (ordinal < getMin() || ordinal > getMax())
      throw new IllegalArgumentException("ordinal " + ordinal + " not in " + getMin() + ".." + getMax());
    // With single selection the set is replaced, so it holds exactly this ordinal.
    if (getSingleSelection()) { setSet(BEnumSet.make(new int[] { ordinal }, getSet().getRange())); return; }
    // An ordinal already in the set leaves the set unchanged.
    if (contains(ordinal)) return;
    int[] o = getSet().getOrdinals();
    int[] n = new int[o.length + 1];
    System.arraycopy(o, 0, n, 0, o.length);
    n[o.length] = ordinal;
    // Ordinals are kept sorted, so changed() can write back the lowest one.
    java.util.Arrays.sort(n);
    setSet(BEnumSet.make(n, getSet().getRange()));
  }

  public void remove(int ordinal)
  {
    int[] o = getSet().getOrdinals();
    int k = 0;
    int[] n = new int[o.length];
    // Removing an ordinal that is not in the set rebuilds the same set.
    for (int i = 0; i < o.length; ++i) if (o[i] != ordinal) n[k++] = o[i];
    int[] r = new int[k];
    System.arraycopy(n, 0, r, 0, k);
    setSet(BEnumSet.make(r, getSet().getRange()));
  }

  public void clear()
  {
    // Keeps the enum range, so only the ordinals are cleared.
    setSet(BEnumSet.make(new int[0], getSet().getRange()));
  }

  public boolean isAlwaysEffective()
  {
    // An empty set is always in effect when effectiveWhenEmpty, never in effect otherwise;
    // isNeverEffective is the exact opposite case.
    return getAlwaysEffective() || (isEmpty() && getEffectiveWhenEmpty());
  }

  public boolean isNeverEffective()
  {
    return !getAlwaysEffective() && isEmpty() && !getEffectiveWhenEmpty();
  }

  /**
   * True if the ordinal is in effect.
   */
  public boolean isEffective(int ordinal)
  {
    if (getAlwaysEffective()) return true;
    if (isEmpty()) return getEffectiveWhenEmpty();
    return contains(ordinal);
  }

  /**
   * The next midnight at which the schedule changes (looking a little over
   * a year ahead).
   */
  public BAbsTime nextEvent(BAbsTime time)
  {
    if (isAlwaysEffective() || isNeverEffective()) return null;
    // Looks 400 days ahead, more than a year, so month and weekday sets still find their next
    // change.
    return nextDateChange(time, 400);
  }

  public String toString(Context cx)
  {
    if (isAlwaysEffective()) return "*";
    return getSet().toString(cx);
  }

  /**
   * Handed out by a BDateSchedule (getDaySchedule, ...): write the first
   * ordinal (-1 when always effective or empty) back to its field.
   */
  public void changed(Property p, Context cx)
  {
    // Only sets handed out by a BDateSchedule write back; others only keep their own set.
    if (date == null) return;
    int[] o = getSet().getOrdinals();
    // Always effective or empty writes -1 (any); otherwise the lowest ordinal, which with single
    // selection is the only one.
    date.setInt(dateField, getAlwaysEffective() || o.length == 0 ? -1 : o[0], cx);
  }

  BDateSchedule date;
  Property dateField;
}
