package javax.baja.status;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIStatusValue is an object whose value is a status value (a value with its status), such as
 * a control point's out.
 */
public interface BIStatusValue
  extends BIStatus
{
  /**
   * The value and its status together, as one object.
   */
  public BStatusValue getStatusValue();

  public static final Type TYPE = Sys.loadType(BIStatusValue.class);
}
