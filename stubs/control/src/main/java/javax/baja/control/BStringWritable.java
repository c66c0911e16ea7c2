// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringWritable is a string point commanded through its fallback value: each
 * execute copies fallback to out before the extensions run (a proxy
 * extension then writes it to its device).
 */
public class BStringWritable
  extends BStringPoint
  implements BIWritablePoint
{
  public static final Property fallback = newProperty(0, new BStatusString(), null);
  public BStatusString getFallback() { return (BStatusString)get(fallback); }
  public void setFallback(BStatusString v) { set(fallback, v, null); }

  /** Command the point to the value. */
  public static final Action set = newAction(0, BString.DEFAULT, null);
  public void set(BString v) { invoke(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringWritable.class);

  public BStatusValue getFallbackValue() { return getFallback(); }

  public boolean isWritablePoint() { return true; }

  public void doSet(BString v) { setFallback(new BStatusString(v.getString())); }

  public void doExecute(Context cx) { commandFrom(getFallback(), cx); }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == fallback && isRunning()) execute();
  }
}
