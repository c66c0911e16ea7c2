// Stands in for a part this project does not ship (javax.baja.driver.point).
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTuningPolicy tunes the proxy points that name it: when their values turn
 * stale and when writable ones write (on start, when the device comes up,
 * when the point is enabled).
 */
public class BTuningPolicy
  extends BComponent
{
  /** a value not read again within this time is stale (0: never) */
  public static final Property staleTime = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getStaleTime() { return (BRelTime)get(staleTime); }
  public void setStaleTime(BRelTime v) { set(staleTime, v, null); }

  /** a write is not sent sooner than this after the last (0: at once) */
  public static final Property minWriteTime = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getMinWriteTime() { return (BRelTime)get(minWriteTime); }
  public void setMinWriteTime(BRelTime v) { set(minWriteTime, v, null); }

  /** the value is written again after this time (0: never) */
  public static final Property maxWriteTime = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getMaxWriteTime() { return (BRelTime)get(maxWriteTime); }
  public void setMaxWriteTime(BRelTime v) { set(maxWriteTime, v, null); }

  public static final Property writeOnStart = newProperty(0, true, null);
  public boolean getWriteOnStart() { return getBoolean(writeOnStart); }
  public void setWriteOnStart(boolean v) { setBoolean(writeOnStart, v, null); }

  public static final Property writeOnUp = newProperty(0, true, null);
  public boolean getWriteOnUp() { return getBoolean(writeOnUp); }
  public void setWriteOnUp(boolean v) { setBoolean(writeOnUp, v, null); }

  public static final Property writeOnEnabled = newProperty(0, true, null);
  public boolean getWriteOnEnabled() { return getBoolean(writeOnEnabled); }
  public void setWriteOnEnabled(boolean v) { setBoolean(writeOnEnabled, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicy.class);
}
