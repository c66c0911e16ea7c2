package javax.baja.status;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BEnum;
import javax.baja.sys.BNumber;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusValue is the base class of a value paired with a status.
 */
public abstract class BStatusValue
  extends BStruct
  implements BIStatus
{

  /**
   * Slot for the "status" property.
   */
  public static final Property status = newProperty(Flags.READONLY, BStatus.ok, null);

  public BStatus getStatus() { return (BStatus)get(status); }

  public void setStatus(BStatus v) { set(status, v, null); }

  /** Set the status from its bits, e.g. BStatus.NULL. */
  public void setStatus(int bits) { setStatus(BStatus.make(bits)); }

  /** Set or clear the alarm bit of the status. */
  public void setStatusInAlarm(boolean alarm) { setStatus(BStatus.makeAlarm(getStatus(), alarm)); }

  /** Set or clear the fault bit of the status. */
  public void setStatusFault(boolean fault) { setStatus(BStatus.makeFault(getStatus(), fault)); }

  /** Set or clear the down bit of the status. */
  public void setStatusDown(boolean down) { setStatus(BStatus.makeDown(getStatus(), down)); }

  /** Set or clear the disabled bit of the status. */
  public void setStatusDisabled(boolean disabled) { setStatus(BStatus.makeDisabled(getStatus(), disabled)); }

  /**
   * Set or clear the null bit of the status, keeping the other bits.
   */
  public void setStatusNull(boolean isNull)
  {
    BStatus s = getStatus();
    int bits = isNull ? (s.getBits() | BStatus.NULL) : (s.getBits() & ~BStatus.NULL);
    // Only the null bit changes and the facets are kept; for example 0x12 with isNull gives 0x52.
    setStatus(BStatus.make(bits, s.getFacets()));
  }

  /**
   * The "value" property.
   */
  public BValue getValueValue() { return get("value"); }

  /** Set the "value" property. */
  public void setValueValue(BValue v) { set("value", v); }

  /**
   * The value alone, without the status.
   */
  public String valueToString(Context cx)
  {
    BValue v = get("value");
    // A missing value reads as empty text.
    return v == null ? "" : v.toString(cx);
  }

  /**
   * The value followed by the status in braces, for example "72.50 {ok}".
   */
  public String toString(Context cx)
  {
    BValue v = get("value");
    String s = v == null ? "" : v.toString(cx);
    // The status shows only its tags; its facets are left out.
    return s + " {" + getStatus().toString(cx) + "}";
  }

  /**
   * The status value (status ok) of the kind that holds the value: a boolean,
   * a number, an enum or else its text.
   */
  public static BStatusValue make(BValue v, Context cx)
  {
    // Booleans are tested before numbers and enums; any other value becomes a BStatusString of its
    // text in cx.
    if (v instanceof BBoolean) return new BStatusBoolean(((BBoolean)v).getBoolean());
    if (v instanceof BNumber) return new BStatusNumeric(((BNumber)v).getDouble());
    if (v instanceof BEnum) return new BStatusEnum((BEnum)v);
    return new BStatusString(v.toString(cx));
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStatusValue.class);
}
