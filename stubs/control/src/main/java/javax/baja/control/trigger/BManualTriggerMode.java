// Stands in for a part this project does not ship (javax.baja.control.trigger).
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BManualTriggerMode never fires by itself: only when the trigger is fired by hand.
 */
public class BManualTriggerMode
  extends BTriggerMode
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManualTriggerMode.class);

  public static final BManualTriggerMode DEFAULT = new BManualTriggerMode();

  public static BManualTriggerMode make() { return new BManualTriggerMode(); }

  public BManualTriggerMode() {}

  public BAbsTime getNextTrigger(BAbsTime last) { return null; }
}
