/*
 * Fault algorithm placed under an alarm source extension. As shown, every check returns null and
 * writeAlarmData leaves the map unchanged. checkAlarmState is final and returns null without
 * calling checkFault, so overriding checkFault does not change what checkAlarmState gives.
 */
package javax.baja.alarm.ext;

import java.util.Map;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFaultAlgorithm
  extends BAlarmAlgorithm
{

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BFaultAlgorithm.class);

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent)
  {
    // Same rule as the base class: only a BAlarmSourceExt parent is accepted.
    return parent instanceof BAlarmSourceExt;
  }

  public boolean isGrandparentLegal(BComponent parent)
  {
    return true;
  }

////////////////////////////////////////////////////////////////
// Fault check
////////////////////////////////////////////////////////////////

  public final BAlarmState checkAlarmState(BStatusValue value)
  {
    return null;
  }

  public void writeAlarmData(BStatusValue value, Map map) {}

  /**
   * Not final, so a subclass may override it; here it returns null.
   */
  public  BAlarmState checkFault(BStatusValue value)
  {
    return null;
  }
}
