package javax.baja.status;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusEnum is an enum value with a status.
 */
public final class BStatusEnum
  extends BStatusValue
{

  /**
   * Slot for the "value" property.
   */
  public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);

  public BEnum getValue() { return (BEnum)get(value); }

  public void setValue(BEnum v) { set(value, v, null); }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStatusEnum.class);

  /**
   * Starts as BDynamicEnum.DEFAULT with status ok.
   */
  public BStatusEnum() {}

  public BStatusEnum(BEnum value) { setValue(value); }

  /**
   * The value is set first, then the status.
   */
  public BStatusEnum(BEnum value, BStatus status)
  {
    setValue(value);
    setStatus(status);
  }

  /**
   * The value (the enum itself).
   */
  public BEnum getEnum() { return getValue(); }
}
