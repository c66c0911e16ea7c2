package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmClassFolder groups alarm classes below the alarm service.
 */
public class BAlarmClassFolder
  extends BComponent
  implements BIAlarmClassFolder
{
  /** Alarm class folders live in the alarm service or in another folder. */
  public boolean isParentLegal(BComponent parent)
  {
    // Both the service and other folders implement BIAlarmClassFolder, so folders may nest to any
    // depth.
    return parent instanceof BIAlarmClassFolder;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassFolder.class);
}
