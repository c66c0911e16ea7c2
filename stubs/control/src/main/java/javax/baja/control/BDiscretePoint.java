// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDiscretePoint is a control point with one of a set of states (boolean, enum).
 */
public abstract class BDiscretePoint
  extends BControlPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscretePoint.class);
}
