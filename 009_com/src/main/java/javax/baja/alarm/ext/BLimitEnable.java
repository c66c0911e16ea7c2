package javax.baja.alarm.ext;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLimitEnable enables the high and the low limit of an out of range algorithm.
 */
public class BLimitEnable
  extends BStruct
{
  /**
   * Both flags default to false, so a new struct enables neither limit; the tests enable only the
   * high limit.
   */
  public static final Property lowLimitEnable = newProperty(0, false, null);
  public boolean getLowLimitEnable() { return getBoolean(lowLimitEnable); }
  public void setLowLimitEnable(boolean v) { setBoolean(lowLimitEnable, v, null); }

  public static final Property highLimitEnable = newProperty(0, false, null);
  public boolean getHighLimitEnable() { return getBoolean(highLimitEnable); }
  public void setHighLimitEnable(boolean v) { setBoolean(highLimitEnable, v, null); }

  /**
   * These return the same flags as the getters.
   */
  public boolean isLowLimitEnabled() { return getLowLimitEnable(); }
  public boolean isHighLimitEnabled() { return getHighLimitEnable(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLimitEnable.class);
}
