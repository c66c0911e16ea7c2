// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIWritablePoint is a control point whose value is commanded: its out
 * follows its highest priority input that is not null, else its fallback value.
 */
public interface BIWritablePoint
  extends BInterface
{
  /** The value the point is commanded to. */
  public BStatusValue getFallbackValue();

  /** The input at the priority level (in1..in16), null for none and fallback. */
  public BStatusValue getInStatusValue(BPriorityLevel level);

  public static final Type TYPE = Sys.loadType(BIWritablePoint.class);
}
