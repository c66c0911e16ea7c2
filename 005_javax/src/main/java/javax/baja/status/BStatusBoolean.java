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

  public void setValue(boolean v) { setBoolean(value, v, null); }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStatusBoolean.class);
}
