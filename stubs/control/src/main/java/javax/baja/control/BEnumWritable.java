// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumWritable is a enum point commanded through its fallback value: each
 * execute copies fallback to out before the extensions run (a proxy
 * extension then writes it to its device).
 */
public class BEnumWritable
  extends BEnumPoint
  implements BIWritablePoint
{
  public static final Property fallback = newProperty(0, new BStatusEnum(), null);
  public BStatusEnum getFallback() { return (BStatusEnum)get(fallback); }
  public void setFallback(BStatusEnum v) { set(fallback, v, null); }

  /** Command the point to the value. */
  public static final Action set = newAction(0, BDynamicEnum.DEFAULT, null);
  public void set(BDynamicEnum v) { invoke(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumWritable.class);

  public BStatusValue getFallbackValue() { return getFallback(); }

  public boolean isWritablePoint() { return true; }

  public void doSet(BDynamicEnum v) { setFallback(new BStatusEnum(v)); }

  public void doExecute(Context cx) { commandFrom(getFallback(), cx); }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == fallback && isRunning()) execute();
  }
}
