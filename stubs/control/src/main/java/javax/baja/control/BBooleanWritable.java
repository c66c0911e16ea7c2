// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanWritable is a boolean point commanded through its fallback value: each
 * execute copies fallback to out before the extensions run (a proxy
 * extension then writes it to its device).
 */
public class BBooleanWritable
  extends BBooleanPoint
  implements BIWritablePoint
{
  public static final Property fallback = newProperty(0, new BStatusBoolean(), null);
  public BStatusBoolean getFallback() { return (BStatusBoolean)get(fallback); }
  public void setFallback(BStatusBoolean v) { set(fallback, v, null); }

  /** Command the point to the value. */
  public static final Action set = newAction(0, BBoolean.DEFAULT, null);
  public void set(BBoolean v) { invoke(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanWritable.class);

  public BStatusValue getFallbackValue() { return getFallback(); }

  public boolean isWritablePoint() { return true; }

  public void doSet(BBoolean v) { setFallback(new BStatusBoolean(v.getBoolean())); }

  public void doExecute(Context cx) { commandFrom(getFallback(), cx); }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == fallback && isRunning()) execute();
  }
}
