// Stands in for a part this project does not ship (javax.baja.control.ext).
package javax.baja.control.ext;

import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNullProxyExt is the proxy extension of a point that no device drives.
 */
public class BNullProxyExt
  extends BAbstractProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullProxyExt.class);

  public void onExecute(BStatusValue value, Context cx) {}
}
