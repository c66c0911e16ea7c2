// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNumericPoint is a control point with a numeric value.
 */
public class BNumericPoint
  extends BControlPoint
  implements javax.baja.sys.BINumeric
{
  public static final Property out = newProperty(0, new BStatusNumeric(), null);
  public BStatusNumeric getOut() { return (BStatusNumeric)get(out); }
  public void setOut(BStatusNumeric v) { set(out, v, null); }

  public BStatusValue getOutStatusValue() { return getOut(); }

  /** The numeric value of out. */
  public double getNumeric() { return getOut().getValue(); }

  public javax.baja.sys.BFacets getNumericFacets() { return getFacets(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericPoint.class);
}
