// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumPoint is a control point with an enum value.
 */
public class BEnumPoint
  extends BDiscretePoint
  implements javax.baja.sys.BIEnum
{
  public static final Property out = newProperty(0, new BStatusEnum(), null);
  public BStatusEnum getOut() { return (BStatusEnum)get(out); }
  public void setOut(BStatusEnum v) { set(out, v, null); }

  public BStatusValue getOutStatusValue() { return getOut(); }

  /** The enum value of out. */
  public javax.baja.sys.BEnum getEnum() { return getOut().getValue(); }

  public javax.baja.sys.BFacets getEnumFacets() { return getFacets(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumPoint.class);
}
