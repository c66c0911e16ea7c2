// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringPoint is a control point with a string value.
 */
public class BStringPoint
  extends BControlPoint
{
  public static final Property out = newProperty(0, new BStatusString(), null);
  public BStatusString getOut() { return (BStatusString)get(out); }
  public void setOut(BStatusString v) { set(out, v, null); }

  public BStatusValue getOutStatusValue() { return getOut(); }

  /** The out value. */
  public BStatusString getOutStatusString() { return getOut(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringPoint.class);
}
