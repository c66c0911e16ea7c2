// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanPoint is a control point with a boolean value.
 */
public class BBooleanPoint
  extends BDiscretePoint
  implements javax.baja.sys.BIBoolean
{
  public static final Property out = newProperty(0, new BStatusBoolean(), null);
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }
  public void setOut(BStatusBoolean v) { set(out, v, null); }

  public BStatusValue getOutStatusValue() { return getOut(); }

  /** The boolean value of out. */
  public boolean getBoolean() { return getOut().getValue(); }
  public javax.baja.sys.BFacets getBooleanFacets() { return getFacets(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanPoint.class);
}
