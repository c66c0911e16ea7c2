package javax.baja.status;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusBoolean is a boolean value with a status.
 */
public final class BStatusBoolean
  extends BStatusValue
{

  /**
   * Slot for the "value" property.
   */
  public static final Property value = newProperty(0, false, null);

  public boolean getValue() { return getBoolean(value); }

  /**
   * Booleans read through the generic accessor get the value.
   */
  public boolean getBoolean() { return getValue(); }

  public void setValue(boolean v) { setBoolean(value, v, null); }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStatusBoolean.class);

  /**
   * Starts as false with status ok.
   */
  public BStatusBoolean() {}

  public BStatusBoolean(boolean value) { setValue(value); }

  /**
   * The value is set first, then the status.
   */
  public BStatusBoolean(boolean value, BStatus status)
  {
    setValue(value);
    setStatus(status);
  }

  /**
   * The value as a boolean enum.
   */
  public javax.baja.sys.BEnum getEnum() { return javax.baja.sys.BBoolean.make(getValue()); }
}
