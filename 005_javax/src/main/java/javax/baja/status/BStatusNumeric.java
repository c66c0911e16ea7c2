package javax.baja.status;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusNumeric is a double value with a status.
 */
public final class BStatusNumeric
  extends BStatusValue
{

  /**
   * Slot for the "value" property.
   */
  public static final Property value = newProperty(0, 0.0, null);

  public double getValue() { return getDouble(value); }

  /** The value, as numeric values are read. */
  public double getNumeric() { return getValue(); }

  public void setValue(double v) { setDouble(value, v, null); }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);

  /**
   * Starts as 0.0 with status ok.
   */
  public BStatusNumeric() {}

  public BStatusNumeric(double value) { setValue(value); }

  /**
   * The value is set first, then the status.
   */
  public BStatusNumeric(double value, BStatus status)
  {
    setValue(value);
    setStatus(status);
  }
}
