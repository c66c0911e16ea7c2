package javax.baja.alarm.ext.fault;

import javax.baja.alarm.ext.BAlarmState;
import javax.baja.alarm.ext.BFaultAlgorithm;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTwoStateFaultAlgorithm is the base of fault algorithms for which a value is
 * either valid (isNormal) or a fault.
 */
public abstract class BTwoStateFaultAlgorithm
  extends BFaultAlgorithm
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTwoStateFaultAlgorithm.class);

  /** Is the value a valid (not fault) one? */
  protected abstract boolean isNormal(BStatusValue value);

  public BAlarmState checkFault(BStatusValue value)
  {
    // Only normal or fault is ever returned; any value that isNormal rejects is reported as a
    // fault.
    return isNormal(value) ? BAlarmState.normal : BAlarmState.fault;
  }
}
