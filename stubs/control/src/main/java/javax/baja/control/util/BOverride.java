// Stands in for a part this project does not ship (javax.baja.control.util).
package javax.baja.control.util;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOverride is the argument of a point's override action: how long the override lasts (zero for
 * until released), and the longest it may last (the default for no limit).
 */
public class BOverride
  extends BStruct
{
  public static final Property duration = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getDuration() { return (BRelTime)get(duration); }
  public void setDuration(BRelTime v) { set(duration, v, null); }

  public static final Property maxOverrideDuration = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getMaxOverrideDuration() { return (BRelTime)get(maxOverrideDuration); }
  public void setMaxOverrideDuration(BRelTime v) { set(maxOverrideDuration, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOverride.class);
}
