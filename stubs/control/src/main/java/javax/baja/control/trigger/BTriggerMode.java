// Stands in for a part this project does not ship (javax.baja.control.trigger).
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTriggerMode says when a BTimeTrigger fires next.
 */
public abstract class BTriggerMode
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTriggerMode.class);

  /**
   * The next time to fire after last fired at the time given (null
   * if this mode never fires by itself).
   */
  public abstract BAbsTime getNextTrigger(BAbsTime last);
}
